/*
 * Plain record linking a package name to a sender id, stored through ReceiverAppDaoImpl.
 */
package app.receiver;

public class ReceiverApp {
    public String packageName;
    public String senderImei;
}
