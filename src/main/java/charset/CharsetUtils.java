package charset;

import java.nio.charset.Charset;

/**
 * Normalizes the CHARSET parameter of vCalendar 1.0 properties, so that text is decoded with a
 * charset Java knows.
 */
public final class CharsetUtils {

    private CharsetUtils() {
    }

    /**
     * Trims blanks and quotes and gives Java's canonical name of the charset ("utf-8" gives
     * "UTF-8", "gb2312" gives "GB2312"). A name Java does not know is returned trimmed and in upper
     * case; null stays null.
     */
    public static String normalizeCharset(String value) {
        if (value == null) {
            return null;
        }
        String name = value.trim();
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).trim();
        }
        try {
            if (Charset.isSupported(name)) {
                return Charset.forName(name).name();
            }
        } catch (IllegalArgumentException e) {
            // An illegal name falls through to the plain upper-case form.
        }
        return name.toUpperCase(java.util.Locale.ROOT);
    }
}
