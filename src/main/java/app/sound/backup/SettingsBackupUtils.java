/*
 * Reads and writes the settings XML and applies restored values. writeItems serializes a
 * SettingItem list as an items root holding item elements, and readItems parses the same layout
 * back. For ringtone entries, readItems creates RingtoneItem objects, rebuilds their types with
 * mapType and builds their target paths with buildDestPath. Ringtone types depend on
 * SettingsConstants.initTypes having filled ringtoneTypes. Read and write errors are logged rather
 * than thrown, so callers get partial or empty results instead of exceptions.
 */
package app.sound.backup;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.utils.AppLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SettingsBackupUtils {

	/**
	 * Read errors, including a missing file, are logged, and the entries finished so far are
	 * returned, possibly as an empty list.
	 */
	public static List<SettingItem> readItems(File xmlFile, String rootDir) {
		List<SettingItem> items = new ArrayList<SettingItem>();
		XmlPullParser xmlParser = Xml.newPullParser();
		InputStream inStream = null;
		SettingItem item = null;
		try {
			inStream = new FileInputStream(xmlFile);
			xmlParser.setInput(inStream, "UTF-8");

			int eventType = xmlParser.getEventType();
			String tagName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Only start and end tags are handled, so whitespace text between elements is
				// skipped.
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xmlParser.getName();
					// Another items start tag discards the entries read before it.
					if(tagName.equals("items")) {
						items = new ArrayList<SettingItem>();
					}
					if(tagName.equals("item")) {
						// Each item element needs a category attribute. "ringtone" picks
						// RingtoneItem so that the type, original and target children below are
						// stored.
						String category = xmlParser.getAttributeValue(null, "category");
						if(!category.equals("ringtone")) {
							item = new SettingItem();
						} else {
							item = new RingtoneItem();
						}
						item.setCategory(category);
					}
					if(tagName.equals("key")) {
						// nextText consumes the child's text and its end tag, so those end tags
						// never reach the END_TAG case.
						item.setKey(xmlParser.nextText());
					}
					if(tagName.equals("value")) {
						item.setValue(xmlParser.nextText());
					}
					if(item != null && item instanceof RingtoneItem) {
						if(tagName.equals("type")) {
							((RingtoneItem)item).setType(mapType(Integer.parseInt(xmlParser.nextText().trim())));
						}
						if(tagName.equals("original")) {
							((RingtoneItem)item).setOriginal(xmlParser.nextText());
						}
						if(tagName.equals("target")) {
							((RingtoneItem)item).setTarget(buildDestPath(xmlParser.nextText(), rootDir));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// An item is added only when its end tag closes, after all its children have
					// been read.
					if(xmlParser.getName().equals("item")) {
						items.add(item);
						item = null;
					}
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException ex) {
			AppLog.logDebug("backupFromXml 1 -> " + ex);
		} catch (IOException ex) {
            AppLog.logDebug("backupFromXml 1 -> " + ex);
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException ex) {
				AppLog.logDebug("backupFromXml 2 -> " + ex);
			}
		}
		return items;
	}

	/**
	 * Swaps everything before the first "backup" for rootDir, so "/old/backup/r1/a.mp3" with
	 * "/new/" gives "/new/backup/r1/a.mp3". The result is "" when the input is empty or lacks
	 * "backup", or when the result lands outside rootDir.
	 */
	private static String buildDestPath(String original, String rootDir) {
		if(TextUtils.isEmpty(original)) {
			return "";
		}
		int index = original.indexOf("backup");
		if(index < 0) {
			return "";
		}
        String destPath = rootDir + original.substring(index);
		AppLog.logDebug("destPath = " + destPath);
		if(!isInsideDir(destPath, rootDir)) {
			AppLog.logDebug("destPath outside root dir, ignored: " + destPath);
			return "";
		}
		return destPath;
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, before the prefix
	 * test. With rootDir "/new/", "/new/backup/../../etc/x" becomes "/etc/x" and fails.
	 */
	private static boolean isInsideDir(String path, String dir) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended so that a sibling such as "/newer" does not pass as inside
			// "/new".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException ex) {
			AppLog.logDebug("isInsideDir -> " + ex);
			return false;
		}
	}

	/**
	 * Copies sourcePath to targetPath; an existing target file is left as it is.
	 */
	public static boolean copyFile(String sourcePath, String targetPath) {
		File originalFile = new File(sourcePath);
		File targetFile = new File(targetPath);
		int byteread = 0;
		try {
			// The parent directory is everything before the last "/". A target without one makes
			// substring throw, which the catch turns into false.
			String newDirStr = targetPath.substring(0, targetPath.lastIndexOf("/"));
			AppLog.logDebug("copyFile to :(" + targetPath + ")");
			ensureDir(newDirStr);
			if (originalFile.exists()) {
				if (targetFile.exists()) {
					AppLog.logDebug("targetFile already exists, skip");
					return true;
				}
				InputStream inStream = new FileInputStream(originalFile);
				try {
					FileOutputStream fs = new FileOutputStream(targetFile);
					try {
						// Copies in 4 KiB chunks. The nested finally blocks close the output and
						// then the input, even when a read or write fails.
						byte[] buffer = new byte[1024 * 4];
						while ((byteread = inStream.read(buffer)) != -1) {
							fs.write(buffer, 0, byteread);
						}
					} finally {
						fs.close();
					}
				} finally {
					inStream.close();
				}
			} else {
				AppLog.logError("Can't find original file");
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static void ensureDir(String pathname) {
		File file = new File(pathname);
		if (!file.exists())
			file.mkdirs();
	}

	/**
	 * ringtoneTypes must have been filled by initTypes first; while it is null, this loop throws.
	 */
	private static int mapType(int type) {
		// A type this device knows is kept; the remap used to run as soon as any one slot
		// differed, remapping known types too.
		for (int i = 0; i < SettingsConstants.ringtoneTypes.length; i++) {
			if (type == SettingsConstants.ringtoneTypes[i]) {
				return type;
			}
		}
		AppLog.logDebug("--type = " + type);
		// An unknown type keeps its value unless it is one of five listed: 8 or 32 go to the mms
		// slot, 16 or 64 to email, and 128 to calendar. For example, 32 becomes ringtoneTypes[3],
		// which is 0 if initTypes found no MzRingtoneManager.
		int destination = type;
		if (type == 32 || type == 8) {
			destination = SettingsConstants.ringtoneTypes[3];
		} else if (type == 64 || type == 16) {
			destination = SettingsConstants.ringtoneTypes[4];
		} else if (type == 128) {
			destination = SettingsConstants.ringtoneTypes[5];
		}
		return destination;
	}

	/**
	 * Throws when the file is missing, but the directory is created either way. The action is
	 * carried by the exception: the work thread reads it back, and without it threw a
	 * NullPointerException.
	 */
	public static File prepareBackupFile(ActionBase action, String sourceDir, String xmlPath) throws BackupException {
		ensureDir(sourceDir);
		String xmlFilePath = sourceDir + File.separator + xmlPath;
		File xmlFile = new File(xmlFilePath);
		if(!xmlFile.exists()) {
			throw new BackupException(action);
		}
		return xmlFile;
	}

	public static void putSetting(Context context, SettingItem item) {
		// The stored value is trimmed and parsed as an int, so " 300000" becomes 300000; a
		// non-integer value throws NumberFormatException to the caller.
		String value = item.getValue().toString().trim();
		int realValue = Integer.parseInt(value);
		AppLog.logDebug("------put settings " + item.getKey() + "    value   " + realValue);
		Settings.System.putInt(context.getContentResolver(), item.getKey(), realValue);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void writeItems(File xmlFile, List<SettingItem> items) {
		// An empty list writes nothing and leaves the file as it was.
		if(items.size() == 0) {
			return;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(xmlFile);
			DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(fos));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(outStream, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "items");
			// Each item is written as a category attribute, then type, original and target for
			// ringtone items, then key and value. readItems expects exactly these names.
			for(SettingItem item : items) {
				serializer.startTag(null, "item");
				serializer.attribute(null, "category", item.getCategory());
				if(item instanceof RingtoneItem) {
					serializer.startTag(null, "type");
					serializer.text("" + ((RingtoneItem)item).getType());
					serializer.endTag(null, "type");
					serializer.startTag(null, "original");
					serializer.text("" + ((RingtoneItem)item).getOriginal());
					serializer.endTag(null, "original");
					serializer.startTag(null, "target");
					serializer.text("" + ((RingtoneItem)item).getTarget());
					serializer.endTag(null, "target");
				}

				serializer.startTag(null, "key");
				serializer.text(item.getKey());
				serializer.endTag(null, "key");

				serializer.startTag(null, "value");
				// The value is written by toString, so an Integer 300000 becomes "300000" and a
				// Float 1.15 becomes "1.15".
				serializer.text(item.getValue().toString());
				serializer.endTag(null, "value");

				serializer.endTag(null, "item");
			}
			serializer.endTag(null, "items");
			serializer.endDocument();
			// The buffered stream is flushed but not closed, which pushes its data into fos before
			// the sync and close below.
			outStream.flush();
		} catch (IllegalArgumentException e) {
			AppLog.logDebug("writeToXml -> " + e);
		} catch (IOException e) {
			AppLog.logDebug("writeToXml -> " + e);
		} catch (IllegalStateException e) {
			AppLog.logDebug("writeToXml -> " + e);
		} finally {
			if (fos != null) {

				try {
					// android.os.FileUtils is reached by reflection, and any failure here is
					// logged rather than thrown. sync is static, so no instance is made (the
					// private constructor made newInstance throw, which skipped the sync and the
					// close).
					try {
						Class<?> fileUtilClass = Class.forName("android.os.FileUtils");
						Method method = fileUtilClass.getMethod("sync", FileOutputStream.class);
						method.invoke(null, fos);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					AppLog.logErrorWithException("fail to close settings backup xml ", e);
				} catch (ClassNotFoundException e) {
					AppLog.logErrorWithException("Throw Exception", e);
				} catch (IllegalAccessException e) {
					AppLog.logErrorWithException("Throw Exception", e);
				} catch (InvocationTargetException e) {
					AppLog.logErrorWithException("Throw Exception", e);
				} catch (NoSuchMethodException e) {
					AppLog.logErrorWithException("Throw Exception", e);
				}

			}
		}
	}
}
