package app.queue;

/**
 * A BasicQueue that can also be asked for fusion with an int hint.
 */
public interface FusableQueue<T> extends BasicQueue<T> {
    int requestFusion(int fusionHint);
}
