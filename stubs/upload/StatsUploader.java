/*
 * Stand-in for the migration statistics uploader (its server cannot be had). Entries are kept on
 * this machine, as lines in <files dir>/stats/uploads.log; nothing leaves the machine.
 */
package upload;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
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
     * Keeps the entries, one line each.
     */
    public synchronized void upload(List<Entry> entries) {
        File file = new File(new File(mContext.getFilesDir(), "stats"), "uploads.log");
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (Writer out = new FileWriter(file, true)) {
                for (Entry entry : entries) {
                    JSONObject line = new JSONObject();
                    line.put("time", System.currentTimeMillis());
                    line.put("name", entry.name);
                    line.put("session", entry.sessionId);
                    line.put("data", entry.data != null ? new JSONObject(entry.data) : JSONObject.NULL);
                    out.write(line.toString());
                    out.write('\n');
                }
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
