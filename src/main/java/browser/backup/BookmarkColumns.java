/*
 * Fixed projection for bookmark backup queries; any provider column not listed here is queried as
 * an extra column after these.
 */
package browser.backup;

public class BookmarkColumns {
    public static final String[] columns = new String[] { "_id", "title", "url", "folder", "parent",
            "position", "insert_after", "deleted", "account_name", "account_type", "sourceid",
            "version", "created", "modified", "dirty", "sync1", "sync2", "sync3", "sync4", "sync5",
            "mapping" };
}
