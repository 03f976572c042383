package transfer;

/**
 * Progress of one step of a transfer: the number of bytes the step moved.
 */
public class TransferTask {
    /** Bytes moved by this step (one chunk of a file). */
    public long transferedSize;

    /**
     * Told the bytes written or read, chunk by chunk.
     */
    public interface ProgressListener {
        void onProgress(long bytes);
    }
}
