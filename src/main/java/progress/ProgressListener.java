package progress;

/**
 * Told how far a zip stream has been read or written.
 */
public interface ProgressListener {
    /**
     * A single read gave count bytes.
     */
    void onBytesRead(int count);

    void onBytesRead(byte[] buffer, int offset, int count);

    void onBytesWritten(int count);

    /**
     * The stream was read to its end and closed.
     */
    void complete();
}
