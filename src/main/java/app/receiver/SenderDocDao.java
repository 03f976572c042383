/*
 * Contract to store a SenderDoc and count matches by receiver and path.
 */
package app.receiver;

public interface SenderDocDao {
    void insert(SenderDoc senderDoc);

    int countByReceiverAndFullPath(String receiverImei, String path);
}
