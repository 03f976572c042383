/*
 * Stand-in for the migration statistics uploader (its server cannot be had). Entries are kept on
 * this machine, as rows of the app's own "upload" table (upload.MigrationProvider, where the
 * uploader queues what it sends); nothing leaves the machine.
 */
package upload;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quadato.datamigration.upload.MigrationProvider;
import com.quadato.datamigration.util.DeviceIdUtils;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Takes batches of statistics entries.
 */
public class StatsUploader {

    private static final String TAG = "StatsUploader";

    private static StatsUploader sInstance;

    private final Context mContext;

    private StatsUploader(Context context) {
        mContext = context;
    }

    public static synchronized StatsUploader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatsUploader(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Keeps the entries, one row each.
     */
    public synchronized void upload(List<Entry> entries) {
        try {
            String imei = DeviceIdUtils.getDeviceId(mContext);
            String version = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
            for (Entry entry : entries) {
                ContentValues row = new ContentValues();
                row.put("name", entry.name);
                row.put("imei", imei != null ? imei : "");
                row.put("session_id", entry.sessionId != null ? entry.sessionId : "");
                row.put("time", System.currentTimeMillis());
                row.put("manufacturer", Build.MANUFACTURER);
                row.put("product_model", Build.MODEL);
                row.put("system_version", Build.DISPLAY);
                row.put("package_version", version);
                row.put("properties", entry.data != null ? new JSONObject(entry.data).toString() : null);
                mContext.getContentResolver().insert(MigrationProvider.CONTENT_URI, row);
            }
        } catch (Exception e) {
            Log.w(TAG, "stats upload not kept", e);
        }
    }

    /**
     * One named batch of values for a migration session.
     */
    public static class Entry {
        final String name;
        final String sessionId;
        final Map<String, String> data;

        public Entry(String name, String sessionId, Map<String, String> data) {
            this.name = name;
            this.sessionId = sessionId;
            this.data = data;
        }
    }
}
