/*
 * Reads and writes the small XML index files of the backup area: a "record.info" that lists backup
 * sets as record elements, and an "app.info" in each backup directory that lists its apps. Writers
 * load the current file with DOM when it exists and is non-empty, append elements and rewrite it
 * through a Transformer. Otherwise they build a fresh document with an XmlSerializer and write it
 * whole. Readers use a pull parser and take attributes by position, not by name, so they depend on
 * the attribute order in the file. The class also holds a process-wide enabled flag and
 * application context, and dpToPx needs the context to be set first.
 */
package app.backup;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Xml;

import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.StorageHelper;
import com.quadato.datamigration.backup.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class BackupConfig {
    private static boolean enabled = false;
    /**
     * Stays null until setAppContext is called; dpToPx dereferences it without a check.
     */
    private static Context appContext = null;

    /**
     * Adds one record under the document root. The time is the current wall-clock milliseconds,
     * not a value held by the item. Attribute order (name, size, recorddir, time) matches
     * buildRecordXml, and readRecordItem reads the first and fourth attributes by position.
     */
    private static void appendRecord(Document document, RecordItem recordItem) {
        Node node = document.getDocumentElement();
        Element element = document.createElement("record");
        element.setAttribute("name", recordItem.getName2());
        element.setAttribute("size", recordItem.getRecordSize());
        element.setAttribute("recorddir", recordItem.getRecordDir());
        element.setAttribute("time", String.valueOf(System.currentTimeMillis()));
        node.appendChild(element);
    }

    /**
     * Unlike buildAppInfoXml, "path" is set here even when the label is empty. Nothing is
     * de-duplicated, so appending a package that is already listed yields two entries.
     */
    private static void appendAppInfos(Document document, List<AppInfo> list) {
        Node node = document.getDocumentElement();
        for (AppInfo appInfo : list) {
            // One element per app: a single element reused for all of them kept only the last.
            Element element = document.createElement("appInfo");
            element.setAttribute("name", appInfo.getName());
            element.setAttribute("packagename", appInfo.getPackageName());
            element.setAttribute("size", String.valueOf(appInfo.getSize()));
            element.setAttribute("datadatadir", appInfo.getInstallPath());
            element.setAttribute("sourcedir", appInfo.getApkPath());
            element.setAttribute("path", appInfo.getLabel());
            node.appendChild(element);
        }
    }

    /**
     * The boolean result of delete is ignored, so a missing file or a failed delete passes
     * silently.
     */
    public static void deleteAppConfig(String dir) {
        AppLog.logDebugTagged("MzBackupConfig", ">>>>>>>delete appConfig = " + dir);
        String fname = dir + File.separator + "app.info";
        File file = new File(fname);
        // Deleted now: deleteOnExit left the file in place until the process ended.
        file.delete();
    }

    private static Document loadDocument(String pathName) throws Exception {
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        File file = new File(pathName);
        Document document = null;
        if (file.exists() && file.length() > 0) {
            document = db.parse("file://" + pathName);
            document.normalize();
        }
        return document;
    }

    /**
     * Finds the first record whose first attribute equals name and converts its fourth attribute,
     * epoch milliseconds, into a 14-digit local date-time string. Returns null when the file is
     * missing, unparsable or has no match. A bad number or a short attribute list throws past this
     * method, and getRecordItem catches it.
     */
    private static RecordItem readRecordItem(String name, boolean external) {
        RecordItem recordItem = null;
        String xmlPath = "";
        if (external) {
            // "backup/" followed by File.separator gives "backup//record.info", and Linux paths
            // treat the doubled slash as one.
            xmlPath = StorageHelper.getInstance().getExternalPath() + "backup/" + File.separator + "record.info";
        } else {
            xmlPath = StorageUtils.getStoragePath() + "backup/" + File.separator + "record.info";
        }
        InputStream is = null;
        try {
            is = new FileInputStream(xmlPath);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            // Event code 1 is END_DOCUMENT and 2 is START_TAG. The break stops at the first
            // matching record, so later duplicates are never read.
            for (int i = parser.getEventType(); i != 1; i = parser.next()) {
                if (i == 2) {
                    if (parser.getName().equals("record")) {
                        String targetName = parser.getAttributeValue("", parser.getAttributeName(0));
                        if (name.equals(targetName)) {
                            recordItem = new RecordItem();
                            recordItem.setTimeFromName(
                                    DateFormat.format("yyyyMMddHHmmss", Long.parseLong(parser.getAttributeValue("", parser.getAttributeName(3)))).toString());
                            break;
                        }
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            AppLog.logDebugTagged("MzBackupConfig", "getRecordItem 1 -> " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppLog.logDebugTagged("MzBackupConfig", "getRecordItem 2 -> " + e);
                }
            }
        }
        return recordItem;

    }

    /**
     * Fallback for when no record entry exists: the directory name itself is passed to
     * setTimeFromName. listFiles returns null when the backup folder is missing, which gives null
     * here.
     */
    private static RecordItem findRecordDir(String name, boolean external) {
        String path;
        RecordItem recordItem = null;
        if (external) {
            path = StorageHelper.getInstance().getExternalPath() + "backup/";
        } else {
            path = StorageUtils.getStoragePath() + "backup/";
        }
        File root = new File(path);
        File[] files = root.listFiles();
        if (!(files == null || files.length == 0)) {
            for (File file : files) {
                // No break, so a match is rebuilt on each hit; names within one folder are unique,
                // so at most one entry matches.
                if (file.isDirectory() && file.getName().equals(name)) {
                    recordItem = new RecordItem();
                    recordItem.setTimeFromName(name);
                }
            }
        }
        return recordItem;
    }

    /**
     * Returns one AppInfo per appInfo element, in file order. Attributes 0 to 4 are read as name,
     * package, size, data dir and apk path. Any stored "path" is ignored, and the label is rebuilt
     * from base, e.g. base "/b/x" and package "a.b" give "/b/x/App/a.b.apk". A non-numeric size
     * throws, and then the stream is left open for the caller.
     */
    public static ArrayList<AppInfo> parseAppInfos(InputStream is, String base) throws Exception {
        ArrayList<AppInfo> appInfo = new ArrayList<>();
        XmlPullParser xmlpp = Xml.newPullParser();
        xmlpp.setInput(is, "UTF-8");
        int event = xmlpp.getEventType();
        AppInfo info = null;
        // Type 2 is START_TAG and 3 is END_TAG. The item is built at the start tag and added at
        // the matching end tag.
        for (int type = event; type != 1; type = xmlpp.next()) {
            if (type == 2) {
                if (xmlpp.getName().equals("appInfo")) {
                    String name = xmlpp.getAttributeValue("", xmlpp.getAttributeName(0));
                    String packageName = xmlpp.getAttributeValue("", xmlpp.getAttributeName(1));
                    String size = xmlpp.getAttributeValue("", xmlpp.getAttributeName(2));
                    String installPath = xmlpp.getAttributeValue("", xmlpp.getAttributeName(3));
                    String apkPath = xmlpp.getAttributeValue("", xmlpp.getAttributeName(4));
                    info = new AppInfo();
                    info.setName(name);
                    info.setPackageName(packageName);
                    info.setSize(Long.parseLong(size));
                    info.setInstallPath(installPath);
                    info.setApkPath(apkPath);
                    info.setLabel(base + File.separator + "App" + File.separator + packageName + ".apk");
                }
            } else if (type == 3 && xmlpp.getName().equals("appInfo")) {
                AppLog.logDebugTagged("MzBackupConfig", ">>>>add appInfo = " + info);
                appInfo.add(info);
            }
        }
        if (is != null) {
            is.close();
        }
        return appInfo;
    }

    /**
     * Search order: record.info on internal storage, then on external storage if available, then a
     * matching directory, internal then external. Any exception from the record.info reads counts
     * as "not found" and falls through to the directory scan.
     */
    public static RecordItem getRecordItem(String name) {
        RecordItem item = null;
        try {
            item = readRecordItem(name, false);
            if (item == null && StorageHelper.getInstance().isAvailable()) {
                item = readRecordItem(name, true);
            }
        } catch (Exception e) {
            item = null;
        }
        if (item == null) {
            item = findRecordDir(name, false);
            if (item == null && StorageHelper.getInstance().isAvailable()) {
                item = findRecordDir(name, true);
            }
        }
        return item;
    }

    /**
     * Removes every record element whose "name" equals getName2 of any item, then rewrites the
     * file. The file is found from the first item only, so all items must share one parent
     * directory. An empty list does nothing, and errors are logged and swallowed.
     */
    public static void removeRecords(List<RecordItem> list) {
        if (!list.isEmpty()) {
            String recordDir = list.get(0).getRecordDir();
            AppLog.logDebugTagged("MzBackupConfig", ">>>>>>recordDir = " + recordDir);
            // Keeps everything up to and including the last separator, e.g. "/s/backup/123"
            // becomes "/s/backup/record.info".
            String configPath = recordDir.substring(0, recordDir.lastIndexOf(File.separator) + 1) + "record.info";
            AppLog.logDebugTagged("MzBackupConfig", " >>>>> remove records   fileName = " + configPath);
            try {
                Document document = loadDocument(configPath);
                if (document != null) {
                    NodeList nodeList = document.getElementsByTagName("record");
                    // The node list is live, so its length is read on every pass
                    // Records carry their name in "name" (appendRecord); the lookup used an "appInfo"
                    // attribute no record has, and removed an "item" child that does not exist,
                    // so nothing was ever removed. The list is live, so a removal keeps i.
                    for (int i = 0; i < nodeList.getLength(); ) {
                        Element element = (Element) nodeList.item(i);
                        String nameAttr = element.getAttribute("name");
                        boolean removed = false;
                        int size = list.size();
                        // The inner scan stops at the first matching item, because an element can
                        // be removed only once.
                        for (int j = 0; j < size && !removed; j++) {
                            if (list.get(j).getName2().equals(nameAttr)) {
                                element.getParentNode().removeChild(element);
                                removed = true;
                            }
                        }
                        if (!removed) {
                            i++;
                        }
                    }
                    // The file is rewritten even when no element matched.
                    saveDocument(configPath, document);
                }
            } catch (Exception e) {
                AppLog.logDebugTagged("MzBackupConfig", "removeRecords -> " + e);
            }
        }
    }

    /**
     * Builds a complete document holding one record under a "backup" root. It is used only when
     * record.info does not exist yet, and it keeps the same attribute order as appendRecord.
     */
    private static String buildRecordXml(RecordItem recordItem) throws Exception {
        String encoding = "UTF-8";
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        xmlSerializer.setOutput(sw);
        xmlSerializer.startDocument(encoding, true);
        xmlSerializer.startTag("", "backup");
        xmlSerializer.startTag("", "record");
        xmlSerializer.attribute("", "name", recordItem.getName2());
        xmlSerializer.attribute("", "size", recordItem.getRecordSize());
        xmlSerializer.attribute("", "recorddir", recordItem.getRecordDir());
        xmlSerializer.attribute("", "time", String.valueOf(System.currentTimeMillis()));
        xmlSerializer.endTag("", "record");
        xmlSerializer.endTag("", "backup");
        xmlSerializer.endDocument();
        String xmlContent = sw.toString();
        sw.close();
        return xmlContent;
    }

    /**
     * Builds a full app.info with a "backup" root. "path" is written only for a non-empty label;
     * parseAppInfos never reads it.
     */
    private static String buildAppInfoXml(List<AppInfo> list) throws Exception {
        String encoding = "UTF-8";
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        xmlSerializer.setOutput(sw);
        xmlSerializer.startDocument(encoding, true);
        xmlSerializer.startTag("", "backup");
        for (AppInfo app : list) {
            xmlSerializer.startTag("", "appInfo");
            xmlSerializer.attribute("", "name", app.getName());
            xmlSerializer.attribute("", "packagename", app.getPackageName());
            xmlSerializer.attribute("", "size", String.valueOf(app.getSize()));
            xmlSerializer.attribute("", "datadatadir", app.getInstallPath());
            xmlSerializer.attribute("", "sourcedir", app.getApkPath());
            if (!TextUtils.isEmpty(app.getLabel())) {
                xmlSerializer.attribute("", "path", app.getLabel());
            }
            xmlSerializer.endTag("", "appInfo");
        }
        xmlSerializer.endTag("", "backup");
        xmlSerializer.endDocument();
        return sw.toString();
    }

    /**
     * FileOutputStream truncates an existing file, so the content replaces it. OutputStreamWriter
     * uses the platform default charset, which is UTF-8 on Android and matches the declared
     * encoding. Closing osw also closes fOut, so the second close has no effect.
     */
    private static void writeFile(String path, String content) throws Exception {
        File file = new File(path);
        FileOutputStream fOut = new FileOutputStream(file);
        OutputStreamWriter osw = new OutputStreamWriter(fOut);
        try {
            osw.write(content);
        } finally {
            osw.close();
            fOut.close();
        }
    }

    /**
     * Transform failures are logged and rethrown before the file is opened, so it is left
     * untouched. Once the file is opened, its writers are closed even if the write fails.
     */
    private static void saveDocument(String path, Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(document);
        // "encoding" and "indent" are the string values of OutputKeys.ENCODING and
        // OutputKeys.INDENT.
        transformer.setOutputProperty("encoding", "UTF-8");
        transformer.setOutputProperty("indent", "yes");
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        try {
            transformer.transform(source, result);
        } catch (Exception e) {
            AppLog.logDebugTagged("MzBackupConfig", e.toString());
            throw e;
        }
        FileOutputStream outStream = new FileOutputStream(path);
        PrintWriter pw = new PrintWriter(outStream);
        try {
            pw.write(sw.toString());
        } finally {
            pw.close();
            outStream.close();
        }
    }

    /**
     * record.info sits in the parent of the record directory, e.g. "/s/backup/123" becomes
     * "/s/backup/record.info". A null item is ignored. For "/x" the parent is "", so nothing is
     * written. A directory path with no separator makes substring(0, -1) throw.
     */
    public static void writeRecordConfig(RecordItem recordItem) throws Exception {
        AppLog.logDebugTagged("MzBackupConfig", ">>>>>writeToConfig>>>recordItem  = " + recordItem);
        if (recordItem != null) {
            String endName = "record.info";
            String path = recordItem.getRecordDir().substring(0, recordItem.getRecordDir().lastIndexOf(File.separator));
            if (!TextUtils.isEmpty(path)) {
                path = path + File.separator + endName;
                Document document = loadDocument(path);
                if (document == null) {
                    writeFile(path, buildRecordXml(recordItem));
                } else {
                    appendRecord(document, recordItem);
                    saveDocument(path, document);
                }
            }
        }
    }

    /**
     * An empty list writes nothing. app.info goes into baseDir itself, not its parent. Existing
     * files are appended to, not replaced.
     */
    public static void writeAppInfoConfig(List<AppInfo> appInfos, String baseDir) throws Exception {
        AppLog.logDebugTagged("MzBackupConfig", ">>>>>writeToConfig>>>appInfo  = " + appInfos + ",   recordDir = " + baseDir);
        if (!appInfos.isEmpty()) {
            String path = baseDir + File.separator + "app.info";
            Document document = loadDocument(path);
            if (document == null) {
                writeFile(path, buildAppInfoXml(appInfos));
            } else {
                appendAppInfos(document, appInfos);
                saveDocument(path, document);
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel, e.g. 10dp at
     * density 2.75 gives 27.5 + 0.5 = 28. Negative values truncate toward zero.
     */
    public static int dpToPx(float dp) {
        return (int) ((dp * appContext.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

}
