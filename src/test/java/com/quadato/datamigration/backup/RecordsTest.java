package com.quadato.datamigration.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.mvp.main.MainBackActivity;
import com.quadato.datamigration.backup.ui.BackupAct;
import com.quadato.datamigration.backup.ui.RecoverAct;

import host.HostProvider;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record list and its backup and restore screens, from the screen the entry screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    private static final String CALLS = "content://call_log/calls";

    @Test
    public void backUpShowsRecordAndRestoresIntoClearedDevice() throws Exception {
        BackupHost.install(80);
        BackupHost.insert(CALLS, "number", "10086", "date", 1700000000000L, "duration", 30, "type", 1);
        BackupHost.insert(CALLS, "number", "+8613800000000", "date", 1700000100000L, "duration", 0, "type", 3);
        MainBackActivity main = BackupHost.openRecordsFromEntry();
        View empty = main.findViewById(R.id.no_backup_tips);
        assertTrue(BackupHost.runUntil(() -> empty.getVisibility() == View.VISIBLE, 5000));

        BackupHost.backUp(main, R.string.calllog);
        RecyclerView list = BackupHost.records(main);
        assertEquals(1, list.getChildCount());
        String detail = BackupHost.text(list.getChildAt(0), R.id.detail);
        assertTrue(detail, detail.matches("[0-9.]+KB +Call log"));
        assertTrue(BackupHost.backupFiles().toString(), BackupHost.backupFiles().get(0).matches("\\d{4}-\\d{4}-\\d{6}\\.zip"));

        BackupHost.delete(CALLS);
        RecoverAct recover = BackupHost.openRecord(main, 0);
        assertEquals(1, BackupHost.rows(recover).size());
        BackupHost.restore(recover);
        assertEquals(recover.getString(R.string.complete_success), BackupHost.resultTitle(recover));
        assertEquals(Arrays.asList("+8613800000000|0|3", "10086|30|1"),
                BackupHost.rowsOf(CALLS, "number", "duration", "type"));
    }

    @Test
    public void deleteRemovesRecordAndItsFile() throws Exception {
        BackupHost.install(80);
        BackupHost.insert(CALLS, "number", "10086", "date", 1700000000000L, "duration", 30, "type", 1);
        MainBackActivity main = BackupHost.openRecords();
        BackupHost.backUp(main, R.string.calllog);
        RecyclerView list = BackupHost.records(main);
        list.getChildAt(0).performLongClick();
        ActionMode mode = BackupHost.field(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        String name = BackupHost.backupFiles().get(0).replace(".zip", "");
        BackupHost.listDialogRow(0).performClick();
        // The zip goes, and the record leaves the records' config beside it.
        File info = new File(BackupHost.backupDir(), "record.info");
        assertTrue(BackupHost.runUntil(() -> BackupHost.backupFiles().equals(Arrays.asList("record.info"))
                && !BackupHost.read(info).contains(name), 5000));
        View empty = main.findViewById(R.id.no_backup_tips);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void lowBatteryRefusesRestore() throws Exception {
        BackupHost.install(19);
        BackupHost.insert(CALLS, "number", "10086", "date", 1700000000000L, "duration", 30, "type", 1);
        MainBackActivity main = BackupHost.openRecords();
        BackupHost.backUp(main, R.string.calllog);
        BackupHost.delete(CALLS);
        RecoverAct recover = BackupHost.openRecord(main, 0);
        recover.findViewById(R.id.action_button).performClick();
        BackupHost.runUntil(() -> false, 1000);
        assertEquals(recover.getString(R.string.power_low_recover), BackupHost.dialogMessage());
        assertEquals(0, BackupHost.rowsOf(CALLS, "number").size());
    }

    @Test
    public void damagedRecordFilesAreLeftOutOrRestoreAsNotCompleted() throws Exception {
        BackupHost.install(80);
        BackupHost.insert(CALLS, "number", "10086", "date", 1700000000000L, "duration", 30, "type", 1);
        MainBackActivity main = BackupHost.openRecords();
        BackupHost.backUp(main, R.string.calllog);
        File dir = BackupHost.backupDir();
        File record = new File(dir, BackupHost.backupFiles().get(0));
        byte[] bytes = BackupHost.bytes(record);
        // A record cut short (its details sit at the end of the zip) and a file that is no zip at all.
        java.nio.file.Files.write(new File(dir, "2025-0101-120000.zip").toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        java.nio.file.Files.write(new File(dir, "2025-0102-120000.zip").toPath(), "not a zip".getBytes());
        MainBackActivity again = BackupHost.openRecords();
        RecyclerView list = BackupHost.records(again);
        assertEquals(1, list.getChildCount());
        assertTrue(BackupHost.text(list.getChildAt(0), R.id.detail).endsWith("Call log"));

        // Its details readable, its data not: the files before the zip's directory are wiped.
        java.nio.ByteBuffer end = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int eocd = bytes.length - 22;
        while (end.getInt(eocd) != 0x06054b50) {
            eocd--;
        }
        Arrays.fill(bytes, 0, end.getInt(eocd + 16), (byte) 0);
        java.nio.file.Files.write(record.toPath(), bytes);
        BackupHost.delete(CALLS);
        RecoverAct recover = BackupHost.openRecord(BackupHost.openRecords(), 0);
        BackupHost.restore(recover);
        assertEquals(recover.getString(R.string.complete_failed), BackupHost.resultTitle(recover));
        assertEquals(0, BackupHost.rowsOf(CALLS, "number").size());
    }

    /** With a Flyme account signed in and the account switch on, the record is AES-encrypted and still restores. */
    @Test
    public void accountRecordIsEncryptedAndRestores() throws Exception {
        BackupHost.install(80);
        Robolectric.setupContentProvider(HostProvider.class, "com.meizu.account");
        BackupHost.insert("content://com.meizu.account/account", "userId", "1001", "flyme", "anna", "phone", "5550101",
                "nickName", "Anna");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("1001", "com.meizu.account"));
        BackupHost.insert(CALLS, "number", "10086", "date", 1700000000000L, "duration", 30, "type", 1);
        MainBackActivity main = BackupHost.openRecords();
        BackupAct backup = BackupHost.openBackup(main);
        BackupHost.select(backup, R.string.calllog);
        ((CompoundButton) backup.findViewById(R.id.backup_account_switch)).setChecked(true);
        BackupHost.backUp(backup);
        shadowOf(main).receiveResult(new Intent(main, BackupAct.class), 200, shadowOf(backup).getResultIntent());
        ZipFile zip = new ZipFile(new File(BackupHost.backupDir(), BackupHost.backupFiles().get(0)));
        for (Object header : zip.getFileHeaders()) {
            FileHeader file = (FileHeader) header;
            if (!file.isDirectory()) {
                assertEquals(file.getFileName(), Zip4jConstants.ENC_METHOD_AES, file.getEncryptionMethod());
            }
        }

        BackupHost.delete(CALLS);
        RecoverAct recover = BackupHost.openRecord(main, 0);
        BackupHost.restore(recover);
        assertEquals(recover.getString(R.string.complete_success), BackupHost.resultTitle(recover));
        assertEquals(Arrays.asList("10086|30"), BackupHost.rowsOf(CALLS, "number", "duration"));
    }
}
