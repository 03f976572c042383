/*
 * Backs up and restores device settings and ringtone entries through an XML file of item elements.
 * writeItemsToXml turns a list of TransferParams into that file, and readItemsFromXml parses it
 * back. While parsing, it builds a TaskInfo for items whose category is "ringtone" and a plain
 * TransferParams for all others. For ringtone items, stored types go through convertType, and
 * stored file paths go through convertPath, which rebuilds them under a new root and checks that
 * the result stays inside it. restoreSetting writes one parsed item into the system settings table
 * as an integer, while copyFile, createDirectory and getOrCreateFile do the file work around these
 * steps.
 */
package backup.settings;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import com.quadato.datamigration.util.MzLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SettingsUtils {

    /**
     * Returns the items found in backupFile, or an empty list if the file can't be opened. Any
     * exception, such as a missing category attribute or a non-numeric type, ends parsing, and the
     * items completed so far are still returned. For ringtone targets, originalPath is the new
     * root and targetPath is the folder name searched for in each stored path.
     */
    public static List<TransferParams> readItemsFromXml(File backupFile, String originalPath, String targetPath) {
        List<TransferParams> items = new ArrayList<TransferParams>();
        XmlPullParser parser = Xml.newPullParser();
        TransferParams bean = null;
        FileInputStream fileInputStream = null;
        int current;

        try {
            fileInputStream = new FileInputStream(backupFile);
            parser.setInput(fileInputStream, "UTF-8");
            current = parser.getEventType();

            while (current != XmlPullParser.END_DOCUMENT) {
                switch (current) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // A new items tag drops anything collected so far, so only the last items
                    // element in the file counts.
                    if (name.equals("items")) {
                        items = new ArrayList<TransferParams>();
                    }
                    // The category attribute both picks the bean's class and is stored as its
                    // source path; an item is a ringtone only when the category equals "ringtone"
                    // exactly.
                    if (name.equals("item")) {
                        // if current item isn't a ringtone, parse it as a settings item
                        if (!parser.getAttributeValue(null, "category").equals("ringtone")) {
                            bean = new TransferParams();
                        }
                        // if current item is a ringtone, parse a ringtone item
                        else {
                            bean = new TaskInfo();
                        }
                        bean.setSourcePath(parser.getAttributeValue(null, "category"));
                    }
                    // nextText moves the parser onto the matching end tag, so the END_TAG case
                    // below never sees the end of key, value or the ringtone children.
                    if (name.equals("key")) {
                        bean.setTargetPath(parser.nextText());
                    }
                    if (name.equals("value")) {
                        bean.setExtra(parser.nextText());
                    }
                    // These three children are read only into ringtone beans; inside a settings
                    // item they are ignored.
                    if (bean != null && bean instanceof TaskInfo) {
                        if (name.equals("type")) {
                            ((TaskInfo) bean).setCode(convertType(Integer
                                    .parseInt(parser.nextText().trim())));
                        }
                        if (name.equals("original")) {
                            ((TaskInfo) bean).setLabel(parser.nextText());
                        }
                        if (name.equals("target")) {
                            // The stored path becomes convertPath's targetPath, and this method's
                            // targetPath becomes the folder name to search for, so an empty result
                            // means the path couldn't be mapped.
                            String storedTarget = parser.nextText();
                            ((TaskInfo) bean).setPath(convertPath(storedTarget, originalPath, targetPath));
                        }

                    }

                    break;
                case XmlPullParser.END_TAG:

                    // An item is added only when its closing tag is reached, so a file cut off
                    // mid-item loses that last partial item.
                    if (parser.getName().equals("item") && bean != null) {

                        items.add(bean);
                        bean = null;
                    }

                    break;
                default: {
                    break;
                }

                }
                current = parser.next();
            }
        } catch (Exception e) {
            MzLog.errorWithException("SettingsUtils", "backupFromXml Exception", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return items;
    }

    /**
     * The part of targetPath from the first occurrence of folderName is moved under originalPath.
     * For example, "/storage/a/Ringtones/x.mp3" with folderName "Ringtones" and originalPath
     * "/sdcard/r" gives "/sdcard/r/Ringtones/x.mp3".
     */
    private static String convertPath(String targetPath, String originalPath,
            String folderName) {

        // An empty stored path stays empty, and so does a path without folderName or any result
        // that fails the directory check.
        if (TextUtils.isEmpty(targetPath)) {
            return "";
        }

        MzLog.errorMessage("SettingsUtils", "castPath: srcPath is " + targetPath);
        MzLog.errorMessage("SettingsUtils", "castPath: rootDir is " + originalPath);

        // indexOf takes the first match anywhere, even inside a longer name:
        // "/x/OldRingtones/a.mp3" with "Ringtones" keeps "Ringtones/a.mp3".
        int pos = targetPath.indexOf(folderName);
        if (pos < 0) {
            return "";
        }
        String tmp = targetPath.substring(pos);
        String baseDir = originalPath + File.separator;
        String targetFilePath = baseDir + tmp;
        MzLog.debugWithTag("SettingsUtils", "destPath = " + targetFilePath);

        try {
            // The canonical check catches segments such as ".." in the kept tail; for example,
            // "Ringtones/../../etc" under "/sdcard/r/" resolves outside that root and gives "".
            if (!isInsideDirectory(baseDir, targetFilePath)) {
                MzLog.errorMessage("SettingsUtils", "castPath: destPath outside rootDir " + targetFilePath);
                return "";
            }
        } catch (IOException e) {
            MzLog.errorWithException("SettingsUtils", "castPath Exception", e);
            return "";
        }

        return targetFilePath;
    }

    /**
     * Compares canonical forms, which resolve ".." and symbolic links. The separator is appended
     * before startsWith so that a sibling such as "/sdcard/r2/x" doesn't count as inside
     * "/sdcard/r".
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Returns true after a full copy or when the target already exists, without comparing the two
     * files. Returns false when the source is missing or any step throws.
     */
    public static boolean copyFile(String sourceFilePath, String targetFilePath) {
        File original = new File(sourceFilePath);
        File target = new File(targetFilePath);
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            // The parent folder is cut at the last "/", so a target path without one throws here
            // and the method returns false. The folder is created even when the source then turns
            // out to be missing.
            String tmp = targetFilePath.substring(0, targetFilePath.lastIndexOf("/"));
            MzLog.debugWithTag("SettingsUtils", "copyFile to :(" + targetFilePath + ")");
            createDirectory(tmp);
            if (!original.exists()) {
                MzLog.errorMessage("SettingsUtils", "Can't find original file : "
                        + sourceFilePath);
                return false;
            }
            if (target.exists()) {
                MzLog.debugWithTag("SettingsUtils", "targetFile already exists, skip");
                return true;
            }
            inStream = new FileInputStream(original);
            outStream = new FileOutputStream(target);
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024 * 4];
            int len = 0;
            while (-1 != (len = inStream.read(buffer))) {
                outStream.write(buffer, 0, len);
            }
            inStream.close();
            outStream.close();
            return true;
        } catch (Exception e) {
            MzLog.errorWithException("SettingsUtils", "copyFile Exception", e);
        } finally {
            try {
                if (inStream != null) {
                    inStream.close(); // close inputStream
                }
                if (outStream != null) {
                    outStream.close(); // close outputSteam
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Missing parent folders are created too, and an existing folder is left as it is.
     */
    public static void createDirectory(String folderPath) throws IOException {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    // maps a stored ringtone type onto one of the known ringtone types; checks always use the original type
    private static int convertType(int type) {
        // A type this device knows is kept. The remap below used to run as soon as any one slot
        // differed, so a known type was remapped too.
        for (int i = 0; i < SystemSettingsKeys.ringtoneTypes.length; i++) {
            if (type == SystemSettingsKeys.ringtoneTypes[i]) {
                return type;
            }
        }
        // Only unknown types reach this point. 32 and 8 map to slot 3, 64 and 16 to slot 4, and
        // 128 to slot 5 of ringtoneTypes, so that array needs at least six entries. Any other
        // value is returned unchanged.
        MzLog.debugWithTag("SettingsUtils", "--type = " + type);
        int result = type;
        if (type == 32 || type == 8) {
            result = SystemSettingsKeys.ringtoneTypes[3];
        } else if (type == 64 || type == 16) {
            result = SystemSettingsKeys.ringtoneTypes[4];
        } else if (type == 128) {
            result = SystemSettingsKeys.ringtoneTypes[5];
        }
        return result;
    }

    /**
     * Makes fileFolder if needed and returns a File for fileName inside it; the file itself is not
     * written here. If createDirectory throws an IOException, null is returned.
     */
    public static File getOrCreateFile(String fileFolder, String fileName) {
        File settingFile = null;
        try {
            createDirectory(fileFolder);
            String backupFile = fileFolder + File.separator + fileName;
            settingFile = new File(backupFile);
            settingFile.exists();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return settingFile;
    }

    /**
     * The extra value must hold an integer string, and surrounding whitespace is trimmed. A
     * non-integer throws NumberFormatException to the caller, because the parse happens before the
     * try. The settings key is the item's target path.
     */
    public static void restoreSetting(Context context, TransferParams setting) {
        int value = Integer.parseInt(setting.getExtra().toString().trim());
        MzLog.debugWithTag("SettingsUtils", "------put settings " + setting.getTargetPath()
                + "    value   " + value);
        try {
            Settings.System.putInt(context.getContentResolver(), setting.getTargetPath(),
                    value);
        } catch (IllegalArgumentException e) {
            MzLog.errorWithException("SettingsUtils", "restoreDatabase : ", e);
        }
    }

    @SuppressWarnings("deprecation")
    public static void writeItemsToXml(File backupFile, List<TransferParams> items) {
        // An empty list returns before the file is opened, so an existing backup file is left
        // untouched.
        if (items.size() == 0) {
            return;
        }
        FileOutputStream fileWriter = null;
        try {
            fileWriter = new FileOutputStream(backupFile);
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fileWriter));
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(dos, "UTF-8");

            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "items");

            for (TransferParams item : items) {
                serializer.startTag(null, "item");
                serializer.attribute(null, "category", item.getSourcePath());
                // Ringtone children are written before key and value. A null label or path is
                // written as the text "null" because of the "" + concatenation.
                if (item instanceof TaskInfo) {
                    serializer.startTag(null, "type");
                    serializer.text("" + ((TaskInfo) item).getCode());
                    serializer.endTag(null, "type");

                    serializer.startTag(null, "original");
                    serializer.text("" + ((TaskInfo) item).getLabel());
                    serializer.endTag(null, "original");

                    serializer.startTag(null, "target");
                    serializer.text("" + ((TaskInfo) item).getPath());
                    serializer.endTag(null, "target");
                }

                serializer.startTag(null, "key");
                serializer.text(item.getTargetPath().toString());

                serializer.endTag(null, "key");
                serializer.startTag(null, "value");
                serializer.text(item.getExtra().toString());
                serializer.endTag(null, "value");
                serializer.endTag(null, "item");
            }

            serializer.endTag(null, "items");
            serializer.endDocument();
            // Flushing pushes the buffered XML through to fileWriter, which the finally block then
            // closes.
            dos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    // android.os.FileUtils.sync is looked up and invoked through reflection on
                    // fileWriter before it is closed. If the class or method is missing or the
                    // call fails, the error is logged and the close still runs.
                    Class<?> cls = Class.forName("android.os.FileUtils");
                    Method method = cls.getMethod("sync", FileOutputStream.class);
                    method.invoke(null, fileWriter);
                } catch (ClassNotFoundException exception) {
                    MzLog.errorWithException("SettingsUtils", "Throw Exception", exception);
                } catch (NoSuchMethodException exception) {
                    MzLog.errorWithException("SettingsUtils", "Throw Exception", exception);
                } catch (InvocationTargetException exception) {
                    MzLog.errorWithException("SettingsUtils", "Throw Exception", exception);
                } catch (IllegalAccessException exception) {
                    MzLog.errorWithException("SettingsUtils", "Throw Exception", exception);
                }
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    MzLog.errorWithException("SettingsUtils",
                            "fail to close settings backup xml ", e);
                }
            }
        }
    }
}
