package contact;

import android.content.Context;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.StatsHelper;
import com.quadato.datamigration.data.contact.ContactsVCardHelper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The contacts item (code 0) of the local backup: prepare() writes the device's contacts to
 * Contact/contact.vcf in the record with its backup.xml; execute() restores that file (from the
 * record's folder or its zip) into the device's contacts, skipping contacts already present.
 */
public class ContactAction extends ActionBase {
    private static final String TAG = "ContactAction";
    private static final String DIR = "Contact";
    private static final String FILE = "contact.vcf";

    private final ContactsVCardHelper helper;
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    private FileHeader zipEntry;

    public ContactAction(Context context, RecordItem recordItem, ItemInfo itemInfo, ItemContentViewData viewData) {
        super(context, recordItem, itemInfo, viewData);
        this.helper = new ContactsVCardHelper(context);
    }

    private void backupContacts(String recordDir) throws BackupException {
        String dir = recordDir + File.separator + DIR;
        ensureDirectory(dir);
        int total = helper.getContactCount();
        int count = 0;
        try {
            if (total > 0) {
                count = helper.export(new File(dir + File.separator + FILE), cancel);
                // The export writes all cards in one pass; progress is reported per card written.
                for (int i = 0; i < count; i++) {
                    notifyProgress();
                }
            } else {
                AppLog.logDebugTagged(TAG, "total is 0!!!");
            }
        } catch (IOException e) {
            AppLog.logErrorTaggedWithException(TAG, "contact backup failed", e);
            throw new BackupException(this);
        } finally {
            if (!stopped) {
                itemInfo.setCount(count);
                writeLogEntry(dir + "/backup.xml", count, DIR);
            }
        }
    }

    /**
     * A new stream on the record's contact.vcf: the zip entry for an archived record, the file
     * otherwise; null when there is none.
     */
    private InputStream openContactStream() {
        String relative = File.separator + DIR + File.separator + FILE;
        if (recordItem != null && recordItem.isInitialized()) {
            try {
                ZipFile zip = recordItem.getStatus();
                if (zip == null) {
                    zip = new ZipFile(recordItem.getRecordDir() + ".zip");
                    if (recordItem.hasAccountInfo()) {
                        zip.setPassword(recordItem.getAccountUserId());
                    }
                    recordItem.setStatus(zip);
                }
                if (zipEntry == null) {
                    zipEntry = zip.getFileHeader(recordItem.getName2() + relative);
                }
                return zipEntry == null ? null : zip.getInputStream(zipEntry);
            } catch (ZipException e) {
                AppLog.logThrowableTagged(TAG, e);
                return null;
            }
        }
        File file = recordItem == null
                ? new File(itemInfo.getBaseFileDir() + File.separator + FILE)
                : new File(recordItem.getRecordDir() + relative);
        if (!file.exists()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            AppLog.logThrowableTagged(TAG, e);
            return null;
        }
    }

    private void restoreContacts() throws BackupException {
        InputStream in = openContactStream();
        if (in == null) {
            AppLog.logDebugTagged(TAG, "no contact.vcf in the record");
            return;
        }
        int total = ContactsVCardHelper.countCards(openContactStream());
        final int[] done = new int[1];
        try {
            helper.restore(in, cancel, new ContactsVCardHelper.RestoreListener() {
                @Override
                public void onEntryDone(int handled) {
                    done[0] = handled;
                    notifyProgress();
                }
            });
        } catch (IOException e) {
            AppLog.logErrorTaggedWithException(TAG, "contact restore failed", e);
            throw new BackupException(this);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                AppLog.logErrorTaggedWithException(TAG, "close", e);
            }
        }
        subStepIndex = done[0];
        // Cards not handled (malformed, or left by a stop) count as failed.
        stepIndex = Math.max(0, total - done[0]);
        if (total > 0 && done[0] == 0 && !stopped) {
            throw new BackupException(this);
        }
    }

    @Override
    public int backupStep() throws BackupException {
        return helper.getContactCount();
    }

    @Override
    public int recoverStep() throws BackupException {
        return ContactsVCardHelper.countCards(openContactStream());
    }

    @Override
    public void prepare() throws BackupException {
        backupContacts(recordItem.getRecordDir());
    }

    @Override
    public void execute() throws BackupException {
        restoreContacts();
    }

    @Override
    public void setFinished(boolean backup) {
        Map<String, String> map = new HashMap<>();
        map.put(StatsHelper.countKey, String.valueOf(resultCode));
        if (backup) {
            StatsHelper.onEventWithProperties(StatsHelper.backupContactAction, StatsHelper.backupPage, map);
        } else {
            StatsHelper.onEventWithProperties(StatsHelper.recoverContactAction, StatsHelper.recoverPage, map);
        }
    }

    @Override
    protected void markStopped() {
        super.markStopped();
        cancel.set(true);
    }
}
