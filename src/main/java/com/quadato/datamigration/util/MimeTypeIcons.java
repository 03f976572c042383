/*
 * Picks a drawable resource id for a file from its MIME type and name. A static table gives ids
 * for exact types, and image, video and audio prefixes each get their own id. Anything else gets a
 * generic id, and names that look like update packages override the result last.
 */
package com.quadato.datamigration.util;

import java.util.HashMap;
import java.util.Map;

public class MimeTypeIcons {
    // MIME type to drawable resource id
    public static Map<String, Integer> mimeIcons = null;
    static {
        mimeIcons = new HashMap<>();
        mimeIcons.put("text/html", 2131231273);
        mimeIcons.put("text/plain", 2131231295);
        mimeIcons.put("application/rar", 2131231303);
        mimeIcons.put("application/zip", 2131231303);
        mimeIcons.put("application/msword", 2131231271);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                2131231271);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template",
                2131231271);
        mimeIcons.put("application/vnd.ms-powerpoint", 2131231290);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.presentationml.presentation",
                2131231290);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.presentationml.template",
                2131231290);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                2131231290);
        mimeIcons.put("application/vnd.ms-excel", 2131231301);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                2131231301);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template",
                2131231301);
        mimeIcons.put("application/pdf", 2131231286);
        mimeIcons.put("text/x-vcard", 2131231299);
        mimeIcons.put("application/vnd.android.package-archive", 2131231268);
    }

    public static int getIconResId(String fileName, String mimeType) {
        int iconId;
        // The table lookup is exact and case-sensitive, while the prefix checks below lower-case
        // the type first; a null type falls through to the generic id.
        if (mimeIcons.containsKey(mimeType)) {
            iconId = mimeIcons.get(mimeType);
        } else if (mimeType != null && mimeType.toLowerCase().startsWith("image/")) {
            iconId = 2131231288;
        } else if (mimeType != null && mimeType.toLowerCase().startsWith("video/")) {
            iconId = 2131231281;
        } else if (mimeType != null && mimeType.toLowerCase().startsWith("audio/")) {
            iconId = 2131231283;
        } else {
            iconId = 2131231297;
        }

        // Runs after the type choice, so an update file always wins, even over an exact table
        // match.
        if (isUpdateFile(fileName)) {
            iconId = 2131231269;
        }

        return iconId;
    }

    private static boolean isUpdateFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        String lowercase = fileName.toLowerCase();
        if (lowercase.contains("update")) {
            // The first zip must sit at the very end. For example, update.zip passes, but
            // update_zip_v2.zip fails because indexOf finds zip at 7, not 14.
            if (lowercase.endsWith("zip") && lowercase.indexOf("zip") == lowercase.length() - 3) {
                return true;
            }
            // Any name containing update and ending in bin qualifies, for example
            // Firmware_Update.BIN after lower-casing.
            if (lowercase.endsWith("bin")) {
                return true;
            }
        }
        return false;
    }
}
