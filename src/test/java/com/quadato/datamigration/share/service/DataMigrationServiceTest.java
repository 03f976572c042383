package com.quadato.datamigration.share.service;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.quadato.datamigration.data.ActionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import app.migration.MigrationConfig;
import app.wlan.WlanProtocol;
import host.Host;
import transfer.TransferManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The migration service's own steps around a share: its end, and the service's create and destroy. */
@RunWith(RobolectricTestRunner.class)
public class DataMigrationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
        freshSingletons();
    }

    /** Robolectric keeps the app's singletons from one test (and test class) to the next. */
    @After
    public void freshSingletons() {
        ReflectionHelpers.setStaticField(ActionManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(TransferManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MigrationConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(WlanProtocol.class, "instance", null);
    }

    /** The share of the app alone, every other action paused for it, ends well: the migration is finished, not paused. */
    @Test
    public void shareEndSettlesPausedActions() {
        DataMigrationService service = Robolectric.buildService(DataMigrationService.class).create().get();
        MigrationConfig.getInstance(app).setRole(1);
        ActionManager actions = ActionManager.getInstance(app);
        actions.addActionByType(260, false);
        actions.pauseAllActions();
        Handler handler = ReflectionHelpers.getField(service, "serviceHandler");
        handler.obtainMessage(17, 200, -1).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, actions.getStatus());
    }

    /** The country-code observer that create registers is gone once the service is destroyed. */
    @Test
    public void destroyUnregistersTheCountryCodeObserver() {
        ServiceController<DataMigrationService> service = Robolectric.buildService(DataMigrationService.class).create();
        Uri countryCode = Settings.Global.getUriFor("wifi_country_code");
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(countryCode).size());
        service.destroy();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(countryCode).size());
    }
}
