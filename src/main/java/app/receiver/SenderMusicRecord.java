/*
 * Plain record of a music file for a receiver: receiver id, full path and a state that starts at
 * 0.
 */
package app.receiver;

public class SenderMusicRecord {
    public String receiverImei;
    public String fullPath;

    public int state = 0;
}
