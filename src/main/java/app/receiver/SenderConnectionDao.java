/*
 * Contract for storing, finding by receiver id, and deleting SenderConnection rows.
 */
package app.receiver;

public interface SenderConnectionDao {
    void insert(SenderConnection... senderConnection);

    SenderConnection findByReceiverImei(String imei);

    void delete(SenderConnection... senderConnection);
}
