/*
 * Holds one process-wide binding to a remote AIDL service in the app store package and forwards
 * BaseAidlMsg requests to it along with their callbacks. bindAidlService checks the store's
 * installed version, resolves an explicit intent through buildServiceIntent and starts an
 * asynchronous bind. When the bind completes, the ServiceConnection stores the proxy, replays the
 * requests that doAction queued while no proxy existed, and notifies the ConnectionListeners.
 * doAction either calls the proxy directly or starts a bind and queues the request; if the store
 * is unsupported or the bind fails, the callback gets a code -1 message instead. unbindAidlService
 * drops the binding, the queue and the listeners, so listeners must be added again after it.
 */
package com.meizu.flyme.appcenter.appcentersdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.meizu.flyme.appcenter.aidl.BaseAidlMsg;
import com.meizu.flyme.appcenter.aidl.IAidlCommonService;
import com.meizu.flyme.appcenter.aidl.ICommonCallback;

import java.util.ArrayList;
import java.util.List;

import appversion.MstoreVersion;

public class AidlClient {
    /**
     * Created lazily in getInstance; volatile so that the double-checked locking there publishes a
     * fully constructed object.
     */
    private static volatile AidlClient instance;
    private final String tag = "AppCenterAidlClient";
    /**
     * Guards the proxy, the request queue and the listener list, which are touched by caller
     * threads and by the ServiceConnection callbacks that run on the main thread.
     */
    private final Object lock = new Object();
    /**
     * Application context captured by bindAidlService; doAction reuses it when it must bind again,
     * so bindAidlService has to have run once, or that rebind throws IllegalArgumentException.
     */
    private Context context;
    private IAidlCommonService aidlService;
    private String mstorePackage = "com.meizu.mstore";
    /**
     * bindAidlService compares the store's installed version code against this value; anything
     * lower marks the store unsupported and makes the bind return false.
     */
    private int minSupportedVersionCode = 6009000;
    /**
     * Read through isBinding. It becomes true when bindService succeeds and goes false when the
     * ServiceConnection reports connected or disconnected, or on unbind.
     */
    private volatile boolean connected = false;
    /**
     * Last flag passed to bindAidlService; doAction reuses it so that a rebind asks for the same
     * priority behaviour.
     */
    private boolean bindFlag = false;
    /**
     * Starts true so that the first doAction tries a bind. It is set false when the version check
     * fails or no single matching service resolves. After that, doAction answers with code -1
     * without binding until a later bindAidlService call passes the check.
     */
    private boolean mstoreSupported = true;
    /**
     * Set to the application's package name on the first bind and written into each message passed
     * to doAction.
     */
    private String sourceApk = "";
    private String defaultSourceApkInfo = "";
    /**
     * Requests made while no proxy exists, replayed in insertion order by flushRequestCache once
     * the service connects.
     */
    private final List<Pair<BaseAidlMsg, ICommonCallback>> requestCache = new ArrayList<>();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs under the lock, so doAction cannot add to the queue while flushRequestCache
            // iterates over it and then clears it.
            synchronized (lock) {
                Log.i(tag, "onServiceConnected: ComponentName=" + name);
                setBinding(false);
                aidlService = IAidlCommonService.Stub.asInterface(service);
                flushRequestCache();
                for (ConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both the proxy and the bind-pending flag makes the next doAction start a
            // fresh bind and queue its request.
            synchronized (lock) {
                Log.i(tag, "onServiceDisconnected: ComponentName=" + name);
                setBinding(false);
                if (aidlService != null) {
                    aidlService = null;
                }
                for (ConnectionListener listener : connectionListeners) {
                    listener.onDisconnected();
                }
            }
        }
    };
    private final List<ConnectionListener> connectionListeners = new ArrayList<>();

    private AidlClient() {
    }

    /**
     * The caller must hold the lock and have set aidlService. A RemoteException on one request is
     * only logged and the loop goes on; the queue is then cleared, so a request that failed is
     * dropped rather than kept.
     */
    private void flushRequestCache() {
        Log.i(tag, "doCachedRequest: mRequestCache'size = " + requestCache.size());
        for (Pair<BaseAidlMsg, ICommonCallback> pair : requestCache) {
            try {
                aidlService.doAction(pair.first, pair.second);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        requestCache.clear();
    }

    public static AidlClient getInstance() {
        if (instance == null) {
            synchronized (AidlClient.class) {
                if (instance == null) {
                    instance = new AidlClient();
                }
            }
        }
        return instance;
    }

    /**
     * Tells the caller the feature is unavailable by sending a message with code -1; with a null
     * callback the request is silently dropped.
     */
    private void notifyVersionTooLow(ICommonCallback callback) {
        if (callback == null) {
            return;
        }
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.code = -1;
        baseAidlMsg.data = "appcenter's version is too lower,so it can not support this function";
        try {
            callback.onCallback(baseAidlMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        synchronized (lock) {
            if (connectionListener == null) {
                return;
            }
            connectionListeners.add(connectionListener);
        }
    }

    /**
     * The caller's message is modified in place: sourceApk is always overwritten, and
     * sourceApkInfo is filled with the default only when empty. With no proxy, an unsupported
     * store gets code -1 at once. If no bind is pending, a new bind is tried with the stored
     * context and flag, and a failed attempt also gives code -1. A request is queued only after a
     * pending or newly started bind. Example: with two calls before the first connect, the first
     * starts the bind and queues, and the second sees the pending flag and just queues.
     */
    public void doAction(BaseAidlMsg baseAidlMsg, ICommonCallback callback) {
        synchronized (lock) {
            baseAidlMsg.sourceApk = sourceApk;
            if (TextUtils.isEmpty(baseAidlMsg.sourceApkInfo)) {
                baseAidlMsg.sourceApkInfo = defaultSourceApkInfo;
            }
            if (aidlService != null) {
                try {
                    aidlService.doAction(baseAidlMsg, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(tag, "doAction: aidl service is not connected and try reconnect and cached current msg ");
                if (!isMstoreSupported()) {
                    notifyVersionTooLow(callback);
                    return;
                }
                if (!isBinding() && !bindAidlService(context, bindFlag)) {
                    notifyVersionTooLow(callback);
                    return;
                }
                Log.i(tag, "doAction: add msg to mRequestCache");
                requestCache.add(Pair.create(baseAidlMsg, callback));
            }
        }
    }

    /**
     * Returns an explicit intent only when exactly one service answers the action and it belongs
     * to the store package; zero matches, several matches or one match from another package all
     * give null. The copy made with new Intent(intent) keeps the action while adding the
     * component.
     */
    public Intent buildServiceIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.meizu.flyme.appcenter.AidlCommonService");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> components = pm.queryIntentServices(intent, 0);
        if (components != null && components.size() == 1) {
            for (ResolveInfo ri : components) {
                ServiceInfo si = ri.serviceInfo;
                String packageName = si.packageName;
                String className = si.name;
                if (!mstorePackage.equals(packageName)) {
                    continue;
                }
                ComponentName componentName = new ComponentName(packageName, className);
                intent = new Intent(intent);
                intent.setComponent(componentName);
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns true without binding when a proxy already exists for the same application context,
     * or when a bind is already pending. Otherwise it returns the bindService result. Any call
     * that gets past the early return repeats the version check, so an upgraded store can turn
     * support back on. A null intent marks the store unsupported.
     */
    public boolean bindAidlService(Context context, boolean bindFlag) {
        synchronized (lock) {
            this.bindFlag = bindFlag;
            if (context == null) {
                throw new IllegalArgumentException("context can not be null!");
            }
            if (null != aidlService && context.getApplicationContext().equals(this.context)) return true;
            this.context = context.getApplicationContext();
            if (TextUtils.isEmpty(sourceApk)) {
                sourceApk = this.context.getPackageName();
                Log.d(tag, "init: packageName = " + sourceApk);
            }
            int mstoreVersionCode = MstoreVersion.getVersionCode(this.context, mstorePackage);
            setMstoreSupported(mstoreVersionCode >= minSupportedVersionCode);
            if (!isMstoreSupported()) {
                Log.e(tag, "mstore is not support sdk function | mstore's versionCode = " + mstoreVersionCode);
                return false;
            }
            if (aidlService == null && !isBinding()) {
                Intent intent = buildServiceIntent(context);
                if (intent != null) {
                    // With bindFlag set, BIND_WAIVE_PRIORITY is added so the bound service's
                    // process does not take on this process's scheduling or memory priority.
                    int flag = bindFlag ? Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY : Context.BIND_AUTO_CREATE;
                    boolean bindResult = this.context.bindService(intent, serviceConnection, flag);
                    // True means a bind is pending; onServiceConnected clears the flag once the
                    // proxy arrives.
                    setBinding(bindResult);
                    return bindResult;
                } else {
                    setMstoreSupported(false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * unbindService is called only if a proxy exists or a bind is pending. Listeners and queued
     * requests are cleared in every case, and the callbacks of the queued requests are never
     * answered.
     */
    public void unbindAidlService() {
        synchronized (lock) {
            if (aidlService != null || isBinding()) {
                context.unbindService(serviceConnection);
                aidlService = null;
                setBinding(false);
            }
            connectionListeners.clear();
            requestCache.clear();
        }
    }

    /**
     * A null or empty value is ignored, keeping the previous default.
     */
    public void setDefaultSourceApkInfo(String sourceApkInfo) {
        if (!TextUtils.isEmpty(sourceApkInfo)) {
            defaultSourceApkInfo = sourceApkInfo;
        }
    }

    public String getDefaultSourceApkInfo() {
        return defaultSourceApkInfo;
    }

    /**
     * Reports whether a bind was started and has not yet completed or been dropped; it is false
     * both before binding and once connected.
     */
    public boolean isBinding() {
        return connected;
    }

    public boolean isMstoreSupported() {
        return mstoreSupported;
    }

    public void setBinding(boolean bindStatus) {
        this.connected = bindStatus;
    }

    public void setMstoreSupported(boolean mstoreSupported) {
        this.mstoreSupported = mstoreSupported;
    }

    /**
     * Both methods are called while AidlClient holds its lock; calling back into AidlClient from
     * the same thread works because the lock is reentrant.
     */
    public interface ConnectionListener {
        void onDisconnected();

        void onConnected();
    }
}
