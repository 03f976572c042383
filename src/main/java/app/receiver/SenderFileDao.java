/*
 * Declares the Room insert (replacing on conflict) and count for SenderFileItem rows, which live
 * in the senderMusic table. count matches both columns with LIKE, so % and _ in the arguments act
 * as wildcards.
 */
package app.receiver;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface SenderFileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SenderFileItem contact);

    @Query("SELECT COUNT(*) FROM senderMusic where receiverImei LIKE :receiverImei and fullPath LIKE :fullPath")
    int count(String receiverImei, final String fullPath);
}
