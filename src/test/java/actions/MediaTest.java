package actions;

import android.net.Uri;
import android.os.Environment;

import com.quadato.datamigration.data.ActionBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.database.sqlite.SQLiteDatabase;

import backup.action.MediaItem;
import confirm.ConfirmAction;
import transfer.ActionEvent;
import backup.action.ScanItem;

import host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The file-like types sent from one phone and found on the other, through their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @After
    public void tearDown() {
        TwoPhones.done();
    }

    /**
     * Sends the files at paths (sizes given) with the action of type, then checks the sender's count and size and
     * that the receiver has each file with the same bytes at the same place, registered in the media table.
     */
    private static ActionBase sendFiles(int type, boolean flyme, String table, String[] paths, int[] sizes)
            throws Exception {
        TwoPhones.phone(flyme, "DEVICE-0001");
        List<byte[]> sent = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < paths.length; i++) {
            sent.add(Files.readAllBytes(TwoPhones.file(paths[i], sizes[i]).toPath()));
            total += sizes[i];
        }
        // The type is offered (data ready, not dropped as empty); the user ticks every file of the types that start
        // unticked.
        boolean[] offered = new boolean[1];
        TwoPhones.restore(type, TwoPhones.carry(TwoPhones.send(type, action -> {
            offered[0] = TwoPhones.posted(15, type);
            action.selectAll();
        }), flyme));
        assertTrue("offered", offered[0]);
        ActionBase sender = TwoPhones.sender;
        assertEquals(paths.length, sender.getCount());
        assertEquals(total, sender.getTotalLength());

        File root = Environment.getExternalStorageDirectory();
        Uri media = Uri.parse("content://media/external/" + table + "/media");
        // Pictures, videos and music are handed to the media scanner; documents and files are not.
        assertTrue(table == null || Host.runUntil(() -> TwoPhones.rows(media, "_data").size() == paths.length, 10000));
        for (int i = 0; i < paths.length; i++) {
            File got = new File(root, paths[i]);
            assertArrayEquals(paths[i], sent.get(i), Files.readAllBytes(got.toPath()));
            assertTrue(paths[i], table == null || TwoPhones.rows(media, "_data").contains(got.getPath()));
        }
        return sender;
    }

    /** The folders the sender lists (pictures, videos), each as "name count size", sorted. */
    private static List<String> folders(ActionBase sender) {
        List<String> folders = new ArrayList<>();
        for (ScanItem item : sender.getItems()) {
            folders.add(item.getName() + " " + item.getCount() + " " + item.size);
        }
        Collections.sort(folders);
        return folders;
    }

    /** Pictures (518): three images in two folders, one large and one with a non-ASCII name. */
    @Test
    public void picturesSentAndScanned() throws Exception {
        ActionBase sender = sendFiles(518, false, "images", new String[] {"DCIM/Camera/IMG_1.jpg",
                "DCIM/Camera/снимок 2.jpg", "Pictures/Screenshots/s.png"}, new int[] {3 << 20, 1000, 2000});
        assertEquals(Arrays.asList("Camera 2 " + ((3 << 20) + 1000), "Screenshots 1 2000"), folders(sender));
    }

    /** Videos (519): two videos in two folders, one large. */
    @Test
    public void videosSentAndScanned() throws Exception {
        ActionBase sender = sendFiles(519, false, "video", new String[] {"DCIM/Camera/VID_1.mp4", "Movies/клип.mp4"},
                new int[] {4 << 20, 5000});
        assertEquals(Arrays.asList("Camera 1 " + (4 << 20), "Movies 1 5000"), folders(sender));
    }

    /** Music (520): songs in two folders, one with a non-ASCII name. */
    @Test
    public void musicSentAndScanned() throws Exception {
        sendFiles(520, false, "audio", new String[] {"Music/a.mp3", "Music/Альбом/песня.mp3", "Download/b.m4a"},
                new int[] {300000, 4000, 5000});
    }

    /**
     * Documents (524): picked documents are sent, each listed in its category (0 office, 1 e-book and PDF,
     * 2 other).
     */
    @Test
    public void documentsSentInTheirCategories() throws Exception {
        ActionBase sender = sendFiles(524, false, null, new String[] {"Documents/отчёт.docx", "Download/book.pdf",
                "Documents/notes/a.txt"}, new int[] {70000, 2 << 20, 10});
        List<Integer> kinds = new ArrayList<>();
        for (ScanItem item : sender.getItems()) {
            kinds.add(((MediaItem) item).kind);
        }
        Collections.sort(kinds);
        assertEquals(Arrays.asList(0, 1, 2), kinds);
    }

    /** Files (522, Flyme): picked files that are no media or document are sent. */
    @Test
    public void filesSent() throws Exception {
        sendFiles(522, true, null, new String[] {"Download/архив.zip", "Backup/data/x.bin"}, new int[] {3 << 20, 7});
    }

    /** Protected files (525): the safe box's files go only with the user's consent, to the same place. */
    @Test
    public void protectedFilesSentOnlyWithConsent() throws Exception {
        TwoPhones.phone(true, "DEVICE-0001");
        File secret = TwoPhones.file("Documents/тайна.pdf", 5000);
        byte[] bytes = Files.readAllBytes(secret.toPath());
        File db = new File(ConfirmAction.PROTECT_FILE_DB_PATH);
        db.getParentFile().mkdirs();
        db.delete();
        try (SQLiteDatabase safe = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            safe.execSQL("CREATE TABLE protect_file (_id INTEGER PRIMARY KEY, path TEXT)");
            safe.execSQL("INSERT INTO protect_file (path) VALUES (?)", new Object[] {secret.getPath()});
        }
        assertTrue(TwoPhones.send(525, ActionBase::selectAll).isEmpty());

        List<ActionEvent> sent = TwoPhones.send(525, action -> {
            ((ConfirmAction) action).setConfirmResult(true);
            action.selectAll();
        });
        TwoPhones.restore(525, TwoPhones.carry(sent, true));
        assertArrayEquals(bytes, Files.readAllBytes(secret.toPath()));
    }
}
