package vcard;

import android.util.Base64;

import com.quadato.datamigration.data.exception.VCardException;
import com.quadato.datamigration.util.MzLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads vCards 2.1, 3.0 and 4.0 one card at a time and hands each well-formed card to its
 * interpreters. Lines are unfolded (a line starting with a blank continues the one before; a
 * quoted-printable value ending in '=' continues on the next line), values are decoded
 * (QUOTED-PRINTABLE in their CHARSET, UTF-8 otherwise; BASE64 to bytes) and unescaped. A card that
 * has a line with no ':' or no END:VCARD is skipped whole and logged.
 */
public class VCardParser {
    private static final String TAG = "VCardParser";

    private final String defaultVersion;
    private final List<VCardInterpreter> interpreters = new ArrayList<VCardInterpreter>();
    private InputStream source;
    private BufferedReader reader;
    private String pushedBack;
    private boolean beginPending;

    /**
     * defaultVersion is used for a card that has no VERSION line.
     */
    public VCardParser(String defaultVersion) {
        this.defaultVersion = defaultVersion;
    }

    public void addInterpreter(VCardInterpreter interpreter) {
        interpreters.add(interpreter);
    }

    /**
     * Reads the next card from the stream. Calls with the same stream go on where the last one
     * stopped. Returns false at the end of the stream; true after a card, whether it was reported
     * or skipped as malformed.
     */
    public boolean parseOne(InputStream in) throws IOException {
        if (in != source) {
            source = in;
            // Lines are read as ISO-8859-1 so every byte survives until the value's charset is known.
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            pushedBack = null;
            beginPending = false;
        }
        String line;
        do {
            line = beginPending ? "BEGIN:VCARD" : nextRawLine();
            if (line == null) {
                return false;
            }
        } while (!"BEGIN:VCARD".equalsIgnoreCase(line.trim()));
        beginPending = false;

        String version = defaultVersion;
        List<VCardProperty> properties = new ArrayList<VCardProperty>();
        boolean ended = false;
        String malformed = null;
        while ((line = nextLogicalLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            if ("END:VCARD".equalsIgnoreCase(trimmed)) {
                ended = true;
                break;
            }
            if ("BEGIN:VCARD".equalsIgnoreCase(trimmed)) {
                // A new card starts before this one ended: this one is cut, the next is read on
                // the next call.
                beginPending = true;
                break;
            }
            try {
                VCardProperty property = parseProperty(line);
                if ("VERSION".equals(property.getName())) {
                    version = property.getValue().trim();
                } else {
                    properties.add(property);
                }
            } catch (VCardException e) {
                malformed = e.getMessage();
            }
        }
        if (!ended || malformed != null) {
            MzLog.warn(TAG, "Skipped a malformed vCard (version " + version + "): "
                    + (malformed != null ? malformed : "no END:VCARD"));
            return true;
        }
        for (VCardInterpreter interpreter : interpreters) {
            interpreter.onEntryStarted();
            for (VCardProperty property : properties) {
                interpreter.onPropertyCreated(property);
            }
            interpreter.onEntryEnded();
        }
        return true;
    }

    private String nextRawLine() throws IOException {
        if (pushedBack != null) {
            String line = pushedBack;
            pushedBack = null;
            return line;
        }
        return reader.readLine();
    }

    /**
     * One property with its continuation lines joined.
     */
    private String nextLogicalLine() throws IOException {
        String line = nextRawLine();
        if (line == null) {
            return null;
        }
        int colon = line.indexOf(':');
        boolean quotedPrintable = colon > 0
                && line.substring(0, colon).toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE");
        StringBuilder builder = new StringBuilder(line);
        if (quotedPrintable) {
            // A soft line break: the '=' and the line end are removed by the decoder.
            while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '=') {
                String next = nextRawLine();
                if (next == null) {
                    break;
                }
                builder.append("\r\n").append(next);
            }
            return builder.toString();
        }
        while (true) {
            String next = nextRawLine();
            if (next == null) {
                break;
            }
            if (next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t')) {
                builder.append(next.substring(1));
            } else {
                pushedBack = next;
                break;
            }
        }
        return builder.toString();
    }

    private VCardProperty parseProperty(String line) throws VCardException {
        int colon = -1;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ':' && !quoted) {
                colon = i;
                break;
            }
        }
        if (colon <= 0) {
            throw new VCardException("not a property line: " + line);
        }
        String[] head = line.substring(0, colon).split(";");
        String name = head[0].trim();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(dot + 1);
        }
        if (name.length() == 0) {
            throw new VCardException("property without a name: " + line);
        }
        VCardProperty property = new VCardProperty(name);
        for (int i = 1; i < head.length; i++) {
            String param = head[i].trim();
            if (param.length() == 0) {
                continue;
            }
            int eq = param.indexOf('=');
            if (eq < 0) {
                // A bare 2.1 parameter: a known encoding or a type.
                String upper = param.toUpperCase(Locale.ROOT);
                if ("QUOTED-PRINTABLE".equals(upper) || "BASE64".equals(upper) || "8BIT".equals(upper)) {
                    property.addParam("ENCODING", upper);
                } else {
                    property.addParam("TYPE", param);
                }
                continue;
            }
            String paramName = param.substring(0, eq).trim();
            for (String value : param.substring(eq + 1).split(",")) {
                value = value.trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                property.addParam(paramName, value);
            }
        }
        String raw = line.substring(colon + 1);
        String encoding = property.getParam("ENCODING").isEmpty()
                ? "" : property.getParam("ENCODING").get(0).toUpperCase(Locale.ROOT);
        Charset charset = StandardCharsets.UTF_8;
        if (!property.getParam("CHARSET").isEmpty()) {
            try {
                charset = Charset.forName(property.getParam("CHARSET").get(0));
            } catch (Exception e) {
                MzLog.warn(TAG, "Unknown charset, reading UTF-8: " + property.getParam("CHARSET"));
            }
        }
        String text;
        if ("B".equals(encoding) || "BASE64".equals(encoding)) {
            try {
                property.setBytes(Base64.decode(raw.replace(" ", ""), Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                throw new VCardException("bad BASE64 value in " + name);
            }
            text = "";
        } else if ("QUOTED-PRINTABLE".equals(encoding)) {
            text = new String(decodeQuotedPrintable(raw), charset);
        } else {
            text = new String(raw.getBytes(StandardCharsets.ISO_8859_1), charset);
        }
        property.setValues(splitAndUnescape(text));
        return property;
    }

    /**
     * "=XX" gives the byte XX, "=" at a line end is a soft break and is dropped with the line end;
     * anything else is kept as it is.
     */
    static byte[] decodeQuotedPrintable(String raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length());
        int length = raw.length();
        for (int i = 0; i < length; i++) {
            char ch = raw.charAt(i);
            if (ch == '=') {
                if (i + 1 < length && (raw.charAt(i + 1) == '\r' || raw.charAt(i + 1) == '\n')) {
                    i++;
                    if (raw.charAt(i) == '\r' && i + 1 < length && raw.charAt(i + 1) == '\n') {
                        i++;
                    }
                    continue;
                }
                if (i + 2 < length) {
                    int high = Character.digit(raw.charAt(i + 1), 16);
                    int low = Character.digit(raw.charAt(i + 2), 16);
                    if (high >= 0 && low >= 0) {
                        out.write((high << 4) | low);
                        i += 2;
                        continue;
                    }
                }
                out.write('=');
            } else if (ch == '\r' || ch == '\n') {
                // A hard line break inside a joined value is not part of the data.
                continue;
            } else {
                out.write(ch & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * Splits on ';' not escaped by '\' and undoes the escapes "\n", "\N", "\\", "\;", "\,".
     */
    static List<String> splitAndUnescape(String text) {
        List<String> parts = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == 'n' || next == 'N') {
                    builder.append('\n');
                    i++;
                    continue;
                }
                if (next == '\\' || next == ';' || next == ',' || next == ':') {
                    builder.append(next);
                    i++;
                    continue;
                }
                builder.append(ch);
            } else if (ch == ';') {
                parts.add(builder.toString());
                builder.setLength(0);
            } else {
                builder.append(ch);
            }
        }
        parts.add(builder.toString());
        return parts;
    }
}
