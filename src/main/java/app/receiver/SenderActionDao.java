/*
 * Declares storage calls for sent actions: bulk insert, a count by receiver id and subtype, and
 * the list of a receiver's actions.
 */
package app.receiver;

import java.util.List;

public interface SenderActionDao {
    public void insertAll(SenderAction... actions);

    public int countByReceiverImeiAndSubType(String imei, int actionSubType);

    public List<SenderAction> getByReceiverImei(String imei);
}
