/*
 * Declares the storage calls for connection records: insert, delete by record or by sender id,
 * update, and lookup by sender id.
 */
package app.receiver;

public interface ReceiverConnectionDao {

    void insertAll(ReceiverConnection... users);

    void delete(ReceiverConnection... user);

    void deleteBySenderImei(String senderImei);

    void update(ReceiverConnection connects);

    ReceiverConnection getBySenderImei(String senderImei);

}
