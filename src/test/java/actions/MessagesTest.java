package actions;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import transfer.ActionEvent;

import static org.junit.Assert.assertEquals;

/**
 * Issue 7: the message-like types sent from one phone and restored on the other through their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final Uri SMS = Uri.parse("content://sms");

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
        String[] cols = {"type", "address", "body", "date", "read"};
        List<String> sent = TwoPhones.rows(SMS, cols);

        List<ActionEvent> received = TwoPhones.carry(TwoPhones.send(258), false);
        TwoPhones.restore(258, received);
        TwoPhones.restore(258, received);

        assertEquals(c.getPackageName(), Telephony.Sms.getDefaultSmsPackage(c));
        assertEquals(sent, TwoPhones.rows(SMS, cols));
    }
}
