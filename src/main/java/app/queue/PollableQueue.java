package app.queue;

/**
 * Narrows poll() so it throws no checked exception, unlike BasicQueue.
 */
public interface PollableQueue<T> extends BasicQueue<T> {
    @Override
    T poll();
}
