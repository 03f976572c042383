package com.quadato.datamigration.util;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The uninstall that an app's install waits for (MicroMsgAction), through the installer service from API 26 on. */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {

    /** The service connects without an installer interface: the wait ends with -1 instead of lasting for ever. */
    @Test
    public void deleteThatNeverReachesTheInstallerEnds() throws Exception {
        PackageUtils.PackageCleaner cleaner = new PackageUtils.PackageCleaner(RuntimeEnvironment.getApplication());
        FutureTask<Integer> delete = new FutureTask<>(() -> cleaner.deletePackageAndWait("com.example.app"));
        Thread waiting = new Thread(delete);
        waiting.setDaemon(true);
        waiting.start();
        long end = System.currentTimeMillis() + 10000;
        while (!delete.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(delete.isDone());
        assertEquals(-1, (int) delete.get());
    }
}
