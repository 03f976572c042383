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
import java.util.List;

import host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8: the file-like types sent from one phone and found on the other, through their actions.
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
    private static void sendFiles(int type, String table, String[] paths, int[] sizes) throws Exception {
        TwoPhones.phone(false, "DEVICE-0001");
        List<byte[]> sent = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < paths.length; i++) {
            sent.add(Files.readAllBytes(TwoPhones.file(paths[i], sizes[i]).toPath()));
            total += sizes[i];
        }
        TwoPhones.restore(type, TwoPhones.carry(TwoPhones.send(type), false));
        ActionBase sender = TwoPhones.sender;
        assertEquals(paths.length, sender.getCount());
        assertEquals(total, sender.getTotalLength());

        File root = Environment.getExternalStorageDirectory();
        Uri media = Uri.parse("content://media/external/" + table + "/media");
        assertTrue(Host.runUntil(() -> TwoPhones.rows(media, "_data").size() == paths.length, 10000));
        for (int i = 0; i < paths.length; i++) {
            File got = new File(root, paths[i]);
            assertArrayEquals(paths[i], sent.get(i), Files.readAllBytes(got.toPath()));
            assertTrue(paths[i], TwoPhones.rows(media, "_data").contains(got.getPath()));
        }
    }

    /** Pictures (518): three images in two folders, one large and one with a non-ASCII name. */
    @Test
    public void picturesSentAndScanned() throws Exception {
        sendFiles(518, "images", new String[] {"DCIM/Camera/IMG_1.jpg", "DCIM/Camera/снимок 2.jpg",
                "Pictures/Screenshots/s.png"}, new int[] {3 << 20, 1000, 2000});
    }
}
