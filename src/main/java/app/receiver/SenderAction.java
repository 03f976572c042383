/*
 * Plain record of an action sent to a receiver: receiver id, action name, type and subtype, with a
 * toString for logging.
 */
package app.receiver;

public class SenderAction {
    public String receiverImei;
    public String actionName;
    public int actionType;
    public int actionSubType;

    @Override
    public String toString() {
        return "SenderAction mReceiverImei " + receiverImei + " actionName " + actionName + " actionType " + actionType + " actionSubType " + actionSubType;
    }
}
