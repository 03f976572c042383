/*
 * Reads SMS rows from the system provider and turns each one into a vMsg text block. The
 * constructor runs the query once. Callers then repeat advance() and getCurrentVMsg() until
 * advance() returns false, and finish with close(). On Flyme builds the wider column set is
 * queried. Any provider columns that knownColumns() does not list are found by probing one row,
 * appended after those columns, and written out as NEW_FIELDS lines. Otherwise only the basic
 * columns are used. The record readers read by column position, so the column arrays and the
 * readers must change together.
 */
package sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quadato.datamigration.data.exception.VMsgException;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmsCursorReader {

    private Context context;
    /**
     * Null when the provider returns no cursor; after the query it sits before the first row until
     * advance() moves it.
     */
    private Cursor cursor;
    private ContentResolver contentResolver;
    /**
     * The order is fixed: readFullRecord reads positions 0 to 13 by index, and discovered extra
     * columns are appended from position 14 on. Reordering or inserting names here shifts every
     * read.
     */
    private String[] fullColumns = new String[]{
            "type", "address", "body",
            "locked", "read", "date", "date_sent",
            "association_id", "protocol",
            "group_msg_id",
            "imsi",
            "uuid",
            "is_favorite",
            "sim_id"};

    /**
     * readBasicRecord reads protocol at position 7; date_sent at position 6 is queried but not
     * read.
     */
    private String[] basicColumns = new String[]{
            "type", "address", "body",
            "locked", "read", "date", "date_sent",
            "protocol"};


    /**
     * Queries at once, so the count and rows reflect the provider at construction time, not when
     * rows are later read.
     */
    public SmsCursorReader(Context cx) {
        context = cx;
        contentResolver = cx.getContentResolver();
        queryCursor();
    }

    /**
     * The box, read and lock values are mapped through switches that throw VMsgException on
     * unknown codes, so one odd row fails its whole message rather than writing a partial body.
     */
    private void appendBody(StringBuilder builder, VMsgEntry entry)
            throws VMsgException {
        builder.append("BEGIN:VBODY");
        builder.append("\r\n");
        builder.append("X-BOX:" + boxName(entry.getBox()));
        builder.append("\r\n");
        builder.append("X-READ:" + readStatus(entry.getRead()));
        builder.append("\r\n");
        builder.append("X-LOCKED:" + lockStatus(entry.getLocked()));
        builder.append("\r\n");
        builder.append("X-TYPE:SMS");
        builder.append("\r\n");
        builder.append("X-PROTOCOL:" + entry.getProtocol());
        builder.append("\r\n");
        if (SystemUtils.isFlymeOs()) {
            builder.append("X-GROUPMSGID:" + entry.getGroupMsgId());
            builder.append("\r\n");

            builder.append("X-ASSOCIATIONID:" + entry.getAssociationId());
            builder.append("\r\n");

            builder.append("X-IMSI:" + entry.getImsi());
            builder.append("\r\n");

            builder.append("X-UUID:" + entry.getUuid());
            builder.append("\r\n");

            builder.append("X-SIMID:" + entry.getSimId());
            builder.append("\r\n");

            builder.append("X-ISFAVORITE:" + entry.getFavorite());
            builder.append("\r\n");

            // Only readFullRecord fills properties, and only the Flyme path reaches this loop.
            // Each extra column becomes one line, for example "NEW_FIELDS:foo-3-bar" for column
            // foo of cursor type 3 holding "bar".
            List<VMsgEntry.EntryProperty> properties = entry.getProperties();
            for (VMsgEntry.EntryProperty entryProperty : properties) {
                builder.append("NEW_FIELDS:" + entryProperty.getName() + "-"
                        + entryProperty.getType() + "-"
                        + entryProperty.getValue());
                builder.append("\r\n");
            }
        }
        builder.append("Date:" + formatDate(entry.getDate()));
        builder.append("\r\n");
        // The header promises quoted-printable, so the body is encoded: written raw, its line
        // breaks were lost on restore and a body line "END:VBODY" ended the message early.
        builder.append("Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:"
                + SmsVMsgAction.encodeQuotedPrintable(entry.getContent()));
        builder.append("\r\n");
        builder.append("END:VBODY");
        builder.append("\r\n");
    }

    private void appendVCard(StringBuilder builder, VMsgEntry entry) {
        builder.append("BEGIN:VCARD");
        builder.append("\r\n");
        builder.append("TEL:" + entry.getNumber());
        builder.append("\r\n");
        builder.append("END:VCARD");
        builder.append("\r\n");
    }

    /**
     * Output layout, each line ending in CRLF: BEGIN:VMSG, VERSION:1.1, a VCARD block with the TEL
     * number, the VBODY block, then END:VMSG.
     */
    private String buildVMsg(VMsgEntry entry)
            throws VMsgException {
        StringBuilder builder = new StringBuilder();
        builder.append("BEGIN:VMSG");
        builder.append("\r\n");
        builder.append("VERSION:1.1");
        builder.append("\r\n");

        appendVCard(builder, entry);
        appendBody(builder, entry);

        builder.append("END:VMSG");
        builder.append("\r\n");
        return builder.toString();
    }

    /**
     * Positions follow fullColumns; position 6 (date_sent) is skipped.
     */
    private VMsgEntry readFullRecord() {
        VMsgEntry entry = new VMsgEntry();
        entry.setBox(cursor.getInt(0));
        entry.setNumber(cursor.getString(1));
        entry.setContent(cursor.getString(2));
        entry.setLocked(cursor.getInt(3));
        entry.setRead(cursor.getInt(4));
        entry.setDate(cursor.getLong(5));
        entry.setAssociationId(cursor.getLong(7));
        entry.setProtocol(cursor.getInt(8));
        entry.setGroupMsgId(cursor.getString(9));
        entry.setImsi(cursor.getString(10));
        entry.setUuid(cursor.getString(11));
        entry.setFavorite(cursor.getInt(12));
        entry.setSimId(cursor.getInt(13));
        //read new field's value
        for (int i = fullColumns.length; i < cursor.getColumnCount(); i++) {
            VMsgEntry.EntryProperty entryProperty = entry.new EntryProperty();
            entryProperty.setName(cursor.getColumnName(i));
            entryProperty.setType(cursor.getType(i));
            entryProperty.setValue(cursor.getString(i));
            entry.addProperty(entryProperty);
        }
        return entry;
    }

    private VMsgEntry readBasicRecord() {
        VMsgEntry entry = new VMsgEntry();
        entry.setBox(cursor.getInt(0));
        entry.setNumber(cursor.getString(1));
        entry.setContent(cursor.getString(2));
        entry.setLocked(cursor.getInt(3));
        entry.setRead(cursor.getInt(4));
        entry.setDate(cursor.getLong(5));
        entry.setProtocol(cursor.getInt(7));
        return entry;
    }

    /**
     * The provider "type" code mapped to a box label. The query keeps only types 1, 2, 4 and 5, so
     * case 3 is not reached from this reader's rows.
     */
    private String boxName(int type) throws VMsgException {
        switch (type) {
            case 1:
                return "INBOX";
            case 2:
                return "SENDBOX";
            case 3:
                return "DRAFTBOX";
            case 4:
                return "OUTBOX";
            case 5:
                return "FAILEDBOX";
            default:
                throw new VMsgException("box not found");
        }
    }

    /**
     * Epoch milliseconds formatted in the default time zone and locale. For example, 0 gives
     * "1970/01/01 00:00:00" when the zone is UTC.
     */
    private String formatDate(long date) {
        Date shortDate = new Date(date);
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(shortDate);
    }

    private String lockStatus(int locked) throws VMsgException {
        switch (locked) {
            case 0:
                return "UNLOCKED";
            case 1:
                return "LOCKED";
            default:
                throw new VMsgException("lock status not found");
        }
    }

    private String readStatus(int read) throws VMsgException {
        switch (read) {
            case 0:
                return "UNREAD";
            case 1:
                return "READ";
            default:
                throw new VMsgException("read status not found");
        }
    }

    /**
     * Any column the provider returns that is not in this set is treated as a new field and
     * carried through as a NEW_FIELDS line.
     */
    private Set<String> knownColumns() {
        Set<String> known = new HashSet<String>();
        known.add("_id");
        known.add("thread_id");
        known.add("association_id");
        known.add("address");
        known.add("person");
        known.add("date");
        known.add("date_sent");
        known.add("protocol");
        known.add("read");
        known.add("status");
        known.add("type");
        known.add("reply_path_present");
        known.add("subject");
        known.add("body");
        known.add("service_center");
        known.add("locked");
        known.add("error_code");
        known.add("report_date");
        known.add("port");
        known.add("seen");
        known.add("sync_ver");
        known.add("uuid");
        known.add("group_msg_id");
        known.add("imsi");
        known.add("is_favorite");
        known.add("sim_id");
        known.add("creator");
        return known;
    }

    /**
     * The Flyme path first probes with a null projection to learn every column name. "LIMIT 1"
     * rides in the sort order so at most one row is fetched. A failed probe is logged and treated
     * as having no extras.
     */
    private void queryCursor() {
        if (SystemUtils.isFlymeOs()) {
            List<String> list = new ArrayList<String>();
            final Set<String> knownColumns = knownColumns();
            Cursor kCursor = null;
            try {
                kCursor = contentResolver.query(SmsProvider.CONTENT_URI, null, null, null,
                        "date DESC LIMIT 1");
                if (kCursor != null) {
                    for (String columnsName : kCursor.getColumnNames()) {
                        if (!TextUtils.isEmpty(columnsName)
                                && !knownColumns.contains(columnsName)) {
                            list.add(columnsName);
                            MzLog.debug("new field name is :" + columnsName);
                        }
                    }
                }
            } catch (Exception e) {
                MzLog.error("query cloumnNanes exception!", e);
            } finally {
                if (kCursor != null) {
                    kCursor.close();
                }
            }
            // Extra names go after fullColumns so readFullRecord's fixed positions 0 to 13 still
            // hold.
            if (list.size() > 0) {
                String[] columns = new String[fullColumns.length + list.size()];
                System.arraycopy(fullColumns, 0, columns, 0, fullColumns.length);
                System.arraycopy(list.toArray(), 0, columns,
                        fullColumns.length, list.size());
                // "protocol != 266" alone would drop rows whose protocol is NULL, since
                // comparisons with NULL are not true in SQL; the OR keeps them. Rows come newest
                // first.
                cursor = contentResolver.query(SmsProvider.CONTENT_URI, columns,
                        "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null)",
                        null,
                        "date DESC");

            } else {
                cursor = contentResolver.query(SmsProvider.CONTENT_URI, fullColumns,
                        "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null)",
                        null,
                        "date DESC");
            }
        } else {
            cursor = contentResolver.query(SmsProvider.CONTENT_URI, basicColumns,
                    "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null)",
                    null,
                    "date DESC");
        }
    }

    public void close() {
        if (null != cursor) {
            cursor.close();
        }
    }

    /**
     * Returns 0 when the query gave no cursor, which backupSms treats as nothing to back up.
     */
    public int getCount() {
        return null == cursor ? 0 : cursor.getCount();
    }

    public String getCurrentVMsg() throws VMsgException {
        // read one entry
        VMsgEntry entry = SystemUtils.isFlymeOs()? readFullRecord(): readBasicRecord();

        // build VMsg file
        String body = buildVMsg(entry);
        return body;
    }

    /**
     * The cursor starts before the first row, so the first call lands on the first row.
     */
    public boolean advance() {
        return cursor.moveToNext();
    }

}
