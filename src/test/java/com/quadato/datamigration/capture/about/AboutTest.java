package com.quadato.datamigration.capture.about;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.Entry;
import com.quadato.datamigration.ui.PrivacyDialog;
import com.quadato.datamigration.util.MigrationConstants;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The About screen, opened from the entry screen: policy pages, withdrawing consent and the manual update check.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private AboutActivity about;

    private PreferenceFragment fragment;

    @Before
    public void openAbout() throws Exception {
        Host.install();
        Entry.launchInitialised().findViewById(R.id.icon_view).performClick();
        about = Entry.open(AboutActivity.class);
        fragment = (PreferenceFragment) about.getFragmentManager().findFragmentByTag("about_fragment");
    }

    @Test
    public void opensEachPolicyPage() throws Exception {
        String[][] pages = {{"key_user_agreement", "up_0.html"}, {"key_privacy_policy", "pp_0.html"},
                {"key_child_policy", "pcpi_0.html"}};
        for (String[] page : pages) {
            tap(page[0]);
            Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(page[0], shown.isShowing());
            WebView web = find(shown.getWindow().getDecorView(), WebView.class);
            assertEquals("file:////android_asset/" + page[1], shadowOf(web).getLastLoadedUrl());
            app.getAssets().open(page[1]).close();
            shown.dismiss();
        }
    }

    @Test
    public void withdrawingConsentBringsBackThePrivacyDialog() throws Exception {
        tap("key_recall_privacy");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("After you withdraw your consent to the Privacy Policy, Data Migration closes and stops using"
                + " your data. You can read the Privacy Policy again at any time.",
                String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MigrationConstants.isNotifyPermissionGranted(app));
        assertTrue(about.isFinishing());

        Entry.launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
    }

    @Test
    public void manualUpdateCheckFindsNewerVersionOrNone() throws Exception {
        Preference update = fragment.findPreference("update");
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        String foundTitle = app.getString(R.string.mzuc_found_update_s, "9.9");

        latest(installed + 1, "9.9");
        tap("update");
        assertTrue("newer version offered", Host.runUntil(() ->
                app.getString(R.string.mzuc_manual_found_new_version).equals(String.valueOf(update.getSummary()))
                        && alertTitled(foundTitle), 10000));

        latest(installed, "1.0");
        tap("update");
        assertTrue("no newer version", Host.runUntil(() ->
                app.getString(R.string.mzuc_manual_latest_version).equals(String.valueOf(update.getSummary())), 10000));

        // A check that fails shows the version installed, the manifest's.
        latest("unknown", "1.0");
        tap("update");
        assertTrue("current version", Host.runUntil(() ->
                "Current version 10.0.18_u".equals(String.valueOf(update.getSummary())), 10000));
    }

    /** Writes the update stand-in's newest version. */
    private void latest(Object versionCode, String versionName) throws Exception {
        File file = new File(app.getFilesDir(), "mz_update/latest.properties");
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            out.write("versionCode=" + versionCode + "\nversionName=" + versionName + "\n");
        }
    }

    private static boolean alertTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    /** Taps the preference's row in the About list, as a finger would. */
    private void tap(String key) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(key + " not listed");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
