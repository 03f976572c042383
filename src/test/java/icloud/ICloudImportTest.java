package icloud;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.ICloudLoadDataActivity;
import com.quadato.datamigration.capture.ICloudLoginCodeActivity;
import com.quadato.datamigration.capture.ReceiverSelectActivity;
import com.quadato.datamigration.ui.CompleteRecommendActivity;

import host.Host;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The import from an iCloud account, from the entry screen's "receive" and the iCloud button, on a
 * Meizu phone, against the iCloud stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudImportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ICloudHost host;

    @Before
    public void setUp() throws Exception {
        host = new ICloudHost(folder.getRoot());
    }

    @After
    public void tearDown() {
        host.stop();
        RxJavaPlugins.reset();
    }

    /** Entry → receive → iCloud → next: the sign-in screen with the account typed in. */
    private Activity logInScreen(String password) throws Exception {
        Activity entry = host.launch();
        assertTrue(entry.findViewById(R.id.secondary_button).isShown());
        entry.findViewById(R.id.secondary_button).performClick();
        Activity select = host.next(entry);
        assertTrue(select instanceof ReceiverSelectActivity);
        select.findViewById(R.id.introduce).performClick();
        Activity intro = host.next(select);
        intro.findViewById(R.id.next_step_btn).performClick();
        Activity login = host.next(intro);
        ((TextView) login.findViewById(R.id.log_in_account_input)).setText(ICloudHost.ACCOUNT);
        ((TextView) login.findViewById(R.id.password_input)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private Activity codeScreen() throws Exception {
        Activity code = host.next(logInScreen(ICloudHost.PASSWORD));
        assertTrue(Host.runUntil(() -> host.lastCode() != null, 20000));
        return code;
    }

    /** Types the code into the code screen and submits it. */
    private static void submit(Activity code, String text) {
        ((TextView) code.findViewById(R.id.code_input_layout)).setText(text.substring(text.indexOf(' ') + 1));
        code.findViewById(R.id.submit).performClick();
    }

    /** Signed in and verified: the load screen once both lists are loaded. */
    private Activity loadScreen() throws Exception {
        Activity code = codeScreen();
        submit(code, host.lastCode());
        Activity load = host.next(code);
        assertTrue(Host.runUntil(load.findViewById(R.id.next)::isEnabled, 30000));
        return load;
    }

    private static int count(Activity a, String table, String where) {
        try (Cursor c = a.getContentResolver().query(Uri.parse("content://com.android.contacts/" + table),
                null, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void signInRefusesAWrongPasswordThenAsksForTheCode() throws Exception {
        Activity login = logInScreen("wrong");
        TextView error = login.findViewById(R.id.log_in_tv_password_error);
        assertTrue(Host.runUntil(() -> error.getText().length() > 0, 20000));
        assertEquals(login.getString(R.string.account_login_error), error.getText().toString());

        ((TextView) login.findViewById(R.id.password_input)).setText(ICloudHost.PASSWORD);
        login.findViewById(R.id.login).performClick();
        assertTrue(host.next(login) instanceof ICloudLoginCodeActivity);
    }

    /** Wrong code, resend after the countdown, then the switch to a trusted device's code. */
    @Test
    public void codeScreenRefusesAWrongCodeResendsAndTakesATrustedDeviceCode() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        Activity code = codeScreen();
        assertTrue(host.lastCode().startsWith("sms "));
        submit(code, host.lastCode().endsWith("000000") ? "111111" : "000000");
        TextView tips = code.findViewById(R.id.tips);
        assertTrue(Host.runUntil(() -> tips.getText().toString().equals(code.getString(R.string.verify_code_error)), 20000));

        TextView resend = code.findViewById(R.id.resent_verification_code);
        assertTrue(Host.runUntil(() -> tick(clock) && resend.isEnabled(), 20000));
        host.codeFile().delete();
        resend.performClick();
        assertTrue(Host.runUntil(() -> host.lastCode() != null, 20000));
        assertTrue(host.lastCode().startsWith("sms "));

        TextView change = code.findViewById(R.id.change_verify_method);
        assertTrue(Host.runUntil(() -> tick(clock) && change.isEnabled(), 20000));
        host.codeFile().delete();
        change.performClick();
        assertTrue(Host.runUntil(() -> host.lastCode() != null, 20000));
        assertTrue(host.lastCode().startsWith("device "));
        submit(code, host.lastCode());
        assertTrue(host.next(code) instanceof ICloudLoadDataActivity);
    }

    /** One second of the countdown's clock. */
    private static boolean tick(TestScheduler clock) {
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        return true;
    }

    @Test
    public void loadScreenListsContactsAndPhotosAndDownloadsThem() throws Exception {
        Activity load = loadScreen();
        RecyclerView list = load.findViewById(R.id.data_item_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(load.getString(R.string.count_item, "2"),
                ((TextView) list.getChildAt(1).findViewById(R.id.action_count)).getText().toString());

        load.findViewById(R.id.next).performClick();
        Activity complete = host.next(load);
        assertTrue(complete instanceof CompleteRecommendActivity);
        assertEquals("1MB downloaded from iCloud", ((TextView) complete.findViewById(R.id.file_size)).getText().toString());
        assertEquals(2, count(load, "raw_contacts", "account_name = 'DeviceOnly'"));
        assertEquals(2, count(load, "data", "data1 IN ('5550101', '5550102')"));
        File pics = new File(Environment.getExternalStorageDirectory(), "Download/iCloudPic");
        assertEquals(1000, new File(pics, "a.jpg").length());
        assertEquals(2000, new File(pics, "b.jpg").length());
        host.indexSharedStorage(Environment.getExternalStorageDirectory());
        try (Cursor c = load.getContentResolver().query(Uri.parse("content://media/external/images/media"),
                new String[] {"_display_name", "_size", "mime_type", "bucket_display_name"}, null, null, "_display_name")) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("b.jpg|2000|image/jpeg|iCloudPic", c.getString(0) + "|" + c.getLong(1) + "|" + c.getString(2) + "|" + c.getString(3));
        }
    }

    /** Contacts deselected, photos only; a photo the server fails to give is fetched on retry. */
    @Test
    public void onlyTheSelectedItemDownloadsAndAFailedDownloadIsRetried() throws Exception {
        Activity load = loadScreen();
        RecyclerView list = load.findViewById(R.id.data_item_list);
        list.getChildAt(0).performClick();
        assertTrue(Host.runUntil(() -> !((CheckBox) list.getChildAt(0).findViewById(R.id.item_checkbox)).isChecked(), 5000));
        File photo = new File(host.data, "accounts/" + ICloudHost.ACCOUNT + "/photos/b.jpg");
        File aside = new File(host.data, "b.jpg");
        assertTrue(photo.renameTo(aside));
        TextView next = load.findViewById(R.id.next);
        next.performClick();
        assertTrue(Host.runUntil(() -> next.getText().toString().equals(load.getString(R.string.icloud_ui_button_get_other_part)), 30000));

        assertTrue(aside.renameTo(photo));
        next.performClick();
        Activity complete = host.next(load);
        assertEquals("3KB downloaded from iCloud", ((TextView) complete.findViewById(R.id.file_size)).getText().toString());
        assertEquals(2000, new File(Environment.getExternalStorageDirectory(), "Download/iCloudPic/b.jpg").length());
        assertEquals(0, count(load, "raw_contacts", null));
    }
}
