package app.queue;

import app.stream.StreamHandle;

/**
 * One object serving as both a fusable queue and a StreamHandle.
 */
public interface FusableTaskQueue<T> extends FusableQueue<T>, StreamHandle {
}
