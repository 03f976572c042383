/*
 * Stores records in one SQLite table, "upload", and serves them through a content provider, so
 * callers can insert, query, update and delete rows by URI. Each operation matches the URI against
 * the static UriMatcher and opens the database through the DatabaseHelper built in onCreate. Only
 * code 1 reaches the table, and observers of the same URI are notified whenever rows change.
 * applyBatch runs a list of operations inside one database transaction, so they commit or roll
 * back together. The nested helper creates the table at schema version 1 and drops and recreates
 * it on downgrade.
 */
package com.quadato.datamigration.upload;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quadato.datamigration.util.MigrationConstants;

import java.util.ArrayList;

public class MigrationProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.quadato.datamigration/upload");

    private static final UriMatcher URI_MATCHER;

    private DatabaseHelper dbHelper;

    private Context context;

    private int defaultMode = MigrationConstants.defaultTimeout;

    private boolean contextReady;

    static {
        // -1 is the code UriMatcher.match returns for an unregistered URI. Every method treats any
        // code below 1 as no match and returns its empty result, either null or 0.
        URI_MATCHER = new UriMatcher(-1);
        // Code 1 selects the upload table. The clear_events path registers code 2, which passes
        // the "< 1" checks: delete, insert and update do nothing for it and return 0 or null,
        // query throws UnsupportedOperationException and getType throws IllegalStateException.
        URI_MATCHER.addURI("com.quadato.datamigration", "upload", 1);
        // 清除事件URI
        URI_MATCHER.addURI("com.quadato.datamigration", "clear_events", 2);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        int size = operations.size();
        ContentProviderResult[] results = new ContentProviderResult[size];
        // The database is opened before the transaction starts; if it comes back null, the batch
        // returns null instead of a results array.
        SQLiteDatabase dbAdapter = this.dbHelper.getWritableDatabase();
        if (dbAdapter == null) {
            return null;
        }
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls the whole batch back; the failure is then passed on to the caller.
            dbAdapter.beginTransaction();
            for (int i = 0; i < size; i++) {
                // Each operation receives the results filled so far, so it can refer back to an
                // earlier operation's result by index.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // The commit is marked only after every operation has returned without throwing.
            dbAdapter.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            throw e;
        } finally {
            dbAdapter.endTransaction();
        }
        return results;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        int deleted = 0;
        if (code < 1) {
            return 0;
        }
        SQLiteDatabase dbAdapter = this.dbHelper.getWritableDatabase();
        if (dbAdapter == null) {
            return 0;
        }
        if (code == 1) {
            deleted = dbAdapter.delete("upload", selection, selectionArgs);
        }
        if (deleted > 0) {
            // Observers are woken only when at least one row was actually removed.
            this.context.getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        int code = URI_MATCHER.match(uri);
        if (code < 1) {
            return null;
        }
        if (code == 1) {
            // MIME type for the collection of upload rows.
            return "vnd.android.cursor.dir/event";
        }
        throw new IllegalStateException("Unknown URL : " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = URI_MATCHER.match(uri);
        if (code < 1) {
            return null;
        }
        SQLiteDatabase written = this.dbHelper.getWritableDatabase();
        if (written == null) {
            return null;
        }
        Uri result = null;
        if (code == 1) {
            // SQLiteDatabase.insert returns -1 on failure, for example when a NOT NULL column is
            // missing; the "_id > 0" check then leaves the result null and sends no notification.
            long _id = written.insert("upload", null, values);
            if (_id > 0) {
                result = Uri.parse(CONTENT_URI + "/" + String.valueOf(_id));
            }
        }
        if (result != null) {
            this.context.getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // contextReady defaults to false, in which case the context is taken from the provider's
        // own getContext().
        if (!this.contextReady) {
            this.context = getContext();
        }
        // Only the helper is built here; SQLiteOpenHelper opens or creates the database file
        // lazily, on the first getReadableDatabase or getWritableDatabase call made by an
        // operation.
        this.dbHelper = new DatabaseHelper(this.context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = URI_MATCHER.match(uri);
        if (uriType < 1) {
            return null;
        }
        SQLiteDatabase dbAdapter = this.dbHelper.getReadableDatabase();
        if (dbAdapter == null) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // An optional "limit" query parameter becomes the LIMIT clause (for example "?limit=10");
        // when it is absent, the null value means no limit.
        String limit = uri.getQueryParameter("limit");
        // Only the presence of "distinct" matters: any value, including an empty one, turns on
        // SELECT DISTINCT.
        if (uri.getQueryParameter("distinct") != null) {
            qb.setDistinct(true);
        }
        switch (uriType) {
            case 1:
                qb.setTables("upload");
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        // No GROUP BY or HAVING is applied; the selection, its arguments and the sort order come
        // straight from the caller.
        return qb.query(dbAdapter, projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        int updated = 0;
        if (code < 1) {
            return 0;
        }
        SQLiteDatabase dbAdapter = this.dbHelper.getWritableDatabase();
        if (dbAdapter == null) {
            return 0;
        }
        if (code == 1) {
            updated = dbAdapter.update("upload", values, selection, selectionArgs);
        }
        if (updated > 0) {
            this.context.getContentResolver().notifyChange(uri, null);
        }
        return updated;
    }

    /**
     * Opens DataMigration.db at schema version 1 and owns the upload table's definition.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "DataMigration.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id autoincrements, and name, imei and session_id are NOT NULL, so an insert that
            // lacks any of the three fails.
            String sql_upload_table = "CREATE TABLE IF NOT EXISTS upload" +
                    " (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL," +
                    "imei TEXT NOT NULL," +
                    "session_id TEXT NOT NULL," +
                    "time LONG," +
                    "channel TEXT," +
                    "manufacturer TEXT," +
                    "product_model TEXT," +
                    "system_version TEXT," +
                    "package_version TEXT," +
                    "properties TEXT);";
            db.execSQL(sql_upload_table);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For a stored version of 1 or below, the same statement as onCreate runs inside a
            // transaction. "IF NOT EXISTS" makes it leave an existing table and its rows
            // untouched.
            if (oldVersion <= 1) {
                db.beginTransaction();
                String sql_upload_table = "CREATE TABLE IF NOT EXISTS upload" +
                        " (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT NOT NULL," +
                        "imei TEXT NOT NULL," +
                        "session_id TEXT NOT NULL," +
                        "time LONG," +
                        "channel TEXT," +
                        "manufacturer TEXT," +
                        "product_model TEXT," +
                        "system_version TEXT," +
                        "package_version TEXT," +
                        "properties TEXT);";
                db.execSQL(sql_upload_table);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade discards every upload row and recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS upload");
            onCreate(db);
        }
    }
}
