/*
 * Host stand-in: the phone OS's own content providers (sms, mms, mms-sms, call_log, com.android.contacts,
 * com.android.calendar, the alarm clock's, the browser's, media) are not part of Robolectric. This one small
 * SQLite-backed provider stands in for each of them: it keeps the rows the app inserts and answers queries, updates
 * and deletes on them for real. A table is named by the authority and the first path segment of the URI; columns
 * are added as inserted values name them, typed by the first value given; "<table>/<id>" addresses one row by _id.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
        return (uri.getAuthority() + "_" + first).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /** The row id a URI names as "<table>/<id>", or -1. */
    private static long rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && TextUtils.isDigitsOnly(segments.get(1))) {
            return Long.parseLong(segments.get(1));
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

    private synchronized void ensureTable(String table, Set<String> columns, ContentValues values) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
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
}
