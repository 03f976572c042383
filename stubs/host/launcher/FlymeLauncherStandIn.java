/*
 * Host stand-in for the Flyme launcher (com.meizu.flyme.launcher), which the apps type asks for its
 * home-screen layout by broadcast: on "com.meizu.flyme.local.backup" it writes its layout as
 * launcher_backup.json into the "backuppath" folder; on "com.meizu.flyme.local.restore" it takes
 * the layout file named by "restorepath" and answers "com.meizu.flyme.local.restore.finished".
 * The start (or a test) registers it with register(context, layout).
 */
package host.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FlymeLauncherStandIn extends BroadcastReceiver {
    /** The launcher's layout, as JSON: what it writes on backup, and what it took on restore. */
    public volatile String layout;

    public FlymeLauncherStandIn(String layout) {
        this.layout = layout;
    }

    public static FlymeLauncherStandIn register(Context context, String layout) {
        FlymeLauncherStandIn standIn = new FlymeLauncherStandIn(layout);
        IntentFilter filter = new IntentFilter("com.meizu.flyme.local.backup");
        filter.addAction("com.meizu.flyme.local.restore");
        context.getApplicationContext().registerReceiver(standIn, filter);
        return standIn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("com.meizu.flyme.local.backup".equals(intent.getAction())) {
                String folder = intent.getStringExtra("backuppath");
                if (folder != null && layout != null) {
                    File file = new File(folder, "launcher_backup.json");
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), layout.getBytes(StandardCharsets.UTF_8));
                }
            } else if ("com.meizu.flyme.local.restore".equals(intent.getAction())) {
                String path = intent.getStringExtra("restorepath");
                if (path != null && new File(path).isFile()) {
                    layout = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
                }
                context.sendBroadcast(new Intent("com.meizu.flyme.local.restore.finished"));
            }
        } catch (IOException e) {
            // The launcher answers a restore even when it could not read the layout.
            context.sendBroadcast(new Intent("com.meizu.flyme.local.restore.finished"));
        }
    }
}
