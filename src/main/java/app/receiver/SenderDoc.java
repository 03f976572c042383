/*
 * Pair of receiver id and full path that SenderDocDaoImpl stores in senderDoc.
 */
package app.receiver;

public class SenderDoc {
    public String receiverImei;

    public String fullPath;

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mFullPath " + fullPath;
    }
}
