package com.quadato.datamigration.data.contact;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vcard.VCardConfig;

/**
 * Writes one contact as a vCard. Each append method takes the contact's data rows of one kind as
 * the contacts provider gives them (ContentValues keyed by "data1", "data2", ...), and toString()
 * gives the card from BEGIN:VCARD to END:VCARD with CRLF line ends. Version 3.0 and 4.0 values are
 * escaped and folded at 75 characters; version 2.1 values that are not plain ASCII on one line are
 * written QUOTED-PRINTABLE in the composer's charset.
 */
public class VCardComposer {
    private static final String CRLF = "\r\n";
    private static final int MAX_LINE = 75;

    /**
     * Lets the caller rewrite a phone number before it is written; null keeps numbers as they are.
     */
    public interface PhoneNumberTranslator {
        String onValueReceived(String number, int type, String label, boolean isPrimary);
    }

    private final String version;
    private final String charsetName;
    private final Charset charset;
    private final StringBuilder builder = new StringBuilder();

    public VCardComposer(int vcardType, String charset) {
        this.version = VCardConfig.versionOf(vcardType);
        Charset resolved;
        try {
            resolved = Charset.forName(TextUtils.isEmpty(charset) ? "UTF-8" : charset);
        } catch (Exception e) {
            resolved = StandardCharsets.UTF_8;
        }
        this.charset = resolved;
        this.charsetName = resolved.name();
        builder.append("BEGIN:VCARD").append(CRLF);
        builder.append("VERSION:").append(version).append(CRLF);
    }

    private boolean isV21() {
        return VCardConfig.VERSION_21.equals(version);
    }

    /**
     * N and FN from the first name row. A row with only a display name (data1) puts it in the
     * family-name slot of N, so readers that ignore FN still show it.
     */
    public VCardComposer appendNameProperties(List<ContentValues> rows) {
        ContentValues row = first(rows);
        String displayName = row == null ? null : row.getAsString(StructuredName.DISPLAY_NAME);
        String family = row == null ? null : row.getAsString(StructuredName.FAMILY_NAME);
        String given = row == null ? null : row.getAsString(StructuredName.GIVEN_NAME);
        String middle = row == null ? null : row.getAsString(StructuredName.MIDDLE_NAME);
        String prefix = row == null ? null : row.getAsString(StructuredName.PREFIX);
        String suffix = row == null ? null : row.getAsString(StructuredName.SUFFIX);
        boolean structured = !TextUtils.isEmpty(family) || !TextUtils.isEmpty(given)
                || !TextUtils.isEmpty(middle) || !TextUtils.isEmpty(prefix) || !TextUtils.isEmpty(suffix);
        if (!structured && TextUtils.isEmpty(displayName)) {
            // Versions 3.0 and 4.0 require N and FN even when there is no name.
            if (!isV21()) {
                appendLine("N", null, new String[]{"", "", "", "", ""});
                appendLine("FN", null, new String[]{""});
            }
            return this;
        }
        if (structured) {
            appendLine("N", null, new String[]{nz(family), nz(given), nz(middle), nz(prefix), nz(suffix)});
        } else {
            appendLine("N", null, new String[]{displayName, "", "", "", ""});
        }
        if (TextUtils.isEmpty(displayName)) {
            StringBuilder name = new StringBuilder();
            for (String part : new String[]{prefix, given, middle, family, suffix}) {
                if (!TextUtils.isEmpty(part)) {
                    if (name.length() > 0) {
                        name.append(' ');
                    }
                    name.append(part);
                }
            }
            displayName = name.toString();
        }
        appendLine("FN", null, new String[]{displayName});
        return this;
    }

    public VCardComposer appendNickNames(List<ContentValues> rows) {
        for (ContentValues row : nonNull(rows)) {
            String nickname = row.getAsString(Nickname.NAME);
            if (!TextUtils.isEmpty(nickname)) {
                appendLine("NICKNAME", null, new String[]{nickname});
            }
        }
        return this;
    }

    /**
     * TEL lines. A row without a type (data2) but with a label (data3) takes the type the label
     * names ("Mobile", "_$!<Home>!$_", "work fax", ...) or else is written with that label as a
     * custom type; a row with neither is a home number.
     */
    public VCardComposer appendPhones(List<ContentValues> rows, PhoneNumberTranslator translator) {
        for (ContentValues row : nonNull(rows)) {
            String number = row.getAsString(Phone.NUMBER);
            if (TextUtils.isEmpty(number) || number.trim().isEmpty()) {
                continue;
            }
            Integer typeValue = row.getAsInteger(Phone.TYPE);
            String label = row.getAsString(Phone.LABEL);
            int type;
            if (typeValue != null) {
                type = typeValue;
            } else if (!TextUtils.isEmpty(label)) {
                type = phoneTypeOfLabel(label);
                if (type != Phone.TYPE_CUSTOM) {
                    label = null;
                }
            } else {
                type = Phone.TYPE_HOME;
            }
            Integer primary = row.getAsInteger(Phone.IS_PRIMARY);
            if (translator != null) {
                number = translator.onValueReceived(number, type, label, primary != null && primary > 0);
            }
            appendLine("TEL", phoneTypes(type, label), new String[]{number.trim()});
        }
        return this;
    }

    public VCardComposer appendEmails(List<ContentValues> rows) {
        for (ContentValues row : nonNull(rows)) {
            String address = row.getAsString(Email.ADDRESS);
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            Integer typeValue = row.getAsInteger(Email.TYPE);
            int type = typeValue == null ? Email.TYPE_OTHER : typeValue;
            List<String> types = new ArrayList<String>();
            switch (type) {
                case Email.TYPE_HOME:
                    types.add("HOME");
                    break;
                case Email.TYPE_WORK:
                    types.add("WORK");
                    break;
                case Email.TYPE_MOBILE:
                    types.add("CELL");
                    break;
                case Email.TYPE_CUSTOM:
                    addCustom(types, row.getAsString(Email.LABEL));
                    break;
                default:
                    types.add("INTERNET");
                    break;
            }
            appendLine("EMAIL", types, new String[]{address});
        }
        return this;
    }

    public VCardComposer appendPostals(List<ContentValues> rows) {
        for (ContentValues row : nonNull(rows)) {
            String[] parts = new String[]{
                    nz(row.getAsString(StructuredPostal.POBOX)),
                    nz(row.getAsString(StructuredPostal.NEIGHBORHOOD)),
                    nz(row.getAsString(StructuredPostal.STREET)),
                    nz(row.getAsString(StructuredPostal.CITY)),
                    nz(row.getAsString(StructuredPostal.REGION)),
                    nz(row.getAsString(StructuredPostal.POSTCODE)),
                    nz(row.getAsString(StructuredPostal.COUNTRY))};
            boolean empty = true;
            for (String part : parts) {
                if (part.length() > 0) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                // Only a formatted address: it goes in the street slot.
                String formatted = row.getAsString(StructuredPostal.FORMATTED_ADDRESS);
                if (TextUtils.isEmpty(formatted)) {
                    continue;
                }
                parts[2] = formatted;
            }
            Integer typeValue = row.getAsInteger(StructuredPostal.TYPE);
            int type = typeValue == null ? StructuredPostal.TYPE_HOME : typeValue;
            List<String> types = new ArrayList<String>();
            if (type == StructuredPostal.TYPE_HOME) {
                types.add("HOME");
            } else if (type == StructuredPostal.TYPE_WORK) {
                types.add("WORK");
            } else if (type == StructuredPostal.TYPE_CUSTOM) {
                addCustom(types, row.getAsString(StructuredPostal.LABEL));
            }
            appendLine("ADR", types, parts);
        }
        return this;
    }

    public VCardComposer appendOrganizations(List<ContentValues> rows) {
        for (ContentValues row : nonNull(rows)) {
            String company = row.getAsString(Organization.COMPANY);
            String department = row.getAsString(Organization.DEPARTMENT);
            String title = row.getAsString(Organization.TITLE);
            if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(department)) {
                if (TextUtils.isEmpty(department)) {
                    appendLine("ORG", null, new String[]{company});
                } else {
                    appendLine("ORG", null, new String[]{nz(company), department});
                }
            }
            if (!TextUtils.isEmpty(title)) {
                appendLine("TITLE", null, new String[]{title});
            }
        }
        return this;
    }

    public VCardComposer appendWebsites(List<ContentValues> rows) {
        for (ContentValues row : nonNull(rows)) {
            String url = row.getAsString(Website.URL);
            if (!TextUtils.isEmpty(url)) {
                appendLine("URL", null, new String[]{url.trim()});
            }
        }
        return this;
    }

    public VCardComposer appendNotes(List<ContentValues> rows) {
        for (ContentValues row : nonNull(rows)) {
            String note = row.getAsString(Note.NOTE);
            if (!TextUtils.isEmpty(note)) {
                appendLine("NOTE", null, new String[]{note});
            }
        }
        return this;
    }

    /**
     * Only the birthday event has a vCard property (BDAY); other events are not written.
     */
    public VCardComposer appendEvents(List<ContentValues> rows) {
        for (ContentValues row : nonNull(rows)) {
            Integer type = row.getAsInteger(Event.TYPE);
            String date = row.getAsString(Event.START_DATE);
            if (type != null && type == Event.TYPE_BIRTHDAY && !TextUtils.isEmpty(date)) {
                appendLine("BDAY", null, new String[]{date.trim()});
                return this;
            }
        }
        return this;
    }

    /**
     * The card so far, ended with END:VCARD.
     */
    @Override
    public String toString() {
        return builder.toString() + "END:VCARD" + CRLF;
    }

    private static int phoneTypeOfLabel(String label) {
        String key = label.replaceAll("[^A-Za-z ]", " ").trim().toLowerCase(Locale.ROOT);
        boolean fax = key.contains("fax");
        if (key.contains("mobile") || key.contains("cell") || key.contains("iphone")) {
            return Phone.TYPE_MOBILE;
        }
        if (fax) {
            return key.contains("home") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
        }
        if (key.contains("pager")) {
            return Phone.TYPE_PAGER;
        }
        if (key.equals("home")) {
            return Phone.TYPE_HOME;
        }
        if (key.equals("work")) {
            return Phone.TYPE_WORK;
        }
        if (key.equals("main")) {
            return Phone.TYPE_MAIN;
        }
        if (key.equals("other")) {
            return Phone.TYPE_OTHER;
        }
        return Phone.TYPE_CUSTOM;
    }

    private static List<String> phoneTypes(int type, String label) {
        List<String> types = new ArrayList<String>();
        switch (type) {
            case Phone.TYPE_MOBILE:
                types.add("CELL");
                break;
            case Phone.TYPE_HOME:
                types.add("HOME");
                break;
            case Phone.TYPE_WORK:
                types.add("WORK");
                break;
            case Phone.TYPE_FAX_HOME:
                types.add("HOME");
                types.add("FAX");
                break;
            case Phone.TYPE_FAX_WORK:
                types.add("WORK");
                types.add("FAX");
                break;
            case Phone.TYPE_PAGER:
                types.add("PAGER");
                break;
            case Phone.TYPE_MAIN:
                types.add("MAIN");
                break;
            case Phone.TYPE_CAR:
                types.add("CAR");
                break;
            case Phone.TYPE_ISDN:
                types.add("ISDN");
                break;
            case Phone.TYPE_CUSTOM:
                addCustom(types, label);
                break;
            default:
                types.add("VOICE");
                break;
        }
        return types;
    }

    /**
     * A custom type is written "X-" + label, without the characters a parameter cannot hold.
     */
    private static void addCustom(List<String> types, String label) {
        String clean = label == null ? "" : label.replaceAll("[;:,\"=\\r\\n]", "").trim();
        if (clean.length() > 0) {
            types.add("X-" + clean);
        }
    }

    private void appendLine(String name, List<String> types, String[] parts) {
        StringBuilder line = new StringBuilder(name);
        if (types != null) {
            for (String type : types) {
                line.append(';');
                if (!isV21()) {
                    line.append("TYPE=");
                }
                line.append(type);
            }
        }
        if (isV21()) {
            boolean needsQp = false;
            for (String part : parts) {
                if (needsQuotedPrintable(part)) {
                    needsQp = true;
                    break;
                }
            }
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    value.append(';');
                }
                value.append(escapeV21(parts[i]));
            }
            if (needsQp) {
                line.append(";CHARSET=").append(charsetName).append(";ENCODING=QUOTED-PRINTABLE:");
                builder.append(encodeQuotedPrintable(line.toString(), value.toString())).append(CRLF);
            } else {
                line.append(':').append(value);
                builder.append(line).append(CRLF);
            }
            return;
        }
        line.append(':');
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                line.append(';');
            }
            line.append(escapeV30(parts[i]));
        }
        builder.append(fold(line.toString())).append(CRLF);
    }

    private static boolean needsQuotedPrintable(String value) {
        if (value.length() > 0 && (value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' ')) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 0x20 || ch > 0x7E) {
                return true;
            }
        }
        return false;
    }

    private static String escapeV21(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\;");
    }

    private static String escapeV30(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    out.append("\\\\");
                    break;
                case ';':
                    out.append("\\;");
                    break;
                case ',':
                    out.append("\\,");
                    break;
                case '\r':
                    if (i + 1 < value.length() && value.charAt(i + 1) == '\n') {
                        i++;
                    }
                    out.append("\\n");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Breaks a line longer than 75 characters; each continuation starts with one space. A
     * surrogate pair is never split.
     */
    private static String fold(String line) {
        if (line.length() <= MAX_LINE) {
            return line;
        }
        StringBuilder out = new StringBuilder();
        int start = 0;
        int limit = MAX_LINE;
        while (line.length() - start > limit) {
            int end = start + limit;
            if (Character.isHighSurrogate(line.charAt(end - 1))) {
                end--;
            }
            out.append(line, start, end).append(CRLF).append(' ');
            start = end;
            limit = MAX_LINE - 1;
        }
        out.append(line.substring(start));
        return out.toString();
    }

    /**
     * The head followed by the value's bytes in quoted-printable, with "=" soft breaks so that no
     * line passes 76 characters.
     */
    private String encodeQuotedPrintable(String head, String value) {
        byte[] bytes = value.getBytes(charset);
        StringBuilder out = new StringBuilder(head);
        int lineLength = head.length();
        for (byte b : bytes) {
            int ch = b & 0xFF;
            String piece;
            if (ch >= 0x21 && ch <= 0x7E && ch != '=') {
                piece = String.valueOf((char) ch);
            } else {
                piece = String.format(Locale.ROOT, "=%02X", ch);
            }
            if (lineLength + piece.length() > 75) {
                out.append('=').append(CRLF);
                lineLength = 0;
            }
            out.append(piece);
            lineLength += piece.length();
        }
        return out.toString();
    }

    private static ContentValues first(List<ContentValues> rows) {
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    private static List<ContentValues> nonNull(List<ContentValues> rows) {
        return rows == null ? new ArrayList<ContentValues>() : rows;
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
