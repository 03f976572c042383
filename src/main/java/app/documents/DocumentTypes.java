/*
 * Sorts a file name into one of three document groups by its extension. A static table maps office
 * formats to 0 and e-book and PDF formats to 1; anything else, including a missing extension,
 * falls to 2.
 */
package app.documents;

import android.text.TextUtils;

import com.quadato.datamigration.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class DocumentTypes {
    private static Map<String, Integer> extensionTypes = new HashMap<String, Integer>();
    static {
        extensionTypes.put("ppt",  0);
        extensionTypes.put("pptx", 0);
        extensionTypes.put("wps",  0);
        extensionTypes.put("potx", 0);
        extensionTypes.put("pot",  0);
        extensionTypes.put("ppsx", 0);
        extensionTypes.put("pps",  0);
        extensionTypes.put("xlsx", 0);
        extensionTypes.put("xls",  0);
        extensionTypes.put("xlt",  0);
        extensionTypes.put("xltx", 0);
        extensionTypes.put("doc",  0);
        extensionTypes.put("dot",  0);
        extensionTypes.put("docx", 0);
        extensionTypes.put("dotx", 0);
        extensionTypes.put("epub", 1);
        extensionTypes.put("fb2",  1);
        extensionTypes.put("rtf",  1);
        extensionTypes.put("mobi", 1);
        extensionTypes.put("prc",  1);
        extensionTypes.put("pdf",  1);
    }

    public static int getDocumentType(String fileName) {
        String extension = FileUtils.getFileExtension(fileName);
        if (TextUtils.isEmpty(extension)) {
            return 2;
        }
        // Lowercasing makes the lookup ignore case, since every key is lowercase: an extension of
        // "DOCX" becomes "docx" and yields 0, while "txt" has no entry and yields 2.
        Integer type = extensionTypes.get(extension.toLowerCase());
        return type == null ? 2 : type.intValue();
    }
}
