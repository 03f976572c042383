/*
 * Host stand-in for three Flyme apps the system-settings migration talks to by broadcast: the mail
 * app (com.android.email), the input method (com.meizu.flyme.input) and the account app
 * (com.meizu.account). Each keeps its settings in one file under a folder of the host's choosing;
 * on "backup" it copies that file into the "backuppath" folder the migration names and answers
 * with its finish broadcast, on "restore" it takes the file back from "restorepath" and answers
 * likewise. The start (or a test) registers it with register(context, folder).
 */
package host.settingsapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SettingsAppsStandIn extends BroadcastReceiver {

    /**
     * One app: its package, its four broadcast actions and the name of its settings file.
     */
    private static final String[][] APPS = {
            {"com.android.email", "com.meizu.datamigration.email_backup", "com.meizu.datamigration.email_restore",
                    "com.meizu.datamigration.email_backup_finish", "com.meizu.datamigration.email_restore_finish",
                    "email_backup.json"},
            {"com.meizu.flyme.input", "com.meizu.flyme.input.local.backup", "com.meizu.flyme.input.local.restore",
                    "com.meizu.flyme.input.local.backup_finish", "com.meizu.flyme.input.local.restore_finish",
                    "input_backup.zip"},
            {"com.meizu.account", "com.meizu.account.local.backup", "com.meizu.account.local.restore",
                    "com.meizu.account.local.backup_finish", "com.meizu.account.local.restore_finish",
                    "mz_backup_account.xml"},
    };

    private final File dataDir;

    public SettingsAppsStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Registers the stand-in for all backup and restore actions; each app's settings file lives at
     * dataDir/package/file name.
     */
    public static SettingsAppsStandIn register(Context context, File dataDir) {
        SettingsAppsStandIn standIn = new SettingsAppsStandIn(dataDir);
        IntentFilter filter = new IntentFilter();
        for (String[] app : APPS) {
            filter.addAction(app[1]);
            filter.addAction(app[2]);
        }
        context.getApplicationContext().registerReceiver(standIn, filter);
        return standIn;
    }

    /**
     * The settings file of an app.
     */
    public File settingsFile(String packageName) {
        for (String[] app : APPS) {
            if (app[0].equals(packageName)) {
                return new File(new File(dataDir, app[0]), app[5]);
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        for (String[] app : APPS) {
            File own = new File(new File(dataDir, app[0]), app[5]);
            try {
                if (app[1].equals(action)) {
                    File target = inFolder(intent.getStringExtra("backuppath"), app[5]);
                    if (target != null && own.isFile()) {
                        target.getParentFile().mkdirs();
                        Files.copy(own.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    context.sendBroadcast(new Intent(app[3]));
                    return;
                }
                if (app[2].equals(action)) {
                    File source = inFolder(intent.getStringExtra("restorepath"), app[5]);
                    if (source != null && source.isFile()) {
                        own.getParentFile().mkdirs();
                        Files.copy(source.toPath(), own.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    context.sendBroadcast(new Intent(app[4]));
                    return;
                }
            } catch (IOException e) {
                // The app answers even when the copy failed, as the real apps do.
                context.sendBroadcast(new Intent(app1Finish(app, action)));
                return;
            }
        }
    }

    private static String app1Finish(String[] app, String action) {
        return app[1].equals(action) ? app[3] : app[4];
    }

    /**
     * The path is a folder (the file name is added) or the file itself.
     */
    private static File inFolder(String path, String fileName) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isDirectory() || !file.getName().equals(fileName) ? new File(file, fileName) : file;
    }
}
