/*
 * Plain pair of receiver id and bucket id, printed by toString.
 */
package app.receiver;

public class SenderBucket {
    public String receiverImei;

    public String bucketId;

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mBucketId " + bucketId;
    }
}
