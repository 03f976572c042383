/*
 * Scans shared storage for document files and backs up the chosen ones, with behaviour split by
 * the mode read from ActionManager. The first prepareData call fills the item list through a
 * MediaStore query and reports the result through onCheckFinished. A later call, once enabled is
 * set, turns items into file backup tasks and posts them. In mode 1 the item's selected flag
 * decides, and saveSelectedActionData records each selected path for the remote device in
 * DbDataSource. In mode 2 the existence of such a record replaces the selection, which
 * shouldBackupPath checks for the task list, the selected counts and the progress totals alike. A
 * shared cancelFlag stops the scan and the task loop early.
 */
package app.documents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import io.reactivex.functions.Action;
import io.reactivex.functions.Predicate;
import io.reactivex.functions.Function;
import io.reactivex.functions.Consumer;
import app.migration.MigrationConfig;
import app.receiver.DbDataSource;
import app.receiver.SenderDoc;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import transfer.TransferManager;

import backup.action.AudioItem;
import backup.action.ItemListActionBase;
import backup.action.MediaItem;
import backup.action.ScanItem;

import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MzLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DocumentsAction extends backup.action.ItemListActionBase {
    /**
     * Supplies the mode that every backup decision in this class branches on.
     */
    private ActionManager settings;
    /**
     * Holds per-path records for the remote IMEI: written in saveSelectedActionData and counted in
     * shouldBackupPath.
     */
    private DbDataSource documentDb;

    public DocumentsAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);

        // Listed from the start, dropped when the scan finds none (the first commit's visible = true
        // and visible = false, once renamed to hidden without turning them over).
        hidden = false;
        priority = 2131230810;
        actionType = 524;
        name = context.getString(2131820638);
        nameResId = 2131820638;
        enabled = false;
        selectable = true;
        selected = false;
        autoStart = false;
        expandable = true;

        // Both singletons are fetched once here and reused by every later call.
        settings = ActionManager.getInstance(this.context);
        documentDb = DbDataSource.getInstance(this.context);
    }

    /**
     * Suffixes, dot included, matched against the end of the stored path; ".txt" is scanned but
     * has no entry in DocumentTypes, so text files land in group 2.
     */
    private static final String[] DOCUMENT_EXTENSIONS = new String[] { ".ppt", ".pptx", ".wps",
        ".pot", ".potx", ".pps", ".ppsx", ".xlsx", ".xls", ".xlt", ".xltx", ".doc", ".dot",
        ".docx", ".dotx", ".txt", ".pdf", ".epub", ".fb2", ".rtf", ".mobi", ".prc" };

    private void scanDocuments() {
        // Builds one LIKE clause per suffix joined by OR, then excludes a storage prefix; with two
        // suffixes it reads (_data LIKE '%.ppt' OR _data LIKE '%.pptx') AND _data NOT LIKE
        // '/storage/emulated/0/Android%'.
        StringBuilder selection = new StringBuilder("(");
        for (int i = 0; i < DOCUMENT_EXTENSIONS.length; i++) {
            if (i != 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Files.FileColumns.DATA);
            selection.append(" LIKE '%").append(DOCUMENT_EXTENSIONS[i]).append("'");
        }
        selection.append(") AND ").append(MediaStore.Files.FileColumns.DATA).append(" NOT LIKE '")
            .append("/storage/emulated/0/Android").append("%'");

        Cursor cursor = null;
        try {
            // Queries all columns of the external files collection with the built selection, no
            // selection arguments and no sort order.
            cursor = context.getContentResolver().query(
                    MediaStore.Files.getContentUri("external"), null,
                    selection.toString(), null, null);
            if(cursor != null) {
                // On an empty result the cursor is already past the last row, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Cancelling keeps the items added so far, and the finally block still closes
                    // the cursor.
                    if (cancelFlag.get()) {
                        MzLog.debugWithTag("DocumentsAction", "The operation should be stopped.");
                        break;
                    }
                    MediaItem item = new MediaItem(context);
                    item.selected = false;
                    // Rows that readFileFromCursor rejects are skipped; accepted ones start
                    // unselected and get their DocumentTypes group in kind.
                    if (item.readFileFromCursor(cursor)) {
                        int type = DocumentTypes.getDocumentType(item.getName());
                        item.kind = type;
                        addItemSorted(item, true);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception er) {
            // A query or read failure is only printed, so the scan ends with a partial list and
            // nothing propagates.
            er.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

    }

    // Mode 1 accepts every path; mode 2 only paths already stored for the remote device
    private boolean shouldBackupPath(String path) {
        int type = settings.getMode();
        if (type == 1) {
            return true;
        }
        // The count is looked up for the same remote IMEI and path pair that
        // saveSelectedActionData stores.
        String remoteImei = MigrationConfig.getInstance(context).getRemoteImei();
        int contactCount = documentDb.countContacts(remoteImei, path);
        MzLog.debugWithTag("DocumentsAction", " querySenderDoc mPath " + path + " count " + contactCount);
        // A mode other than 1 or 2 reaches this line and gets false whatever the count.
        return type == 2 && contactCount > 0;
    }

    /**
     * Counts the item into extraCount and adds its size to lastTime when shouldBackupPath accepts
     * its path; in mode 1 every item is counted.
     */
    private void accumulateSelected(ScanItem item) {
        if (shouldBackupPath(item.fullPath)) {
            DocumentsAction documentsAction = DocumentsAction.this;
            documentsAction.extraCount ++;
            documentsAction.lastTime += item.size;
        }
    }

    @Override
    public boolean prepareData() {
        // enabled stays false until the first call has scanned, so the first call scans and a
        // later call builds tasks.
        if (enabled) {
            // If the batch was already handed over, no tasks are rebuilt and the counts are left
            // untouched.
            if(isBatchAdded()) {
                MzLog.debugWithTag("DocumentsAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            MzLog.debugWithTag("DocumentsAction", "DocumentsAction startBackupImpl");
            int mode = settings.getMode();
            ArrayList<TransferManager.FileBackupTask> tasks = new ArrayList<>();
            // Cancelling breaks out of the loop but still falls through to the count updates
            // below.
            for (int i = 0; i < items.size(); i++) {
                if (cancelFlag.get()) {
                    MzLog.debugWithTag("DocumentsAction", "Action stopped.");
                    break;
                }
                AudioItem item = (AudioItem)items.get(i);
                if (shouldBackupPath(item.fullPath)) {
                    // Mode 1 also needs the item to be selected; in mode 2 the stored-path check
                    // alone decides, and other modes never get past shouldBackupPath.
                    if (mode != 1 || item.selected) {
                        TransferManager.FileBackupTask task = new TransferManager.FileBackupTask(item.fullPath,
                            item.relativePath, 134145, false);
                        // contains uses FileBackupTask equality, so a task equal to one already
                        // built is neither added nor posted again.
                        if (!tasks.contains(task)) {
                            tasks.add(task);
                            // A cancel raised after the check at the top of the loop still stops
                            // this post; the task stays in the local list either way.
                            if (!cancelFlag.get()) {
                                postItem(task);
                            }
                        }
                    }
                }
            }
            // Counts are refreshed after posting; in mode 2, updateSelectedCount(true) also sends
            // message 23 once counting ends.
            computeItemCount();
            updateSelectedCount(true);
            return true;
        } else {
            MzLog.debug("[DM-PerfDebug]: start backing up " + name);
            // Replaces the item list and scans; enabled is set only after the scan returns, and
            // onCheckFinished then reports with actionType.
            loadDocumentList();
            MzLog.debug("[DM-PerfDebug]: end backing up " + name);
            enabled = true;
            onCheckFinished(this.actionType);
            return true;
        }
    }

    @Override
    public void saveSelectedActionData() {
        super.saveSelectedActionData();
        // Only mode 1 records selections; mode 2 reads them back through shouldBackupPath.
        if (settings.getMode() != 1) return;
        if (this.items == null || this.items.size() <= 0) return;
        // Read once on the calling thread and captured by the mapper, so every record gets the
        // same receiver IMEI.
        final String remoteImei = MigrationConfig.getInstance(this.context).getRemoteImei();

        // Runs on the io scheduler, so the method returns before the inserts happen; message 31
        // goes out after the last item, and an error ends the stream after logging, with no
        // message.
        Observable.fromIterable(this.items)
        .filter(new Predicate<ScanItem>() {
            @Override
            public boolean test(ScanItem item) throws Exception {
                return item != null && item.selected;
            }
        })
        .map(new Function<ScanItem, SenderDoc>() {
            @Override
            public SenderDoc apply(ScanItem item) {
                AudioItem mediaItem = (AudioItem) item;
                SenderDoc sd = new SenderDoc();
                sd.receiverImei = remoteImei;
                sd.fullPath = mediaItem.fullPath;
                return sd;
            }
        })
        .doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                DocumentsAction.this.sendMessage(31, -1, -1, null);
            }
        })
        .subscribeOn(Schedulers.io())
        .subscribe(new Consumer<SenderDoc>() {
            @Override
            public void accept(SenderDoc item) throws Exception {
                MzLog.debugWithTag("DocumentsAction", " storeSelectedActionDataToDb " + item.fullPath);
                DocumentsAction.this.documentDb.insertContact(item);
            }
        },
        new Consumer<Throwable>() {
            @Override
            public void accept(Throwable er) throws Exception {
                er.printStackTrace();
                MzLog.debugWithTag("DocumentsAction", " " + er);
            }
        });
    }

    @Override
    public void updateSelectedCount(final boolean forceRebkg) {
        // In mode 2 the counts come from stored records, not from the selection; a null or empty
        // list changes nothing and sends nothing.
        if (settings.getMode() == 2) {
            if (this.items != null && this.items.size() > 0) {
                // The counts are reset and then rebuilt on this thread before message 23 is sent.
                this.selectedCount = 0;
                this.totalLength = 0;
                Observable.fromIterable(this.items)
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (forceRebkg) {
                            DocumentsAction.this.sendMessage(23, DocumentsAction.this.actionType, 1, null);
                        }
                    }
                })
                .observeOn(Schedulers.trampoline())
                .subscribe(new Consumer<ScanItem>() {
                    @Override
                    public void accept(ScanItem item) throws Exception {
                        // Example: of three items, two with stored paths and sizes 100 and 250
                        // give selectedCount 2 and totalLength 350.
                        if (shouldBackupPath(item.fullPath)) {
                            DocumentsAction.this.selectedCount++;
                            DocumentsAction.this.totalLength += item.size;
                        }
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable er) throws Exception {
                        er.printStackTrace();
                    }
                });
            }
        } else {
            super.updateSelectedCount(forceRebkg);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void sendProgressIfNeeded() {
        // Recomputed from zero on each call so repeated progress reports don't add up; with no
        // items the previous totals stay as they were.
        if (this.items != null && this.items.size() > 0) {
            this.extraCount = 0;
            this.lastTime = 0;
            this.items.stream().forEach(item -> this.accumulateSelected(item));
        }
        MzLog.debugWithTag("DocumentsAction", " mReTransModeSelectedCount " + this.extraCount + " mReTransModeTotalLength " + this.lastTime);
        super.sendProgressIfNeeded();
    }

    @Override
    public void initItems(List<DocumentCategoryItem> items) {
        // Category numbers 0, 1 and 2 are the three values DocumentTypes.getDocumentType returns.
        items.add(new DocumentCategoryItem(context, 0, 2131820614));
        items.add(new DocumentCategoryItem(context, 1, 2131820613));
        items.add(new DocumentCategoryItem(context, 2, 2131820615));
    }

    @Override
    public void onCheckFinished(int mTitleIcon) {
        enabled = true;
        // With the handler gone, enabled is still set, but visibility and selection stay as they
        // were and no message is sent.
        if (handlerRef.get() == null) {
            return;
        } else if (count <= 0) {
            // count is the number of documents the scan listed; totalCount (the restore's
            // progress total) was read here, so documents found were reported as none.
            MzLog.warn("DocumentsAction", "Select action count is " + selectedCount
                + ". Need remove name = " + name);
            // When no documents were found, the action is hidden and deselected, and count is
            // zeroed, which also clears a negative value.
            autoStart = false;
            selected = false;
            hidden = true;
            selectedCount = 0;
            count = 0;
            sendMessage(23, mTitleIcon,
                0, null);
        } else {
            // When documents were found, the action starts automatically and message 15 carries
            // the passed value as its first argument.
            autoStart = true;
            sendMessage(15,
                mTitleIcon, 0, null);
        }
    }

    public void loadDocumentList() {
        // A fresh list on each call keeps a rescan from adding to the items of an earlier scan.
        items = new ArrayList<ScanItem>();

        scanDocuments();
    }

}
