package app.receiver;

import androidx.room.Dao;

/**
 * DAO of the receiverApp table. ReceiverAppDaoImpl holds its insert and delete adapters; no query
 * is declared because no caller reads the table.
 */
@Dao
public interface ReceiverAppDao {
}
