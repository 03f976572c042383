package com.quadato.datamigration.capture;

import android.app.Application;
import android.content.Intent;

import com.quadato.datamigration.R;
import com.quadato.datamigration.share.service.DataMigrationService;

import app.migration.MigrationConfig;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The setup page an outside app opens, with its boot type, on a phone where the app has not run before.
 */
@RunWith(RobolectricTestRunner.class)
public class BootUpInstallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * It shows the download code, starts the migration service and records the boot type; its start button
     * makes this phone the new phone and opens receiving.
     */
    @Test
    public void bootUpInstallPageStartsReceiving() throws Exception {
        Intent boot = new Intent().setClassName(app.getPackageName(), BootUpInstallActivity.class.getName())
                .putExtra("boot_type", 1);
        BootUpInstallActivity page = Robolectric.buildActivity(BootUpInstallActivity.class, boot).setup().get();
        assertEquals("http://download.example/datamigration.html", Entry.qrCode(page));
        Entry.awaitStarted(DataMigrationService.class);
        page.findViewById(R.id.start_migration).performClick();
        assertTrue(page.isFinishing());
        assertEquals(1, MigrationConfig.getInstance(app).getRole());
        Entry.awaitStarted(DataReceiverActivity.class);
        File events = new File(app.getFilesDir(), "stats/events.log");
        assertTrue(new String(Files.readAllBytes(events.toPath())).contains("{\"boot_type\":\"1\"}"));
    }
}
