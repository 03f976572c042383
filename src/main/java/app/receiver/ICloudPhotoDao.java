/*
 * Declares the Room calls for the IcloudPhoto table: an insert that replaces rows on a key
 * conflict, a delete of every row, and a select of every row.
 */
package app.receiver;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ICloudPhotoDao {
    @Insert(onConflict = REPLACE)
    void insert(ICloudPhotoItem... items);

    @Query("DELETE FROM IcloudPhoto")
    void deleteAll();

    @Query("SELECT * FROM IcloudPhoto")
    List<ICloudPhotoItem> queryAll();


}
