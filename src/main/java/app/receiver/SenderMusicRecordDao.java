/*
 * Declares counting and insert calls for music records, by receiver id, by path, or by both.
 */
package app.receiver;

public interface SenderMusicRecordDao {
    int countMusic(String imei, String fullPath);

    void insert(SenderMusicRecord item);

    int countByPath(String imei, String fullPath);

    int countByReceiverImei(String imei);
}
