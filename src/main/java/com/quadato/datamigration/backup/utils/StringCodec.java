package com.quadato.datamigration.backup.utils;

/**
 * Encodes text for the XML files the backup writes line by line (FileUtils.writeHeaderLine and
 * writeOptionalLine), so that a SAX parser reads the same text back.
 */
public final class StringCodec {

    /** Mode 0: XML element text. */
    public static final int MODE_XML_TEXT = 0;

    private StringCodec() {
    }

    /**
     * Mode 0 escapes the characters XML reserves (&amp; &lt; &gt; &quot; &apos;) and drops
     * characters XML 1.0 cannot hold; other modes return the text unchanged. null gives "".
     */
    public static String encode(int mode, String content) {
        if (content == null) {
            return "";
        }
        if (mode != MODE_XML_TEXT) {
            return content;
        }
        StringBuilder builder = new StringBuilder(content.length() + 16);
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&apos;");
                    break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        builder.append(c);
                    }
                    break;
            }
        }
        return builder.toString();
    }
}
