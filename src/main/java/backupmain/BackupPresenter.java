package backupmain;

import android.content.Intent;

/**
 * What the backup record list screen asks of its presenter.
 */
public interface BackupPresenter {

    /**
     * Starts loading the records for the view; the view must be able to take results once the
     * main thread runs again.
     */
    void attachView(BackupMainView view);

    void detachView();

    /**
     * A tap on the row at this adapter position.
     */
    void onItemClick(int position);

    void onBackupClick();

    /**
     * The result of the backup or restore screen (result code 200): the records are read again.
     */
    void onRecordResult(Intent data);

    /**
     * Deletes the records with these adapter ids (RecordItem.hashCode()).
     */
    void deleteRecords(long[] ids);
}
