package com.quadato.datamigration.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.meizu.mstore.AidlCommonService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app store: installs package com.meizu.mstore with its AIDL service (the stand-in in
 * stubs/), answers binds to it with the stand-in's binder, and gives the stand-in its list of apps.
 */
final class AppStore {

    private AppStore() {
    }

    /** Installs the store offering the apps of the given JSON array. */
    static void install(String appsJson) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.meizu.mstore";
        store.setLongVersionCode(6009000);
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, AidlCommonService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(AidlCommonService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AidlCommonService.ACTION).setComponent(service), service, AidlCommonService.newBinder(app));
        File dir = new File(app.getFilesDir(), "appstore");
        dir.mkdirs();
        try (Writer out = new FileWriter(new File(dir, "apps.json"))) {
            out.write(appsJson);
        }
    }

    /** The requests the store has had, one JSON object a line. */
    static String requests() throws IOException {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "appstore/requests.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
    }
}
