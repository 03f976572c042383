package com.quadato.datamigration.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.controll.ActionService;
import com.quadato.datamigration.capture.Entry;
import com.quadato.datamigration.backup.mvp.main.MainBackActivity;
import com.quadato.datamigration.backup.ui.BackupAct;
import com.quadato.datamigration.backup.ui.RecoverAct;
import com.quadato.datamigration.backup.ui.SystemSettingAct;

import flyme.support.v7.widget.MzRecyclerView;
import com.quadato.datamigration.backup.utils.StorageHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the local backup tests (the ActionService bound as the system binds it, free space on
 * storage, a sticky battery broadcast) and the steps a person takes on the backup screens.
 */
public final class BackupHost {

    private BackupHost() {
    }

    /** Host.install(), the bound ActionService, free space, and the battery at the given level. */
    public static void install(int batteryPercent) {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        // The app's storage helper scanned the volumes when the application started, before the host mounted one.
        StorageHelper.getInstance().scanVolumes(app);
        ActionService service = Robolectric.buildService(ActionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActionService.class),
                service.onBind(new Intent(app, ActionService.class)));
        for (File dir : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryPercent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The record list as DataMigrationActivity.openBackupRestore() starts it, its permission dialog allowed. */
    public static MainBackActivity openRecords() throws Exception {
        return openRecords(new Intent("flyme.intent.action.BACKUP_RESTORE")
                .setClass(RuntimeEnvironment.getApplication(), MainBackActivity.class)
                .putExtra("enterFromDataMigration", true));
    }

    /**
     * The record list as the entry screen's backup entry (help_text) opens it. The entry is shown on Flyme up to
     * Android 9 only, so on this host (SDK 35) it is hidden; its tap still goes where it would.
     */
    public static MainBackActivity openRecordsFromEntry() throws Exception {
        View entry = Entry.launchInitialised().findViewById(R.id.help_text);
        org.junit.Assert.assertEquals(View.GONE, entry.getVisibility());
        entry.performClick();
        return openRecords(Entry.started(MainBackActivity.class));
    }

    private static MainBackActivity openRecords(Intent intent) throws Exception {
        MainBackActivity main = Robolectric.buildActivity(MainBackActivity.class, intent).setup().get();
        // Loaded: either the empty hint or the list's footer shows; the permission dialog (asked until allowed
        // once) comes with the first load.
        View empty = main.findViewById(R.id.no_backup_tips);
        View footer = main.findViewById(R.id.footer_view);
        assertTrue(runUntil(() -> empty.getVisibility() == View.VISIBLE || footer.getVisibility() == View.VISIBLE,
                5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return main;
    }

    /** The rows of the record list, laid out, once the list has loaded its records. */
    public static RecyclerView records(MainBackActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        runUntil(() -> list.getAdapter().getItemCount() > 0, 5000);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Taps "back up" on the record list; the backup screen once it has counted the data. */
    public static BackupAct openBackup(MainBackActivity main) throws Exception {
        main.findViewById(R.id.backup_button).performClick();
        BackupAct backup = next(main, BackupAct.class);
        String loading = backup.getString(R.string.downloading);
        assertTrue(runUntil(() -> row(backup, R.string.system_setting).findViewById(R.id.old_phone_message_checkbox)
                .isClickable() && !text(row(backup, R.string.app_data), R.id.old_phone_message_size_item)
                .equals(loading), 10000));
        runUntil(() -> false, 300);
        return backup;
    }

    /** Checks the rows with the given labels and unchecks the others, tapping the rows. */
    public static void select(Activity screen, int... labels) throws Exception {
        for (View row : rows(screen)) {
            CheckBox box = row.findViewById(R.id.old_phone_message_checkbox);
            boolean wanted = false;
            for (int label : labels) {
                wanted |= text(row, R.id.old_phone_message_item).equals(screen.getString(label));
            }
            if (box.isChecked() != wanted) {
                row.performClick();
            }
        }
        runUntil(() -> false, 200);
    }

    /**
     * Picks the given system settings (7 Wi-Fi, 8 sound, 9 display, 10 alarms, 11 bookmarks) on the picker the
     * settings row opens, and hands the picker's answer back to the backup screen.
     */
    public static void pickSettings(BackupAct backup, Integer... wanted) throws Exception {
        View settings = row(backup, R.string.system_setting);
        if (!((CheckBox) settings.findViewById(R.id.old_phone_message_checkbox)).isChecked()) {
            settings.performClick();
        }
        settings.findViewById(R.id.content_view).performClick();
        List<Integer> offered = shadowOf(backup).peekNextStartedActivityForResult().intent
                .getIntegerArrayListExtra("system_setting");
        pick(backup, SystemSettingAct.class, R.id.action_ok, i -> Arrays.asList(wanted).contains(offered.get(i)));
    }

    /**
     * On the picker the backup screen has just opened (settings, apps), checks the rows wanted says and no
     * others, confirms with the action mode's menu item, and hands the answer back to the backup screen.
     */
    public static <T extends Activity> T pick(BackupAct backup, Class<T> type, int ok,
                                              java.util.function.IntPredicate wanted) throws Exception {
        Intent intent = shadowOf(backup).getNextStartedActivityForResult().intent;
        T picker = Robolectric.buildActivity(type, intent).setup().visible().get();
        runUntil(() -> false, 200);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (wanted.test(i) != ((MzRecyclerView) list).C0(i)) {
                list.getChildAt(i).performClick();
            }
        }
        ActionMode mode = field(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(ok, 0);
        shadowOf(backup).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        runUntil(() -> false, 200);
        return picker;
    }

    /** Taps the action button of a backup screen and waits until it returns its record. */
    public static void backUp(BackupAct backup) throws Exception {
        backup.findViewById(R.id.action_button).performClick();
        assertTrue(runUntil(() -> shadowOf(backup).getResultCode() == 200, 30000));
    }

    /** Backs up the given rows from the record list and hands the result back to it. */
    public static void backUp(MainBackActivity main, int... labels) throws Exception {
        BackupAct backup = openBackup(main);
        select(backup, labels);
        backUp(backup);
        shadowOf(main).receiveResult(new Intent(main, BackupAct.class), 200, shadowOf(backup).getResultIntent());
        backup.finish();
    }

    /**
     * One type's round trip from the record list: what state() shows is backed up under the row label, cleared
     * by clear, restored, and restored once more; both restores must show the same state as before.
     */
    public static void roundTrip(int label, Runnable clear, java.util.function.Supplier<Object> state)
            throws Exception {
        roundTrip(backup -> select(backup, label), clear, state);
    }

    /** The same for the system settings the picker is given (7 Wi-Fi, 8 sound, 9 display, 10 alarms, 11 bookmarks). */
    public static void roundTripSettings(int setting, Runnable clear, java.util.function.Supplier<Object> state)
            throws Exception {
        roundTrip(backup -> {
            select(backup, R.string.system_setting);
            pickSettings(backup, setting);
        }, clear, state);
    }

    /** A step on the backup screen that may throw. */
    public interface Choice {
        void choose(BackupAct backup) throws Exception;
    }

    public static void roundTrip(Choice choice, Runnable clear, java.util.function.Supplier<Object> state)
            throws Exception {
        Object before = state.get();
        MainBackActivity main = openRecords();
        BackupAct backup = openBackup(main);
        choice.choose(backup);
        backUp(backup);
        shadowOf(main).receiveResult(new Intent(main, BackupAct.class), 200, shadowOf(backup).getResultIntent());
        clear.run();
        org.junit.Assert.assertNotEquals(before, state.get());
        RecoverAct recover = openRecord(main, 0);
        restore(recover);
        org.junit.Assert.assertEquals(recover.getString(R.string.complete_success), resultTitle(recover));
        org.junit.Assert.assertEquals(before, state.get());
        restore(openRecord(main, 0));
        org.junit.Assert.assertEquals(before, state.get());
    }

    /** Taps a record of the list; its restore screen. */
    public static RecoverAct openRecord(MainBackActivity main, int position) throws Exception {
        records(main).getChildAt(position).performClick();
        RecoverAct recover = next(main, RecoverAct.class);
        runUntil(() -> false, 300);
        return recover;
    }

    /** Taps "restore" and waits until the screen says it is done. */
    public static void restore(RecoverAct recover) throws Exception {
        recover.findViewById(R.id.action_button).performClick();
        String done = recover.getString(R.string.complete);
        assertTrue(runUntil(() -> text(recover.getWindow().getDecorView(), R.id.action_button).equals(done), 30000));
    }

    /** The result title a finished backup or restore shows above its rows ("Completed", "Not completed"). */
    public static String resultTitle(Activity screen) {
        return text(screen.findViewById(R.id.transmitting_top_layout), R.id.title);
    }

    /** Starts the activity the given one asked for and returns it set up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The data-type rows a backup or restore screen shows. */
    public static List<View> rows(Activity screen) {
        List<View> rows = new ArrayList<>();
        collect(screen.findViewById(R.id.content_layout), rows);
        return rows;
    }

    private static void collect(View view, List<View> rows) {
        if (view.getId() == R.id.row_old_phone_message_layout && view.getVisibility() == View.VISIBLE) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    public static View row(Activity screen, int label) {
        for (View row : rows(screen)) {
            if (text(row, R.id.old_phone_message_item).equals(screen.getString(label))) {
                return row;
            }
        }
        return null;
    }

    /** A field of a view or screen the test cannot reach otherwise (the list's running action mode). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Row i of the list the latest bottom dialog shows. */
    public static View listDialogRow(int i) {
        List<View> rows = new ArrayList<>();
        textViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rows);
        return rows.get(i);
    }

    private static void textViews(View view, List<View> out) {
        if (view instanceof TextView && view.hasOnClickListeners()) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the latest dialog's message. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /**
     * An installer session whose commit waits for the installer stand-in (Robolectric's answers at once, without
     * a status or session id). Tests that install give it in {@code @Config(shadows = ...)}.
     */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        volatile IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    /** The system's package installer while it is given work (see {@link #installer}); run by runUntil. */
    private static Runnable installer;

    /**
     * Stand-in for the system's package installer: each session the app commits installs the next of the given
     * packages (the installer stand-in cannot read the APK: Robolectric's session drops the bytes, so the test
     * gives the packages in the order the restore installs them) with an empty data folder, and answers the
     * session's status receiver as the installer does, with the status and the session id. With no package
     * left, the session fails.
     */
    public static void installer(PackageInfo... packages) {
        java.util.Deque<PackageInfo> next = new java.util.ArrayDeque<>(Arrays.asList(packages));
        java.util.Set<Integer> answered = new java.util.HashSet<>();
        Application app = RuntimeEnvironment.getApplication();
        PackageInstaller packageInstaller = app.getPackageManager().getPackageInstaller();
        installer = () -> {
            try {
                java.util.Map<Integer, PackageInstaller.Session> sessions = new java.util.HashMap<>(
                        field(shadowOf(packageInstaller), "sessions"));
                for (java.util.Map.Entry<Integer, PackageInstaller.Session> session : sessions.entrySet()) {
                    IntentSender status = ((InstallerSession) org.robolectric.shadow.api.Shadow.extract(
                            session.getValue())).committed;
                    if (status == null || !answered.add(session.getKey())) {
                        continue;
                    }
                    PackageInfo info = next.poll();
                    if (info != null) {
                        new File(info.applicationInfo.dataDir).mkdirs();
                        shadowOf(app.getPackageManager()).installPackage(info);
                    }
                    status.sendIntent(app, 0, new Intent()
                            .putExtra(PackageInstaller.EXTRA_STATUS, info != null
                                    ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getKey()), null, null);
                }
            } catch (Exception e) {
                // A session being made on the app's thread: looked at again on the next turn.
            }
        };
    }

    /**
     * Like Host.runUntil, but the main looper's clock moves with real time, so the screens' delayed messages
     * (the 500 ms start and result messages) come due.
     */
    public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (installer != null) {
                installer.run();
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static Uri insert(String uri, Object... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) {
                values.put((String) keyValues[i], ((Number) v).longValue());
            } else {
                values.put((String) keyValues[i], v == null ? null : v.toString());
            }
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
    }

    public static int delete(String uri) {
        return RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse(uri), null, null);
    }

    /** The given columns of every row, one "a|b|c" string per row, sorted. */
    public static List<String> rowsOf(String uri, String... columns) {
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), columns,
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // An empty text and none look alike on the phone.
                    row.append(i == 0 ? "" : "|").append(c.isNull(i) ? "" : c.getString(i));
                }
                out.add(row.toString());
            }
        }
        out.sort(null);
        return out;
    }

    /** The backup folder on the primary volume (Android 11 and later keep it under Download). */
    public static File backupDir() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/backup");
    }

    public static byte[] bytes(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    public static List<String> backupFiles() {
        String[] names = backupDir().list();
        List<String> list = new ArrayList<>(names == null ? Arrays.asList() : Arrays.asList(names));
        list.sort(null);
        return list;
    }
}
