/*
 * Declares the storage calls for action records: bulk insert, lookup of one record by sender and
 * action type, and a list lookup by sender.
 */
package app.receiver;

import java.util.List;

public interface ReceiverActionDao {
    public void insertAll(ReceiverAction... users);

    public ReceiverAction getByActionType(String senderImei, int actionType);

    public List<ReceiverAction> getPendingBySenderImei(String senderImei);
}
