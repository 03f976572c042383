/*
 * Backs up the browser's bookmarks and settings from content providers into line-based text files
 * with side blob files, and restores them later. prepareData fills the cache directory once by
 * calling backupBookmarks and backupSettings, which turn cursor rows into ContentValues through
 * cursorToValues and hand them to writeRecords. handleTask reads the files back from a fixed
 * external directory with readRecords and parseLine, which resolves blob references through
 * toDestPath. restoreBookmarks then inserts folders before leaf entries, and restoreSettings
 * inserts one settings row. The cancelFlag is checked at several points, and writeFailed carries a
 * text write failure from writeRecords back to prepareData.
 */
package browser.backup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import backup.settings.BaseSettingsAction;

import transfer.ActionEvent;

import transfer.MigrationItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowserAction extends BaseSettingsAction {
    private static final String TAG = "BrowserAction";
    /**
     * Name of the backup subdirectory; toDestPath also searches for it inside stored blob paths to
     * rebase them onto the restore directory.
     */
    private static final String BOOKMARKS = "BookMarks";
    /**
     * Joined after File.separator, so built paths hold a doubled separator; isInsideDir compares
     * canonical paths, where it no longer matters.
     */
    private static final String DOWNLOAD = "/Download/DataMigration";
    private static final int BROWSER_ACTION_TYPE = 67844;

    /**
     * Set by initUris from the installed browser's version code; every bookmark query, insert and
     * update below goes through this URI.
     */
    private Uri BOOKMARKS_URI;
    private Uri SETTINGS_URI;

    /**
     * Only incremented, once per bookmark row collected in backupBookmarks.
     */
    private int bookmarkCount = 0;

    /**
     * Set when writeRecords hits an IOException on the text file; prepareData clears it before a
     * backup and returns false if it is set afterwards.
     */
    private boolean writeFailed = false;

    public BrowserAction(Context context,
            WeakReference<Handler> weakReference) {
        super(context, weakReference);

        // Appends BookMarks to the inherited cacheKey, so both backup files and the blob directory
        // land in that subdirectory.
        this.cacheKey = this.cacheKey + File.separator + BOOKMARKS;

        MzLog.debugWithTag(TAG, "---root dir " + this.cacheKey);

        this.actionType = BROWSER_ACTION_TYPE;
        // backupSettings and readBlobFile cast fileHelper to BlobReader to call readBlob, so it
        // must stay a BlobReader.
        this.fileHelper = new BlobReader();
        // Stays false until prepareData completes a backup; prepareData checks it to skip backing
        // up a second time.
        this.enabled = false;
        this.hidden = false;

        this.priority = 2131230818;
        this.name = context.getString(2131820633);
        this.nameResId = 2131820633;

        // Must run before any backup or restore, since both URIs are null until it does.
        initUris(context);
    }

    /**
     * Writes every bookmark row into path/bookmarks in two queries: first only the provider's
     * column names, then all rows with the fixed projection plus any extra columns. A cancelled
     * run writes nothing.
     */
    private void backupBookmarks(String path) {
        // Keys outside this set are tagged EXTENDED_FIELD when written, so parseLine can tell them
        // apart on restore.
        Set<String> knownColumns = getKnownColumns();
        List<String> extendedColumns = new ArrayList<String>();
        // query columns
        Cursor cursor = null;
        try {
            // The sort order "NULL LIMIT 1" ends the SQL with a LIMIT clause, so at most one row
            // is read; only the column names are used.
            cursor = this.context.getContentResolver().query(this.BOOKMARKS_URI, null, null, null,
                    "NULL" + " LIMIT 1");
            if (cursor != null) {
                // Every column of the provider outside the fixed projection is queried too: a
                // known one such as favicon (written untagged) was never read, so icons were lost.
                List<String> fixed = java.util.Arrays.asList(BookmarkColumns.columns);
                for (String columnName : cursor.getColumnNames()) {
                    if (!TextUtils.isEmpty(columnName) && !fixed.contains(columnName)) {
                        extendedColumns.add(columnName);
                    }
                }
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "get bookmarks columnNames failed!", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        List<ContentValues> records = new ArrayList<ContentValues>();

        cursor = null;
        try {
            // query records
            if (extendedColumns.size() != 0) {
                String[] allColumns = BookmarkColumns.columns;
                int knownLen = allColumns.length;
                int exCount = extendedColumns.size();
                String[] projection = new String[knownLen + exCount];

                System.arraycopy(allColumns, 0, projection, 0, knownLen);
                // toArray returns Object[], which arraycopy accepts here because every element is
                // a String.
                System.arraycopy(extendedColumns.toArray(), 0, projection, knownLen, exCount);
                cursor = this.context.getContentResolver()
                        .query(this.BOOKMARKS_URI, projection, null, null, null);
            } else {
                cursor = this.context.getContentResolver()
                        .query(this.BOOKMARKS_URI, BookmarkColumns.columns, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Columns that are NULL are left out, so a row with only NULLs gives empty
                    // values and is neither added nor counted.
                    ContentValues values = cursorToValues(cursor);
                    if (values != null && values.size() > 0) {
                        // The check comes before add, so cancelling stops at the current row; the
                        // check after the loop then skips writing.
                        if (this.cancelFlag.get()) {
                            break;
                        }
                        records.add(values);
                        this.bookmarkCount++;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "Failed to backup bookmarks:", e);
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (this.cancelFlag.get()) {
            MzLog.debugWithTag(TAG, "stop browser avoid write to file");
            return;
        }
        writeRecords(path + "/" + "bookmarks", records, knownColumns);
    }

    /**
     * Saves the first settings row into path/settings, together with the whole content stream of
     * the settings URI stored under _data.
     */
    private void backupSettings(String path) {
        Cursor cursor = null;
        List<ContentValues> sub_records = new ArrayList<ContentValues>();

        // query records
        try {
            cursor = this.context.getContentResolver()
                    .query(this.SETTINGS_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read.
                ContentValues values = cursorToValues(cursor);
                if (values != null && values.size() > 0) {
                    InputStream is = null;
                    // try to read blob data
                    try {
                        // Returning here still closes the stream and cursor in the finally blocks,
                        // and no settings file is written.
                        if (this.cancelFlag.get()) {
                            return;
                        }
                        is = this.fileHelper.openUriStream(this.context, this.SETTINGS_URI);
                        byte[] blob = ((BlobReader) this.fileHelper).readBlob(is);
                        // An empty stream or a failed read gives null, and the row is then saved
                        // without _data.
                        if (blob != null) {
                            values.put("_data", blob);
                        }
                        // If opening or reading the stream throws, the row is not added and the
                        // settings file is written with no records.
                        sub_records.add(values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        this.fileHelper.closeQuietly(is);
                    }
                }
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, " e = ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (this.cancelFlag.get()) {
            return;
        }
        // A null column set means no key is tagged EXTENDED_FIELD in the settings file.
        writeRecords(path + "/" + "settings", sub_records, null);
    }

    /**
     * Rebases a blob path stored at backup time onto the restore directory by keeping the part
     * from BookMarks on. Example: .../cache/BookMarks/blob/bookmarks3 becomes
     * externalDir/Download/DataMigration/BookMarks/blob/bookmarks3. Returns an empty string for
     * empty input or when the result lies outside that BookMarks directory.
     */
    private String toDestPath(String path) {
        String abPath = "";
        if (TextUtils.isEmpty(path)) {
            return abPath;
        }
        // The first occurrence of BookMarks marks where the kept suffix starts.
        int startIndex = path.indexOf(BOOKMARKS);
        path = path.substring(startIndex);
        abPath = ActionBase.externalDir + File.separator + DOWNLOAD + File.separator + path;
        MzLog.debugWithTag(TAG, "destPath = " + abPath);
        File baseDir = new File(ActionBase.externalDir + File.separator + DOWNLOAD + File.separator + BOOKMARKS);
        // Rejects paths such as BookMarks/../x that resolve outside the base directory once
        // canonicalized.
        if (!isInsideDir(baseDir, new File(abPath))) {
            MzLog.debugWithTag(TAG, "destPath outside of " + baseDir + ", ignored");
            return "";
        }
        return abPath;
    }

    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as BookMarks2 from matching and keeps
            // the base directory itself from counting as inside. An IOException while
            // canonicalizing counts as outside.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a WHERE clause matching a row that is not deleted and has the same url, parent,
     * account name and type. The sourceid placeholder is bound or rewritten later by
     * queryIdAndTitle.
     */
    private String buildSelection(String url, String parent, String account, String type) {

        String condition = "sourceid=? AND " + buildCondition("url", url) + " AND "
                + buildCondition("parent", parent) + " AND deleted = 0 AND "
                + buildCondition("account_name", account) + " AND "
                + buildCondition("account_type", type);
        return "( " + condition + " )";
    }

    /**
     * A null value becomes an IS NULL test, because "= NULL" never matches in SQL; other values
     * are quoted by sqlEscapeString. Example: ("url", "a'b") gives "(url = 'a''b')".
     */
    private static String buildCondition(String key, String value) {
        if (key == null)
            return "";
        StringBuilder sb = new StringBuilder();
        if (value == null) {
            sb.append("(");
            sb = sb.append(key);
            sb.append(" IS NULL ");
        } else {
            sb.append("(");
            sb.append(key);
            sb.append(" = ");
            sb.append(DatabaseUtils.sqlEscapeString(value));
        }
        sb.append(")");
        return sb.toString();
    }

    private void initUris(Context context) {
        // Uses the version code of the com.android.browser package: at or above 6105400 the
        // alternative authority is chosen, otherwise com.android.browser. A missing package gives
        // 0, so the latter.
        int versionCode = getBrowserVersionCode(context);
        MzLog.debugWithTag(TAG, "Browser versionCode : " + versionCode);

        if (versionCode >= 6105400) {
            BOOKMARKS_URI = buildUri("com.meizu.flyme.browser", "bookmarks");
            SETTINGS_URI = buildUri("com.meizu.flyme.browser", "settingfiles");
        } else {
            BOOKMARKS_URI = buildUri("com.android.browser", "bookmarks");
            SETTINGS_URI = buildUri("com.android.browser", "settingfiles");
        }
    }

    /**
     * Reads a blob file written by writeBlob; an IOException on open gives an empty array, while
     * readBlob returns null for an empty file.
     */
    private byte[] readBlobFile(String blobpath) {
        MzLog.debugWithTag(TAG, "---begin restore blob");
        FileInputStream fis = null;
        try {
            fis = this.fileHelper.openFileInputStream(new File(blobpath));
            byte[] blob = ((BlobReader) this.fileHelper).readBlob(fis);
            return blob;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            this.fileHelper.closeQuietly(fis);
        }
        return new byte[0];
    }

    /**
     * Returns {_id, title} of the first matching row, or two nulls when none matches. A null
     * sourceId cannot be bound as an argument, so the placeholder is rewritten to IS NULL and no
     * arguments are passed. Exceptions are logged and rethrown to the caller.
     */
    private String[] queryIdAndTitle(String include, String sourceId) {
        String[] result = new String[2];
        Cursor cursor = null;
        try {
            String selection = sourceId == null
                    ? include.replaceFirst("sourceid=\\?", "sourceid IS NULL") : include;
            String[] args = sourceId == null ? null : new String[] { sourceId };
            cursor = this.context.getContentResolver().query(this.BOOKMARKS_URI,
                    new String[] { "_id", "title" }, selection, args, null);
            if (cursor == null || cursor.getCount() <= 0)
                return result;
            if (cursor.moveToFirst()) {
                result[0] = cursor.getString(0);
                result[1] = cursor.getString(1);
            }
        } catch (Exception e) {
            MzLog.debugWithTag(TAG, " e = " + e);
            e.printStackTrace();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Columns written without the EXTENDED_FIELD tag: the fixed projection plus icon, thumbnail,
     * host, type and source columns the provider may expose.
     */
    private Set<String> getKnownColumns() {
        Set<String> knownCols = new HashSet<String>();
        knownCols.add("sync5");
        knownCols.add("parent_source");
        knownCols.add("thumbnail");
        knownCols.add("insert_after");
        knownCols.add("url");
        knownCols.add("position");
        knownCols.add("favicon");
        knownCols.add("version");
        knownCols.add("_id");
        knownCols.add("type");
        knownCols.add("sync4");
        knownCols.add("dirty");
        knownCols.add("sync2");
        knownCols.add("host");
        knownCols.add("modified");
        knownCols.add("account_type");
        knownCols.add("sync3");
        knownCols.add("insert_after_source");
        knownCols.add("parent");
        knownCols.add("touch_icon");
        knownCols.add("title");
        knownCols.add("folder");
        knownCols.add("deleted");
        knownCols.add("mapping");
        knownCols.add("account_name");
        knownCols.add("sync1");
        knownCols.add("created");
        knownCols.add("sourceid");
        return knownCols;
    }

    /**
     * Reads the destination provider's column names with the same one-row query; if that fails the
     * set is empty, and parseLine then drops every key.
     */
    private HashSet<String> getColumnNames(Uri dest) {
        HashSet<String> knownCols = new HashSet<String>();
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(dest, null, null, null,
                    "NULL" + " LIMIT 1");
            if (cursor != null) {
                Collections.addAll(knownCols, cursor.getColumnNames());
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "get bookmarks columnNames failed!", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return knownCols;
    }

    /**
     * Returns 0 when the package is not installed or the lookup fails.
     */
    private int getBrowserVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo("com.android.browser", 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Removing _id lets the provider assign a new one; this changes the caller's ContentValues as
     * well.
     */
    private Uri insertBookmark(ContentValues bookmark) {
        bookmark.remove("_id");
        return this.context.getContentResolver().insert(this.BOOKMARKS_URI, bookmark);
    }

    /**
     * Queries every bookmark row and closes the cursor at once; failures are only logged.
     */
    private void probeBookmarks() {
        Cursor c = null;
        try {
            c = this.context.getContentResolver().query(this.BOOKMARKS_URI, null, null, null, null);
            if (c == null)
                return;
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "queryBookMarks ", e);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Parses each non-blank line of the file into a record, keeping only keys that are columns of
     * dest. Lines with no kept key are dropped, and an I/O failure ends reading and returns the
     * records read so far.
     */
    private List<ContentValues> readRecords(String path, Uri dest) {
        HashSet<String> knownColumns = getColumnNames(dest);
        List<ContentValues> records = new ArrayList<ContentValues>();
        BufferedReader reader = null;
        try {
            reader = this.fileHelper.openReader(new File(path));
            while (true) {
                String line = this.fileHelper.readNonBlankLine(reader);
                if (line == null) {
                    break;
                }
                ContentValues values = parseLine(line, knownColumns);
                if (values.size() > 0) {
                    records.add(values);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            this.fileHelper.closeQuietly(reader);
        }

        return records;
    }

    /**
     * Restores in two passes, mapping each folder's backed-up _id to its new id. Folders are
     * inserted in file order, so a nested folder's parent is remapped only if its parent folder
     * came earlier. Example: folder _id 5 restored as 42 gives a later entry with parent 5 the
     * parent 42.
     */
    private void restoreBookmarks(List<ContentValues> records) {
        int len = 0;
        MzLog.debugWithTag(TAG, "---begin restore book marks");
        len = records.size();
        List<ContentValues> subMarks = new ArrayList<ContentValues>();
        Map<Integer, Integer> folders = new HashMap<Integer, Integer>();
        // folders first, so that their new ids are known for the other entries
        for (int i = 0; i < len; i++) {
            ContentValues bookmark = records.get(i);
            if (isValidEntry(bookmark)) {
                // isValidEntry has already rejected entries without a folder value, so this cannot
                // be null.
                if (bookmark.getAsInteger("folder").intValue() == 1) {
                    int parentId = bookmark.getAsInteger("_id").intValue();
                    // A folder inside a folder restored before it gets that folder's new id (its
                    // parent used to keep the sender's id).
                    Integer newParent = folders.get(bookmark.getAsInteger("parent"));
                    if (newParent != null) {
                        bookmark.put("parent", newParent);
                    }
                    int id = restoreBookmark(bookmark);
                    if (id != -1) {
                        // A folder whose insert failed (-1) gets no mapping, so its entries fall
                        // back to parent 1.
                        folders.put(parentId, id);
                    }
                } else {
                    subMarks.add(bookmark);
                }
            } else {
                MzLog.debugWithTag(TAG, " it a invalid marks");
            }
        }
        for (int i = 0; i < subMarks.size(); i++) {
            ContentValues item = subMarks.get(i);
            Integer newid = folders.get(item.getAsInteger("parent"));
            // An entry whose parent folder was not restored is placed under parent 1.
            int parent = newid == null ? 1 : newid.intValue();
            item.put("parent", Integer.valueOf(parent));
            restoreBookmark(item);
        }
    }

    /**
     * Inserts the bookmark unless a matching row exists (same sourceid, url, parent and account,
     * not deleted); a match with a different title only gets its title updated. Returns the new or
     * matched _id, or -1.
     */
    private int restoreBookmark(ContentValues bookmark) {
        String title = bookmark.getAsString("title");
        String url = bookmark.getAsString("url");
        String sourceId = bookmark.getAsString("sourceid");
        String include = buildSelection(url, bookmark.getAsString("parent"),
                bookmark.getAsString("account_name"), bookmark.getAsString("account_type"));

        int id = -1;
        String newTitle = null;
        try {
            String[] result = queryIdAndTitle(include, sourceId);
            // A lookup failure leaves id at -1 and newTitle null, which leads to an insert.
            if (!TextUtils.isEmpty(result[0])) {
                id = Integer.parseInt(result[0]);
                newTitle = result[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
            MzLog.debugWithTag(TAG, "getNewTitle Exception" + e);
        }

        // On cancel, the matched id (or -1) is returned without writing anything.
        if (this.cancelFlag.get()) {
            return id;
        }

        // A match whose stored title is empty is treated like no match, so the entry is inserted.
        if (!TextUtils.isEmpty(newTitle)) {
            if (title.equals(newTitle)) {
                MzLog.debugWithTag(TAG, "already exits. title = " + title + ", url = " + url);
            } else {
                MzLog.debugWithTag(TAG, "update the title = " + title + ",   url = " + url);
                // With a sourceid, the update applies to every row sharing it; otherwise only the
                // matched _id is updated.
                if (sourceId != null) {
                    updateTitle(title, sourceId);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("title", title);
                    this.context.getContentResolver().update(this.BOOKMARKS_URI, values, "_id=?",
                            new String[] { String.valueOf(id) });
                }
            }
        } else {
            Uri uri = insertBookmark(bookmark);
            if (uri != null) {
                MzLog.debugWithTag(TAG, "insert bookmark success. title = " + title + ", url = "
                        + url);
                // The new id is the last path segment of the returned URI.
                return (int) ContentUris.parseId(uri);
            }
            MzLog.errorMessage(TAG, "insert bookmark failed. title = " + title + ", url = " + url);
        }
        return id;
    }

    /**
     * Splits a line into pairs on the separator mzbaam><!, then each pair on !mzbam><. Empty keys
     * or values and keys not in knownColumns are skipped.
     */
    private ContentValues parseLine(String lineStr, HashSet<String> knownColumns) {
        String[] columns = lineStr.split("mzbaam><!");
        ContentValues values = new ContentValues();

        if (columns != null && columns.length > 0) {
            for (String columnStr : columns) {
                if (columnStr == null)
                    continue;
                String[] kvs = columnStr.split("!mzbam><");
                if (kvs != null && kvs.length >= 2) {
                    String key = kvs[0];
                    String value = kvs[1];

                    // Example: EXTENDED_FIELD!mzbam><foo!mzbam><bar splits into three parts,
                    // giving key foo and value bar.
                    if ("EXTENDED_FIELD".equals(key) && kvs.length == 3) {
                        key = kvs[1];
                        value = kvs[2];
                    }
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                        continue;
                    }
                    if (!knownColumns.contains(key)) {
                        continue;
                    }
                    // "[" marks a reference to a blob file
                    if (value.startsWith("[/")) {
                        // Only values starting with [/ count as blob references; other text
                        // starting with [ is kept as plain text.
                        value = value.substring(1);
                        String blobpath = toDestPath(value);
                        byte[] blobdata = readBlobFile(blobpath);
                        MzLog.debugWithTag(TAG, "---blob data = " + blobdata);
                        // An unreadable or outside path gives an empty array; that blob is skipped
                        // rather than stored empty.
                        if (blobdata != null && blobdata.length > 0) {
                            values.put(key, blobdata);
                        }
                    } else {
                        values.put(key, value);
                    }
                }
            }
        }
        return values;
    }

    /**
     * Inserts only the first settings record read from path; with no record, nothing is written.
     */
    private void restoreSettings(String path) {
        MzLog.debugWithTag(TAG, "----begin restore browser setting");
        ContentValues settingMap = null;

        List<ContentValues> records = readRecords(path, this.SETTINGS_URI);
        if (records != null && records.size() > 0) {
            settingMap = records.get(0);
        }

        if (settingMap != null) {
            this.context.getContentResolver().insert(this.SETTINGS_URI, settingMap);
        }
    }

    /**
     * Maps each named column by its Cursor type code: 1 integer as Long, 2 float as Float, 3
     * string, 4 blob as byte[]. NULL columns are skipped, so they are absent from the result
     * rather than stored as null.
     */
    private static ContentValues cursorToValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String columnName = cursor.getColumnName(i);
            if (columnName == null || columnName.length() <= 0)
                continue;
            int type = cursor.getType(i);
            switch (type) {
            case 4:
                values.put(columnName, cursor.getBlob(i));
                break;
            case 1:
                values.put(columnName, Long.valueOf(cursor.getLong(i)));
                break;
            case 2:
                values.put(columnName, Float.valueOf(cursor.getFloat(i)));
                break;
            case 3:
                String value = cursor.getString(i);
                if (value != null) {
                    values.put(columnName, value);
                }
                break;
            }
        }
        return values;
    }

    /**
     * Updates the title of every row sharing this sourceid.
     */
    private void updateTitle(String title, String sourceId) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        this.context.getContentResolver().update(this.BOOKMARKS_URI, values, "sourceid=?",
                new String[] { sourceId });
    }

    /**
     * A non-folder entry (0) needs both title and url, a folder (1) needs a title, and an entry
     * without a folder value is rejected; other folder values pass.
     */
    private boolean isValidEntry(ContentValues bookmark) {
        boolean result = false;
        if (bookmark != null && bookmark.size() > 0) {
            String title = bookmark.getAsString("title");
            String url = bookmark.getAsString("url");
            Integer isFolder = bookmark.getAsInteger("folder");

            if (isFolder == null) {
                return false;
            }
            result = (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) && isFolder.intValue() == 0 ? false
                    : (!TextUtils.isEmpty(title) || isFolder.intValue() != 1);
        }
        return result;
    }

    /**
     * A failed blob write is only logged; it does not set writeFailed, so the backup can still
     * succeed.
     */
    private void writeBlob(String path, Object value) {
        FileOutputStream os = null;
        try {
            os = this.fileHelper.openOutputStream(new File(path));
            os.write((byte[]) value);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            this.fileHelper.closeQuietly(os);
        }
    }

    // one record per line: key!mzbam><value pairs, each ended by mzbaam><!
    private void writeRecords(String path, List<ContentValues> items,
            Set<String> knownCols) {
        // Blob files are named after the text file and numbered from 1 on each call, in a "blob"
        // directory next to the text file; the line stores "[" plus that path.
        File file = new File(path);
        Writer writer = null;
        // Example line for {title=A, url=u}: title!mzbam><Amzbaam><!url!mzbam><umzbaam><! then
        // CRLF; the pair order follows valueSet iteration.
        int blobCount = 0;
        try {
            writer = this.fileHelper.openWriter(file);
            int len = items.size();
            for (int i = 0; i < len; i++) {
                ContentValues values = items.get(i);
                String colum = null;
                if (values != null && values.size() > 0) {
                    for (Map.Entry<String, Object> entry : values.valueSet()) {
                        Object value = null;
                        colum = entry.getKey();
                        value = entry.getValue();
                        if (TextUtils.isEmpty(colum) || value == null) {
                            continue;
                        }
                        if (knownCols != null) {
                            if (!knownCols.contains(colum)) {
                                // The tag adds a third part to the pair, which parseLine reads as
                                // key and value.
                                colum = "EXTENDED_FIELD!mzbam><" + colum;
                            }
                        }
                        this.fileHelper.writeString(writer, colum);
                        this.fileHelper.writeString(writer, "!mzbam><");
                        if (value instanceof byte[]) {
                            String blobpath = file.getParent() + "/blob/" + file.getName() + ++blobCount;
                            writeBlob(blobpath, value);
                            this.fileHelper.writeString(writer, "[" + blobpath);
                        } else {
                            this.fileHelper.writeString(writer, String.valueOf(value));
                        }
                        this.fileHelper.writeString(writer, "mzbaam><!");
                    }
                    // Null or empty records produce no line at all.
                    this.fileHelper.writeString(writer, "\r\n");
                }
            }
        } catch (IOException e) {
            // Only a failure on the text file sets this; prepareData then reports the backup as
            // failed.
            this.writeFailed = true;
            e.printStackTrace();
        } finally {
            this.fileHelper.closeQuietly(writer);
        }
    }

    @Override
    public boolean prepareData() {
        if (this.enabled) {
            postNotification(this.cacheKey, DOWNLOAD + File.separator + BOOKMARKS, BROWSER_ACTION_TYPE);
        } else {
            MzLog.debugWithTag(TAG, "startBackupImpl bookmarks");

            this.writeFailed = false;
            backupBookmarks(this.cacheKey);

            backupSettings(this.cacheKey);

            if (this.cancelFlag.get()) {
                return false;
            }

            if (this.writeFailed) {
                return false;
            }

            // totalLength is taken from the size of the cache directory after both files are
            // written.
            this.totalLength = FileUtils.getPathSize(this.cacheKey);

            this.enabled = true;
        }
        return true;
    }

    @Override
    public int getCurrentCount() {
        return 1;
    }

    @Override
    public int getSelectedCount() {
        return 1;
    }

    @Override
    public boolean handleFile(MigrationItem item) {
        new Exception("Should not call this method when recovering bookmarks!").printStackTrace();
        return false;
    }

    @Override
    public boolean handleTask(ActionEvent event) {
        probeBookmarks();
        String path = ActionBase.externalDir + File.separator + DOWNLOAD + File.separator + BOOKMARKS;
        MzLog.debugWithTag(TAG, "startRecoverImpl book marks dir = " + path);

        restoreBookmarks(readRecords(path + File.separator + "bookmarks", this.BOOKMARKS_URI));

        boolean cancel = false;
        if (!this.cancelFlag.get()) {
            restoreSettings(path + File.separator + "settings");
        } else {
            cancel = true;
        }

        this.listener.notifyFinished(this.actionType, cancel);
        return true;
    }

    private Uri buildUri(String nameSpace, String path) {
        return Uri.parse("content://" + nameSpace + "/" + path);
    }
}
