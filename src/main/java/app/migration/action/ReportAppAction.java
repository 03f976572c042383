/*
 * Migration action that carries a report of installed apps from one device to another. On the
 * sending side, prepareData writes an XML report of build details and of the apps held by another
 * action, then posts that file. The very first prepareData call only enables the action. On the
 * receiving side, handleFile parses the report and sends the device model and each app entry to
 * usage stats. For an iOS sender, it also maps iOS names to Android names through PackageMapHelper
 * and keeps those not yet installed. getMovedAppInfos and getValidPackageNames expose the parsed
 * results.
 */
package app.migration.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import backup.action.AppItem;
import actions.ReportAppScanner;
import backup.action.ScanItem;

import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;

import app.wlan.WlanProtocol;

import transfer.ActionEvent;
import transfer.MigrationItem;

public class ReportAppAction extends ActionBase {
    private static final String LOG_TAG = "ReportAppAction";
    /**
     * Target folder passed to postNotification alongside the local report path.
     */
    private static final String reportAppPath = "/Download/DataMigration" + File.separator + "ReportApp";
    /**
     * Parsed appItem entries of the last report read. Each is a map of packageName, appVersion,
     * versionCode, selectStatus and osVersion, and the list is cleared at the start of every read.
     */
    private List<Map<String, String>> appItems = new ArrayList<>();
    /**
     * Android names mapped from the entries of an iOS report; rebuilt on each handleFile for such
     * a report.
     */
    private List<String> androidPackageNames = new ArrayList<>();
    private Context actionContext;
    /**
     * osVersion attribute of the last report parsed. It keeps its previous value when a read finds
     * no file.
     */
    private String osVersion;
    /**
     * Mapped names not found among installed non-system packages. getValidPackageNames hands out
     * this same list.
     */
    private List<String> validPackageNames = new ArrayList<>();

    public ReportAppAction(Context context, WeakReference<Handler> weakReference) {
        super(context, weakReference);
        this.actionContext = context;
        this.cacheKey += File.separator + "ReportApp";
        this.fileHelper = new ReportAppScanner();
        this.name = "reportApp";
        this.priority = 2131230805;
        this.nameResId = 2131820636;
        this.actionType = 769;
        // Starts disabled, so the first prepareData call only turns it on and writes nothing.
        this.enabled = false;
        this.selected = true;
        this.completed = true;
        this.skipCount = 519;
    }

    /**
     * Writes one appItem element per AppItem among the items of action 257. The first item of
     * action 523 is included when that action is selected. Entries that are not AppItems are
     * skipped, and a serializer error on one entry is logged before the loop goes on.
     */
    private void addAppInfo(XmlSerializer xmlSerializer) {
        ActionBase base = dataManager.getAction(257);
        if (base != null) {
            List items = base.copyItems();
            ScanItem firstAppInfo = getFirstAppInfo();
            if (firstAppInfo != null) {
                // Adds that item to the list being reported; it is written only if it is an
                // AppItem.
                items.add(firstAppInfo);
            }
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ScanItem scanItem = (ScanItem) it.next();
                if (scanItem instanceof AppItem) {
                    AppItem appItem = (AppItem) scanItem;
                    // The apk path goes into appVersion and the file count into versionCode. An
                    // empty path becomes the literal string null, so the attribute is never empty.
                    String versionName = appItem.getApkPath();
                    String versionCode = String.valueOf(appItem.getFileCount());
                    if (TextUtils.isEmpty(versionName)) {
                        versionName = "null";
                    }
                    try {
                        xmlSerializer.startTag(null, "appItem");
                        xmlSerializer.attribute(null, "packageName", appItem.getPackageName());
                        xmlSerializer.attribute(null, "appVersion", versionName);
                        xmlSerializer.attribute(null, "versionCode", versionCode);
                        // Written as 1 or 0; getMovedAppInfos on the receiver drops any entry
                        // whose selectStatus contains 0.
                        xmlSerializer.attribute(null, "selectStatus", String.valueOf(appItem.selected ? 1 : 0));
                        xmlSerializer.endTag(null, "appItem");
                    } catch (Exception e) {
                        MzLog.errorMessage(LOG_TAG, "addAppInfo Exception : " + e);
                    }
                }
            }
        }
    }

    /**
     * Builds reportApp.xml in the cache folder: a report root carrying the session id, the fixed
     * OS name android, model, SDK level and display build, and wrapping an appList. Errors are
     * logged. The File is returned even if writing failed, and is null only when ensureDir threw
     * before the path was built.
     */
    private File writeReportFile() {
        OutputStream outputStream = null;
        File file = null;
        try {
            ensureDir(this.cacheKey);
            file = new File(this.cacheKey + File.separator + "reportApp.xml");
            outputStream = new FileOutputStream(file);
            String sessionId = MigrationConfig.getInstance(this.actionContext).getSessionId();
            XmlSerializer newSerializer = Xml.newSerializer();
            newSerializer.setOutput(outputStream, "utf-8");
            newSerializer.startDocument("utf-8", Boolean.TRUE);
            newSerializer.startTag(null, "report");
            newSerializer.attribute(null, "reportId", sessionId);
            // The receiver's getMovedAppInfos needs an osVersion containing android, while
            // handleFile maps names only for exactly iOS.
            newSerializer.attribute(null, "osVersion", "android");
            newSerializer.attribute(null, "product_model", Build.MODEL);
            newSerializer.attribute(null, "sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            newSerializer.attribute(null, "system_display", Build.DISPLAY);
            newSerializer.startTag(null, "appList");
            addAppInfo(newSerializer);
            newSerializer.endTag(null, "appList");
            newSerializer.endTag(null, "report");
            newSerializer.endDocument();
        } catch (Exception e) {
            MzLog.errorMessage(LOG_TAG, "writeReportAppToFile : " + e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    MzLog.errorMessage(LOG_TAG, "Exception : " + e);
                }
            }
        }
        return file;
    }

    /**
     * For each mapped name, scans the installed packages and drops the name when a non-system
     * package with that name exists. For example, mapped [a, b] with a installed as a user app
     * gives [b]. The installed list is fetched again for every name. With no mapped names, the
     * earlier result is left untouched.
     */
    private void filterInstalledPackages() {
        if (this.androidPackageNames != null && this.androidPackageNames.size() != 0) {
            this.validPackageNames.clear();
            for (String packageName : this.androidPackageNames) {
                // Keep only packages that are not yet installed as user apps
                boolean notInstalled = true;
                for (PackageInfo packageInfo : this.actionContext.getPackageManager().getInstalledPackages(0)) {
                    // Flag bit 1 is ApplicationInfo.FLAG_SYSTEM, so a match on a system package
                    // does not count as installed.
                    if ((packageInfo.applicationInfo.flags & 1) <= 0 && packageName.equals(packageInfo.packageName)) {
                        notInstalled = false;
                        break;
                    }
                }
                if (notInstalled) {
                    this.validPackageNames.add(packageName);
                }
            }
            MzLog.debugWithTag(LOG_TAG, "mValidPackageList size : " + this.validPackageNames.size());
        }
    }

    /**
     * Returns the first item of action 523 when that action exists, is selected and has items;
     * otherwise returns null.
     */
    private ScanItem getFirstAppInfo() {
        ActionBase base = dataManager.getAction(523);
        if (base != null && base.isSelected()) {
            List copyItems = base.copyItems();
            if (copyItems != null && copyItems.size() > 0) {
                return (ScanItem) copyItems.get(0);
            }
        }
        return null;
    }

    /**
     * Sends model, SDK level and display from the report element to usage stats under the report
     * id. It is skipped when product_model is missing or empty; the other two values may be null.
     */
    private void saveReportInfo(XmlPullParser parser, String reportId) {
        String productModel = parser.getAttributeValue(null, "product_model");
        String sdkInt = parser.getAttributeValue(null, "sdk_int");
        String systemDisplay = parser.getAttributeValue(null, "system_display");
        if (TextUtils.isEmpty(productModel)) {
            MzLog.debugWithTag(LOG_TAG, "product_model is empty");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("product_model", productModel);
        map.put("sdk_int", sdkInt);
        map.put("system_display", systemDisplay);
        MigrationUsageStats.getInstance(this.actionContext).reportClientModel(map, reportId);
    }

    /**
     * Pull-parses the received file. The report element sets reportId and osVersion and reports
     * the client model. Each appItem becomes a map tagged with the osVersion seen so far. At
     * END_DOCUMENT, every collected item is sent to usage stats. A parse error skips that step,
     * but appItems keeps what was parsed before it.
     */
    private void readReportApp(MigrationItem migrationItem) {
        String buildFilePath = buildFilePath(migrationItem);
        MzLog.debugWithTag(LOG_TAG, "reportAppUsageStats : " + buildFilePath);
        this.appItems.clear();
        InputStream inputStream = null;
        try {
            File file = new File(buildFilePath);
            if (!file.exists()) {
                return;
            }
            inputStream = new FileInputStream(file);
            XmlPullParser newPullParser = Xml.newPullParser();
            newPullParser.setInput(inputStream, "UTF-8");
            int eventType = newPullParser.getEventType();
            String reportId = "";
            String reportOsVersion = "";
            while (true) {
                // Event 1 is XmlPullParser.END_DOCUMENT and 2 is START_TAG, per the XmlPullParser
                // constants.
                if (eventType != 1) {
                    if (eventType == 2) {
                        String name = newPullParser.getName();
                        if ("appItem".equals(name)) {
                            String packageName = newPullParser.getAttributeValue(null, "packageName");
                            String appVersion = newPullParser.getAttributeValue(null, "appVersion");
                            String versionCode = newPullParser.getAttributeValue(null, "versionCode");
                            String selectStatus = newPullParser.getAttributeValue(null, "selectStatus");
                            Map<String, String> hashMap = new HashMap<>();
                            hashMap.put("packageName", packageName);
                            hashMap.put("appVersion", appVersion);
                            hashMap.put("versionCode", versionCode);
                            hashMap.put("selectStatus", selectStatus);
                            // Items that appear before the report element get an empty osVersion.
                            hashMap.put("osVersion", reportOsVersion);
                            this.appItems.add(hashMap);
                        } else if ("report".equals(name)) {
                            reportId = newPullParser.getAttributeValue(null, "reportId");
                            reportOsVersion = this.osVersion = newPullParser.getAttributeValue(null, "osVersion");
                            saveReportInfo(newPullParser, reportId);
                        }
                    }
                    eventType = newPullParser.next();
                } else {
                    MigrationUsageStats instance = MigrationUsageStats.getInstance(this.actionContext);
                    Iterator<Map<String, String>> it = this.appItems.iterator();
                    while (it.hasNext()) {
                        instance.reportClient(it.next(), reportId);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            MzLog.debugWithTag(LOG_TAG, "reportAppUsageStats Exception : " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    MzLog.errorMessage(LOG_TAG, "Exception : " + e);
                }
            }
        }
    }

    @Override
    public boolean prepareData() {
        if (this.enabled) {
            // Written before posting, so the posted path exists on the first enabled call. 196865
            // is the same id that onProgress checks.
            writeReportFile();
            // The report file itself goes out: the receiver reads folder/name of the item, and the
            // folder it used to send ("ReportApp") named no file there, so no report was read.
            postNotification(this.cacheKey + File.separator + "reportApp.xml", reportAppPath, 196865);
        } else {
            this.enabled = true;
        }
        return true;
    }

    @Override
    public boolean handleTask(ActionEvent actionEvent) {
        MzLog.debugWithTag(LOG_TAG, "startRecoverImpl(BatchInfo batchInfo)");
        // Task events need no work here, so it reports false.
        return false;
    }

    @Override
    public boolean handleFile(MigrationItem migrationItem) {
        MzLog.debugWithTag(LOG_TAG, "startRecoverImpl(ItemInfo itemInfo)");
        this.selected = false;
        readReportApp(migrationItem);
        if (!TextUtils.isEmpty(this.osVersion) && this.osVersion.equals("iOS")) {
            this.androidPackageNames.clear();
            PackageMapHelper.getInstance(this.actionContext).loadPackageNames(this.appItems, this.androidPackageNames);
            filterInstalledPackages();
        }
        return true;
    }

    @Override
    protected void onProgress(int stage) {
        if (stage == 1) {
            WlanProtocol instance = WlanProtocol.getInstance(this.actionContext);
            // At stage 1, deselects the action when the peer's adopted protocol version is below
            // the minimum required for id 196865.
            if (instance.getAdoptedCapability().getProtocolVersion() < instance.getMinProtocolVersion(196865)) {
                MzLog.debugWithTag(LOG_TAG, "adoptedVersion is not support ReportApp File");
                this.selected = false;
            }
        }
    }

    /**
     * Returns null unless osVersion contains android and appItems has entries. Otherwise it keeps
     * entries whose versionCode is all digits and whose selectStatus has no 0. For example,
     * versionCode 42 with selectStatus 1 yields (packageName, 42).
     */
    public List<Pair<String, Integer>> getMovedAppInfos() {
        MzLog.debugWithTag(LOG_TAG, "getMovedAppInfos");
        if (!(TextUtils.isEmpty(this.osVersion) || !this.osVersion.contains("android") || this.appItems == null)) {
            if (this.appItems.size() != 0) {
                List<Pair<String, Integer>> arrayList = new ArrayList<>();
                for (Map map : this.appItems) {
                    String packageName = (String) map.get("packageName");
                    String versionCode = (String) map.get("versionCode");
                    String selectStatus = (String) map.get("selectStatus");
                    if (!TextUtils.isEmpty(versionCode) && versionCode.matches("[\\d]+") && !TextUtils.isEmpty(selectStatus) && !selectStatus.contains("0")) {
                        Pair pair = new Pair(packageName, Integer.valueOf(Integer.valueOf(versionCode).intValue()));
                        MzLog.debugWithTag(LOG_TAG, "mStore maybe move : " + ((String) pair.first) + ", " + pair.second);
                        arrayList.add(pair);
                    }
                }
                return arrayList;
            }
        }
        return null;
    }

    public List<String> getValidPackageNames() {
        // Returns the live list, which the next iOS handleFile clears and refills when any names
        // were mapped.
        return this.validPackageNames;
    }

    @Override
    public void onFileDone(MigrationItem migrationItem) {
        // Clears selected once the file is received, as handleFile also does.
        this.selected = false;
    }
}
