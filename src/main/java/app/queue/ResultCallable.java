package app.queue;

import java.util.concurrent.Callable;

/**
 * Narrows call() so it throws no checked exception and callers need no try block.
 */
public interface ResultCallable<T> extends Callable<T> {
    @Override
    T call();
}
