/*
 * Keeps a local table that maps iOS package names to Android package names and refreshes it from a
 * server. The table is JSON in a package_map file under the app's files directory.
 * requestPackageMapInfo asks the server asynchronously for the current map version and a download
 * URL. Its callback runs the shared initPackageNameMap routine with null lists, which downloads
 * and unzips a newer map when the local version is older. loadPackageNames runs the same routine
 * with version 0, so it never downloads; it only fills the caller's list with Android names for
 * matching iOS entries. When the file is absent, a bundled zip asset is unpacked and the routine
 * runs again.
 */
package app.migration.action;

import android.content.Context;
import android.text.TextUtils;

import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalvovia.HttpUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackageMapHelper {
    private static final String LOG_TAG = "PackageMapHelper";
    /**
     * Lazily created single instance shared by every caller; it is assigned only inside
     * getInstance.
     */
    private static PackageMapHelper instance = null;
    private final Context appContext;

    private PackageMapHelper(Context context) {
        // Keeps the application context, whose lifetime matches the process, so the long-lived
        // singleton does not hold on to the caller's context.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the first call creates the instance and uses its context; later calls return the same
     * object and ignore their argument.
     */
    public static synchronized PackageMapHelper getInstance(Context context) {
        PackageMapHelper packageMapHelper;
        synchronized (PackageMapHelper.class) {
            if (instance == null) {
                instance = new PackageMapHelper(context);
            }
            packageMapHelper = instance;
        }
        return packageMapHelper;
    }

    /**
     * Shared worker for loading and updating. The file must hold a numeric version and an items
     * array of objects with ios and android names. For each item, it appends the android name once
     * for every map in list whose packageName equals the ios name. For example, one item {ios:A,
     * android:B} and two maps with packageName A add B twice. Any error is logged and ends the
     * load, keeping names already added.
     */
    private void initPackageNameMap(List<Map<String, String>> list, List<String> packageNames, long version, String url) {
        MzLog.debugWithTag(LOG_TAG, "handlePackageNameMap version : " + version);
        // Start time, used for the unzip-cost and total-cost log lines.
        long currentTimeMillis = System.currentTimeMillis();
        FileInputStream fileInputStream = null;
        try {
            try {
                File file = new File(this.appContext.getFilesDir() + "/package_map");
                if (file.exists()) {
                    fileInputStream = new FileInputStream(file);
                    // The buffer is sized from available() and filled by one read, then decoded as
                    // UTF-8 before JSON parsing.
                    byte[] buffer = new byte[fileInputStream.available()];
                    fileInputStream.read(buffer);
                    JSONObject json = new JSONObject(new String(buffer, "utf-8"));
                    long localVersion = json.getLong("version");
                    MzLog.debugWithTag(LOG_TAG, "localVersionNum : " + localVersion);
                    // Download the package map from the server when its version is newer than the local one
                    if (version != 0 && !TextUtils.isEmpty(url) && localVersion < version) {
                        downloadPackageMap(url);
                        try {
                            fileInputStream.close();
                        } catch (Exception e) {
                            MzLog.errorMessage(LOG_TAG, "Failed to clean up connections");
                        }
                        return;
                    } else if (list == null || packageNames == null) {
                        try {
                            fileInputStream.close();
                        } catch (Exception e) {
                            MzLog.errorMessage(LOG_TAG, "Failed to clean up connections");
                        }
                        return;
                    } else {
                        JSONArray items = new JSONArray(json.getString("items"));
                        int i = 0;
                        while (i < items.length()) {
                            JSONObject item = (JSONObject) items.get(i);
                            String iosName = item.getString("ios");
                            String androidName = item.getString("android");
                            // Every item is checked against every map in list, so the work grows
                            // with items times list size, and matches are not deduplicated.
                            for (Map<String, String> map : list) {
                                if (iosName.equals(map.get("packageName"))) {
                                    MzLog.debugWithTag(LOG_TAG, "mPackageNameList : " + androidName);
                                    packageNames.add(androidName);
                                }
                            }
                            i++;
                        }
                        try {
                            fileInputStream.close();
                        } catch (Exception e) {
                            MzLog.errorMessage(LOG_TAG, "Failed to clean up connections");
                        }
                    }
                } else {
                    // No local map yet: unpack the bundled package_map.zip asset, then rerun with
                    // the same arguments so the file check runs again. If unzipping reports
                    // failure, nothing is loaded.
                    MzLog.errorMessage(LOG_TAG, "Use unzip file");
                    if (FileUtils.unZipAsset(this.appContext, "package_map.zip")) {
                        MzLog.debugWithTag(LOG_TAG, "unzip cost : " + (System.currentTimeMillis() - currentTimeMillis));
                        initPackageNameMap(list, packageNames, version, url);
                    }
                    return;
                }
            } catch (Exception e) {
                // Malformed JSON, a missing version or items key, or an I/O error lands here.
                // Names added before the error stay in packageNames.
                MzLog.errorMessage(LOG_TAG, "initPackageNameMap Exception : " + e.toString());
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception closeException) {
                        MzLog.errorMessage(LOG_TAG, "Failed to clean up connections");
                    }
                }
            }
            MzLog.debugWithTag(LOG_TAG, "initPackageNameMap cost : " + (System.currentTimeMillis() - currentTimeMillis));
        } catch (Throwable t) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    MzLog.errorMessage(LOG_TAG, "Failed to clean up connections");
                }
            }
            throw t;
        }
    }

    /**
     * Called from the network callback with the server's version and URL. Null lists make
     * initPackageNameMap only compare versions and possibly download.
     */
    private void updatePackageMap(long version, String url) {
        initPackageNameMap(null, null, version, url);
    }

    /**
     * The nonce is the current time in milliseconds, and sign is the MD5 of that time concatenated
     * with HttpUtil's secret, so both change with every request.
     */
    public void requestPackageMapInfo() {
        long currentTimeMillis = System.currentTimeMillis();
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("nonce", String.valueOf(currentTimeMillis));
        hashMap.put("sign", HttpUtil.md5(currentTimeMillis + HttpUtil.signSecret()));
        HttpUtil.requestAsync("http://datamigration.example/package/map/info", hashMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MzLog.errorMessage(PackageMapHelper.LOG_TAG, "request package map list on net failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                MzLog.debugWithTag(PackageMapHelper.LOG_TAG, "request package map list on net success : " + body);
                try {
                    JSONObject json = new JSONObject(body);
                    // Only code 200 triggers an update. The value field is itself a JSON string
                    // holding version and url, so it is parsed a second time.
                    if (json.getInt("code") == 200) {
                        json = new JSONObject(json.getString("value"));
                        PackageMapHelper.this.updatePackageMap(json.getLong("version"), json.getString("url"));
                    }
                } catch (JSONException e) {
                    MzLog.errorWithException(PackageMapHelper.LOG_TAG, "json parse error", e);
                }
            }
        });
    }

    /**
     * Version 0 and a null URL disable the download branch, so only the local map, or the unzipped
     * asset, is consulted. Matches are appended without clearing packageNames first.
     */
    public void loadPackageNames(List<Map<String, String>> list, List<String> packageNames) {
        initPackageNameMap(list, packageNames, 0, null);
    }

    /**
     * Uses a blocking OkHttp call, so on Android it cannot run on the main thread. The response is
     * copied in 1 MB chunks to package_map.zip in the files directory and then unzipped by
     * FileUtils. Failures are only logged.
     */
    private void downloadPackageMap(String url) {
        MzLog.debugWithTag(LOG_TAG, "downloadPackageMap : " + url);
        byte[] buffer = new byte[1048576];
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().byteStream();
            File file = new File(this.appContext.getFilesDir() + "/package_map.zip");
            fileOutputStream = new FileOutputStream(file);
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            fileOutputStream.flush();
            MzLog.debugWithTag(LOG_TAG, "File download finish");
            MzLog.debugWithTag(LOG_TAG, "unZip : " + FileUtils.unZipFile(this.appContext, file));
        } catch (Exception e) {
            MzLog.errorMessage(LOG_TAG, "downloadPackageMap Exception : " + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                MzLog.errorMessage(LOG_TAG, "Failed to clean up");
            }
        }
    }
}
