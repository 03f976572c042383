/*
 * Declares an insert and a count by receiver id and bucket id for video records.
 */
package app.receiver;

public interface SenderVideoDao {
    public void insert(SenderVideo video);

    public int countByReceiverImeiAndBucketId(String imei, String bucketId);
}
