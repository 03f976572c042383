/*
 * Runs a bound service that turns on a WPA2-PSK Wi-Fi hotspot with caller-supplied credentials,
 * choosing the 5 GHz or 2.4 GHz band, and reports the outcome to in-process listeners through the
 * local broadcast local_action_wlan_ap: 3 when the hotspot comes up, 2 when a started hotspot goes
 * away or times out, 4 on failure. A caller binds, calls setCredentials, then
 * registerStateReceiver, which starts the hotspot if it is off. apState moves from 1 to 2 in
 * startAp, from 2 to 3 in the receiver, and back to 1 on loss, failure, timeout or a band change.
 */
package com.quadato.datamigration.share.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.migration.MigrationConfig;
import app.wlan.WlanProtocol;

import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.ReflectUtils;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.WifiManagerUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class WlanApService extends Service {
    private WifiManagerUtil hotspotManager;
    private WifiManager wifiManager;
    private String ssid;
    private String preSharedKey;
    private WifiConfiguration apConfig;
    /**
     * Replaced in onCreate by shouldUse5GHz and in changeApChannel, so this initializer never
     * decides the band.
     */
    private boolean use5GHz = true;

    /**
     * A single instance, so unregisterReceiver gets the same object that was registered.
     */
    private WifiStateReceiver stateReceiver = new WifiStateReceiver();

    /**
     * Only the hotspot state action is acted on; connectivity and Wi-Fi state actions registered
     * for role 0 are logged and ignored. Enabled with apState 2 means the requested hotspot is up;
     * enabled with apState 1 means it is up without a pending start, so it is turned off, and the
     * resulting disabled broadcast with apState 1 calls startAp.
     */
    class WifiStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MzLog.debugWithTag("WlanApService", " action is "+action);
            if (action==null) {
                return;
            }
            if (WifiManagerUtil.wifiApStateChangedAction.equals(action)) {
                int state = intent.getIntExtra(WifiManagerUtil.extraWifiState, -1);
                MzLog.debugWithTag("WlanApService", " state " + state+" mApState "+apState+ " mUseFrq5GHz "+use5GHz);
                // A missing state extra counts as failure: listeners get 4 and apState returns to
                // 1, with no automatic retry here.
                if (state == -1 || state == WifiManagerUtil.wifiApStateFailed) {
                    sendApState(4);
                    if (apState != 1) {
                        apState = 1;
                    }
                } else {
                    if (state == WifiManagerUtil.wifiApStateEnabled) {
                        if (apState == 1) {
                            hotspotManager.setWifiApEnabled(null,false);
                        } else if(apState == 2) {
                            // Reaching 3 cancels the 60-second monitor so it cannot later report a
                            // timeout for a working hotspot.
                            apState = 3;
                            sendApState(3);
                            disposeMonitor();
                        }
                    } else if (state == WifiManagerUtil.wifiApStateDisabled) {
                        if (apState == 1) {
                            // startAp runs on a computation thread rather than inside onReceive on
                            // the main thread.
                            Observable.just(1).observeOn(Schedulers.computation()).subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer s) throws Exception {
                                    startAp();
                                }
                            });
                        } else if (apState == 2 || apState == 3) {
                            MzLog.debugWithTag("WlanApService", "notify NETWORK_VIEW_MODE_EXPIRED");
                            // A hotspot that was starting or up has gone away: listeners get 2 and
                            // apState 1 lets a later startAp proceed.
                            sendApState(2);
                            apState = 1;
                        }
                    }
                }
            }
        }
    }
    /**
     * Local broadcast, so only receivers registered in this process see it; the extra key equals
     * the action string.
     */
    private void sendApState(int state) {
        Intent intent = new Intent("local_action_wlan_ap");
        intent.putExtra("local_action_wlan_ap",state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Returns true without a call when Wi-Fi is already in or moving to the requested state; for a
     * disable request, any state other than ENABLED or ENABLING counts as done. For example,
     * enabled false with WIFI_STATE_ENABLED reaches setWifiEnabled(false), and the result is false
     * only if that call is refused.
     */
    private boolean setWifiEnabledState(boolean enabled) {
        int wifiState = wifiManager.getWifiState();

        if ((enabled && (wifiState == WifiManager.WIFI_STATE_ENABLING)) ||
                (!enabled && (wifiState == WifiManager.WIFI_STATE_DISABLING))) {
            // Do nothing
            return true;
        }

        if ((!enabled && wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING) ||
                (enabled && (wifiState == WifiManager.WIFI_STATE_ENABLED))) {
            return true;
        }

        if (!wifiManager.setWifiEnabled(enabled)) {
            return false;
        }

        return true;
    }
    /**
     * Reads the hidden WPA2_PSK constant by reflection; a thrown lookup is logged, and a thrown or
     * null lookup falls back to 4.
     */
    private int getWpa2PskKeyMgmt() {
        Integer field = null;
        try {
            field = (Integer) ReflectUtils.getStaticFieldByName("android.net.wifi.WifiConfiguration$KeyMgmt", "WPA2_PSK");
        } catch (Exception e) {
            MzLog.errorMessage("WlanApService", "Failed to reflect WPA2_PSK");
        }
        if (field != null) {
            return field;
        }
        // fallback when the hidden constant can't be read
        return 4;
    }

    /**
     * Chooses 5 GHz on the first creation ever and whenever more than 180000 ms have passed since
     * the stored time, which is rewritten only when 5 GHz is chosen. With a stored time T,
     * creation at T plus 60 s gives 2.4 GHz and keeps T, while creation at T plus 200 s gives 5
     * GHz and stores the new time. Math.abs makes a clock set backwards count as elapsed time too.
     */
    private boolean shouldUse5GHz() {
        SharedPreferences preferences = getSharedPreferences("wlan_ap_file",
                Context.MODE_PRIVATE);
        boolean result = false;
        boolean hasKey = preferences.contains("key_create_service_time");
        if (hasKey) {
            long time = preferences.getLong("key_create_service_time", 0);
            long nowTime = System.currentTimeMillis();
            long intervalTime = Math.abs(nowTime - time);
            MzLog.debugWithTag("WlanApService", " isUse5GHz intervalTime " + intervalTime);
            if (intervalTime > 180000L) {
                //save current time
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("key_create_service_time", nowTime);
                editor.commit();
                result = true;
            }
        } else {
            //save current time
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("key_create_service_time", System.currentTimeMillis());
            editor.commit();
            result = true;
        }
        MzLog.debugWithTag("WlanApService", " result5GHz "+result);
        return result;
    }
    /**
     * Synchronized so the receiver path and the delayed start in registerStateReceiver cannot both
     * build a configuration. It needs both credentials and apState 1, switches client Wi-Fi off
     * first, and gives up with apState left at 1 if that is refused.
     */
    private synchronized void startAp() {
        if (ssid == null || preSharedKey == null) {
            MzLog.debugWithTag("WlanApService", " mSSID " + ssid + " mSharedKey " + preSharedKey);
            return;
        }
        if (apState!=1) {
            return;
        }
        MzLog.debugWithTag("WlanApService", " startAp " + apState+" useFrg5Hz "+use5GHz+" mSSID "+ssid);
        if (!setWifiEnabledState(false)) {
            return;
        }
        // Set to 2 before enabling, so the enabled broadcast is taken as this start succeeding.
        apState = 2;
        apConfig = new WifiConfiguration();
        apConfig.SSID = ssid;
        apConfig.allowedKeyManagement.set(getWpa2PskKeyMgmt());
        apConfig.preSharedKey = preSharedKey;
        if (use5GHz) {
            // Band fields are set by name through reflection: apBand on API 26 and later, BandMode
            // with apChannel 149 below it; below 26 the 2.4 GHz path sets no band field.
            if (SystemUtils.isSdkAtLeast26()) {
                MzLog.debugWithTag("WlanApService", " useFrg5Hz set apBand = 1");
                ReflectUtils.setField(apConfig, "apBand", 1);
            } else {
                MzLog.debugWithTag("WlanApService", " useFrg5Hz set BandMode = 1" +
                        " , apChannel = 149");
                ReflectUtils.setField(apConfig, "BandMode", 1);
                ReflectUtils.setField(apConfig, "apChannel", 149);
            }
        } else {
            if (SystemUtils.isSdkAtLeast26()) {
                MzLog.debugWithTag("WlanApService", " useFrg5Hz set apBand = 0");
                ReflectUtils.setField(apConfig,
                        "apBand",
                        0);

            }
        }
        hotspotManager.setWifiApEnabled(apConfig, true);
        WlanProtocol.getInstance(this).setFromBootUpApplication(use5GHz);
    }
    private void unregisterStateReceiver() {
        // Guarded because unregisterReceiver throws for a receiver that is not registered.
        if (receiverRegistered) {
            unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    private Disposable monitorDisposable;
    /**
     * Cancels the pending 60-second check; the reference is cleared only when it was still active.
     */
    private void disposeMonitor() {
        if (monitorDisposable!=null&&!monitorDisposable.isDisposed()) {
            MzLog.debugWithTag("WlanApService", " disposeMonitor ");
            monitorDisposable.dispose();
            monitorDisposable = null;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        MzLog.debugWithTag("WlanApService", "onCreate");
        apState = 1;
        use5GHz = shouldUse5GHz();

        hotspotManager = WifiManagerUtil.getInstance(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Cancels the monitor, stores the band and resets apState to 1. An enabled hotspot is turned
     * off and the disabled broadcast then calls startAp, which needs the receiver registered;
     * otherwise startAp runs at once.
     */
    public void changeApChannel(boolean use5GHz) {
        MzLog.debugWithTag("WlanApService", "changeApChannel use5GHz "+use5GHz);
        disposeMonitor();
        this.use5GHz = use5GHz;
        apState = 1;
        if (hotspotManager.getWifiApState() == WifiManagerUtil.wifiApStateEnabled) {
            hotspotManager.setWifiApEnabled(null,false);
        } else {
            startAp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MzLog.debugWithTag("WlanApService", "onDestroy");
        unregisterStateReceiver();
        disposeMonitor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service for in-process
        // calls.
        return new LocalBinder();
    }
    /**
     * Must be called before the hotspot is started; startAp returns without effect while either
     * value is null.
     */
    public void setCredentials(String ssid, String pwd) {
        this.ssid = ssid;
        this.preSharedKey = pwd;
    }
    public class LocalBinder extends Binder {
        public WlanApService getService() {
            return WlanApService.this;
        }
    }
    // 1: ready to start the hotspot, 2: starting, 3: hotspot enabled
    private volatile int apState;
    private volatile boolean receiverRegistered = false;
    /**
     * Registers once; role 0 from MigrationConfig listens for connectivity and Wi-Fi state, any
     * other role for hotspot state. If the hotspot is off, startAp follows after a one-second
     * delay on a computation thread, in onComplete, since the empty source emits no items.
     */
    public void registerStateReceiver() {
        if (receiverRegistered) {
            MzLog.debugWithTag("WlanApService", " already be registered");
            return;
        }
        MzLog.debugWithTag("WlanApService", " registerReceiver");
        int role = MigrationConfig.getInstance(this).getRole();
        IntentFilter intentFilter = new IntentFilter();
        if (role == 0) {
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        } else {
            intentFilter.addAction(WifiManagerUtil.wifiApStateChangedAction);
        }
        registerReceiver(stateReceiver,intentFilter);
        receiverRegistered = true;

        if (hotspotManager.getWifiApState() == WifiManagerUtil.wifiApStateDisabled) {
            Observable.empty().delay(1L,TimeUnit.SECONDS).observeOn(Schedulers.computation()).subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object value) {

                }

                @Override
                public void onError(Throwable err) {

                }

                @Override
                public void onComplete() {
                    MzLog.debugWithTag("WlanApService", "registerReceiver startAp");
                    startAp();
                }
            });
        }

        // Only the first registration in this service's life arms the 60-second monitor, so
        // re-registering after unregistering does not rearm it.
        if (firstStart) {
            firstStart = false;
            Observable.just(1).delay(60L,TimeUnit.SECONDS).observeOn(Schedulers.computation()).subscribe(mMonitor);
        }
    }
    private boolean firstStart = true;
    /**
     * Fires once 60 s after the first registration; if apState is then 2 or 3, listeners get 2 and
     * apState returns to 1. Its disposable is kept in onSubscribe so reaching 3 or a band change
     * can cancel it first.
     */
    private Observer mMonitor = new Observer() {
        @Override
        public void onSubscribe(Disposable d) {
            MzLog.debugWithTag("WlanApService", " onSubscribe ");
            monitorDisposable = d;
        }

        @Override
        public void onNext(Object value) {
            MzLog.debugWithTag("WlanApService"
                    ,"mMonitor onNext mApState "+apState);
            if (apState == 2
                    || apState == 3) {
                sendApState(2);
                apState = 1;
            }
        }

        @Override
        public void onError(Throwable err) {
        }

        @Override
        public void onComplete() {
            MzLog.debugWithTag("WlanApService", " mMonitor onComplete");
        }
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }
}
