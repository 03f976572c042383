/*
 * Gathers what a backup or restore needs to know about the device and about stored backups: item
 * counts and sizes from the system content providers (photos, MMS, SMS, contacts, calendar, call
 * log), installed and archived app details, and the list of backup records on internal and
 * removable storage. Every member is static, and several results live in shared static fields
 * (photo sizes by URI, the record list and folder cache, the gallery file list) that later calls
 * read and that clearCache empties. getBackupRecords scans each backup root. It first prunes
 * leftover type folders beside record zips, then adds zip and folder records and sorts them newest
 * first. getAllAppInfo returns only when every app's size is in, counted either in its own loop or
 * by PackageSizeObserver callbacks that notify a shared monitor.
 */
package com.quadato.datamigration.backup.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import net.lingala.zip4j.core.ZipFile;
import app.backup.BackupConfig;
import app.crypto.AesCrypto;

import com.quadato.datamigration.backup.data.AccountInfo;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.data.PhotoInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.model.calendar.CalendarEventMapper;
import com.quadato.datamigration.backup.model.mms.MmsUris;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import sms.SmsProvider;

public class MzBackupDataManager {
	/**
	 * Sizes of the photos found by getGalleryPhotos, keyed by the content URI it builds, so
	 * getUriSize can answer without querying again; emptied by clearCache.
	 */
	private static HashMap<Uri, Long> uriSizes = new HashMap<>();
	/**
	 * Records gathered by getBackupRecords; the same list object is handed to callers and grows
	 * across scans until clearCache empties it.
	 */
	private static ArrayList<RecordItem> records = new ArrayList<>();
	/**
	 * Files found by the latest getGalleryFromDir call, replaced on each call and read back
	 * through getGalleryFiles.
	 */
	private static ArrayList<File> galleryFiles = new ArrayList<>();
	/**
	 * Folder records already built, keyed by folder, so a rescan does not compute their size
	 * again.
	 */
	private static HashMap<File, RecordItem> recordCache = new HashMap<>();
	/**
	 * Progress counters for getAllAppInfo: totalCount is the number of apps listed and
	 * completedCount how many have a size; PackageSizeObserver reads and changes them under lock.
	 */
	private static int completedCount, totalCount;
	/**
	 * Sum of MMS sizes set by getMmsCount, which resets it to 0 at the start of each call.
	 */
	public static long mmsTotalSize = 0;
	/**
	 * Monitor that getAllAppInfo waits on until the size callbacks have all arrived.
	 */
	private static final Object lock = new Object();
	/**
	 * Held for the whole of a record scan so that only one thread scans at a time.
	 */
	private static ReentrantLock recordLock = new ReentrantLock();
	/**
	 * Names of type folders removed from an unpacked record folder while its zip still sits beside
	 * it.
	 */
	private static HashSet<String> ignoredDirNames = new HashSet<>();

	static {
		ignoredDirNames.add("Calendar");
		ignoredDirNames.add("Mms");
		ignoredDirNames.add("DisplaySettings");
		ignoredDirNames.add("BookMarks");
		ignoredDirNames.add("SoundVibration");
	}

	/**
	 * Lists device images as PhotoInfo entries, each with a content URI built from the row id, the
	 * size and, when known, the file path, and records every size in uriSizes. A null context or a
	 * failed query gives an empty list.
	 */
	public static ArrayList<PhotoInfo> getGalleryPhotos(Context context) {
		ArrayList<PhotoInfo> photoUris = new ArrayList<>();

		String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.SIZE};

		// With no storage root known, "/" is used, which appears in every path, so the filter then
		// keeps images anywhere.
		String path = "/";

		if (!StorageUtils.getStoragePath().equals("")) {
			path = StorageUtils.getStoragePath();
		}

		Cursor cursor = null;

		ContentResolver resolver = MzBackupDataManager.getResolver(context);

		if (resolver == null) {
			return photoUris;
		}

		// From Android 11 on, all images are read with no path or size filter, and a query
		// exception is only logged. Earlier versions keep images whose path contains the storage
		// root and whose size exceeds 20480 bytes, so files of 20 KB or less are left out.
		if (SystemUtils.isAndroid11OrLater()) {
			try {
				cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.logDebugTagged("MzBackupDataManager", " query exception " + e.toString());
			}
		} else {
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Images.Media.DATA + " like '%" + path + "%' and " + MediaStore.Images.Media.SIZE
							+ " > 20480", null, null);
		}

		if (cursor == null) {
			return photoUris;
		}

		AppLog.logDebugTagged("MzBackupDataManager", "photo count = " + cursor.getCount());

		try {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				int indexID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

				int id = cursor.getInt(indexID);

				// Rows with id 0 or size 0 are passed over, so they get neither a URI nor an entry
				// in uriSizes.
				if (id == 0 || size == 0) {
					cursor.moveToNext();
					continue;
				}

				Uri uri = Uri.parse("content://media/external/images/media/" + id);
				if (uri != null) {

					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.setUri(uri);
					photoInfo.setSize(size);

					if (SystemUtils.isAndroid11OrLater()) {
						String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						AppLog.logDebugTagged("MzBackupDataManager", " photo data " + data);
						if (data != null && !TextUtils.isEmpty(data)) {
							photoInfo.setPath(data);
						}
					} else {
						// Column 1 is DATA, by the order of the projection above.
						photoInfo.setPath(cursor.getString(1));
					}

					uriSizes.put(uri, size);
					photoUris.add(photoInfo);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "getGalleryUriValue -> ", e);
		} finally {
			// The cursor is known to be non-null here, so it is closed whatever happened in the
			// loop.
			cursor.close();
		}

		return photoUris;
	}

	/**
	 * Counts the MMS rows that match the listed box and type values. On devices SystemUtils
	 * supports, it also sums their sizes into mmsTotalSize. A query failure is logged, and the
	 * count stays at whatever was set before it.
	 */
	public static int getMmsCount(Context context) {
		Cursor cr = null;
		mmsTotalSize = 0;
		int count = 0;

		ContentResolver resolver = MzBackupDataManager.getResolver(context);

		if (resolver == null) {
			return count;
		}

		try {
			if (SystemUtils.isSupportedDevice()) {
				cr = resolver.query(MmsUris.mmsUri, new String[]{
						"_id", "msg_box", "m_id", "date", "date_sent", "read","locked", "protocol", "is_favorite", "m_size", "file_link"
				}, "(msg_box = 1 OR " + "msg_box = 2) AND "
						+ "(m_type = 128 OR m_type = 132)", null,
						"date DESC");
				if (cr != null) {
					// Only rows whose protocol column (index 7) equals 2 and whose file_link
					// (index 10) leads to an existing file add their m_size (index 9) to the
					// total, yet every matching row is still counted.
					while (cr.moveToNext()) {
						String file=cr.getString(10);
						if(cr.getInt(7)==2){
							if(isMmsFileExists(context,file)){
								mmsTotalSize=mmsTotalSize+cr.getLong(9);
							}
						}
					}
					count = cr.getCount();
				}
			} else {
				cr = resolver.query(MmsUris.mmsUri,
						new String[]{"_id", "msg_box", "m_id", "date", "date_sent", "read", "locked","m_size"},
						"(msg_box = 1 OR " + "msg_box = 2) AND "
								+ "(m_type = 128 OR m_type = 132)", null,
						"date DESC");
				if(cr==null){
					return 0;
				}else{
					count=cr.getCount();
					// On other devices no MMS size is reported.
					mmsTotalSize=0;
				}
			}

		} catch (Exception e) {
			AppLog.logDebugTagged("MzBackupDataManager", "getMmsCountValue -> " + e);
		} finally {
			if (cr != null)
				cr.close();
		}

		return count;
	}

	/**
	 * Works like getMmsCount but narrows the count to one SIM slot with an imsi clause, and sums
	 * no size.
	 */
	public static int getMmsCountBySlot(Context context, int slot) {
		AppLog.logDebugTagged("MzBackupDataManager", ">>>>mms>>slotId = " + slot);
		String Mms_Where_slot = "(msg_box = 1 OR " + "msg_box = 2) AND "
				+ "(m_type = 128 OR m_type = 132)";
		// The slot's IMSI is appended to the clause as text; an empty value is turned into null
		// before the append.
		String imsi = SimUtils.getImsi(context, slot);
		if (TextUtils.isEmpty(imsi)) {
			imsi = null;
		}
		Mms_Where_slot = Mms_Where_slot + " AND imsi = " + imsi;

		Cursor cr = null;
		int count = 0;

		ContentResolver resolver = MzBackupDataManager.getResolver(context);

		if (resolver == null) {
			return count;
		}

		cr = resolver.query(MmsUris.mmsUri, new String[]{
				"_id", "msg_box", "m_id", "date", "date_sent", "read", "locked", "m_size"
		}, Mms_Where_slot, null,
				"date DESC");
		try {
			if (cr != null) {
				count = cr.getCount();
			}
		} catch (Exception e) {
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "getMmsCountValue -> ", e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		AppLog.logDebugTagged("MzBackupDataManager", ">>>>mms>>count = " + count);
		return count;
	}

	public static ArrayList<Integer> getDefaultMsgTypes() {
		// A new list is built on each call, so callers may edit it without affecting one another.
		ArrayList<Integer> types = new ArrayList<>();

		// Every settings type the record, ActionFactory and the picker's labels handle: Wi-Fi 7,
		// sound 8, display 9, alarms 10, bookmarks 11 (only 7 and 10 were offered, so sound,
		// display and bookmarks could never be backed up).
		types.add(7);
		types.add(8);
		types.add(9);
		types.add(10);
		types.add(11);

		return types;
	}

	/**
	 * Counts SMS rows whose type is one of the four listed values and whose protocol is not 266 or
	 * is unset; a null context or cursor gives 0.
	 */
	public static int getSmsCount(Context context) {
		Cursor cr = null;
		int count = 0;

		ContentResolver resolver = MzBackupDataManager.getResolver(context);

		if (resolver == null) {
			return count;
		}

		cr = resolver.query(SmsProvider.CONTENT_URI, new String[]{
				"type", "address", "body", "locked", "read", "date", "date_sent", "protocol"
		}, "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null)", null, "date DESC");
		try {
			if (cr != null) {
				count = cr.getCount();
			}
		} catch (Exception e) {
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "getSmsCountValue -> ", e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return count;
	}

	/**
	 * 获取指定卡槽的短信数量
	 */
	public static int getSmsCountBySlot(Context context, int slot) {
		AppLog.logDebugTagged("MzBackupDataManager", ">>>>>>>sms>slotId = " + slot);

		Cursor cr = null;
		int count = 0;
		String imsi = SimUtils.getImsi(context, slot);
		if (TextUtils.isEmpty(imsi)) {
			imsi = null;
		}

		// Same filter as getSmsCount, with the slot's IMSI appended as text after an empty value
		// is turned into null.
		String sms_Where_slot = "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null)" + " AND imsi=" + imsi;

		ContentResolver resolver = MzBackupDataManager.getResolver(context);

		if (resolver == null) {
			return count;
		}

		cr = resolver.query(SmsProvider.CONTENT_URI, new String[]{
				"type", "address", "body", "locked", "read", "date", "date_sent", "protocol"
		}, sms_Where_slot, null, "date DESC");
		try {
			if (cr != null) {
				count = cr.getCount();
			}
		} catch (Exception e) {
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "getSmsCountValue -> ", e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		AppLog.logDebugTagged("MzBackupDataManager", ">>>>>sms>count = " + count);
		return count;
	}

	/**
	 * Lists backup records from the backup and backups folders under the internal storage root
	 * and, when the removable card is available, under its root as well, sorted newest first.
	 */
	public static ArrayList<RecordItem> getBackupRecords() {
		// If another thread is already scanning, the list is returned once that scan finishes,
		// without rescanning. Records accumulate across calls until clearCache empties them.
		if(recordLock.tryLock()) {
			try {
			String backupPath = StorageUtils.getStoragePath() + "backup/";
			String backupsPath = StorageUtils.getStoragePath() + "backups/";

			boolean availableSdcard = StorageHelper.getInstance().isAvailable();

			AppLog.logDebugTagged("MzBackupDataManager", "start query records, sdcard mounted is"
					+availableSdcard);
			scanBackupPath(backupPath);
			scanBackupPath(backupsPath);
			if(availableSdcard) {
				scanBackupPath(StorageHelper.getInstance().getExternalPath()+"backup/");
				scanBackupPath(StorageHelper.getInstance().getExternalPath()+"backups/");
			}

			if(records.size()>0)
				Collections.sort(records, new RecordItemComparator());
			} finally {
				recordLock.unlock();
			}
		} else {
			// Locking and unlocking at once only waits out the running scan; this thread adds
			// nothing to the list.
			recordLock.lock();
			recordLock.unlock();
		}

		return records;
	}

	/**
	 * Adds dir itself if it is a file, otherwise every file found under it at any depth, to the
	 * given list and returns that same list. Empty or unreadable folders add nothing, and folders
	 * themselves are never added.
	 */
	public static ArrayList<File> collectFiles(ArrayList<File> files, File dir) {
		if (dir.isFile()) {
			files.add(dir);
		}

		if (dir.isDirectory()) {
			File[] fileArray = dir.listFiles();

			if (fileArray != null && fileArray.length != 0) {
				for (File f : fileArray) {
					collectFiles(files, f);
				}
			}
		}

		return files;
	}

	/**
	 * Adds the records found directly under path to records: each zip that parses to a record, and
	 * each folder whose name reads as a timestamp and holds data. A missing or empty folder adds
	 * nothing.
	 */
	private static void scanBackupPath(String path) {
		AppLog.logDebugTagged("MzBackupDataManager", ">>>>>>>>query path = " + path);
		File dir = new File(path);
		File[] backupRecords = dir.listFiles();

		if (backupRecords == null || backupRecords.length == 0) {
			AppLog.logDebugTagged("MzBackupDataManager", "----" + path + "  has no files");

			return;
		}

		// Leftover type folders are deleted before the entries are checked, using the listing
		// already taken.
		deleteJunkDirs(backupRecords);

		for (File f : backupRecords) {

			if(f==null)
				continue;

			if(f.isDirectory()) {
				// A folder beside its record's zip is what a restore unpacked, not a record of its
				// own; the zip stands for it.
				if (new File(f.getPath() + ".zip").exists()) {
					continue;
				}
				String dirName = f.getName();

				// A name with a dash is read as year-MMdd-HHmmss, otherwise as the fourteen digits
				// yyyyMMddHHmmss. A name that does not parse is not treated as a record folder.
				SimpleDateFormat sf;
				if (dirName.contains("-")) {
					sf = new SimpleDateFormat("yyyy-MMdd-HHmmss");
				} else {
					sf = new SimpleDateFormat("yyyyMMddHHmmss");
				}
				Date date = null;

				try {
					date = sf.parse(dirName);
				} catch (ParseException e) {
					AppLog.logDebugTagged("MzBackupDataManager", "scanBackupPath "+e.toString());
				}
				if (date == null) {
					continue;
				}
			}

			RecordItem item = null;

			// Plain files go through parseZipRecord, which turns down any name not ending in zip.
			if(!f.isDirectory()) {
				item = parseZipRecord(f);
				// A rescan meets the same archives again, so a record already listed is not added
				// twice.
				if(item==null || isDuplicateRecord(item)){
					continue;
				}
				records.add(item);
			} else {
				RecordItem i = recordCache.get(f);

				// A folder whose size is 0 is skipped and not cached, so it is checked again on
				// the next scan. If the size cannot be read, the folder is still taken as a
				// record.
				if (i == null) {
					try {
						long size = BackupUtils.getFolderSize(f);
						if (size == 0) {
							continue;
						}
					} catch (Exception e) {
						AppLog.logErrorTaggedWithException("MzBackupDataManager",
								"scanBackupPath -> ", e);
					}

					i = new RecordItem(f.getAbsolutePath());
					recordCache.put(f, i);
				}

				// A record with no time from getTime2 is left out, and a cached record is still
				// checked against the list so that it is added only once.
				if (i.getTime2() == null || isDuplicateRecord(i)) {
					continue;
				}

				records.add(i);
			}
		}
	}

	/**
	 * Reads a record zip's metadata from its archive comment, which is Base64-decoded, decrypted
	 * with AesCrypto and parsed as JSON into a RecordItem. It returns null for a name not ending
	 * in zip or when any step throws, so a zip without a readable comment is not a record.
	 */
	private static RecordItem parseZipRecord(File record) {
		String fileName = record.getName();
		// A name with no dot gives lastIndexOf -1, so the whole name is compared with zip.
		String type = fileName.substring(fileName.lastIndexOf(".") + 1);
		RecordItem backupItem;

		if ("zip".equals(type)) {
			try {
				byte[] bs = AesCrypto.decryptBytes(Base64.decode(new ZipFile(record).getComment(), Base64.DEFAULT));
				backupItem = RecordItem.fromJson(new String(bs));

				// The record's folder is the zip path minus its four-character .zip suffix, e.g.
				// /x/backup/R.zip gives /x/backup/R; it replaces the folder stored in the metadata
				// whenever the two differ.
				String dir = record.getPath().substring(0, record.getPath().length() - 4);
				if(!dir.equals(backupItem.getRecordDir())){
					backupItem.setRecordDir(dir);
				}

				return backupItem;
			} catch (Exception e) {
				AppLog.logErrorTagged("MzBackupDataManager", e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Treats a record as already listed when its folder equals a listed one's, ignoring case, or
	 * contains a listed one's folder as a substring; null entries are skipped.
	 */
	private static boolean isDuplicateRecord(RecordItem item) {
		if (records.isEmpty()) {
			return false;
		}

		for (int i = 0; i < records.size(); i++) {
			RecordItem temp = records.get(i);
			if (temp == null) {
				continue;
			}

			if (item.getRecordDir().equalsIgnoreCase(temp.getRecordDir())
					|| item.getRecordDir().contains(temp.getRecordDir())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Asks the package manager for the app's sizes through the hidden getPackageSizeInfo method,
	 * found by reflection. The answer arrives later in a PackageSizeObserver, which sets the size
	 * and advances the counters. A failed lookup or call is only logged.
	 */
	public static void updateAppSize(final AppInfo appInfo) {
		PackageManager mpkgManager = BackupConfig.getAppContext().getPackageManager();
		try {
			Method getPkgSizeInfo = mpkgManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			IPackageStatsObserver statsObserver = new PackageSizeObserver(appInfo);
			getPkgSizeInfo.invoke(mpkgManager, appInfo.getPackageName(), statsObserver);
		} catch (NoSuchMethodException | InvocationTargetException | IllegalArgumentException | IllegalAccessException iae) {
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "updateAppSize ", iae);
		}
	}

	/**
	 * Sets the app's size to its code plus data bytes from StorageStatsManager, queried per
	 * storage volume for the current user. Each successful query overwrites the previous one, so
	 * the last volume that answers decides the size.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void updateAppStorageSize(AppInfo appInfo) {
		StorageStatsManager stats = (StorageStatsManager)BackupConfig.getAppContext().getSystemService(Context.STORAGE_STATS_SERVICE);

		StorageManager storageManager = (StorageManager) BackupConfig.getAppContext().getSystemService(Context.STORAGE_SERVICE);
		List<StorageVolume> volumeList = storageManager.getStorageVolumes();

		UserHandle userHandle = android.os.Process.myUserHandle();
		for(StorageVolume storageVolume: volumeList) {
			// A volume with no UUID is the primary one and uses UUID_DEFAULT. Any other id must
			// have five dash-separated parts before UUID.fromString can parse it, so shorter ids
			// are skipped.
			String uuid = storageVolume.getUuid();
			UUID uuid1 = StorageManager.UUID_DEFAULT;
			if(uuid!=null) {
				String[] uuids = uuid.split("-");
				if(uuids.length!=5) {
					AppLog.logDebugTagged("MzBackupDataManager", " uuid " + uuid + " is not real uuid ");
					continue;
				}
				uuid1 = UUID.fromString(uuid);
			}
			AppLog.logDebugTagged("MzBackupDataManager", " storageVolume " + storageVolume + " uuid " + uuid1);
			try {
				StorageStats storageStats = stats.queryStatsForPackage(uuid1, appInfo.getPackageName(), userHandle);
				long size = storageStats.getAppBytes() + storageStats.getDataBytes();
				appInfo.setSize(size);
			} catch (PackageManager.NameNotFoundException | IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Orders records by getTime2 from largest to smallest, so the newest comes first; a null on
	 * either side compares as equal.
	 */
	public static class RecordItemComparator implements Comparator<RecordItem> {
		@Override
		public int compare(RecordItem lhs, RecordItem rhs) {
			if(lhs==null || rhs==null){
				return 0;
			}

			long ret0 = lhs.getTime2();
			long ret1 = rhs.getTime2();

			if (ret0 < ret1) {
				return 1;
			} else if (ret0 == ret1) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * True only when the MMS file link resolves to the path of an existing file; an empty link or
	 * an unresolvable path gives false.
	 */
	private static boolean isMmsFileExists(Context context,String s){

		if(TextUtils.isEmpty(s))
			return false;
		String fileName=parseFilePath(context,s);
		if(TextUtils.isEmpty(fileName))
			return false;
		File file=new File(fileName);
		return file.exists();
	}

	/**
	 * Turns a file link into a path. A file URI gives its path, and a content URI gives the DATA
	 * column of the first row it returns, or an empty string when there is none or the query
	 * fails. Any other text is returned as it is.
	 */
	private static String parseFilePath(Context context,String s) {

		if (TextUtils.isEmpty(s))
			return "";

		if (s.startsWith("file://")) {
			Uri fileUri = Uri.parse(s);
			s = fileUri.getPath();
		} else if (s.startsWith("content://")) {
			Uri curi = Uri.parse(s);
			Cursor cursor = context.getContentResolver().query(curi, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			String path = "";
			if (cursor != null) {
				try {
					if (cursor.getCount() != 0) {
						if (cursor.moveToFirst()) {
							path = cursor.getString(0);
						}
					}
				} catch (Exception e) {
					AppLog.logErrorTaggedWithException("MzBackupDataManager", "parseFilePath -> ", e);
				} finally {
					cursor.close();
				}
			}
			s = path;
		}
		return s;

	}

	/**
	 * Empties every shared cache: the record list (also shrinking its capacity), the folder record
	 * cache, the photo sizes and the gallery file list. Because getBackupRecords hands out the
	 * records list itself, callers holding it see it emptied as well.
	 */
	public static void clearCache() {
		if (records != null) {
			records.clear();
			records.trimToSize();

			recordCache.clear();
			uriSizes.clear();

			galleryFiles.clear();
		}
	}

	/**
	 * Deletes a file, or a folder after all its contents depth first, and returns whether
	 * everything went. The first child that cannot be deleted stops the walk, which leaves it, any
	 * later siblings and the folder in place.
	 */
	public static boolean deleteRecursively(File dir) {

		if (dir.isDirectory()) {
			File[] children = dir.listFiles();

			if (children != null) {
				for (File child : children) {
					boolean ret = deleteRecursively(child);
					if (!ret) {
						return false;
					}
				}
			}
		}

		return dir.delete();
	}

	/**
	 * Only the direct children of each entry are checked; plain files have no children and are
	 * passed over. Only a folder left beside its record's zip (unpacked during a restore) is
	 * cleaned; a folder record keeps its data (its type folders were deleted on every scan).
	 */
	private static void deleteJunkDirs(File[] files) {
		for (File file: files) {
			if (!new File(file.getPath() + ".zip").exists()) {
				continue;
			}
			File[] subfiles = file.listFiles();

			if (subfiles != null && subfiles.length != 0) {
				for (File f: subfiles) {
					// Only subfolders whose exact name is in ignoredDirNames are removed;
					// everything else in the folder is left.
					if (ignoredDirNames.contains(f.getName())) {
						deleteRecursively(f);
					}
				}
			}
		}
	}

	/**
	 * Returns the details of the first account of one fixed account type. They are read from that
	 * account provider's account table by matching userId to the account name. Null comes back
	 * when there is no such account or no matching row.
	 */
	@SuppressLint("Range")
	public static AccountInfo getMeizuAccount(Context context) {
		Account account = findMeizuAccount(context);
		AccountInfo accountInfo = null;
		if (account != null) {
			String userId = account.name;
			Uri uri_user = Uri.parse("content://com.meizu.account");
			Uri userUri = Uri.withAppendedPath(uri_user, "account");
			Cursor cursor = context.getContentResolver().query(userUri, null, "userId=?", new String[]{userId}, null);
			// Only the first matching row is read, and the cursor is closed whether or not a row
			// was found.
			if (cursor != null && cursor.moveToFirst()) {
				accountInfo = new AccountInfo();
				accountInfo.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
				accountInfo.setFlyme(cursor.getString(cursor.getColumnIndex("flyme")));
				accountInfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
				accountInfo.setNickName(cursor.getString(cursor.getColumnIndex("nickName")));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return accountInfo;
	}

	/**
	 * Returns the absolute paths of the direct children whose extension is apk in any case, e.g.
	 * Foo.APK. A null, missing or plain-file argument gives an empty list, and subfolders are not
	 * searched.
	 */
	public static ArrayList<String> listApkPaths(File folder) {
		ArrayList<String> pathList = new ArrayList<>();

		if(folder ==null) {
			return pathList;
		} else if (folder.exists() && !folder.isFile()){
			File[] files = folder.listFiles();

			if (files == null ) {
				return pathList;
			}

			for (File f: files){
				String fileExtension = BackupUtils.getFileExtensionFromFile(f);
				if (fileExtension != null && fileExtension.equalsIgnoreCase("apk")) {
					String path = f.getAbsolutePath();
					pathList.add(path);
				}
			}
		}

		return pathList;
	}

	private static Account findMeizuAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		// The first account is taken in whatever order AccountManager returns them; with none, no
		// provider query is made.
		Account[] accounts = accountManager.getAccountsByType("com.meizu.account");
		if(accounts.length == 0) {
			return null;
		}
		return accounts[0];
	}

	/**
	 * Lists installed non-system apps, minus two packages skipped by name, with icon, label,
	 * package name, data folder and APK path, then fills in each size and returns only once all
	 * sizes are in. It is synchronized because it resets and relies on the shared counters.
	 */
	@SuppressLint("NewApi")
	public static synchronized ArrayList<AppInfo> getAllAppInfo(Context context) {
		ArrayList<AppInfo> apkInfo = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
		completedCount = 0;
		totalCount = 0;
		for (int i = 0; i < packageInfoList.size(); i++) {
			PackageInfo packageInfo = packageInfoList.get(i);

			if(packageInfo.packageName.equals("com.tencent.qqlive.player.meizu")){
				AppLog.logDebugTagged("MzBackupDataManager", " pak name filtered  " + packageInfo.packageName);
			} else if (packageInfo.packageName.equals("com.meizu.flyme.alphatravel")){

			} else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
			} else {
				AppInfo appInfo = new AppInfo();
				appInfo.setApplicationInfo(packageInfo.applicationInfo);
				try {
					// If loading the icon runs out of memory, a drawable from this app's own
					// resources is used instead.
					appInfo.setIcon(pm.getApplicationIcon(packageInfo.applicationInfo));
				} catch (OutOfMemoryError e) {
					// fallback drawable resource
					appInfo.setIcon(context.getResources().getDrawable(2131231915));
				}
				appInfo.setName(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
				appInfo.setPackageName(packageInfo.applicationInfo.packageName);
				appInfo.setInstallPath(packageInfo.applicationInfo.dataDir);
				appInfo.setApkPath(packageInfo.applicationInfo.sourceDir);
				apkInfo.add(appInfo);
				totalCount++;
			}
		}

		// From API 26, sizes come from StorageStatsManager when usage access is granted and from
		// the hidden size call otherwise; earlier versions always use the hidden call.
		boolean noStoragePermissionCheck = Build.VERSION.SDK_INT>= Build.VERSION_CODES.O;
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());
		boolean adminGranted;
		// MODE_DEFAULT means the op has no setting of its own, so the PACKAGE_USAGE_STATS
		// permission decides.
		if (mode == AppOpsManager.MODE_DEFAULT) {
			adminGranted = (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
		} else {
			adminGranted = (mode == AppOpsManager.MODE_ALLOWED);
		}

		for (AppInfo appInfo: apkInfo) {
			if(noStoragePermissionCheck) {
				if(adminGranted) {
					updateAppStorageSize(appInfo);
				}else{
					updateAppSize(appInfo);
				}
				// From API 26, each app counts as done here even when its size comes from a later
				// callback. completedCount therefore reaches totalCount once the loop ends, and no
				// wait follows.
				completedCount++;
			}else{
				updateAppSize(appInfo);
			}
		}
		try {
			// Before API 26 the callbacks do the counting. If they have all arrived already, the
			// last one has reset both counters to 0, so the test fails and there is no wait;
			// otherwise the wait ends with that callback's notify.
			synchronized (lock) {
				if (completedCount < totalCount) {
					AppLog.logDebugTagged("MzBackupDataManager",
							"getAllAppInfoInUser before wait:"+apkInfo.toString()+"\n Thread:"+ Thread.currentThread().toString());
					lock.wait();
				}
				AppLog.logDebugTagged("MzBackupDataManager",
						"getAllAppInfoInUser: "+apkInfo.toString());
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait early, and the apps may then be returned before their
			// sizes are set.
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "getAllAppInfoInUser ", e);
		}
		return apkInfo;
	}

	/**
	 * Reads an APK's package name, label, icon, version and size without installing it, using the
	 * hidden PackageParser and AssetManager through reflection. A missing file, a name not ending
	 * in .apk or any parse failure gives null.
	 */
	public static AppInfo parseApkInfo(Context context, String apkPath) {
		File apkFile = new File(apkPath);
		if (!apkFile.exists() || !apkPath.toLowerCase().endsWith(".apk")) {
			return null;
		}

		try {
			Class<?> clazz = Class.forName("android.content.pm.PackageParser");
			Object packageParser = clazz.newInstance();
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			Method method = clazz.getDeclaredMethod("parsePackage", File.class, int.class);
			Object pkg = null;
			pkg = method.invoke(packageParser, new File(apkPath), 0);
			if (null == pkg) {
				return null;
			}

			Field appInfoFld = pkg.getClass().getDeclaredField("applicationInfo");
			if (appInfoFld.get(pkg) == null) {
				return null;
			}

			ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkg);

			// A fresh AssetManager loaded with the APK lets a Resources object resolve the APK's
			// own icon and label ids, using this app's display metrics and configuration.
			Class<?> assetMagClz = Class.forName("android.content.res.AssetManager");
			Object assetMag = assetMagClz.newInstance();
			Method assetMag_addAssetPathMtd = assetMagClz.getDeclaredMethod("addAssetPath", String.class);
			assetMag_addAssetPathMtd.invoke(assetMag, apkPath);
			Resources res = context.getResources();
			Constructor<Resources> resCtor = Resources.class.getConstructor(assetMag.getClass(),
					res.getDisplayMetrics().getClass(), res.getConfiguration().getClass());
			Resources resources = resCtor.newInstance(assetMag, res.getDisplayMetrics(), res.getConfiguration());

			AppInfo appInfo = new AppInfo();
			appInfo.setApplicationInfo(info);

			if (info != null) {
				// An icon id of 0 means none is declared, so a fixed drawable id is looked up in
				// the APK's resources instead. Running out of memory in either case leaves the
				// icon null.
				if (info.icon != 0) {
					try {
						appInfo.setIcon(resources.getDrawable(info.icon));
					} catch (java.lang.OutOfMemoryError e) {
						appInfo.setIcon(null);
					}
				} else {
					try {
						// default drawable resource
						appInfo.setIcon(resources.getDrawable(2131231914));
					} catch (java.lang.OutOfMemoryError e) {
						appInfo.setIcon(null);
					}
				}
				String label;
				// Without a label resource, the file name minus its extension is used, e.g.
				// Foo.apk gives Foo.
				if (info.labelRes != 0) {
					label = resources.getText(info.labelRes).toString();
					appInfo.setName(label);
				} else {
					label = apkFile.getName();
					appInfo.setName(label.substring(0, label.lastIndexOf(".")));
				}

				appInfo.setPackageName(info.packageName);

				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);

				if (packageInfo != null) {
					// The version name read from the archive is stored through setDataPath.
					appInfo.setDataPath(packageInfo.versionName);
				}

				File apk = new File(apkPath);
				long data = 0;
				// Every "apk" in the path is replaced, e.g. "…/app/Foo.apk" becomes
				// "…/app/Foo.zip". A missing data archive leaves its size at 0.
				// Only the extension is replaced (replace("apk", "zip") also changed an "apk" inside
				// folder or package names).
				File dataFile = new File(apkPath.substring(0, apkPath.length() - 3) + "zip");
				try {
					data =BackupUtils.getFolderSize(dataFile);
				} catch(Exception e){
					AppLog.logErrorTagged("MzBackupDataManager", ">>>>>>>data file is not exists."+e);
				}
				// The size is the sum of what getFolderSize reports for the APK and for its data
				// zip, and setLabel receives the APK path.
				long size = BackupUtils.getFolderSize(apk) + data;
				appInfo.setSize(size);
				appInfo.setLabel(apkPath);

				return appInfo;
			}
		} catch (Exception e) {
			// The APK is kept: it is the backup's copy, and a parse failure (for example the hidden
			// parser missing) deleted it.
			AppLog.logErrorTaggedWithException("MzBackupDataManager","cannot parse app ",e);
			return null;
		}

		return null;
	}

	/**
	 * Builds an AppInfo for every APK directly in the folder at path; APKs that cannot be parsed
	 * are dropped from the list.
	 */
	public static ArrayList<AppInfo> getApkInfos(Context context, String path) {
		ArrayList<AppInfo> apkInfo = new ArrayList<>();

		File folder = new File(path);
		ArrayList<String> pathList = listApkPaths(folder);

		for (int i = 0; i < pathList.size(); i++) {
			String str = pathList.get(i);
			AppInfo app = parseApkInfo(context, str);

			if (app != null) {
				apkInfo.add(app);
			}
		}
		return apkInfo;
	}

	/**
	 * Reads the app list from the app.info file in an unpacked record folder through
	 * BackupConfig.parseAppInfos; a missing file or a parse error gives an empty list.
	 */
	public static ArrayList<AppInfo> readAppInfoList(String folderPath) {
		ArrayList<AppInfo> apps = new ArrayList<>();

		String infoPath = folderPath + File.separator + "app.info";
		File f = new File(infoPath);
		if(!f.exists()){
			return apps;
		}

		try {
			apps = BackupConfig.parseAppInfos(new FileInputStream(infoPath), folderPath);
		} catch (Exception e) {
			AppLog.logErrorWithException("MzBackupDataManager", e);
		}

		return apps;
	}

	/**
	 * Reads the same app.info list straight out of a record's zip, without unpacking it.
	 */
	public static ArrayList<AppInfo> readRecordAppInfos(RecordItem item) {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

		try {
			ZipFile archive = new ZipFile(item.getRecordDir()+".zip");

			AccountInfo accountInfo = item.getAccountInfo();

			if(accountInfo!=null){
				String userId = accountInfo.getUserId();
				// When the record carries account details, their userId is the zip password.
				archive.setPassword(userId);
			}
			String p = item.getRecordDir();
			// Entries sit under the last name of the record folder, e.g. the folder /x/backup/R
			// gives the entry R/app.info.
			p = p.substring(p.lastIndexOf(File.separator)+1);
			String infoPath = p + File.separator + "app.info";

			apps = BackupConfig.parseAppInfos(archive.getInputStream(archive.getFileHeader(infoPath)), item.getRecordDir());

		} catch (Exception e) {
			AppLog.logErrorWithException("MzBackupDataManager", e);
		}

		return apps;
	}

	/**
	 * Counts contacts plus the device owner's profile rows when the profile has any; a null
	 * context gives 0.
	 */
	public static int getContactCount(Context context) {

		Cursor cr = null;
		int count = 0;

		ContentResolver resolver = MzBackupDataManager.getResolver(context);

		if (resolver == null) {
			return 0;
		}

		Cursor peopleCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				null,
				null,
				null,
				null);

		Cursor profileCursor = resolver.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);

		if (profileCursor != null && profileCursor.getCount() > 0) {
			// Closing the merged cursor closes both parts; a profile cursor with no rows is closed
			// at once instead.
			cr = new MergeCursor(new Cursor[]{peopleCursor, profileCursor});
		} else {
			if (profileCursor != null) {
				profileCursor.close();
			}

			cr = peopleCursor;
		}

		if (cr == null) {
			AppLog.logErrorTagged("MzBackupDataManager", "Cursor became null unexpectedly");
		}

		try {
			if (cr != null) {
				count = cr.getCount();
			}
		} catch (Exception e) {
			AppLog.logErrorTagged("MzBackupDataManager", "getContactCountValue -> " + e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return count;
	}

	/**
	 * Counts events that are not deleted, are not exceptions of a recurring event (no original_id
	 * or original_sync_id), and sit in calendars whose access level is at least 500. A
	 * SecurityException from the provider reaches the caller.
	 */
	public static int getCalendarCount(Context context) throws SecurityException {
		int count = 0;
		ContentResolver resolver = MzBackupDataManager.getResolver(context);

		if (resolver == null) {
			return 0;
		}

		Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI,
				CalendarEventMapper.EVENT_COLUMNS,
				"deleted=0 AND original_id IS NULL AND original_sync_id IS NULL AND calendar_access_level>=500",
				null,
				"dtstart ASC,dtend ASC");

		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "getCalendarCountValue -> ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Counts every call log row; the sort order plays no part in the count.
	 */
	public static int getCallLogCount(Context context) throws SecurityException {
		int logCount = 0;
		ContentResolver resolver = MzBackupDataManager.getResolver(context);

		if (resolver == null) {
			return 0;
		}

		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
				null,
				null,
				null,
				"date DESC");

		try {
			if (cursor != null) {
				logCount = cursor.getCount();
			}
		} catch (Exception e) {
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "getCallLogCountValue -> ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return logCount;
	}

	/**
	 * Callers treat the null returned for a null context as nothing to count.
	 */
	private static ContentResolver getResolver(Context context) {
		if (context == null) {
			AppLog.logInfoTagged("MzBackupDataManager", "context is null");
			return null;
		}

		return context.getContentResolver();
	}

	/**
	 * Flattens the given files and folders into one list of files with collectFiles; null or empty
	 * input gives an empty list.
	 */
	public static ArrayList<File> collectAllFiles(File[] files) {
		ArrayList<File> result = new ArrayList<>();

		if (files == null || files.length == 0) {
			return result;
		}

		for (File f : files) {
			result = collectFiles(result, f);
		}

		return result;
	}

	/**
	 * Builds one PhotoInfo, with its size and no URI, per file found under a restored gallery
	 * folder, and keeps the files in galleryFiles for getGalleryFiles.
	 */
	public static ArrayList<PhotoInfo> getGalleryFromDir(String galleryDir) {
		ArrayList<PhotoInfo> photoInfoList = new ArrayList<>();
		AppLog.logDebugTagged("MzBackupDataManager", "gallery dir " + galleryDir);

		if (!new File(galleryDir).exists()) {
			// When the folder is absent, the name with ".Gallery" replaced by "Gallery" is tried,
			// e.g. /r/.Gallery becomes /r/Gallery. If that is absent too, an empty list is
			// returned and galleryFiles keeps its old contents.
			String newBackupDir = galleryDir.replace(".Gallery", "Gallery");
			AppLog.logDebugTagged("MzBackupDataManager", "outdated gallery dir " + newBackupDir);

			if (!new File(newBackupDir).exists()) {
				return photoInfoList;
			}
			galleryDir = newBackupDir;
		}

		// The filter drops .xml and .gal entries only at the top level; collectFiles keeps every
		// file inside the folders it descends into. A null listing leaves galleryFiles empty.
		galleryFiles = collectAllFiles(new File(galleryDir).listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();

				if (name.endsWith(".xml") || name.endsWith(".gal")) {
					return false;
				}

				return true;
			}
		}));

		AppLog.logDebugTagged("MzBackupDataManager", "restore image size = " + galleryFiles.size());

		if (galleryFiles.size() == 0) {
			return photoInfoList;
		}

		try {
			for (File file: galleryFiles) {
				PhotoInfo photo = new PhotoInfo();

				long photoSize = BackupUtils.getFolderSize(file);
				photo.setSize(photoSize);
				photo.setUri(null);
				photoInfoList.add(photo);
			}
		} catch (Exception e) {
			AppLog.logErrorTaggedWithException("MzBackupDataManager", "getGalleryFromDir -> ", e);
		}

		return photoInfoList;
	}


	/**
	 * Looks up the size cached by getGalleryPhotos; a URI not seen there gives 0.
	 */
	public static long getUriSize(Context context, Uri uri) {
		return uriSizes.containsKey(uri) ? uriSizes.get(uri) : 0;
	}

	/**
	 * Returns the shared list itself. clearCache empties the list a caller already holds, while a
	 * later getGalleryFromDir installs a new one.
	 */
	public static ArrayList<File> getGalleryFiles() {
		return galleryFiles;
	}

	/**
	 * Receives the result of the hidden size call for one app, sets that app's size and reports
	 * progress to getAllAppInfo.
	 */
	private static class PackageSizeObserver extends IPackageStatsObserver.Stub{
		AppInfo appInfo;
		public PackageSizeObserver(AppInfo appInfo) {
			this.appInfo = appInfo;
		}
		@Override
		public void onGetStatsCompleted(PackageStats stats,
				boolean succeeded) throws RemoteException {
			// The size is the package's data size plus what getFolderSize reports for the APK
			// path.
			long data = BackupUtils.getFolderSize(new File(appInfo.getApkPath()));
			long totalSize = stats.dataSize+data;
			appInfo.setSize(totalSize);

			synchronized (lock) {
				// From API 26 getAllAppInfo has already counted this app in its loop, so only the
				// older path counts here (counting twice overran totalCount).
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					completedCount++;
				}
				AppLog.logDebugTagged("MzBackupDataManager",
						"getAllAppInfoInUser onGetDataCompleted: " +
								Thread.currentThread().toString() + " completedCount="+
								completedCount+"totalCount="+totalCount);
				
				// The callback that brings completedCount up to totalCount wakes the waiting
				// getAllAppInfo and resets both counters to 0, so a finished round leaves no count
				// behind for the next.
				if (completedCount == totalCount) {
					lock.notify();
					completedCount = totalCount = 0;
					AppLog.logDebugTagged("MzBackupDataManager", "lock notify");
				}
			}
			// The reference is dropped once used, so the observer no longer holds the AppInfo.
			appInfo = null;
		}
	}
}
