package com.quadato.datamigration.capture;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import com.quadato.datamigration.MigrationApplication;
import com.quadato.datamigration.R;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.ui.PrivacyDialog;
import com.quadato.datamigration.util.MigrationConstants;

import host.Host;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app comes up on its entry screen, asks for privacy consent on the first run and unlocks its
 * buttons once every permission is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
    }

    @Test
    public void appStartsOnEntryScreen() {
        DataMigrationActivity activity = Entry.launch().get();

        assertTrue(app instanceof MigrationApplication);
        assertNotNull("Rx error handler", RxJavaPlugins.getErrorHandler());
        assertEquals(app.getString(R.string.data_migration_flyme_default),
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.primary_button).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstRunAsksForConsent() throws Exception {
        DataMigrationActivity declined = Entry.launch().get();
        privacyDialog().findViewById(R.id.exit_application).performClick();
        assertTrue(declined.isFinishing());
        assertFalse(MigrationConstants.isNotifyPermissionGranted(app));

        DataMigrationActivity accepted = Entry.launch().get();
        Dialog dialog = privacyDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.content_text)).getText().toString()
                .contains("Please read the Privacy Policy before you go on."));
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MigrationConstants.isNotifyPermissionGranted(app));
        assertNotNull("permissions requested", shadowOf(accepted).getLastRequestedPermission());
        assertNotNull(Entry.awaitStarted(DataMigrationService.class));
    }

    @Test
    public void laterRunUnlocksButtonsOnceAllPermissionsAreGranted() throws Exception {
        MigrationConstants.setNotifyPermission(app, true);
        DataMigrationActivity activity = Entry.launch().get();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof PrivacyDialog);
        Button primary = activity.findViewById(R.id.primary_button);
        assertFalse(primary.isClickable());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(primary.isClickable());
    }

    private static Dialog privacyDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("privacy dialog shown", dialog instanceof PrivacyDialog && dialog.isShowing());
        return dialog;
    }
}
