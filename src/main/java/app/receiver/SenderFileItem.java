package app.receiver;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * A row of senderMusic (the table senderFileDao() reads and writes; there is no senderFile table).
 * The receiver and path pair is the key, so a path is stored once per receiver.
 */
@Entity(tableName = "senderMusic", primaryKeys = {"receiverImei", "fullPath"})
public class SenderFileItem {

    @NonNull
    public String receiverImei;

    @NonNull
    public String fullPath;

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mFullPath " + fullPath;
    }
}
