package actions;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import transfer.ActionEvent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The message-like types sent from one phone and restored on the other through their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri DATA = ContactsContract.Data.CONTENT_URI;

    @After
    public void tearDown() {
        TwoPhones.done();
    }

    private static void sms(Context c, int box, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("type", box);
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("date_sent", date);
        v.put("read", 1);
        v.put("locked", 0);
        v.put("protocol", 0);
        c.getContentResolver().insert(SMS, v);
    }

    /**
     * SMS (258): messages with an empty body and a multi-line non-ASCII body holding "END:VBODY" are restored once,
     * also when sent twice, after the receiver made this app the default SMS app.
     */
    @Test
    public void smsSentAndRestoredOnce() throws Exception {
        Context c = TwoPhones.phone(false, "DEVICE-0001");
        sms(c, 1, "+86 138-0000 0000", "Привет,\nзавтра = 10:00\n\nEND:VBODY\nдо встречи ", 1700000000000L);
        sms(c, 2, "10086", "", 1700000100000L);
        sms(c, 1, "Bank", "Code 1234", 1700000200000L);
        String[] cols = {"type", "address", "body", "date", "read", "subject"};
        List<String> sent = TwoPhones.rows(SMS, cols);

        List<ActionEvent> received = TwoPhones.carry(TwoPhones.send(258), false);
        TwoPhones.restore(258, received);
        TwoPhones.restore(258, received);

        assertEquals(c.getPackageName(), Telephony.Sms.getDefaultSmsPackage(c));
        assertEquals(sent, TwoPhones.rows(SMS, cols));
    }

    /** A raw contact with data rows given as mimetype suffix, data1, data2, ... */
    private static void contact(Context c, String[]... rows) {
        Uri raw = c.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put("raw_contact_id", Long.parseLong(raw.getLastPathSegment()));
            v.put("mimetype", "vnd.android.cursor.item/" + row[0]);
            for (int i = 1; i < row.length; i++) {
                v.put("data" + i, row[i]);
            }
            c.getContentResolver().insert(DATA, v);
        }
    }

    /**
     * Contacts (259): a non-ASCII contact with two numbers and a multi-line note, one with an e-mail, and one with a
     * given name only (empty family name, no "null") are restored once, also when sent twice.
     */
    @Test
    public void contactsSentAndRestoredOnce() throws Exception {
        Context c = TwoPhones.phone(false, "DEVICE-0001");
        contact(c, new String[] {"name", "Иван Петров", "Иван", "Петров"},
                new String[] {"phone_v2", "+7 900 123-45-67", "2"}, new String[] {"phone_v2", "84951234567", "3"},
                new String[] {"note", "строка 1\nстрока 2"});
        contact(c, new String[] {"name", "Anna Smith", "Anna", "Smith"},
                new String[] {"email_v2", "anna@example.com", "1"}, new String[] {"phone_v2", "5551234", "2"});
        contact(c, new String[] {"name", "Bob", "Bob"});
        String[] cols = {"mimetype", "data1", "data2", "data3"};
        List<String> sent = TwoPhones.rows(DATA, cols);

        List<ActionEvent> received = TwoPhones.carry(TwoPhones.send(259), false);
        TwoPhones.restore(259, received);
        TwoPhones.restore(259, received);

        assertEquals(sent, TwoPhones.rows(DATA, cols));
    }

    private static void call(Context c, String number, String name, long date, int type, String iso) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("name", name);
        v.put("date", date);
        v.put("duration", 61);
        v.put("type", type);
        v.put("new", 0);
        v.put("countryiso", iso);
        v.put("presentation", 1);
        c.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /**
     * Call log (260): calls with a non-ASCII name, with no name and country, and two at the same time from
     * different numbers are restored once, also when sent twice.
     */
    @Test
    public void callLogSentAndRestoredOnce() throws Exception {
        Context c = TwoPhones.phone(false, "DEVICE-0001");
        call(c, "+8613800000000", "Иван", 1700000000000L, 1, "CN");
        call(c, "10086", null, 1700000100000L, 2, null);
        call(c, "10010", "Bank", 1700000100000L, 3, "CN");
        String[] cols = {"number", "name", "date", "duration", "type", "countryiso", "normalized_number",
                "formatted_number"};
        List<String> sent = TwoPhones.rows(CallLog.Calls.CONTENT_URI, cols);

        List<ActionEvent> received = TwoPhones.carry(TwoPhones.send(260), false);
        TwoPhones.restore(260, received);
        TwoPhones.restore(260, received);

        assertEquals(sent, TwoPhones.rows(CallLog.Calls.CONTENT_URI, cols));
    }

    /** Replaces the first match of regex in the one file the batches bring. */
    private static void spoil(List<ActionEvent> received, String regex, String with) throws Exception {
        Path file = TwoPhones.arriving.get(received.get(0).getItems().get(0));
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Files.write(file, text.replaceFirst(regex, with).getBytes(StandardCharsets.UTF_8));
    }

    /** A malformed message, call or card is skipped and the others are restored. */
    @Test
    public void malformedItemsSkipped() throws Exception {
        Context c = TwoPhones.phone(false, "DEVICE-0001");
        sms(c, 1, "10086", "first", 1700000000000L);
        sms(c, 1, "10010", "second", 1700000100000L);
        List<ActionEvent> received = TwoPhones.carry(TwoPhones.send(258), false);
        spoil(received, "X-BOX:INBOX", "X-BOX:NOWHERE");
        TwoPhones.restore(258, received);
        assertEquals(1, TwoPhones.rows(SMS, "body").size());

        c = TwoPhones.phone(false, "DEVICE-0001");
        call(c, "10086", null, 1700000000000L, 1, "CN");
        call(c, "10010", null, 1700000100000L, 1, "CN");
        received = TwoPhones.carry(TwoPhones.send(260), false);
        spoil(received, "X-DATE:[0-9]+", "X-DATE:soon");
        TwoPhones.restore(260, received);
        assertEquals(1, TwoPhones.rows(CallLog.Calls.CONTENT_URI, "number").size());

        c = TwoPhones.phone(false, "DEVICE-0001");
        contact(c, new String[] {"name", "Anna"}, new String[] {"phone_v2", "5551234", "2"});
        contact(c, new String[] {"name", "Bob"}, new String[] {"phone_v2", "5550000", "2"});
        received = TwoPhones.carry(TwoPhones.send(259), false);
        spoil(received, "END:VCARD", "END:VCARDS");
        TwoPhones.restore(259, received);
        assertEquals(1, TwoPhones.rows(DATA, "data1", "mimetype").stream().filter(r -> r.endsWith("/name")).count());
    }

    /**
     * SMS on Flyme phones: the vendor fields travel too; a SIM id other than 0-2 and a missing UUID no longer
     * stop the restore, and messages already there (by UUID, or by date and address) are not added again.
     */
    @Test
    public void smsOnFlymeKeepsVendorFields() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        sms(c, 1, "10086", "with uuid", 1700000000000L);
        sms(c, 2, "10010", "no uuid", 1700000100000L);
        ContentValues v = new ContentValues();
        v.put("sim_id", 3);
        v.put("uuid", "u-1");
        c.getContentResolver().update(SMS, v, "address=?", new String[] {"10086"});
        v = new ContentValues();
        v.put("sim_id", 7);
        c.getContentResolver().update(SMS, v, "address=?", new String[] {"10010"});
        String[] cols = {"address", "body", "sim_id", "uuid"};
        List<String> sent = TwoPhones.rows(SMS, cols);

        List<ActionEvent> received = TwoPhones.carry(TwoPhones.send(258), true);
        TwoPhones.restore(258, received);
        TwoPhones.restore(258, received);

        assertEquals(sent, TwoPhones.rows(SMS, cols));
    }

    /**
     * Chat-app data (523, Flyme with WeChat installed): the app, its private data and its shared folders are sent
     * and the app is installed on the receiver with them.
     */
    @Test
    public void chatAppSentWithData() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        PackageInfo mm = AppsTest.app("com.tencent.mm", "WeChat", 30000, "one");
        File db = new File(mm.applicationInfo.dataDir, "MicroMsg/EnMicroMsg.db");
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), "чаты".getBytes(StandardCharsets.UTF_8));
        org.robolectric.Shadows.shadowOf(c.getPackageManager()).installPackage(mm);
        File image = TwoPhones.file("Pictures/WeiXin/photo.jpg", 3000);
        byte[] imageBytes = Files.readAllBytes(image.toPath());

        List<ActionEvent> received = TwoPhones.carry(TwoPhones.send(523), true);
        PackageInfo there = AppsTest.app("com.tencent.mm", "WeChat", 1, "two");
        AppsTest.installer(there);
        TwoPhones.restore(523, received);

        assertEquals("com.tencent.mm", TwoPhones.context.getPackageManager().getPackageInfo("com.tencent.mm", 0)
                .packageName);
        assertEquals("чаты", new String(Files.readAllBytes(new File(there.applicationInfo.dataDir,
                "MicroMsg/EnMicroMsg.db").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(imageBytes, Files.readAllBytes(image.toPath()));
    }
}
