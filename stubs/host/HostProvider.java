/*
 * Host stand-in: the phone OS's own content providers (sms, mms, mms-sms, call_log, com.android.contacts,
 * com.android.calendar, the alarm clock's, the browser's, media) are not part of Robolectric. This one small
 * SQLite-backed provider stands in for each of them: it keeps the rows the app inserts and answers queries, updates
 * and deletes on them for real. A table is named by the authority and the first path segment of the URI; columns
 * are added as inserted values name them, typed by the first value given (the browser's bookmarks table has its
 * stock columns from the start); "<table>/<id>" addresses one row by _id.
 * The media provider's tables are named by the second segment ("external/images/media" is the images table, its
 * "/<id>" one row), and it answers the media scanner's "scan_file" call by registering the file in the table of
 * its kind (images, video, audio or file, by its extension, with the media_type the platform gives it) and
 * returning the new row's URI. The alarm clock's provider answers "recoveryAlarm" (the alarm in the extras added as a
 * new row of its alarms table) and "deleteAllAlarms".
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HostProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String first = segments.isEmpty() ? "root" : segments.get(0);
        if ("media".equals(uri.getAuthority()) && segments.size() >= 2) {
            first = segments.get(1);
        }
        return (uri.getAuthority() + "_" + first).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /** The row id a URI names as "<table>/<id>", or -1. */
    private static long rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int at = "media".equals(uri.getAuthority()) ? 3 : 1;
        if (segments.size() == at + 1 && TextUtils.isDigitsOnly(segments.get(at))) {
            return Long.parseLong(segments.get(at));
        }
        return -1;
    }

    private static String sqlType(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
                || value instanceof Boolean) {
            return " INTEGER";
        }
        if (value instanceof Float || value instanceof Double) {
            return " REAL";
        }
        if (value instanceof byte[]) {
            return " BLOB";
        }
        return value instanceof String ? " TEXT" : "";
    }

    private synchronized void ensureTable(String table, Set<String> columns) {
        ensureTable(table, columns, null);
    }

    /** Columns a stock provider's table has from the start, before any row names them. */
    private static final java.util.Map<String, String[]> SCHEMAS = new java.util.HashMap<>();

    static {
        SCHEMAS.put("com_android_browser_bookmarks", new String[] {"title", "url", "folder", "parent", "position",
                "insert_after", "deleted", "account_name", "account_type", "sourceid", "version", "created",
                "modified", "dirty", "sync1", "sync2", "sync3", "sync4", "sync5", "favicon", "thumbnail",
                "touch_icon"});
    }

    private synchronized void ensureTable(String table, Set<String> columns, ContentValues values) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        if (SCHEMAS.containsKey(table)) {
            columns = new HashSet<>(columns);
            java.util.Collections.addAll(columns, SCHEMAS.get(table));
        }
        Set<String> have = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                have.add(c.getString(1));
            }
        }
        for (String column : columns) {
            if (!have.contains(column)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\""
                        + (values != null ? sqlType(values.get(column)) : ""));
            }
        }
    }

    private static String withId(String selection, long id) {
        if (id < 0) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=" + id : "(" + selection + ") AND _id=" + id;
    }

    /** Message boxes of the sms and mms paths, by name, as their "type" and "msg_box" columns number them. */
    private static final java.util.Map<String, Integer> BOXES = new java.util.HashMap<>();

    static {
        BOXES.put("inbox", 1);
        BOXES.put("sent", 2);
        BOXES.put("draft", 3);
        BOXES.put("drafts", 3);
        BOXES.put("outbox", 4);
    }

    /**
     * The messaging providers' own paths mapped onto "<table>[/<id>]": every box of sms and mms ("inbox", "sent",
     * ...) is the provider's one message table ("<box>" sets and matches the message's box, "<id>" and
     * "<box>/<id>" address a row), "mms/<id>/part" and "mms/<id>/addr" are the parts and addresses of message
     * <id>, "mms/part/<id>" one part; column and value are what the path implies (the box, the message).
     */
    private static final class Scope {
        Uri uri;
        String column;
        String value;

        String where(String selection) {
            if (column == null) {
                return selection;
            }
            String term = column + "=" + DatabaseUtils.sqlEscapeString(value);
            return TextUtils.isEmpty(selection) ? term : "(" + selection + ") AND " + term;
        }

        void fill(ContentValues row) {
            if (column != null && !row.containsKey(column)) {
                row.put(column, Long.parseLong(value));
            }
        }
    }

    private static Scope scope(Uri uri) {
        Scope scope = new Scope();
        scope.uri = uri;
        String authority = uri.getAuthority();
        if (!"sms".equals(authority) && !"mms".equals(authority)) {
            return scope;
        }
        List<String> s = uri.getPathSegments();
        String root = "content://" + authority + "/root";
        String first = s.isEmpty() ? null : s.get(0);
        if (s.size() == 2 && "mms".equals(authority) && TextUtils.isDigitsOnly(first)
                && ("part".equals(s.get(1)) || "addr".equals(s.get(1)))) {
            scope.uri = Uri.parse("content://mms/" + s.get(1));
            scope.column = "part".equals(s.get(1)) ? "mid" : "msg_id";
            scope.value = first;
        } else if (first == null || BOXES.containsKey(first)) {
            scope.uri = Uri.parse(s.size() == 2 ? root + "/" + s.get(1) : root);
            if (first != null) {
                scope.column = "sms".equals(authority) ? "type" : "msg_box";
                scope.value = String.valueOf(BOXES.get(first));
            }
        } else if (s.size() == 1 && TextUtils.isDigitsOnly(first)) {
            scope.uri = Uri.parse(root + "/" + first);
        }
        return scope;
    }

    /** "mms-sms/threadID?recipient=...": the thread of a set of recipients, made the first time it is asked for. */
    private Cursor threadId(List<String> recipients) {
        List<String> sorted = new java.util.ArrayList<>(recipients);
        java.util.Collections.sort(sorted);
        String key = TextUtils.join(" ", sorted);
        Uri threads = Uri.parse("content://mms-sms/threads");
        long id;
        try (Cursor c = query(threads, new String[] {"_id"}, "recipient_ids=?", new String[] {key}, null)) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (id < 0) {
            ContentValues values = new ContentValues();
            values.put("recipient_ids", key);
            id = ContentUris.parseId(insert(threads, values));
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        cursor.addRow(new Object[] {id});
        return cursor;
    }

    /** A row's file (a part's data) is the path in its _data column; opening one for writing gives it a new file. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Uri row = scope(uri).uri;
        String path = null;
        try (Cursor c = query(row, new String[] {"_data"}, null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
                if (path == null && mode.contains("w")) {
                    File file = new File(getContext().getFilesDir(), "host/" + table(row) + "_" + rowId(row));
                    file.getParentFile().mkdirs();
                    path = file.getPath();
                    ContentValues values = new ContentValues();
                    values.put("_data", path);
                    update(row, values, null, null);
                }
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && uri.getPathSegments().equals(Arrays.asList("threadID"))) {
            return threadId(uri.getQueryParameters("recipient"));
        }
        Scope scope = scope(uri);
        uri = scope.uri;
        selection = scope.where(selection);
        String table = table(uri);
        Set<String> columns = new HashSet<>();
        if (projection != null) {
            for (String column : projection) {
                if (column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    columns.add(column);
                }
            }
        }
        ensureTable(table, columns);
        try {
            return db.query(table, projection, withId(selection, rowId(uri)), selectionArgs, null, null, sortOrder);
        } catch (RuntimeException e) {
            // A selection naming a column no row has set yet matches nothing.
            return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Scope scope = scope(uri);
        uri = scope.uri;
        String table = table(uri);
        ContentValues row = values != null ? values : new ContentValues();
        scope.fill(row);
        ensureTable(table, row.keySet(), row);
        long id = row.size() == 0 ? db.insert(table, "_id", null) : db.insert(table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Scope scope = scope(uri);
        uri = scope.uri;
        selection = scope.where(selection);
        String table = table(uri);
        ensureTable(table, new HashSet<>());
        try {
            return db.delete(table, withId(selection, rowId(uri)), selectionArgs);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Scope scope = scope(uri);
        uri = scope.uri;
        selection = scope.where(selection);
        String table = table(uri);
        ensureTable(table, values.keySet(), values);
        return db.update(table, values, withId(selection, rowId(uri)), selectionArgs);
    }

    /** The media table, MIME type and media_type (1 image, 2 audio, 3 video, 6 document, 0 other) of a file. */
    private static String[] mediaKind(String path) {
        String name = path.toLowerCase(java.util.Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return new String[] {"images", "image/jpeg", "1"};
            case "png":
            case "gif":
            case "webp":
                return new String[] {"images", "image/" + ext, "1"};
            case "mp3":
                return new String[] {"audio", "audio/mpeg", "2"};
            case "m4a":
            case "aac":
            case "flac":
            case "ogg":
            case "wav":
            case "amr":
                return new String[] {"audio", "audio/" + ext, "2"};
            case "mp4":
            case "3gp":
            case "mkv":
                return new String[] {"video", "video/" + ext, "3"};
            case "pdf":
            case "txt":
            case "doc":
            case "docx":
            case "xls":
            case "xlsx":
            case "ppt":
            case "pptx":
            case "epub":
                return new String[] {"file", null, "6"};
            default:
                return new String[] {"file", null, "0"};
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("scan_file".equals(method) && arg != null) {
            java.io.File file = new java.io.File(arg);
            String[] kind = mediaKind(arg);
            Uri table = Uri.parse("content://media/external/" + kind[0] + "/media");
            ContentValues values = new ContentValues();
            values.put("_data", arg);
            values.put("_display_name", file.getName());
            values.put("_size", file.length());
            values.put("mime_type", kind[1]);
            values.put("media_type", Integer.parseInt(kind[2]));
            values.put("date_modified", file.lastModified() / 1000);
            values.put("bucket_display_name", file.getParentFile().getName());
            values.put("bucket_id", String.valueOf(file.getParentFile().getAbsolutePath().toLowerCase().hashCode()));
            Uri row;
            synchronized (this) {
                long id = -1;
                try (Cursor c = query(table, new String[] {"_id"}, "_data=?", new String[] {arg}, null)) {
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                    }
                }
                if (id >= 0) {
                    update(ContentUris.withAppendedId(table, id), values, null, null);
                    row = ContentUris.withAppendedId(table, id);
                } else {
                    row = insert(table, values);
                }
            }
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, row);
            return result;
        }
        if ("recoveryAlarm".equals(method) && extras != null) {
            // The clock app adds the alarm the backup describes as a new row.
            ContentValues values = new ContentValues();
            for (String key : extras.keySet()) {
                if (!"_id".equals(key) && !"versionCode".equals(key)) {
                    values.put(key, extras.getString(key));
                }
            }
            Uri row = insert(Uri.parse("content://com.android.alarmclock/alarms"), values);
            Bundle result = new Bundle();
            result.putBoolean("recovery_result", row != null);
            result.putLong("id", row == null ? -1 : ContentUris.parseId(row));
            return result;
        }
        if ("deleteAllAlarms".equals(method)) {
            delete(Uri.parse("content://com.android.alarmclock/alarms"), null, null);
            delete(Uri.parse("content://com.android.alarmclock/instances"), null, null);
            return new Bundle();
        }
        return super.call(method, arg, extras);
    }
}
