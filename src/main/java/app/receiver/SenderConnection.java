/*
 * Row for senderConnection: a receiver id and its long connectTime.
 */
package app.receiver;

public class SenderConnection {
    public String receiverImei;

    public long connectTime;
}
