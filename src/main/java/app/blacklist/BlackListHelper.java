/*
 * Keeps a set of blacklisted entries backed by a text file with one entry per line, whose first
 * line is read as a numeric version code. loadBlackList fills a caller's set from the cached file
 * under the app's external files directory. When no cache file exists it reads the bundled
 * BLACK_LIST asset instead, and a cached list can be replaced by a newer asset.
 * requestBlackListFromNet posts a signed request, splits the comma-separated value of the JSON
 * reply into lines and hands them to writeCache, so the next load sees them. The singleton fixes
 * its paths once, from the first context it is given.
 */
package app.blacklist;

import android.content.Context;
import android.text.TextUtils;

import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MzLog;

import net.jalvovia.HttpUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlackListHelper {

    private final Context appContext;

    private BlackListHelper(Context context) {
        // This must run before getCacheDirPath, because that method reads the appContext field
        // rather than its argument when it looks up the external files directory.
        appContext = context.getApplicationContext();
        cacheDir = getCacheDirPath(appContext);
        cachePath = cacheDir + "/BLACK_LIST_CACHE";
    }

    private static BlackListHelper instance;

    /**
     * Only the first call's context is used; once the instance exists, later contexts are ignored.
     */
    public static synchronized BlackListHelper getInstance(Context context) {
        if (null == instance) {

            instance = new BlackListHelper(context);
        }
        return instance;
    }

    /**
     * Both are set once in the constructor: cacheDir is the blacklist directory and cachePath is
     * the BLACK_LIST_CACHE file inside it.
     */
    public String cacheDir = null;
    public String cachePath = null;

    /**
     * 读资产目录下的原始配置
     */


    private synchronized String readAssetLines(String path, Set<String> stringSet) {
        // Adds every line of the asset to stringSet, blank lines and the version line included,
        // and returns the first line. It returns "" if the file is empty or cannot be opened, and
        // lines read before an error stay in the set.
        String firstLine = "";
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            String strLine;
            // 以只读方式读取本地资产目录下指定名字的文件
            inputStreamReader = new InputStreamReader(appContext.getResources().getAssets().open(path));
            br = new BufferedReader(inputStreamReader);
            strLine = br.readLine();
            if (strLine != null) {
                stringSet.add(strLine);
                firstLine = strLine;
            }
            while ((strLine = br.readLine()) != null) {
                stringSet.add(strLine);
            }
        } catch (Exception e) {
            MzLog.errorWithException("BlackListHelper", "read from assets error", e);
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return firstLine;
    }

    /**
     * 读缓存目录下的配置
     */
    private synchronized String readCacheLines(String path, Set<String> stringSet) {
        // Unlike the asset reader, this skips blank lines. A blank first line therefore returns ""
        // as the version, which makes syncWithAssets keep the cached entries.
        String firstLine = "";
        BufferedReader br = null;
        try {
            String strLine;
            FileInputStream fileInputStream = new FileInputStream(path);
            br = new BufferedReader(new InputStreamReader(fileInputStream));
            strLine = br.readLine();
            if (strLine != null && !TextUtils.isEmpty(strLine)) {
                stringSet.add(strLine);
                firstLine = strLine;
            }
            while ((strLine = br.readLine()) != null) {
                if (TextUtils.isEmpty(strLine)) {
                    continue;
                }
                stringSet.add(strLine);
            }
        } catch (Exception e) {
            MzLog.errorWithException("BlackListHelper", "read from cache error", e);
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return firstLine;
    }

    // The first line of each list is its version code; the bundled list replaces the cached one when it is newer.
    private void syncWithAssets(String cacheFirstLine, Set<String> stringSet) {
        // Asset lines go into a separate set first, so the caller's set is only replaced when the
        // asset version wins.
        Set<String> s = Collections.synchronizedSet(new HashSet<String>());
        String assetFirstLine = readAssetLines("BLACK_LIST", s);
        MzLog.debugWithTag("BlackListHelper", "cacheCode : " + cacheFirstLine + ", assetsCode : " + assetFirstLine);
        // Both codes must be non-empty digit strings. For example, cache "12" with asset "15"
        // clears the set and refills it with the asset lines, version line included. Cache "15"
        // with asset "12", equal codes, or any non-numeric code leaves the cached entries in
        // place.
        if ((!TextUtils.isEmpty(cacheFirstLine) && !TextUtils.isEmpty(assetFirstLine))
                && cacheFirstLine.matches("[\\d]+") && assetFirstLine.matches("[\\d]+")) {
            long v = Long.valueOf(assetFirstLine);
            long c = Long.valueOf(cacheFirstLine);
            if (v > c) {
                stringSet.clear();
                stringSet.addAll(s);
            }
        }

    }

    /**
     * The result of mkdirs is not checked, so a failure only shows up when writeCache opens the
     * file.
     */
    protected void createDir(String dirPath) throws IOException {
        File f = new File(dirPath);
        if (!f.exists()) {
            f.mkdirs();
            MzLog.errorMessage("BlackListHelper", "Created new dir: " + dirPath);
        }
    }

    /**
     * Prefers the app's external files directory and falls back to a path under ActionManager's
     * cache directory when that is unavailable. Either way the path ends in a blacklist subfolder.
     */
    public String getCacheDirPath(Context context) {
        String cachePath;
        File filesDir = null;
        filesDir = appContext.getExternalFilesDir(null);
        if(filesDir != null) {
            cachePath = filesDir.getPath();
        } else {
            cachePath = ActionManager.getInstance(context).getCacheDir() + "/Android/data/com.meizu.datamigration/files";
        }
        cachePath = cachePath + File.separator + "blacklist";
        return cachePath;
    }

    /**
     * Without a cache file, only the asset is read and no versions are compared. With one, the
     * cache is read first and may then be replaced by a newer asset.
     */
    public void loadBlackList(Set<String> stringSet) {
        File f = new File(cachePath);
        if (f.exists()) {
            String firstLine = readCacheLines(cachePath, stringSet);
            syncWithAssets(firstLine, stringSet);
        } else {
            readAssetLines("BLACK_LIST", stringSet);
        }
    }

    public void requestBlackListFromNet() {
        // The signature is the MD5 of the nonce followed by signSecret. HttpUtil sends both values
        // as POST form fields, not as HTTP headers.
        long nonce = System.currentTimeMillis();
        Map<String, String> header = new HashMap<>();
        header.put("nonce", String.valueOf(nonce));
        header.put("sign", HttpUtil.md5(nonce + HttpUtil.signSecret()));
        HttpUtil.requestAsync("http://datamigration.example/whiteList",
                header, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        MzLog.errorMessage("BlackListHelper", "request black list on net failed");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // This runs on OkHttp's callback thread, so the cache write can overlap
                        // other calls; writeCache and the readers are synchronized on this
                        // instance.
                        String s = response.body().string();
                        MzLog.debugWithTag("BlackListHelper", "request black list on net success : " + s);
                        try {
                            // A reply without a "value" key throws JSONException, which is logged
                            // and leaves both the cache file and the notification state untouched.
                            JSONObject o = new JSONObject(s);
                            String r = o.getString("value");
                            String[] arr = r.split(",");
                            writeCache(arr);
                            // This runs even if writing failed, because writeCache logs its errors
                            // instead of throwing them.
                            ActionManager.getInstance(appContext).stopNotifying();
                        } catch (JSONException e) {
                            MzLog.errorWithException("BlackListHelper", "json parse error", e);
                        }
                    }
                });
    }

    /**
     * 缓存到本地
     */
    public synchronized void writeCache(String[] bl) {
        // Creates the directory first, then truncates and rewrites the cache file with one entry
        // per line. Errors are logged, and a failed write can leave a partly written file.
        BufferedWriter bw = null;
        try {
            createDir(cacheDir);
            FileOutputStream fis = new FileOutputStream(cachePath);
            bw = new BufferedWriter(new OutputStreamWriter(fis));
            for (int i = 0; i < bl.length; i++) {
                bw.write(bl[i]);
                bw.newLine();
                bw.flush();
            }
        } catch (Exception e) {
            MzLog.errorWithException("BlackListHelper", "write to cache error", e);
        } finally {
            if (null != bw) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
