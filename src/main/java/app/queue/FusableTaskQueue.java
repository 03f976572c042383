package app.queue;

import io.reactivex.disposables.Disposable;

/**
 * One object serving as both a fusable queue and a Disposable.
 */
public interface FusableTaskQueue<T> extends FusableQueue<T>, Disposable {
}
