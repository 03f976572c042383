package com.quadato.datamigration.upload;

import android.app.Application;
import android.database.Cursor;

import com.quadato.datamigration.share.service.DataMigrationService;

import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The statistics of a finished migration reach the app's provider: the migration service's stats listener,
 * told that the share started and the migration completed, writes its upload rows, and a query of
 * content://com.quadato.datamigration/upload answers them.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationProviderTest {

    @Test
    public void answersTheUploadRowsTheStatsWrote() {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(DataMigrationService.class).create();
        MigrationConfig.getInstance(app).setSessionId("session-1");
        MigrationUsageStats stats = MigrationUsageStats.getInstance(app);
        stats.onRetry();
        stats.onPauseCallback();

        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MigrationProvider.CONTENT_URI,
                new String[]{"name", "session_id", "imei"}, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            }
        }
        assertEquals(Arrays.asList("migration_service session-1 DEVICE-0001",
                "migration_summery session-1 DEVICE-0001", "action_detail session-1 DEVICE-0001"), rows);
    }
}
