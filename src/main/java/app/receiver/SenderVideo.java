/*
 * Plain record pairing a receiver id with a bucket id, with a toString for logging.
 */
package app.receiver;

public class SenderVideo {
    public String receiverImei;
    public String bucketId;

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mBucketId " + bucketId;
    }
}
