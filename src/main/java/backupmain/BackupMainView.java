package backupmain;

import android.content.res.Resources;

import com.quadato.datamigration.backup.data.RecordItem;

import java.util.List;

/**
 * The backup record list screen as BackupPresenter drives it.
 */
public interface BackupMainView {

    /**
     * Replaces the rows with these records, newest first.
     */
    void showRecords(List<RecordItem> records);

    /**
     * type 10: no records (empty hint); type 11: records listed, msgs[0] for the top view and
     * msgs[1] for the status line.
     */
    void updateView(int type, String[] msgs, boolean success);

    /**
     * Rebinds the rows, then updates the view as updateView does.
     */
    void refreshView(int type, String[] msgs, boolean success);

    void showPermissionDialog();

    void openRecover(RecordItem record);

    void openBackup();

    /**
     * Called after each load of the record list has been shown.
     */
    void onLoadFinished();

    Resources getAppResources();
}
