/*
 * Declares the Room insert (replacing on conflict) and the LIKE-based count for senderGallery
 * rows; GalleryDaoImpl carries out both.
 */
package app.receiver;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface SenderGalleryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SenderBucket senderBucket);

    @Query("SELECT COUNT(*) FROM senderGallery where receiverImei LIKE :receiverImei and bucketId LIKE :bucketId")
    int count(String receiverImei, String bucketId);

}
