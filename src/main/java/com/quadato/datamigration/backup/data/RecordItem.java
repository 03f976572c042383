/*
 * Models one backup record: its name and directory, time fields, size text, category ids and a set
 * of ItemInfo entries, one per backed-up category. A record comes from a directory, from a UI
 * selection, from JSON or from a Parcel. For a directory, recover lists the sub-directories into
 * category ids and queues ScanItemsTask, which counts each category, measures the folder, caches
 * the record and posts an update to the registered Handler. All time fields are cut from a
 * yyyyMMddHHmmss-style name by setTimeFromName, and toJson switches mRecordContentId to label ids
 * through normalizeContentIds while mStoredContentIds keeps the stored types.
 */
package com.quadato.datamigration.backup.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Xml;

import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.MzBackupDataManager;
import com.quadato.datamigration.backup.utils.TaskExecutor;
import com.quadato.datamigration.backup.utils.BackupUtils;

import app.crypto.AesCrypto;

import net.lingala.zip4j.core.ZipFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.backup.BackupConfig;

public class RecordItem implements Parcelable {

    private static final String TAG = "RecordItem";

    // Date parts of the record, kept as strings
    private String mYear;
    private String mMonthDay;
    private String mMonth;
    private String mDay;
    private String mHour;
    private String mMinute;
    private String mHourAndMin;
    /**
     * Shown as the size until ScanItemsTask stores the measured folder size; the selection
     * constructor sets "1KB" instead.
     */
    private String mRecordSize = "-- --KB";
    private String mRecordDir;
    /**
     * Epoch milliseconds parsed from the record name; it stays null if parsing never succeeds.
     * writeToParcel unboxes it, so it must be set before parceling; formatDisplayTime fills it
     * with the current time when null.
     */
    private Long mTime;
    /**
     * Category ids in list order: getNameResId values after recover, ItemInfo label ids after
     * normalizeContentIds or fromJson. getContentIds and sendUpdate hand out this list itself, not
     * a copy.
     */
    private ArrayList<Integer> mRecordContentId = new ArrayList<Integer>();
    /**
     * The item types as stored in the JSON, kept once normalizeContentIds has turned
     * mRecordContentId into label ids, so a second toJson writes the same types again.
     */
    private ArrayList<Integer> mStoredContentIds;
    /**
     * Filled by initFromSelection, by ScanItemsTask after recover, or by fromJson and the Parcel
     * creator; whether two entries collapse depends on ItemInfo's equals and hashCode.
     */
    private Set<ItemInfo> mItemInfos = new HashSet<ItemInfo>();
    /**
     * Carried only through the Parcel; toJson does not write it, so a JSON round trip drops it.
     */
    private ArrayList<AppInfo> mAppInfos = new ArrayList<AppInfo>();
    private String mName;

    private Context mContext;
    private AccountInfo mAccountInfo;

    /**
     * Set at the end of ScanItemsTask.run, even when the size step fails, so a later
     * recoverItemInfos queues no second scan; it stays false when the directory listing returns
     * null.
     */
    private boolean isScanned = false;

    /**
     * Set by recover: true when the record directory has no entries or cannot be listed.
     */
    private boolean isEmpty = false;

    /**
     * True for records built from a selection or from JSON, or restored from a Parcel with the
     * flag set; recover returns at once for them, so their content is never rescanned from disk.
     */
    private boolean mInitialized = false;

    /**
     * Only stored and returned through setStatus and getStatus; neither toJson nor writeToParcel
     * writes it.
     */
    private ZipFile mStatus = null;

    private String mExtra;

    /**
     * Receiver of scan results, held weakly; once the Handler has been collected, sendUpdate drops
     * the update.
     */
    private WeakReference<Handler> mHandlerRef;

    public RecordItem() {
    }

    /**
     * Takes the last path segment as the record name, then recover reads the directory. With an
     * empty or unlistable directory only the name, directory and context are set, and the time
     * fields stay null.
     */
    public RecordItem(String recordDir) {
        mRecordDir = recordDir;
        mContext = BackupConfig.getAppContext();
        mExtra = "";

        mName = recordDir.substring(recordDir.lastIndexOf(File.separator)
                + 1);

        recover();
    }

    /**
     * Builds a record for a new backup from the user's selection. mInitialized is set first so
     * recover never scans it, and the time fields come from the last segment of path, which must
     * follow the setTimeFromName name format.
     */
    public RecordItem(String path, ArrayList<ItemContentViewData> data, String name) {
        mContext = BackupConfig.getAppContext();
        mRecordDir = path;
        mExtra = "";
        mName = name;
        mInitialized = true;

        initFromSelection(data);
    }

    /**
     * Turns each selected view type into an ItemInfo whose third argument keeps that view type;
     * the second argument is the label index and differs per type (calendar, type 4, gets 3).
     * Settings (type 5) expand into one ItemInfo per chosen sub-type, and any unlisted type adds
     * nothing.
     */
    private void initFromSelection(ArrayList<ItemContentViewData> data) {
        File dir = new File(mRecordDir);
        ItemInfo itemInfo = null;
        // Nothing here catches the StringIndexOutOfBoundsException that setTimeFromName throws for
        // a directory name under 12 characters once dashes are removed.
        setTimeFromName(dir.getName());
        // Fixed size text; no folder is measured for a selection.
        setRecordSize("1KB");

        for (int i = 0; i < data.size(); i++) {
            ItemContentViewData subItem = data.get(i);
            int type = subItem.getType();
            itemInfo = null;
            switch (type) {
                case 0: // contacts
                    itemInfo = new ItemInfo(mRecordDir, 2, type);
                    break;

                case 4: // calendar
                    itemInfo = new ItemInfo(mRecordDir, 3, type);
                    break;

                case 3: // call log
                    itemInfo = new ItemInfo(mRecordDir, 4, type);
                    break;

                case 1: // sms
                    itemInfo = new ItemInfo(mRecordDir, 0, type);
                    break;

                case 2: // mms
                    itemInfo = new ItemInfo(mRecordDir, 1, type);
                    break;

                case 5: // settings
                    addSettingItems(subItem);
                    break;

                case 6: // apps
                    itemInfo = new ItemInfo(mRecordDir, 12, type);
                    break;

                case 12: // gallery
                    itemInfo = new ItemInfo(mRecordDir, 11, type);
                    break;

                case 13:
                    itemInfo = new ItemInfo(mRecordDir, 25, type);
                    break;

                default:
                    break;
            }
            if (itemInfo != null) {
                mItemInfos.add(itemInfo);
            }
        }
    }

    /**
     * Each settings ItemInfo keeps the parent's type (5, the only case that calls this) as its
     * item type, and setSubViewType records which setting it is. These are the same sub-types 7 to
     * 11 that ScanItemsTask assigns when it finds the matching directories; unknown sub-types are
     * skipped.
     */
    private void addSettingItems(ItemContentViewData data) {
        ItemInfo itemInfo = null;
        Set<Integer> subViewTypes = data.getSystemSettingTypes();
        int type = data.getType();

        for (Integer subViewType : subViewTypes) {
            itemInfo = null;
            switch (subViewType.intValue()) {
                case 7: // wlan passwords
                    itemInfo = new ItemInfo(mRecordDir, 5, type);
                    itemInfo.setSubViewType(subViewType);
                    break;

                case 8: // sound and vibration
                    itemInfo = new ItemInfo(mRecordDir, 6, type);
                    itemInfo.setSubViewType(subViewType);
                    break;

                case 9: // display settings
                    itemInfo = new ItemInfo(mRecordDir, 8, type);
                    itemInfo.setSubViewType(subViewType);
                    break;

                case 10: // alarm clock
                    itemInfo = new ItemInfo(mRecordDir, 9, type);
                    itemInfo.setSubViewType(subViewType);
                    break;

                case 11: // bookmarks
                    itemInfo = new ItemInfo(mRecordDir, 10, type);
                    itemInfo.setSubViewType(subViewType);
                    break;

                default:
                    break;
            }
            if (itemInfo != null) {
                mItemInfos.add(itemInfo);
            }
        }
    }

    /**
     * Posts a message with what 0 whose Bundle carries the id list under "content" and the size
     * text under "size". Does nothing if setHandlerRef was never called or the Handler is gone.
     */
    private void sendUpdate(ArrayList<Integer> contentId, String size) {
        if (null == mHandlerRef) {
            return;
        }

        Handler handler = mHandlerRef.get();
        if (null != handler) {
            Message message = Message.obtain(handler);
            message.what = 0;
            Bundle data = new Bundle();
            data.putIntegerArrayList("content", contentId);
            data.putCharSequence("size", size);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    /**
     * Maps a backup sub-directory name to its category id (a string resource id
     * or a small settings index), or -1 if it is not a known category.
     */
    private int getNameResId(String file) {
        if ("Contact".equals(file)) {
            return 2131820712;
        } else if ("Sms".equals(file)) {
            return 2131821411;
        } else if ("Mms".equals(file)) {
            return 2131821154;
        } else if ("CallLog".equals(file)) {
            return 2131820696;
        } else if ("Calendar".equals(file)) {
            return 2131820695;
        } else if ("WlanPwd".equals(file)) {
            // The settings directories map to the indices 0 to 4, which isValidCategoryId accepts
            // along with the resource ids.
            return 0;
        } else if ("SoundVibration".equals(file)) {
            return 1;
        } else if ("DisplaySettings".equals(file)) {
            return 2;
        } else if ("AlarmClock".equals(file)) {
            return 3;
        } else if ("BookMarks".equals(file)) {
            return 4;
        } else if ("App".equals(file)) {
            return 2131820662;
        } else if (".Gallery".equals(file) || "Gallery".equals(file)) {
            return 2131821345;
        } else {
            return -1;
        }
    }

    /**
     * Builds a Calendar in the default time zone from the string fields, with seconds zeroed, and
     * formats only the time of day using the context's time format (12 or 24 hour). Returns an
     * empty string when no application context can be obtained.
     */
    private String formatTime() {
        Calendar cal = Calendar.getInstance();
        Calendar umd = Calendar.getInstance();
        umd.setTimeZone(cal.getTimeZone());
        umd.set(Integer.valueOf(mYear), Integer.valueOf(mMonth),
                Integer.valueOf(mDay), Integer.valueOf(mHour), Integer.valueOf(mMinute), 0);
        Date date = umd.getTime();

        // Records from JSON or a Parcel have no context, so it is looked up lazily here.
        if (mContext == null) {
            mContext = BackupConfig.getAppContext();
        }
        return (mContext != null ? android.text.format.DateFormat.getTimeFormat(mContext)
                .format(date) : "");
    }

    /**
     * Looks for a file named backup.xml, ignoring case, directly inside the category directory and
     * returns its count text. Returns "0" when the directory cannot be listed or holds no such
     * file; if several names match in different case, the last one listed wins.
     */
    private String readBackupCount(String baseFileDir, int fileFlag) {
        File dirFile = new File(baseFileDir);
        String countText = "0";
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()
                        && file.getName().equalsIgnoreCase("backup.xml")) {
                    countText = parseBackupXmlCount(file);
                }

            }
        }
        return countText;
    }

    /**
     * Walks the whole document with a pull parser and keeps the text of the last <count> element,
     * with "0" for an empty one. On a parse or read error it logs and returns the count read
     * before the error, or "0"; the stream is closed in every case.
     */
    private String parseBackupXmlCount(File file) {
        String textCount = "0";
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(in, "UTF-8");
            int event;
            event = pullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("count".equals(pullParser.getName())) {
                            textCount = pullParser.nextText();
                            if (TextUtils.isEmpty(textCount))
                                textCount = "0";
                        }
                        break;
                }
                event = pullParser.next();

            }
        } catch (XmlPullParserException e) {
            AppLog.logDebugTagged(TAG, "parseBackupXml -> " + e);
        } catch (IOException e) {
            AppLog.logDebugTagged(TAG, "parseBackupXml -> " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                AppLog.logDebugTagged(TAG, "parseBackupXml -> " + e);
            }
        }
        return textCount;
    }

    /**
     * MMS is counted by file rather than from backup.xml: each name ending in ".pdu"
     * (case-sensitive) adds one. A missing path or a plain file gives 0.
     */
    private int countPduFiles(String baseFileDir) {
        int count = 0;
        File dir = new File(baseFileDir);
        String[] list = null;

        if (dir.exists() && dir.isDirectory()) {
            list = dir.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (filename != null && filename.endsWith(".pdu")) {
                        return true;
                    }
                    return false;
                }
            });
        }
        if (list != null) {
            count = list.length;
        }
        return count;
    }

    /**
     * Considers only the entries that are not plain files, maps each name through getNameResId and
     * drops the -1 results. Ids follow listFiles order, which is unsorted, and an unlistable
     * directory gives an empty list.
     */
    private ArrayList<Integer> listCategoryIds() {
        File f = new File(mRecordDir);
        File[] children = f.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                if (!file.isFile()) {
                    return true;
                }
                return false;
            }
        });

        ArrayList<Integer> ids = new ArrayList<Integer>();

        if (children == null) {
            return ids;
        }

        for (File subFile : children) {
            int resId = getNameResId(subFile.getName());

            if (resId != -1) {
                ids.add(resId);
            }
        }
        return ids;
    }

    /**
     * An inner class, so besides the item it was given it writes the outer record's mItemInfos and
     * isScanned, builds ItemInfo paths from the outer mRecordDir and reports through the outer
     * sendUpdate. recoverItemInfos creates it only with the record itself as the item.
     */
    private class ScanItemsTask implements Runnable {

        private Context mContext;
        private File mRecoveryDir;
        private RecordItem mItem;

        ScanItemsTask(Context context, RecordItem item) {
            mContext = context;
            // A name containing a dot makes the task list and measure "<recordDir>.zip" instead of
            // recordDir, while the ItemInfo entries still point at mRecordDir.
            if (item.mName.lastIndexOf(".") != -1) {
                mRecoveryDir = new File(item.getRecordDir() + ".zip");
            } else {
                mRecoveryDir = new File(item.getRecordDir());
            }
            mItem = item;
        }

        @Override
        public void run() {
            // If the path cannot be listed, the task ends here: no size, no cache, no update, and
            // isScanned stays false.
            File[] children = mRecoveryDir.listFiles();

            if (children == null) {
                AppLog.logDebugTagged(TAG, "--------" + mRecoveryDir + "has no files");
                return;
            } else {
                for (File subFile : children) {
                    if (subFile.isFile()) {
                        AppLog.logDebugTagged(TAG, "-----" + subFile.getName() + " is a file");
                    } else {
                        // Arguments: record dir, label index, item type
                        ItemInfo item = null;
                        String name = subFile.getPath().substring(
                                subFile.getPath().lastIndexOf(File.separator) + 1);
                        if ("Sms".equals(name)) {
                            item = new ItemInfo(mRecordDir, 13, 1);
                            // The count is Integer.valueOf of the backup.xml text, which
                            // readBackupCount gives as "0" when there is no file.
                            item.setCount(Integer.valueOf(readBackupCount(item
                                    .getBaseFileDir(), 1)));
                        } else if ("Mms".equals(name)) {
                            item = new ItemInfo(mRecordDir, 14, 2);
                            item.setCount(countPduFiles(item.getBaseFileDir()));

                        } else if ("Contact".equals(name)) {
                            item = new ItemInfo(mRecordDir, 15, 0);
                            item.setCount(Integer.valueOf(readBackupCount(item
                                    .getBaseFileDir(), 0)));
                        } else if ("Calendar".equals(name)) {
                            item = new ItemInfo(mRecordDir, 16, 4);
                            item.setCount(Integer.valueOf(readBackupCount(item
                                    .getBaseFileDir(), 4)));
                        } else if ("CallLog".equals(name)) {
                            item = new ItemInfo(mRecordDir, 17, 3);
                            item.setCount(Integer.valueOf(readBackupCount(item
                                    .getBaseFileDir(), 3)));
                        } else if ("WlanPwd".equals(name)) {
                            // Each settings category counts as one item of type 5, and the
                            // sub-type from 7 to 11 identifies the setting.
                            item = new ItemInfo(mRecordDir, 18, 5);
                            item.setCount(1);
                            item.setSubViewType(7);
                        } else if ("SoundVibration".equals(name)) {
                            item = new ItemInfo(mRecordDir, 19, 5);
                            item.setCount(1);
                            item.setSubViewType(8);
                        } else if ("DisplaySettings".equals(name)) {
                            item = new ItemInfo(mRecordDir, 20, 5);
                            item.setCount(1);
                            item.setSubViewType(9);
                        } else if ("AlarmClock".equals(name)) {
                            item = new ItemInfo(mRecordDir, 21, 5);
                            item.setCount(1);
                            item.setSubViewType(10);
                        } else if ("BookMarks".equals(name)) {
                            item = new ItemInfo(mRecordDir, 22, 5);
                            item.setSubViewType(11);
                            item.setCount(1);
                        } else if ("App".equals(name)) {
                            item = new ItemInfo(mRecordDir, 24, 6);
                            // The app count is the number of APK paths listed under the App
                            // sub-directory.
                            item.setCount(MzBackupDataManager.listApkPaths(
                                    new File(mRecordDir + File.separator + "App")).size());
                        } else if (".Gallery".equals(name)) {
                            // .Gallery keeps the base directory that ItemInfo derives itself. The
                            // plain Gallery directory gets the same label and type, but its base
                            // directory is reset to mRecordDir/Gallery before its backup.xml is
                            // read.
                            item = new ItemInfo(mRecordDir, 23, 12);
                            item.setCount(Integer.parseInt(readBackupCount(item
                                    .getBaseFileDir(), 12)));
                        } else if ("Gallery".equals(name)) {
                            item = new ItemInfo(mRecordDir, 23, 12);
                            item.resetBaseFileDir(mRecordDir + File.separator + "Gallery");
                            item.setCount(Integer.parseInt(readBackupCount(item
                                    .getBaseFileDir(), 12)));
                        }
                        if (item != null) {
                            mItemInfos.add(item);
                        }
                    }
                }
            }
            // Runs after every category has been added, so the cache and the Handler see the full
            // set, the id list and the measured size together. Any failure here is logged, and the
            // scan is still marked done below.
            try {
                mItem.setRecordSize(BackupUtils.formatFileSize(
                        mContext,
                        BackupUtils.getFolderSize(mRecoveryDir),
                        false));
                RecordList.cacheAllRecord(mItem);
                sendUpdate(mItem.getContentIds(), mItem.getRecordSize());
            } catch (Exception e) {
                AppLog.logErrorWithException(TAG, e);
            }
            isScanned = true;
        }

    }

    /**
     * Prefers the time of a cached record with the same name (through formatTimeKey) over the
     * directory name, then rebuilds the category ids from the sub-directory names and queues the
     * slower scan if none has finished. Any exception, such as a name too short for
     * setTimeFromName, is logged and skips the remaining steps.
     */
    private void recoverItemInfos(File file) {
        try {
            File recoverFile = file;
            String timeKey = formatTimeKey();
            if (!TextUtils.isEmpty(timeKey)) {
                setTimeFromName(timeKey);
            } else {
                setTimeFromName(recoverFile.getName());
            }
            ArrayList<Integer> contentIds = listCategoryIds();
            // A new list is assigned, so addAllContentIds starts from empty even if recover has
            // run before.
            mRecordContentId = new ArrayList<Integer>();
            addAllContentIds(contentIds);
            if (!isScanned) {
                TaskExecutor.getInstance().enqueue(new ScanItemsTask(mContext, this))
                        .executeQueued();
            }
        } catch (Exception e) {
            AppLog.logErrorTagged(TAG, "initRecoverItemInfos -> " + e);
        }
    }

    /**
     * Renders the cached record's time in the digit-only name format so setTimeFromName can parse
     * it like a directory name. Returns null when no record with this name is cached or its time
     * is null; that unboxing error is caught and logged.
     */
    private String formatTimeKey() {
        try {
            RecordItem itemFromList = BackupConfig.getRecordItem(mName);
            if (itemFromList != null) {
                Long time = itemFromList.getTime2();
                // "HH" (0-23) as setTimeFromName parses it; "kk" printed midnight as 24.
                final CharSequence s = DateFormat.format("yyyyMMddHHmmss", time.longValue());
                return s.toString();
            }
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "parseTime -> ", e);
        }
        return null;
    }

    /**
     * Sets mName from the name only when mName is empty. A name with a dash parses as
     * yyyy-MMdd-HHmmss, otherwise as yyyyMMddHHmmss, in the default time zone; on a parse error
     * mTime keeps its old value. The string fields are cut from the name with dashes removed:
     * characters 0-4 give the year, 4-6 the month, 6-8 the day, 8-10 the hour and 10-12 the
     * minute, and the seconds are ignored. Under 12 characters throws
     * StringIndexOutOfBoundsException.
     */
    public void setTimeFromName(String dirname) {
        if (TextUtils.isEmpty(mName))
            mName = dirname;

        SimpleDateFormat formatter = null;
        if (dirname.contains("-")) {
            formatter = new SimpleDateFormat("yyyy-MMdd-HHmmss");
        } else {
            formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        }

        try {
            java.util.Date date = formatter.parse(dirname);
            mTime = Long.valueOf(date.getTime());
        } catch (ParseException e) {
            AppLog.logErrorTaggedWithException(TAG, "setTime -> ", e);
        }

        String data = dirname.replaceAll("-", "");
        mYear = data.substring(0, 4);
        mMonth = data.substring(4, 6);
        mDay = data.substring(6, 8);
        mHour = data.substring(8, 10);
        mMinute = data.substring(10, 12);

        mMonthDay = mMonth + "-" + mDay;
        // Reads the fields just set, so it has to come last.
        mHourAndMin = formatTime();

    }

    /**
     * Writes the directory, name, time fields, size, the account when present, the category ids
     * and every item info. It has a side effect: normalizeContentIds runs afterwards, so
     * mRecordContentId holds label ids from then on. After a JSONException midway, the partial
     * object is still returned and normalization is skipped.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mRecordDir", mRecordDir);
            json.put("mName", mName);
            json.put("mTime", mTime);
            json.put("mYear", mYear);
            json.put("mMonthDay", mMonthDay);
            json.put("mMonth", mMonth);
            json.put("mDay", mDay);
            json.put("mHour", mHour);
            json.put("mMinute", mMinute);
            json.put("mHourAndMin", mHourAndMin);
            json.put("mRecordSize", mRecordSize);
            if (mAccountInfo != null) {
                json.put("mAccountInfo", mAccountInfo.toJson());
            }

            JSONArray arrayCatgery = new JSONArray();
            // Once normalized, the stored item types are written (the label ids were written
            // instead, and fromJson mapped them a second time to -1).
            for (Integer id : (mStoredContentIds != null ? mStoredContentIds : mRecordContentId)) {
                arrayCatgery.put(id);
            }
            json.put("mRecordContentId", arrayCatgery);

            JSONArray arrayItems = new JSONArray();
            for (ItemInfo itemInfo : mItemInfos) {
                arrayItems.put(itemInfo.toJson());
            }
            json.put("mItemInfos", arrayItems);

            normalizeContentIds();
        } catch (JSONException e) {
            AppLog.logErrorWithException(TAG, e);
        }

        return json.toString();
    }

    /**
     * Keeps the current list as mStoredContentIds and replaces mRecordContentId with a new list
     * that maps each id, in order, through ItemInfo.getLabelResId. Since mStoredContentIds is then
     * non-null, every later call returns at once.
     */
    public void normalizeContentIds() {
        // Already label ids: mapping them again gave wrong categories.
        if (mStoredContentIds != null) {
            return;
        }
        mStoredContentIds = mRecordContentId;
        ArrayList<Integer> ids = new ArrayList<Integer>();

        for (int i = 0; i < mRecordContentId.size(); i++) {
            ids.add(ItemInfo.getLabelResId(mRecordContentId.get(i)));
        }

        mRecordContentId = ids;
    }

    /**
     * Rebuilds a record without touching the disk. The directory, name, time and size keys are
     * required, because getString and getLong throw when a key is missing, while the account is
     * optional. The raw ids go to mStoredContentIds and their label ids to mRecordContentId, so
     * the record is already normalized; item infos for which ItemInfo.fromJson returns null are
     * skipped. Any JSON error is logged and null is returned.
     */
    public static RecordItem fromJson(String json) {
        RecordItem item = new RecordItem();

        try {
            JSONObject jsonObject = new JSONObject(json);
            item.setRecordDir(jsonObject.getString("mRecordDir"));
            item.setName(jsonObject.getString("mName"));
            item.setTime(jsonObject.getLong("mTime"));

            item.setYear(jsonObject.getString("mYear"));
            item.setMonthDay(jsonObject.getString("mMonthDay"));
            item.setMonth(jsonObject.getString("mMonth"));
            item.setDay(jsonObject.getString("mDay"));
            item.setHour(jsonObject.getString("mHour"));
            item.setMinute(jsonObject.getString("mMinute"));
            item.setHourAndMin(jsonObject.getString("mHourAndMin"));
            item.setRecordSize(jsonObject.getString("mRecordSize"));

            if (jsonObject.has("mAccountInfo")) {
                AccountInfo accountInfo = AccountInfo
                        .fromJson(jsonObject.getJSONObject("mAccountInfo"));
                item.setAccountInfo(accountInfo);
            }

            JSONArray arrayCategory = jsonObject.getJSONArray("mRecordContentId");
            ArrayList<Integer> ids = item.mRecordContentId;
            item.mStoredContentIds = new ArrayList<Integer>();

            for (int i = 0; i < arrayCategory.length(); i++) {
                item.mStoredContentIds.add(arrayCategory.getInt(i));
                ids.add(ItemInfo.getLabelResId(arrayCategory.getInt(i)));
            }

            JSONArray arrayItems = jsonObject.getJSONArray("mItemInfos");
            Set<ItemInfo> items = item.getItemInfos();

            for (int i = 0; i < arrayItems.length(); i++) {
                ItemInfo itemInfo = ItemInfo.fromJson(arrayItems.getJSONObject(i));
                if (itemInfo != null) {
                    items.add(itemInfo);
                }
            }

            item.mInitialized = true;

            return item;
        } catch (JSONException e) {
            AppLog.logErrorWithException(TAG, e);
        }

        return null;
    }

    /**
     * Matches on the end of the locale's language code; the Russian and Chinese checks below work
     * the same way.
     */
    private boolean isEnglish(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("en");
    }

    private boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("zh");
    }

    private boolean isRussian(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("ru");
    }

    /**
     * Picks a pattern from two facts: whether the record's year is earlier than the current year,
     * in which case the year is shown, and the UI language. English and Russian patterns leave out
     * the time, while Chinese and all other languages show HH:mm. The date formatted is mTime, set
     * to the current time when absent.
     */
    public String formatDisplayTime() {
        // make format
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (mContext == null) {
            mContext = BackupConfig.getAppContext();
        }
        // From here month holds a year. It starts as the current year, so an mYear that fails to
        // parse gives a difference of 0.
        int month = Calendar.getInstance().get(Calendar.YEAR);
        try {
            // A missing year, or the literal text "null", is replaced with the current year.
            if (TextUtils.isEmpty(mYear) || mYear.equals("null")) {
                mYear = Integer.toString(month);
            }
            month = Integer.valueOf(mYear);
        } catch (NumberFormatException e) {
        }

        SimpleDateFormat format = null;
        // A record year one below the current year gives 1 and picks the patterns with yyyy. The
        // same year gives 0, and a later year a negative number, and both pick the shorter
        // patterns.
        if ((currentYear - month) > 0) {
            if (isEnglish(mContext)) {
                format = new SimpleDateFormat("MMM dd'th', yyyy",
                        mContext.getResources().getConfiguration().locale);
            } else if (isRussian(mContext)) {
                format = new SimpleDateFormat("dd.MM.yyyy",
                        mContext.getResources().getConfiguration().locale);
            } else if (isChinese(mContext)) {
                format = new SimpleDateFormat("yyyy 年 MM 月 dd 日 HH:mm",
                        mContext.getResources().getConfiguration().locale);
            } else {
                format = new SimpleDateFormat("yyyy/MM/dd HH:mm",
                        mContext.getResources().getConfiguration().locale);
            }
        } else {
            if (isEnglish(mContext)) {
                format = new SimpleDateFormat("MMM dd'th'", mContext.getResources()
                        .getConfiguration().locale);
            } else if (isRussian(mContext)) {
                format = new SimpleDateFormat("dd.MM", mContext.getResources()
                        .getConfiguration().locale);
            } else if (isChinese(mContext)) {
                format = new SimpleDateFormat("MM 月 dd 日 HH:mm",
                        mContext.getResources().getConfiguration().locale);
            } else {
                format = new SimpleDateFormat("MM/dd HH:mm",
                        mContext.getResources().getConfiguration().locale);
            }
        }

        if (mTime == null) {
            Calendar calendar = Calendar.getInstance();
            mTime = calendar.getTimeInMillis();
        }
        return format.format(new Date(mTime));
    }

    /**
     * Serializes with toJson, which also normalizes the content ids, encrypts the bytes of the
     * default charset with AesCrypto and Base64-encodes the result with DEFAULT flags, which
     * insert line breaks. Returns an empty string if one of the listed exceptions is thrown.
     */
    public String toEncryptedString() {
        String encryptedString = "";

        try {
            String jsonString = toJson();
            byte[] encryptedBytes = AesCrypto.encryptBytes(jsonString.getBytes());
            encryptedString = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
            AppLog.logErrorWithException(TAG, e);
        }

        return encryptedString;
    }

    /**
     * Returns null without an account, while getAccountNameOrEmpty returns an empty string; both
     * otherwise return the user id.
     */
    public String getAccountUserId() {
        if (mAccountInfo != null) {
            return mAccountInfo.getUserId();
        } else {
            return null;
        }
    }

    public String getAccountNameOrEmpty() {
        AccountInfo accountInfo = getAccountInfo();
        return (accountInfo != null) ? accountInfo.getUserId() : "";
    }

    /**
     * Does nothing for an initialized record or a null directory. A missing, non-directory or
     * empty path marks the record empty and stops; otherwise recoverItemInfos restores the time
     * and ids and may queue the scan. A later call lists the ids again but queues no scan once one
     * has set isScanned.
     */
    public void recover() {
        if (mInitialized) {
            return;
        }

        if (mRecordDir == null) {
            AppLog.logErrorTagged(TAG, "mRecordDir is null.");
            return;
        }

        File file = new File(mRecordDir);
        File[] subFiles = file.listFiles();

        if (subFiles == null || subFiles.length == 0) {
            AppLog.logErrorTagged(TAG, "recover item is empty!!!");
            isEmpty = true;
            return;
        }

        recoverItemInfos(file);

        isEmpty = false;
    }

    /**
     * Rejects -1, the getNameResId result for unknown directories, and accepts the settings
     * indices 0 to 4 and the listed resource ids. A null argument throws when it is unboxed.
     */
    public static boolean isValidCategoryId(Integer categoryId) {
        if (categoryId == -1) {
            return false;
        }

        switch (categoryId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 2131820662:
            case 2131820712:
            case 2131820785:
            case 2131821154:
            case 2131821345:
            case 2131821411:
            case 2131820695:
            case 2131820696:
                return true;
            default:
                return false;
        }
    }

    /**
     * Identity is the name alone, matching hashCode: two records with the same name are equal
     * whatever their directories or contents.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RecordItem other = (RecordItem) obj;
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
    }

    /**
     * Logs the removed item's type; an item that is not in the set is ignored.
     */
    public void removeItemInfo(ItemInfo infoCatetory) {
        if (mItemInfos.contains(infoCatetory)) {
            AppLog.logDebugTagged(TAG, "remove item : " + infoCatetory.getItemType());
            mItemInfos.remove(infoCatetory);
        }
    }

    /**
     * Checks only that the record exists and has a directory path; the directory itself is not
     * inspected.
     */
    public static boolean hasContent(RecordItem item) {
        if (item == null || item.getRecordDir() == null) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match createFromParcel exactly. writeLong unboxes mTime, so the
     * time must be set first. Content ids go as an int array, and mStoredContentIds goes through
     * writeList, so a null list comes back null and the normalization guard survives the trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRecordDir);
        dest.writeString(mName);
        dest.writeLong(mTime);
        dest.writeTypedArray(mItemInfos.toArray(new ItemInfo[mItemInfos.size()]), 0);
        dest.writeString(mYear);
        dest.writeString(mMonthDay);
        dest.writeString(mMonth);
        dest.writeString(mDay);
        dest.writeString(mHour);
        dest.writeString(mMinute);
        dest.writeString(mHourAndMin);
        dest.writeString(mRecordSize);
        dest.writeTypedList(mAppInfos);
        dest.writeParcelable(mAccountInfo, 0);
        dest.writeByte((byte) (mInitialized ? 1 : 0));

        int[] contentIds = new int[mRecordContentId.size()];
        for (int i = 0; i < mRecordContentId.size(); i++) {
            contentIds[i] = mRecordContentId.get(i);
        }
        dest.writeIntArray(contentIds);
        dest.writeList(mStoredContentIds);
    }

    public static final Creator<RecordItem> CREATOR = new Creator<RecordItem>() {
        @Override
        public RecordItem createFromParcel(Parcel source) {
            RecordItem recordItem = new RecordItem();
            recordItem.mRecordDir = source.readString();
            recordItem.mName = source.readString();
            recordItem.mTime = source.readLong();
            recordItem.mItemInfos = new HashSet<ItemInfo>(Arrays.asList(source.createTypedArray(ItemInfo.CREATOR)));
            recordItem.mYear = source.readString();
            recordItem.mMonthDay = source.readString();
            recordItem.mMonth = source.readString();
            recordItem.mDay = source.readString();
            recordItem.mHour = source.readString();
            recordItem.mMinute = source.readString();
            recordItem.mHourAndMin = source.readString();
            recordItem.mRecordSize = source.readString();
            recordItem.mAppInfos = source.createTypedArrayList(AppInfo.CREATOR);
            recordItem.mAccountInfo = source.readParcelable(AccountInfo.class.getClassLoader());
            recordItem.mInitialized = source.readByte() == 1;

            int[] contentIds = source.createIntArray();

            for (int i : contentIds) {
                recordItem.mRecordContentId.add(i);
            }
            recordItem.mStoredContentIds = source.readArrayList(Integer.class.getClassLoader());

            return recordItem;
        }

        @Override
        public RecordItem[] newArray(int size) {
            return new RecordItem[size];
        }
    };

    public void setDay(String day) {
        mDay = day;
    }

    public void setHour(String hour) {
        mHour = hour;
    }

    public void setHourAndMin(String hourAndMin) {
        mHourAndMin = hourAndMin;
    }

    public void setMinute(String minute) {
        mMinute = minute;
    }

    public void setMonth(String month) {
        mMonth = month;
    }

    public void setMonthDay(String monthDay) {
        mMonthDay = monthDay;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setRecordDir(String recordDir) {
        mRecordDir = recordDir;
    }

    public void setRecordSize(String recordSize) {
        mRecordSize = recordSize;
    }

    public void setTime(long time) {
        mTime = Long.valueOf(time);
    }

    public void addContentId(int id) {
        mRecordContentId.add(Integer.valueOf(id));
    }

    public void setYear(String year) {
        mYear = year;
    }

    /**
     * Appends the given ids without any duplicate check.
     */
    public void addAllContentIds(ArrayList<Integer> toAdd) {
        mRecordContentId.addAll(toAdd);
    }

    public void setStatus(ZipFile status) {
        mStatus = status;
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public ArrayList<AppInfo> getAppInfos() {
        return mAppInfos;
    }

    /**
     * Returns the live set; fromJson adds to the record through it.
     */
    public Set<ItemInfo> getItemInfos() {
        return mItemInfos;
    }

    public String getName2() {
        return mName;
    }

    /**
     * Returns the live list, so a caller's changes affect the record.
     */
    public ArrayList<Integer> getContentIds() {
        return mRecordContentId;
    }

    public String getRecordDir() {
        return mRecordDir;
    }

    public String getRecordSize() {
        return mRecordSize;
    }

    public Long getTime2() {
        return mTime;
    }

    public ZipFile getStatus() {
        return mStatus;
    }

    /**
     * A null set counts as empty.
     */
    public boolean isItemInfosEmpty() {
        return mItemInfos != null ? mItemInfos.isEmpty() : true;
    }

    public boolean hasAccountInfo() {
        return mAccountInfo != null;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        mAccountInfo = accountInfo;
    }

    public void setAppInfos(ArrayList<AppInfo> appInfos) {
        mAppInfos = appInfos;
    }

    @Override
    public String toString() {
        return "RecordItem [mYear=" + mYear + ", mMonthDay="
                + mMonthDay + ", mHourAndMin=" + mHourAndMin
                + ", mRecordSize=" + mRecordSize + ", mRecordDir="
                + mRecordDir + ", mTime=" + mTime + ", mItemInfos="
                + mItemInfos + "]";
    }

    /**
     * sendUpdate runs only at the end of ScanItemsTask, so the reference must be set before the
     * scan finishes for its result to arrive.
     */
    public void setHandlerRef(WeakReference<Handler> handlerRef) {
        mHandlerRef = handlerRef;
    }

}
