/*
 * Reads SMS rows from the SmsProvider content URI and writes each one as a VMSG text block: a
 * VCARD holding the address, then a VBODY holding the box, read and lock state, protocol, date and
 * the quoted-printable body. A constructor runs the query once and keeps the cursor. The query
 * covers either all messages or, through queryBySims, messages per SIM. Callers then loop on
 * moveToNext and composeVMsg, and call close at the end. SystemUtils.isSupportedDevice picks the
 * column layout that is read and decides whether the extra X- fields are written.
 */
package vmsg;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.text.TextUtils;

import com.quadato.datamigration.data.exception.VMsgException;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.SimUtils;
import com.quadato.datamigration.backup.utils.SystemUtils;

import sms.SmsProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VMsgComposer {

    /**
     * Opened by a constructor and released by close. It stays null when no query produced a
     * cursor.
     */
    private Cursor cursor;
    private Context context;
    private ContentResolver resolver;
    /**
     * readExtendedEntry reads these by position, for example 0 is type, 7 is association_id and 12
     * is is_favorite. Any reordering here must be matched there.
     */
    private String[] extentColumns = {"type", "address", "body", "locked", "read",
        "date", "date_sent", "association_id", "protocol", "group_msg_id", "imsi",
        "uuid", "is_favorite"};
    /**
     * Layout for unsupported devices, read by readBasicEntry, which takes protocol from index 7.
     */
    private String[] basicColumns = {"type", "address", "body", "locked", "read",
        "date", "date_sent", "protocol"};
    /**
     * The extended layout plus sim_id at index 13, used by the per-SIM queries.
     */
    private String[] multiColumns = {"type", "address", "body", "locked", "read",
        "date", "date_sent", "association_id", "protocol", "group_msg_id", "imsi",
        "uuid",
        "is_favorite",
        "sim_id" };

    /**
     * Set to true only by queryBySims. It tells readExtendedEntry that column 13 exists, and only
     * multiColumns has it.
     */
    private boolean multiSim = false;

    /**
     * A box, read or lock code outside the mapped values throws VMsgException, so one odd row
     * stops that message from being composed. On supported devices the extra X- fields are written
     * as well, and a null string among them appends the text "null".
     */
    private void appendBody(StringBuilder builder, VMsgEntry entry) throws VMsgException {
        builder.append("BEGIN:VBODY");
        builder.append("\r\n");

        builder.append("X-BOX:");
        builder.append(boxName(entry.getBox()));
        builder.append("\r\n");

        builder.append("X-READ:");
        builder.append(readStatus(entry.getRead()));
        builder.append("\r\n");

        builder.append("X-LOCKED:");
        builder.append(lockStatus(entry.getLocked()));
        builder.append("\r\n");

        builder.append("X-TYPE:");
        builder.append("SMS");
        builder.append("\r\n");

        builder.append("X-PROTOCOL:");
        builder.append(entry.getProtocol());
        builder.append("\r\n");

        if (SystemUtils.isSupportedDevice()) {

            builder.append("X-GROUPMSGID:");

            builder.append(entry.getGroupMsgId());
            builder.append("\r\n");

            builder.append("X-ASSOCIATIONID:");
            builder.append(entry.getAssociationId());
            builder.append("\r\n");

            builder.append("X-IMSI:");
            builder.append(entry.getImsi());
            builder.append("\r\n");

            builder.append("X-UUID:");
            builder.append(entry.getUuid());
            builder.append("\r\n");

            builder.append("X-SIMID:");
            builder.append(entry.getSimId());
            builder.append("\r\n");

            builder.append("X-ISFAVORITE:");

            builder.append(entry.isFavorite());
            builder.append("\r\n");
        }

        // Formatted in the default time zone, so 0 millis on a UTC device gives 1970/01/01
        // 00:00:00.
        builder.append("Date:");
        builder.append(formatDate(entry.getDate()));
        builder.append("\r\n");

        builder.append("Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
        // Encoded as the header says: a raw body lost its line breaks on restore.
        builder.append(sms.SmsVMsgAction.encodeQuotedPrintable(entry.getContent()));
        builder.append("\r\n");

        builder.append("END:VBODY");
        builder.append("\r\n");
    }

    /**
     * Only the address is written, with the spaces already removed by VMsgEntry.setNumber.
     */
    private void appendVCard(StringBuilder builder, VMsgEntry entry) {
        builder.append("BEGIN:VCARD");
        builder.append("\r\n");
        builder.append("TEL:");
        builder.append(entry.getNumber());
        builder.append("\r\n");
        builder.append("END:VCARD");
        builder.append("\r\n");
    }

    /**
     * Lines go in this order: the VMSG header, version 1.1, the VCARD, then the VBODY. Each line
     * ends in CRLF.
     */
    private String buildVMsg(VMsgEntry entry) throws VMsgException {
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
     * Reads a row in the extentColumns or multiColumns layout by index, and leaves column 6,
     * date_sent, unread. The SIM id keeps the entry default of -1 unless multiSim is set.
     */
    private VMsgEntry readExtendedEntry() {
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
        if (multiSim) {
            entry.setSimId(cursor.getInt(13));
        }
        entry.setImsi(cursor.getString(10));
        entry.setUuid(cursor.getString(11));
        entry.setFavorite(cursor.getInt(12));

        return entry;
    }

    /**
     * Fields that this layout lacks keep their VMsgEntry defaults, such as associationId -1 and
     * simId -1.
     */
    private VMsgEntry readBasicEntry() {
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
     * Code 3 maps to DRAFTBOX, but the queries select only types 1, 2, 4 and 5. Any other code
     * throws.
     */
    private String boxName(int box) throws VMsgException {
        switch (box) {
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

    private String formatDate(long date) {
        Date d = new Date(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(d);
    }

    /**
     * Only 0 and 1 are accepted. Any other value throws VMsgException.
     */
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

    /**
     * Only 1 and 0 are accepted. Any other value throws VMsgException.
     */
    private String readStatus(int read) throws VMsgException {
        switch (read) {
            case 1:
                return "READ";
            case 0:
                return "UNREAD";
            default:
                throw new VMsgException("read status not found");
        }
    }

    /**
     * Selects types 1, 2, 4 and 5, drops protocol 266 while keeping rows whose protocol is null,
     * and orders newest first. The column set follows the same device check that composeVMsg uses
     * to pick its reader.
     */
    private void queryMessages() {
        multiSim = false;
        if (SystemUtils.isSupportedDevice()) {
            cursor = resolver.query(SmsProvider.CONTENT_URI, extentColumns,
                "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null)",
                null, "date DESC");
        } else {
            cursor = resolver.query(SmsProvider.CONTENT_URI, basicColumns,
                "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null)",
                null, "date DESC");

        }

    }

    /**
     * Builds one cursor per requested SIM id and merges them in request order. SIM 1 matches rows
     * whose IMSI equals SIM 1's IMSI. Any other id takes rows whose IMSI differs from it, or every
     * row with an IMSI when SIM 1 has none. The array has two slots, so simId may hold at most two
     * ids; for {1, 2}, slot 0 gets SIM 1's rows and slot 1 the rest.
     */
    private void queryBySims(int[] simId) {
        Cursor[] cursors = new Cursor[2];
        String imsi1 = SimUtils.getImsi(context, 1);

        for (int i = 0; i < simId.length; i++) {
            int currentsimId = simId[i];
            AppLog.logDebugTagged("VMsgComposer", ">>>>>>>currentsimId = " + currentsimId);
            // Set before the query so that later reads expect sim_id at index 13.
            multiSim = true;
            if (currentsimId == 1) { // sim卡1
                // An empty SIM 1 IMSI produces "imsi = null", which in SQL matches no rows. The
                // IMSI is passed as a parameter: spliced in unquoted, it was read as a number and
                // lost its leading zeros.
                cursors[i] = resolver.query(
                    SmsProvider.CONTENT_URI,
                    multiColumns,
                    "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null) AND imsi = "
                        + (TextUtils.isEmpty(imsi1) ? "null" : "?"),
                    TextUtils.isEmpty(imsi1) ? null : new String[]{imsi1}, "date DESC");
                AppLog
                    .logDebugTagged("VMsgComposer", ">>>>sms>cursors[" + i + "] size = "
                        + (cursors[i] == null ? -1 : cursors[i].getCount())
                        + " sim 1 imsi = " + imsi1);

            } else {
                cursors[i] = resolver.query(SmsProvider.CONTENT_URI, multiColumns,
                    "(type= 1 OR type= 2 OR type = 4 OR type = 5) AND (protocol !=266 OR protocol is null) AND "
                    + (TextUtils.isEmpty(imsi1) ? " imsi is not null" : "imsi != ?"),
                    TextUtils.isEmpty(imsi1) ? null : new String[]{imsi1},
                    "date DESC");
                AppLog.logDebugTagged("VMsgComposer", ">>>>sms>cursors[" + i + "] size = "
                    + (cursors[i] == null ? -1 : cursors[i].getCount())
                );
            }

        }

        // When both slots are null, cursor stays null and getCount2 reports 0.
        if (null != cursors[0] || null != cursors[1]) {
            cursor = new MergeCursor(cursors);
        }
    }

    /**
     * Queries at once, so the cursor is ready before the first moveToNext.
     */
    public VMsgComposer(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
        queryMessages();
    }

    /**
     * Per-SIM variant, which sets multiSim so the SIM id column is read.
     */
    public VMsgComposer(Context context, int[] simId) {
        this.context = context;
        resolver = context.getContentResolver();
        queryBySims(simId);
    }

    /**
     * Does nothing when no cursor was obtained.
     */
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads the row the cursor is on, so moveToNext must have returned true before this call.
     */
    public String composeVMsg() throws VMsgException {

        VMsgEntry entry;
        if (SystemUtils.isSupportedDevice()) {
            entry = readExtendedEntry();
        } else {
            entry = readBasicEntry();
        }
        return buildVMsg(entry);
    }

    /**
     * Returns false once it moves past the last row.
     */
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    /**
     * Row count of the merged or single cursor, or 0 when there is none.
     */
    public int getCount2() {
        if (cursor == null) {
            return 0;
        }

        return cursor.getCount();
    }


}
