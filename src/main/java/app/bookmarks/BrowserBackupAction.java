/*
 * Backs up the browser provider's bookmark and settings rows into text record files under the
 * record's BookMarks folder, and restores them from there. On backup, prepare queries each
 * provider, turns rows into ContentValues with cursorToValues, and writeRecordsToFile writes one
 * line per record, putting byte arrays in side files under blob/. On restore, execute reads the
 * lines back through readRecordsFile and parseRecord. It restores folders before plain bookmarks
 * so that folderIdMap can rewrite parent ids to the ids this device assigned, then inserts the
 * first settings record. The stopped flag inherited from ActionBase is checked between steps to
 * cut either direction short.
 */
package app.bookmarks;

import android.content.ContentValues;
import com.quadato.datamigration.backup.utils.ZipUtils;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BrowserBackupAction extends ActionBase {

	/**
	 * Number of non-empty bookmark rows collected by backupBookmarks; prepare reports it through
	 * itemInfo and the log entry.
	 */
	private int bookmarkCount = 0;
	/**
	 * Prefix of the record directory before its first "backup", used to rebase stored blob paths
	 * and to bound where blobs may be read from.
	 */
	private String rootDir;
	/**
	 * Set by writeRecordsToFile on an IOException and checked by each backup step after it writes;
	 * nothing here resets it.
	 */
	private boolean recordsWriteFailed = false;
	// Backed-up _id of an inserted record to the _id the provider gave it on this device.
	private final Map<String, String> folderIdMap = new HashMap<String, String>();
	// _id of the row the last queryExistingTitle matched.
	private String matchedId;


	public BrowserBackupAction(Context context, RecordItem recordItem, ItemInfo itemInfo, ItemContentViewData itemContentViewData) {
		super(context, recordItem, itemInfo, itemContentViewData);

		// Example: a record dir "/sdcard/x/backup/r1" gives rootDir "/sdcard/x/". A record dir
		// without "backup" makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int backupindex = recordItem.getRecordDir().indexOf("backup");
		rootDir = recordItem.getRecordDir().substring(0, backupindex);
		AppLog.logDebug("---root dir " + rootDir);
	}

	/**
	 * Only the first parsed settings record is inserted. A missing or unreadable file gives an
	 * empty list, so nothing is inserted.
	 */
	private void restoreBrowserSettings() {
		AppLog.logDebug("----begin restore browser setting");


		final String filePath = recordItem.getRecordDir() + File.separator
				+ "BookMarks/settings";

		List<ContentValues> settingsValue = readRecordsFile(filePath);
		ContentValues vs = null;
		if (settingsValue != null && settingsValue.size() > 0) {
			vs = settingsValue.get(0);
		}
		if (vs != null) {
			context.getContentResolver().insert(BrowserProviderUris.SETTINGS_URI, vs);
		}

	}


	/**
	 * Copies the cursor's current row keyed by column name. NULL columns and null strings are left
	 * out, so the key is absent rather than null. Integers are stored as Long and floats are
	 * narrowed to Float.
	 */
	private static ContentValues cursorToValues(Cursor c) {
		ContentValues values = new ContentValues();
		int count = c.getColumnCount();

		for (int i = 0; i < count; i++) {
			String key = c.getColumnName(i);
			if (key == null || key.length() <= 0) {
				continue;
			}

			int type = c.getType(i);

			switch (type) {
				case Cursor.FIELD_TYPE_BLOB:
					values.put(key, c.getBlob(i));
					break;

				case Cursor.FIELD_TYPE_FLOAT:
					values.put(key, c.getFloat(i));
					break;

				case Cursor.FIELD_TYPE_INTEGER:
					values.put(key, c.getLong(i));
					break;

				case Cursor.FIELD_TYPE_STRING:
					String v = c.getString(i);
					if (v != null) {
						values.put(key, v);
					}
					break;
			}

		}

		return values;
	}


	/**
	 * The where clause carries the escaped value inline, so no selection args are passed. It
	 * updates every row with that sourceid, not only the row that was matched.
	 */
	private void updateBookmarkTitle(String title, String sourceID) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		// A local bookmark has no sourceid: "sourceid=?" bound to null matched nothing.
		String where = buildNullableClause("sourceid", sourceID);

		context.getContentResolver().update(BrowserProviderUris.BOOKMARKS_URI,
				values, where, null);
	}


	/**
	 * A row with folder 0 (or no folder value) needs both a title and a url. A row with folder 1
	 * needs a title. Any other folder value passes. Example: title "News", url empty, folder 0 is
	 * rejected, while the same row with folder 1 is accepted.
	 */
	private boolean isValidBookmark(ContentValues bookmark) {
		if (bookmark != null && bookmark.size() > 0) {
			String title = bookmark.getAsString("title");
			String url = bookmark.getAsString("url");
			Integer folder = bookmark.getAsInteger("folder");
			int isFolder = folder != null ? folder : 0;

			if ((TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
					&& isFolder == 0) {
				return false;
			}

			if (!(TextUtils.isEmpty(title) && isFolder == 1)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The blob is cast to byte[], so callers pass only byte arrays. An IOException is only logged,
	 * and the record still stores the path; on restore, readBlob then yields whatever it could
	 * read.
	 */
	private void writeBlob(String destPath, Object blob) {
		FileOutputStream fos = null;
		try {
			fos = configManager.openOutputFile(new File(destPath));
			byte[] byteBlob = (byte[]) blob;
			fos.write(byteBlob);
			fos.flush();

		} catch (IOException e) {
			AppLog.logDebug("writeBlob -> " + e);
		} finally {
			configManager.closeQuietly(fos);
		}

	}

	/**
	 * Each non-empty record becomes one line of key, separator, value, terminator groups for every
	 * non-empty key with a non-null value. Values are written with String.valueOf, so their types
	 * come back as strings on restore.
	 */
	private void writeRecordsToFile(String filePath,
									List<ContentValues> records) {
		File mFile = new File(filePath);
		Writer outWriter = null;
		try {
			outWriter = configManager.openWriter(mFile);
			int size = records.size();
			int blobId = 0;
			for (int i = 0; i < size; i++) {
				ContentValues contentValues = records.get(i);
				if (contentValues != null && contentValues.size() > 0) {
					Iterator<Map.Entry<String, Object>> iterator = contentValues.valueSet().iterator();

					while (iterator.hasNext()) {
						Map.Entry<String, Object> entry = iterator.next();
						String key = entry.getKey();
						Object value = entry.getValue();

						if (!TextUtils.isEmpty(key) && value != null) {
							configManager.writeString(outWriter, key);
							configManager.writeString(outWriter, "!mzbam><");

							// Blobs go to <dir>/blob/<file name>_<n> with n counting from 1 for each call. The
							// field stores "[" plus that path, which parseRecord recognises by its
							// "[/" prefix.
							if (value instanceof byte[]) {
								blobId++;
								// Example: for filePath ".../BookMarks/settings" the second blob
								// of this call goes to ".../BookMarks/blob/settings_2".
								String destPath = mFile.getParent() + "/blob/" + mFile.getName() + "_" + blobId;
								writeBlob(destPath, value);
								configManager.writeString(outWriter, "[" + destPath);

							} else {
								configManager.writeString(outWriter, String.valueOf(value));
							}

							configManager.writeString(outWriter, "mzbaam><!");
						}
					}


					// This record terminator is what configManager.readNonBlankLine splits on during
					// restore. Empty records write no line at all.
					configManager.writeString(outWriter, "\r\n");
				}
			}
			outWriter.flush();
		} catch (IOException e) {
			AppLog.logDebug("writeToFile -> " + e);
			recordsWriteFailed = true;
		} finally {
			configManager.closeQuietly(outWriter);
		}
	}

	/**
	 * Reads the BOOKMARK_COLUMNS projection of every bookmark row. A stop request ends the row
	 * loop, and the early return skips writing the file altogether. Query failures surface as
	 * BackupException.
	 */
	private void backupBookmarks(String destDir) throws BackupException {

		List<ContentValues> bookmarks = new ArrayList<ContentValues>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					BrowserProviderUris.BOOKMARKS_URI, BrowserProviderUris.BOOKMARK_COLUMNS,
					null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					ContentValues cv = cursorToValues(cursor);
					if (cv != null && cv.size() > 0) {
						// Checked before each add, so rows taken before the stop are counted but
						// never written.
						if (stopped) { // stop backup
							break;
						}
						bookmarks.add(cv);
						bookmarkCount++;
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			AppLog.logErrorWithException(" e = ", e);
			throw new BackupException(this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (stopped) {
			AppLog.logDebug("stop browser avoid write to file");
			return;
		}
		writeRecordsToFile(destDir + "/bookmarks", bookmarks);
		if (recordsWriteFailed) {
			throw new BackupException(this);
		}
	}

	/**
	 * Keeps only the first settings row. It adds the bytes read from the stream opened on the same
	 * URI under "_data", which writeRecordsToFile then stores as a blob file.
	 */
	private void backupSettings(String destDir) throws BackupException {
		List<ContentValues> settings = new ArrayList<ContentValues>();
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(
					BrowserProviderUris.SETTINGS_URI, null, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues cv = cursorToValues(cursor);
				if (cv != null && cv.size() > 0) {
					InputStream in = null;
					try {
						//save background image
						if (stopped) { // avoid write to sdcard
							// Returning here still runs both finally blocks, closing the stream
							// and the cursor, and writes no settings file.
							return;
						}
						in = this.configManager.openUriStream(this.context, BrowserProviderUris.SETTINGS_URI);

						byte[] resultBytes = this.configManager.readAllBytes(in);
						if (resultBytes != null) {
							cv.put("_data", resultBytes);
						}
						settings.add(cv);
					} catch (Exception e) {
						AppLog.logDebug("backupSettings -> " + e);
						// The outer catch also catches this exception and throws a fresh
						// BackupException.
						throw new BackupException(this);
					} finally {
						this.configManager.closeQuietly(in);
					}
				}

			}
		} catch (Exception e) {
			AppLog.logErrorWithException(" e = ", e);
			throw new BackupException(this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (stopped) {
			return;
		}
		writeRecordsToFile(destDir + "/settings", settings);
		if (recordsWriteFailed) {
			throw new BackupException(this);
		}
	}

	/**
	 * Keeps the stored path from its first "backup" onward and prefixes the current rootDir.
	 * Example: "/old/backup/r1/BookMarks/blob/settings_1" with rootDir "/sdcard/new/" becomes
	 * "/sdcard/new/backup/r1/BookMarks/blob/settings_1".
	 */
	private String toDestpath(String srcpath) {
		if (TextUtils.isEmpty(srcpath)) {
			return "";
		}

		int backupindex = srcpath.indexOf("backup");
		String subFromackup = srcpath.substring(backupindex);

		String destPath = rootDir + subFromackup;
		AppLog.logDebug("destPath = " + destPath);

		return destPath;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator-terminated
	 * prefix keeps "/a/rootx" from counting as inside "/a/root". If resolution fails, the path
	 * counts as outside and the blob is skipped.
	 */
	private boolean isInsideRootDir(String path) {
		try {
			String base = new File(rootDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			AppLog.logDebug("isInsideRootDir -> " + e);
			return false;
		}
	}

	/**
	 * All values are escaped inline (sourceid too: a local bookmark has none, and "sourceid=?"
	 * bound to null never matched, so every restore added its bookmarks again). Only rows that are
	 * not deleted match.
	 */
	private String buildMatchSelection(String sourceID, String url, String parf, String acoutName, String accountType) {
		StringBuilder selection = new StringBuilder();
		selection.append("( " + buildNullableClause("sourceid", sourceID) + " AND "
				+ buildNullableClause("url", url) + " AND "
				+ buildNullableClause("parent", parf) + " AND deleted = 0 AND "
				+ buildNullableClause("account_name", acoutName) + " AND "
				+ buildNullableClause("account_type", accountType) + " )");
		return selection.toString();
	}

	/**
	 * A null value becomes "IS NULL", because "= NULL" is never true in SQL. A null column yields
	 * an empty string.
	 */
	private static String buildNullableClause(String column, String value) {
		if (column == null) {
			return "";
		}

		StringBuilder buffer = new StringBuilder();
		if (value == null) {
			buffer.append("(");
			buffer.append(column);
			buffer.append(" IS NULL ");
		} else {
			buffer.append("(");
			buffer.append(column);
			buffer.append(" = ");
			// quotes the value and escapes embedded quotes
			buffer.append(DatabaseUtils.sqlEscapeString(value));
		}
		buffer.append(")");

		return buffer.toString();
	}

	/**
	 * Starts from an empty array, which is what comes back when opening or reading throws an
	 * IOException.
	 */
	private byte[] readBlob(String path) {
		AppLog.logDebug("---begin restore blob");
		byte[] value = new byte[0];
		FileInputStream fis = null;
		try {
			fis = configManager.openInputFile(new File(path));
			value = configManager.readAllBytes(fis);
		} catch (IOException e) {
			AppLog.logDebug("getBlob -> " + e);
		} finally {
			configManager.closeQuietly(fis);
		}

		return value;
	}

	/**
	 * Returns the title of the first matching row and records that row's _id in matchedId. It
	 * returns "" when nothing matches. A match whose title is null or empty looks the same as no
	 * match to restoreBookmark, and matchedId is only read after a non-empty title.
	 */
	private String queryExistingTitle(String selection, String sourceID) throws BackupException {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(BrowserProviderUris.BOOKMARKS_URI,
					new String[]{"_id", "title"},
					selection, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					matchedId = cursor.getString(0);
					return cursor.getString(1);
				}
			}
		} catch (Exception e) {
			AppLog.logDebug(" e = " + e);
			throw new BackupException(this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}

	private Uri insertBookmark(ContentValues values) {
		// Dropping _id lets the provider assign a fresh one. This changes the caller's
		// ContentValues, which is why restoreBookmark reads oldId first.
		values.remove("_id");
		return context.getContentResolver().insert(BrowserProviderUris.BOOKMARKS_URI, values);
	}

	/**
	 * Each non-blank line is one record. Lines that parse to no fields are dropped. On a read
	 * error, the records gathered so far are returned.
	 */
	private List<ContentValues> readRecordsFile(String path) {
		File mFile = new File(path);
		List<ContentValues> mRecords = new ArrayList<ContentValues>();
		BufferedReader reader = null;
		try {
			reader = configManager.openReader(mFile);
			String s = null;
			while ((s = configManager.readNonBlankLine(reader)) != null) {
				ContentValues cv = parseRecord(s);
				if (cv.size() > 0) {
					mRecords.add(cv);
				}
			}

		} catch (UnsupportedEncodingException e) {
			AppLog.logDebug("readFromFile 1 -> " + e);
		} catch (FileNotFoundException e) {
			AppLog.logDebug("readFromFile 1 -> " + e);
		} catch (IOException e) {
			AppLog.logDebug("readFromFile 2 -> " + e);
		} finally {
			configManager.closeQuietly(reader);
		}

		return mRecords;
	}

	/**
	 * Folders (folder 1) are restored in file order first, then all other valid rows. This way a
	 * bookmark's parent is remapped once its folder has been inserted or matched. A folder's own
	 * parent is remapped only if that folder came earlier in the file.
	 */
	private void restoreBookmarks(List<ContentValues> values) {
		AppLog.logDebug("---begin restore book marks");
		List<ContentValues> bookmarks = new ArrayList<ContentValues>();
		int size = values.size();
		for (int i = 0; i < size; i++) {
			ContentValues cv = values.get(i);
			if (!isValidBookmark(cv)) {
				AppLog.logDebug(" it a invalid marks");
				continue;
			}
			if (Integer.valueOf(1).equals(cv.getAsInteger("folder"))) {
				restoreBookmark(cv);
			} else {
				bookmarks.add(cv);
			}
		}
		size = bookmarks.size();
		for (int i = 0; i < size; i++) {
			restoreBookmark(bookmarks.get(i));
		}
	}

	/**
	 * First rewrites parent through folderIdMap. It then looks for a live row with the same
	 * sourceid, url, parent and account. If one is found, the backed-up _id is mapped to that row
	 * and only its title is updated when it differs; otherwise the row is inserted and mapped to
	 * the new id.
	 */
	private void restoreBookmark(ContentValues cv) {
		String title = cv.getAsString("title");
		String url = cv.getAsString("url");
		String sourceID = cv.getAsString("sourceid");
		String parf = cv.getAsString("parent");
		if (parf != null && folderIdMap.containsKey(parf)) {
			parf = folderIdMap.get(parf);
			cv.put("parent", parf);
		}
		String oldId = cv.getAsString("_id");
		String accountName = cv.getAsString("account_name");
		String accountType = cv.getAsString("account_type");

		String selection = buildMatchSelection(sourceID, url, parf, accountName, accountType);

		String existedTitle = null;
		try {
			existedTitle = queryExistingTitle(selection, sourceID);
		} catch (BackupException e) {
			// A failed lookup leaves existedTitle null, so the bookmark is inserted as new.
			AppLog.logDebug("getNewTitle Exception" + e);
		}
		if (stopped) {
			return;
		}
		if (!TextUtils.isEmpty(existedTitle)) {
			if (oldId != null) {
				folderIdMap.put(oldId, matchedId);
			}
			if (title.equals(existedTitle)) {
				AppLog.logDebug("already exits. title = " + title + ", url = " + url);
			} else {
				AppLog.logDebug("update the title = " + title + ",   url = " + url);
				// With a sourceid, the title is updated on every row with that sourceid. Without
				// one, the full match selection picks the rows instead.
				if (sourceID != null) {
					updateBookmarkTitle(title, sourceID);
				} else {
					ContentValues titleValues = new ContentValues();
					titleValues.put("title", title);
					context.getContentResolver().update(BrowserProviderUris.BOOKMARKS_URI,
							titleValues, selection, null);
				}
			}
		} else {
			// to insert it directly.
			Uri uri = insertBookmark(cv);
			if (uri != null) {
				AppLog.logDebug("insert bookmark success. title = " + title + ", url = " + url);
				// The provider's returned URI ends in the new row's id, which becomes the parent
				// value for children restored later.
				String newId = uri.getLastPathSegment();
				if (oldId != null && newId != null) {
					folderIdMap.put(oldId, newId);
				}
			} else {
				AppLog.logError("insert bookmark failed. title = " + title + ", url = " + url);
			}

		}
	}

	/**
	 * Splits the line on the field terminator, then each field on the key/value separator. Fields
	 * without exactly two non-empty parts are skipped. Plain values are stored as strings, and
	 * "[/" values are read back as blob bytes.
	 */
	private ContentValues parseRecord(String record) {
		String[] mRecordPorps = record.split("mzbaam><!");

		ContentValues values = new ContentValues();
		if (mRecordPorps != null && mRecordPorps.length > 0) {
			for (String property : mRecordPorps) {
				if (property != null) {
					String[] s = property.split("!mzbam><");

					if (s != null && s.length == 2 && !TextUtils.isEmpty(s[0]) && !TextUtils.isEmpty(s[1])) {
						String k = s[0];
						String v = s[1];

						if (v.startsWith("[/")) {
							// Drops the leading "[" to recover the absolute path that
							// writeRecordsToFile stored.
							String blobPath = toDestpath(v.substring(1));
							if (!isInsideRootDir(blobPath)) {
								AppLog.logDebug("---blob path outside root dir = " + blobPath);
								continue;
							}
							byte[] blob = readBlob(blobPath);
							AppLog.logDebug("---blob data = " + blob);
							if (blob != null) {
								values.put(k, readBlob(blobPath));
							}
						} else {
							values.put(k, v);
						}

					}
				}
			}
		}

		return values;
	}

	/**
	 * Writes bookmarks before settings. The count is reported even when stopped, but the log entry
	 * is written only when the backup ran to the end.
	 */
	@Override
	public void prepare() throws BackupException {
		final String recordDir = recordItem.getRecordDir() + File.separator
				+ "BookMarks";

		notifyProgress();
		backupBookmarks(recordDir);
		backupSettings(recordDir);

		itemInfo.setCount(bookmarkCount);
		if (stopped) { // stop backup
			return;
		}
		writeLogEntry(recordDir + "/backup.xml", bookmarkCount, "BookMarks");
	}

	@Override
	public void execute() throws BackupException {
		// A zipped record's BookMarks folder is unpacked into the record's directory first: the
		// restore reads that folder, which zipping the record removed.
		ZipUtils.extractRecordFolder(recordItem, "BookMarks");
		final String filePath = recordItem.getRecordDir() + File.separator
				+ "BookMarks/bookmarks";
		AppLog.logDebug("----recover book marks dir = " + filePath);

		// Bookmarks are restored before settings, and a stop request after the bookmarks skips the
		// settings.
		List<ContentValues> bookmarks = readRecordsFile(filePath);
		notifyProgress();
		restoreBookmarks(bookmarks);

		if (stopped) {
			return;
		}
		restoreBrowserSettings();
	}

	@Override
	public void setFinished(boolean isFinished) {
	}

	/**
	 * Each direction is reported as a single step.
	 */
	@Override
	public int backupStep() throws BackupException {
		return 1;
	}

	@Override
	public int recoverStep() throws BackupException {
		return 1;
	}
}
