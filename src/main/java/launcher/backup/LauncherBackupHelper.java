/*
 * Turns a launcher SQLite database into a JSON backup file. backupDatabase opens the database and
 * the output file. readItems then loads the favorites table into shortcut and folder objects and
 * nests folder members into their folders. writeJson streams the result as one JSON array through
 * writeItems, writeFolder and writeShortcut. A single shared instance is reached through
 * getInstance, and an exception while reading the table leaves an empty array rather than a
 * partial list.
 */
package launcher.backup;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonWriter;
import android.util.Log;

import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LauncherBackupHelper {
    /**
     * Read once when the shared instance is built, and null if the reflection in
     * readBuildDisplayId fails. writeItems uses it as the title of a fallback folder.
     */
    public final String buildId = readBuildDisplayId();
    private static LauncherBackupHelper instance;

    private LauncherBackupHelper() {
    }

    public static LauncherBackupHelper getInstance() {
        if (instance == null) {
            instance = new LauncherBackupHelper();
        }
        return instance;
    }

    /**
     * Returns all folders first, then top-level shortcuts in cursor order. A shortcut whose
     * container is above 0 goes into the folder whose _id matches instead. Example: a folder row
     * with _id 7 and a shortcut row with container 7 give one FolderInfo holding that shortcut,
     * and the shortcut is not in the returned list itself.
     */
    private List<ItemInfo2> readItems(SQLiteDatabase db) {
        List<ItemInfo2> result = new ArrayList<>();
        Map<Long, FolderInfo> folders = new HashMap<Long, FolderInfo>();
        List<ItemInfo2> shortcuts = new ArrayList<ItemInfo2>();
        // This column order fixes the cursor indexes used below: 0 itemType, 1 container, 2
        // screen, 3 to 6 cell and span, 7 title, 8 intent, 9 _id, 11 category. appWidgetId at
        // index 10 is not read.
        Cursor c = db.query("favorites",
                new String[]{"itemType", "container", "screen", "cellX", "cellY",
                        "spanX", "spanY", "title", "intent", "_id", "appWidgetId",
                        "category"},
                null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ItemInfo2 itemInfo;
                int itemType = c.getInt(0);
                long itemId = (long) c.getInt(9);
                long container = (long) c.getInt(1);
                switch (itemType) {
                    case 0:
                    case 1:
                        ShortcutInfo shortcutInfo = new ShortcutInfo();
                        shortcutInfo.title = c.getString(7);
                        String intent = c.getString(8);
                        try {
                            Intent pi = intent != null ? Intent.parseUri(intent, 0) : null;
                            if (pi != null) {
                                shortcutInfo.intent = pi;
                            }
                            if (container > 0L) {
                                shortcuts.add(shortcutInfo);
                            } else {
                                result.add(shortcutInfo);
                            }
                            itemInfo = shortcutInfo;
                            break;
                        } catch (URISyntaxException e) {
                            // An intent string that cannot be parsed drops the whole row, not only
                            // its intent, while a null intent keeps the row with no intent.
                            continue;
                        }
                    case 2:
                        FolderInfo f = new FolderInfo();
                        f.title = c.getString(7);
                        folders.put(itemId, f);
                        itemInfo = f;
                        break;
                    // Any other item type is skipped before the shared fields below are set.
                    default:
                        continue;
                }
                // These fields are filled after the object is already stored in a list or map,
                // which works because that same reference is what was stored.
                itemInfo.cellX = c.getInt(3);
                itemInfo.cellY = c.getInt(4);
                itemInfo.spanX = c.getInt(5);
                itemInfo.spanY = c.getInt(6);
                itemInfo.screen = c.getInt(2);
                itemInfo.container = container;
                itemInfo.itemType = itemType;
                itemInfo.category = c.getInt(11);
            }
            // Runs only after every row is read, so a shortcut still lands in its folder when the
            // folder row comes later. A shortcut whose folder id matches no folder row is dropped.
            for (ItemInfo2 info : shortcuts) {
                FolderInfo folderInfo = folders.get(info.container);
                if (folderInfo != null) {
                    folderInfo.contents.add((ShortcutInfo) info);
                }
            }
            // Index 0 puts every folder ahead of the top-level shortcuts. Folders come out of a
            // HashMap, so their order among themselves is not fixed.
            result.addAll(0, folders.values());
        } catch (Exception ex) {
            Log.e("LauncherBackupHelper", "back up items clear " + ex);
            result.clear();
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Writes a top-level folder at screen 1, cell 1,1, span 1x1, titled with name and with no
     * category or contents keys.
     */
    private void writeFallbackFolder(JsonWriter writer, String name) throws IOException {
        writer.beginObject();
        writer.name("title").value(name);
        writer.name("container").value(-1L);
        writer.name("screen").value(1L);
        writer.name("cellX").value(1L);
        writer.name("cellY").value(1L);
        writer.name("spanX").value(1L);
        writer.name("spanY").value(1L);
        writer.name("itemType").value(2L);
        writer.endObject();
    }

    private void writeFolder(JsonWriter writer, FolderInfo folderInfo) throws IOException {
        writer.beginObject();
        if (folderInfo.title != null) {
            writer.name("title").value(folderInfo.title.toString());
        }
        writer.name("container").value(folderInfo.container);
        writer.name("screen").value(folderInfo.screen);
        writer.name("cellX").value(folderInfo.cellX);
        writer.name("cellY").value(folderInfo.cellY);
        writer.name("spanX").value(folderInfo.spanX);
        writer.name("spanY").value(folderInfo.spanY);
        writer.name("itemType").value(folderInfo.itemType);
        writer.name("category").value(folderInfo.category);
        writer.name("contents").beginArray();
        ArrayList<ShortcutInfo> contents = folderInfo.contents;
        int count = contents.size();
        for (int i = 0; i < count; ++i) {
            ShortcutInfo shortcutInfo = contents.get(i);
            writeShortcut(writer, shortcutInfo);
        }
        writer.endArray();
        writer.endObject();
    }

    /**
     * Dispatches on itemType, and types other than 0, 1, 2 and -1 are skipped. readItems only
     * produces 0, 1 and 2, so the -1 branch runs only for items a caller builds with that type. It
     * emits a fallback folder titled with the build id.
     */
    private void writeItems(JsonWriter writer, List<ItemInfo2> items) throws IOException {
        writer.beginArray();
        for (ItemInfo2 ii : items) {
            int itemType = ii.itemType;
            switch (itemType) {
                case 0:
                case 1:
                    writeShortcut(writer, (ShortcutInfo) ii);
                    continue;
                case 2:
                    writeFolder(writer, (FolderInfo) ii);
                    continue;
                case -1:
                    writeFallbackFolder(writer, this.buildId);
                    break;
                default:
                    continue;
            }
        }
        writer.endArray();
    }

    private void writeShortcut(JsonWriter writer, ShortcutInfo shortcutInfo) throws IOException {
        writer.beginObject();
        // A shortcut whose row had no intent is written without one; intent.toUri threw a
        // NullPointerException there and lost the whole layout.
        if (shortcutInfo.intent != null) {
            writer.name("intent").value(shortcutInfo.intent.toUri(0));
        }
        if (shortcutInfo.title != null) {
            writer.name("title").value(shortcutInfo.title.toString());
        }
        writer.name("container").value(shortcutInfo.container);
        writer.name("screen").value(shortcutInfo.screen);
        writer.name("cellX").value(shortcutInfo.cellX);
        writer.name("cellY").value(shortcutInfo.cellY);
        writer.name("spanX").value(shortcutInfo.spanX);
        writer.name("spanY").value(shortcutInfo.spanY);
        writer.name("itemType").value(shortcutInfo.itemType);
        writer.name("category").value(shortcutInfo.category);
        writer.endObject();
    }

    /**
     * Writes the JSON to path, replacing any existing file there. An IOException is only logged.
     * Other exceptions, such as a failed database open, propagate after the finally block closes
     * whatever was opened.
     */
    public void backupDatabase(File dbFile, String path) {
        OutputStream os = null;
        SQLiteDatabase db = null;
        try {
            File file = new File(path);
            os = new FileOutputStream(file);
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            List<ItemInfo2> folder = readItems(db);
            writeJson(os, folder);
        } catch (IOException e) {
            MzLog.errorWithException("LauncherBackupHelper", "backupLauncherDB : ", e);
        } finally {
            // The database was never closed.
            if (db != null) {
                db.close();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    MzLog.errorWithException("LauncherBackupHelper", "close Exception : ", e);
                }
            }
        }
    }

    /**
     * Reads the ro.build.display.id property by reflection on android.os.SystemProperties. get is
     * static, so the class object passed to invoke is ignored. Any failure prints the trace and
     * returns null.
     */
    public String readBuildDisplayId() {
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getDeclaredMethod("get", String.class);
            String name = (String) getMethod.invoke(clazz, "ro.build.display.id");
            return name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void writeJson(OutputStream os, List<ItemInfo2> items) throws IOException {
        // Writes UTF-8 with a two-space indent. Closing the writer also closes os.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.setIndent("  ");
        writeItems(writer, items);
        writer.close();
    }
}
