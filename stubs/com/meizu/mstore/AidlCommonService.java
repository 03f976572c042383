/*
 * Stand-in for the Meizu app store's AIDL service (package com.meizu.mstore, action
 * com.meizu.flyme.appcenter.AidlCommonService), which this machine does not have. It answers the
 * app-center SDK from files a run gives it, in the files dir of the app it runs in:
 * appstore/apps.json, a JSON array of apps ({"name", "size", "icon"}) to recommend (none when the
 * file is missing), and it writes every request it gets as a line to appstore/requests.log
 * (batch install requests are action 1004).
 */
package com.meizu.mstore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.meizu.flyme.appcenter.aidl.BaseAidlMsg;
import com.meizu.flyme.appcenter.aidl.IAidlCommonService;
import com.meizu.flyme.appcenter.aidl.ICommonCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The app store service. A run that has no app store binds the SDK to newBinder(context).
 */
public class AidlCommonService extends Service {

    public static final String ACTION = "com.meizu.flyme.appcenter.AidlCommonService";

    private static final String TAG = "AppStoreStandIn";

    @Override
    public IBinder onBind(Intent intent) {
        return newBinder(this);
    }

    /**
     * The service's binder, answering from the files of the given context's app.
     */
    public static IAidlCommonService.Stub newBinder(Context context) {
        return new StoreBinder(context.getApplicationContext());
    }

    private static final class StoreBinder extends IAidlCommonService.Stub {
        private final Context mContext;

        StoreBinder(Context context) {
            mContext = context;
        }

        private File dir() {
            return new File(mContext.getFilesDir(), "appstore");
        }

        @Override
        public void doAction(BaseAidlMsg msg, ICommonCallback callback) throws RemoteException {
            if (msg == null) {
                return;
            }
            record(msg);
            if (msg.action == 1002 && callback != null) {
                BaseAidlMsg reply = new BaseAidlMsg();
                reply.action = msg.action;
                try {
                    int max = msg.data != null ? new JSONObject(msg.data).optInt("max", Integer.MAX_VALUE) : Integer.MAX_VALUE;
                    JSONArray apps = readApps();
                    JSONArray answer = new JSONArray();
                    for (int i = 0; i < apps.length() && i < max; i++) {
                        answer.put(apps.get(i));
                    }
                    reply.code = 0;
                    reply.data = answer.toString();
                } catch (Exception e) {
                    Log.w(TAG, "recommend list not read", e);
                    reply.code = 2;
                    reply.data = String.valueOf(e.getMessage());
                }
                callback.onCallback(reply);
            }
        }

        private JSONArray readApps() throws Exception {
            File file = new File(dir(), "apps.json");
            if (!file.isFile()) {
                return new JSONArray();
            }
            byte[] bytes = new byte[(int) file.length()];
            try (InputStream in = new FileInputStream(file)) {
                int off = 0;
                int n;
                while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                    off += n;
                }
            }
            return new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        }

        private synchronized void record(BaseAidlMsg msg) {
            File dir = dir();
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                JSONObject line = new JSONObject();
                line.put("time", System.currentTimeMillis());
                line.put("action", msg.action);
                line.put("sourceApk", msg.sourceApk);
                line.put("data", msg.data);
                try (Writer out = new FileWriter(new File(dir, "requests.log"), true)) {
                    out.write(line.toString());
                    out.write('\n');
                }
            } catch (Exception e) {
                Log.w(TAG, "request not recorded", e);
            }
        }
    }
}
