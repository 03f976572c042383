/*
 * Stand-in for the Meizu usage-stats SDK's reporter (vendor library that no registry serves). It
 * records events and page visits on this machine only, as lines in <files dir>/stats/events.log;
 * nothing leaves the machine.
 */
package stats;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.meizu.statsapp.v3.PkgType;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Usage-stats reporter: init once, then getInstance() records events and page starts and stops.
 */
public class StatsReporter {

    private static final String TAG = "StatsReporter";

    private static StatsReporter sInstance;

    private final Context mContext;

    private final String mAppKey;

    private final StatsConfig mConfig;

    private StatsReporter(Context context, String appKey, StatsConfig config) {
        mContext = context;
        mAppKey = appKey;
        mConfig = config != null ? config : new StatsConfig();
    }

    public static synchronized void init(Application application, PkgType type, String appKey, StatsConfig config) {
        sInstance = new StatsReporter(application.getApplicationContext(), appKey, config);
    }

    /**
     * The reporter made by init, or null before init.
     */
    public static synchronized StatsReporter getInstance() {
        return sInstance;
    }

    public void onEvent(String eventName, String pageName, Map<String, String> properties) {
        record("event", eventName, pageName, properties);
    }

    public void onPageStart(String pageName) {
        record("page_start", null, pageName, null);
    }

    public void onPageStop(String pageName) {
        record("page_stop", null, pageName, null);
    }

    /**
     * The file the records go to.
     */
    private File eventsFile() {
        return new File(new File(mContext.getFilesDir(), "stats"), "events.log");
    }

    private synchronized void record(String kind, String name, String page, Map<String, String> properties) {
        if (!mConfig.enabled) {
            return;
        }
        try {
            JSONObject line = new JSONObject();
            line.put("time", System.currentTimeMillis());
            line.put("appKey", mAppKey);
            line.put("kind", kind);
            line.put("name", name);
            line.put("page", page);
            if (properties != null) {
                line.put("properties", new JSONObject(properties));
            }
            if (mConfig.debug) {
                Log.d(TAG, line.toString());
            }
            File file = eventsFile();
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (Writer out = new FileWriter(file, true)) {
                out.write(line.toString());
                out.write('\n');
            }
        } catch (Exception e) {
            Log.w(TAG, "stats record not written", e);
        }
    }
}
