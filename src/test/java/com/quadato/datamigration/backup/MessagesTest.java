package com.quadato.datamigration.backup;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.mvp.main.MainBackActivity;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.quadato.datamigration.backup.BackupHost.delete;
import static com.quadato.datamigration.backup.BackupHost.insert;
import static com.quadato.datamigration.backup.BackupHost.rowsOf;

/**
 * Contacts, messages, MMS, call log and calendar: backed up from the record list into a record, cleared, restored
 * as they were, and restored again without duplicates.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private static final String TEXT = "Zeile 1\nligne 2 — 你好";

    @Test
    public void contacts() throws Exception {
        BackupHost.install(80);
        String data = "content://com.android.contacts/data";
        insert("content://com.android.contacts/contacts", "display_name", "Ann Lee");
        insert("content://com.android.contacts/contacts", "display_name", "张三");
        insert(data, "raw_contact_id", 1, "mimetype", "vnd.android.cursor.item/name", "data1", "Ann Lee",
                "data2", "Ann", "data3", "Lee");
        insert(data, "raw_contact_id", 1, "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "10086", "data2", 2);
        insert(data, "raw_contact_id", 2, "mimetype", "vnd.android.cursor.item/name", "data1", "张三", "data2", "三",
                "data3", "张");
        insert(data, "raw_contact_id", 2, "mimetype", "vnd.android.cursor.item/note", "data1", TEXT);
        BackupHost.roundTrip(R.string.contact, () -> {
            delete(data);
            delete("content://com.android.contacts/raw_contacts");
        }, () -> rowsOf(data, "mimetype", "data1"));
    }

    @Test
    public void sms() throws Exception {
        BackupHost.install(80);
        insert("content://sms", "address", "10086", "body", TEXT, "date", 1700000000000L, "type", 1, "read", 1);
        insert("content://sms", "address", "+8613800000000", "body", "", "date", 1700000100000L, "type", 2, "read", 1);
        BackupHost.roundTrip(R.string.sms, () -> delete("content://sms"),
                () -> rowsOf("content://sms", "address", "body", "date", "type", "read"));
    }

    @Test
    public void mmsWithPicture() throws Exception {
        BackupHost.install(80);
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img.png");
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 0, (byte) 0xff};
        Files.write(png.toPath(), picture);
        // A sent message with a picture and a text, and a received one with text only; text columns hold what the
        // platform's PduPersister stores (the encoded bytes as ISO-8859-1 characters).
        insert("content://mms/sent", "m_type", 128, "tr_id", "T1", "v", 18, "ct_t",
                "application/vnd.wap.multipart.related", "sub", iso("Bild 你好"), "sub_cs", 106, "date", 1700000000L,
                "read", 1, "thread_id", 1);
        insert("content://mms/1/addr", "address", "insert-address-token", "type", 137, "charset", 106);
        insert("content://mms/1/addr", "address", "10086", "type", 151, "charset", 106);
        insert("content://mms/1/part", "seq", 0, "ct", "text/plain", "chset", 106, "cid", "<text>", "cl",
                "text.txt", "text", TEXT);
        insert("content://mms/1/part", "seq", 0, "ct", "image/png", "cid", "<img>", "cl", "img.png", "name",
                "img.png", "_data", png.getPath());
        insert("content://mms/inbox", "m_type", 132, "tr_id", "T2", "v", 18, "ct_t", "application/vnd.wap.multipart.mixed",
                "date", 1700000500L, "read", 0, "m_id", "M2", "thread_id", 1);
        insert("content://mms/2/addr", "address", "10086", "type", 137, "charset", 106);
        insert("content://mms/2/addr", "address", "+8613800000000", "type", 151, "charset", 106);
        insert("content://mms/2/part", "seq", 0, "ct", "text/plain", "chset", 106, "cl", "t.txt", "text", "");
        BackupHost.roundTrip(R.string.mms, () -> {
            delete("content://mms");
            delete("content://mms/part");
            delete("content://mms/addr");
            png.delete();
        }, () -> {
            List<String> state = rowsOf("content://mms", "msg_box", "m_type", "sub", "date", "read", "m_id");
            state.addAll(rowsOf("content://mms/addr", "address", "type"));
            state.addAll(rowsOf("content://mms/part", "ct", "cl", "text"));
            for (String file : rowsOf("content://mms/part", "_data")) {
                state.add(file.isEmpty() ? "" : Arrays.toString(BackupHost.bytes(new File(file))));
            }
            return state;
        });
    }

    @Test
    public void callLog() throws Exception {
        BackupHost.install(80);
        String calls = "content://call_log/calls";
        insert(calls, "number", "10086", "name", "Zoë 张三", "date", 1700000000000L, "duration", 30, "type", 1, "new", 0);
        insert(calls, "number", "+8613800000000", "name", "", "date", 1700000100000L, "duration", 0, "type", 3,
                "new", 1);
        BackupHost.roundTrip(R.string.calllog, () -> delete(calls),
                () -> rowsOf(calls, "number", "name", "date", "duration", "type"));
    }

    @Test
    public void calendarRecurringEventWithReminder() throws Exception {
        BackupHost.install(80);
        String events = "content://com.android.calendar/events";
        String reminders = "content://com.android.calendar/reminders";
        insert("content://com.android.calendar/calendars", "account_name", "local", "account_type", "LOCAL",
                "ownerAccount", "local", "calendar_access_level", 700, "name", "Local");
        // The provider shows each event with its calendar's access level.
        insert(events, "calendar_id", 1, "title", "Standup 你好", "description", TEXT, "eventLocation", "",
                "dtstart", 1700000000000L, "duration", "P1800S", "eventTimezone", "UTC", "rrule",
                "FREQ=WEEKLY;BYDAY=MO", "hasAlarm", 1, "allDay", 0, "deleted", 0, "calendar_access_level", 700);
        insert(reminders, "event_id", 1, "minutes", 90, "method", 1);
        insert(events, "calendar_id", 1, "title", "Day off", "dtstart", 1700006400000L, "dtend", 1700092800000L,
                "eventTimezone", "UTC", "hasAlarm", 0, "allDay", 1, "deleted", 0, "calendar_access_level", 700);
        BackupHost.roundTrip(R.string.calendar, () -> {
            delete(events);
            delete(reminders);
        }, () -> {
            List<String> state = rowsOf(events, "title", "description", "dtstart", "dtend", "rrule", "allDay");
            state.addAll(rowsOf(reminders, "minutes", "method"));
            return state;
        });
    }

    /** A calendar file of another app gives its reminder as the standard -PT90M: still 90 minutes before the start. */
    @Test
    public void calendarNegativeTriggerIsMinutesBeforeTheStart() throws Exception {
        BackupHost.install(80);
        String reminders = "content://com.android.calendar/reminders";
        insert("content://com.android.calendar/calendars", "account_name", "local", "account_type", "LOCAL",
                "ownerAccount", "local", "calendar_access_level", 700, "name", "Local");
        insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Standup", "dtstart",
                1700000000000L, "dtend", 1700001800000L, "eventTimezone", "UTC", "hasAlarm", 1, "allDay", 0,
                "deleted", 0, "calendar_access_level", 700);
        insert(reminders, "event_id", 1, "minutes", 90, "method", 1);
        MainBackActivity main = BackupHost.openRecords();
        BackupHost.backUp(main, R.string.calendar);
        ZipFile zip = new ZipFile(new File(BackupHost.backupDir(), BackupHost.backupFiles().get(0)));
        for (Object header : new ArrayList<Object>(zip.getFileHeaders())) {
            FileHeader vcs = (FileHeader) header;
            if (vcs.getFileName().endsWith("calendar.vcs")) {
                String text;
                try (InputStream in = zip.getInputStream(vcs)) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                assertTrue(text.contains("TRIGGER:PT90M"));
                zip.removeFile(vcs);
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(vcs.getFileName());
                parameters.setSourceExternalStream(true);
                zip.addStream(new ByteArrayInputStream(text.replace("TRIGGER:PT90M", "TRIGGER:-PT90M")
                        .getBytes(StandardCharsets.UTF_8)), parameters);
            }
        }
        delete("content://com.android.calendar/events");
        delete(reminders);
        BackupHost.restore(BackupHost.openRecord(main, 0));
        assertEquals(Arrays.asList("90|1"), rowsOf(reminders, "minutes", "method"));
    }

    @Test
    public void recordWithoutOneTypesFolderRestoresTheOthers() throws Exception {
        BackupHost.install(80);
        insert("content://sms", "address", "10086", "body", TEXT, "date", 1700000000000L, "type", 1, "read", 1);
        insert("content://call_log/calls", "number", "10086", "date", 1700000000000L, "duration", 30, "type", 1);
        MainBackActivity main = BackupHost.openRecords();
        BackupHost.backUp(main, R.string.sms, R.string.calllog);
        File record = new File(BackupHost.backupDir(), BackupHost.backupFiles().get(0));
        ZipFile zip = new ZipFile(record);
        for (Object header : new ArrayList<Object>(zip.getFileHeaders())) {
            if (((FileHeader) header).getFileName().contains("/Sms/")) {
                zip.removeFile((FileHeader) header);
            }
        }
        delete("content://sms");
        delete("content://call_log/calls");
        BackupHost.restore(BackupHost.openRecord(main, 0));
        assertEquals(Arrays.asList("10086|30"), rowsOf("content://call_log/calls", "number", "duration"));
        assertEquals(0, rowsOf("content://sms", "body").size());
    }

    private static String iso(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }
}
