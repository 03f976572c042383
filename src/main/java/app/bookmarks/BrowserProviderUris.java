/*
 * Holds the browser provider URIs and the bookmark projection that the backup action queries,
 * inserts into and updates.
 */
package app.bookmarks;

import android.net.Uri;

public class BrowserProviderUris {
    public static final Uri BOOKMARKS_URI = Uri.withAppendedPath(Uri.parse("content://com.android.browser"), "bookmarks");
    public static final Uri SETTINGS_URI = Uri.parse("content://com.android.browser/settingfiles");

    /**
     * cursorToValues keys values by these column names, so backup records carry exactly these
     * names.
     */
    public static final String[] BOOKMARK_COLUMNS = new String[]{
            "_id",
            "title",
            "url",
            "folder",
            "parent",
            "position",
            "insert_after",
            "deleted",
            "account_name",
            "account_type",
            "sourceid",
            "version",
            "created",
            "modified",
            "dirty",
            "sync1",
            "sync2",
            "sync3",
            "sync4",
            "sync5",
            "mapping"
    };


}
