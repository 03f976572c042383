package com.quadato.datamigration.data.sms.defaultApp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Telephony;

import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.ui.ActionReceiveActivity;

import app.migration.MigrationConfig;
import host.Host;
import transfer.MigrationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The default-SMS switch of an SMS restore, from the receiver's screen: the restore asks for this app as default
 * SMS app, the system grants it (the manifest's SMS parts make the app eligible), the messages are restored, and
 * the exit switches the default back to the phone's own messaging app.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultSmsSwitchTest {

    @Test
    public void smsRestoreSwitchesToThisAppAndBack() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        DefaultSmsHost.install(app);
        MigrationConfig.getInstance(app).setRole(1);
        DataMigrationService service = Robolectric.buildService(DataMigrationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataMigrationService.class), service.onBind(null));
        ActionReceiveActivity screen = Robolectric.buildActivity(ActionReceiveActivity.class).setup().get();

        // the sender's list names the messages: the receiver's SMS action starts and asks
        ActionBase sms = ActionManager.getInstance(app).addActionByType(258, true);
        ShadowActivity.IntentForResult[] ask = new ShadowActivity.IntentForResult[1];
        assertTrue(Host.runUntil(() -> (ask[0] = shadowOf(screen).getNextStartedActivityForResult()) != null, 10000));
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask[0].intent.getAction());
        assertTrue(DefaultSmsHost.answer(app, ask[0].intent));
        assertEquals(app.getPackageName(), Telephony.Sms.getDefaultSmsPackage(app));
        shadowOf(screen).receiveResult(ask[0].intent, Activity.RESULT_OK, null);

        // the messages arrive and are restored
        File file = new File(Environment.getExternalStorageDirectory(), "Download/DataMigration/Sms/sms.vmsg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("BEGIN:VMSG\r\nVERSION:1.1\r\nBEGIN:VCARD\r\nTEL:10086\r\nEND:VCARD\r\n"
                + "BEGIN:VBODY\r\nX-BOX:INBOX\r\nX-READ:READ\r\nX-LOCKED:UNLOCKED\r\nX-TYPE:SMS\r\nX-PROTOCOL:0\r\n"
                + "Date:2024/05/06 07:08:09\r\nSubject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Hello\r\n"
                + "END:VBODY\r\nEND:VMSG\r\n").getBytes(StandardCharsets.UTF_8));
        MigrationItem item = new MigrationItem();
        item.type = 258;
        item.folder = "Download/DataMigration/Sms";
        item.fileName = "sms.vmsg";
        sms.postFile(item);
        assertTrue(Host.runUntil(() -> count(app) == 1, 10000));

        // leaving the migration switches the default back
        Intent exit = new Intent("com.quadato.datamigration.ACTION_START_MIGRATION").putExtra("extra_event", 1);
        Activity entry = Robolectric.buildActivity(DataMigrationActivity.class, exit).create().get();
        ShadowActivity.IntentForResult back = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(DefaultSmsHost.STOCK, back.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertTrue(DefaultSmsHost.answer(app, back.intent));
        assertEquals(DefaultSmsHost.STOCK, Telephony.Sms.getDefaultSmsPackage(app));
    }

    private static int count(Application app) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "body = 'Hello'", null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }
}
