/*
 * Turns app-level calls (download clicks, listener registration, recommendations, statistics,
 * moved apps) into BaseAidlMsg requests, each with an action number and a JSON data string, and
 * hands them to the AidlClient singleton. Each listener is wrapped once in a ListenerCallback
 * binder stub kept in listenerMap, and registering requests are also recorded in
 * mNeedReSendAction. When AidlClient reports a disconnect, a receiver for the store's launch
 * broadcast is registered; that broadcast triggers a rebind, and on reconnect the recorded
 * requests are sent again so listeners keep getting updates. init installs this connection
 * handling, and onDestory tears all of it down.
 */
package com.meizu.flyme.appcenter.appcentersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meizu.flyme.appcenter.aidl.BaseAidlMsg;
import com.meizu.flyme.appcenter.aidl.ICommonCallback;
import com.meizu.flyme.appcenter.appcentersdk.data.SdkAppItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import sdkversion.SdkVersion;

public class AppCenterSdk {
    private static volatile AppCenterSdk instance;
    /**
     * Maps each app Listener to one binder wrapper, so every request for that listener reuses the
     * same stub and can be matched later on unregister. Accessed without locking.
     */
    private final HashMap<Listener, ListenerCallback> listenerMap = new HashMap<>();
    private Context context;
    /**
     * Set by the connection listener on disconnect and cleared after reconnect. While it is false,
     * hasNeedReSendAction returns false, so the replay and the launch-triggered rebind happen only
     * after a reported disconnect.
     */
    private boolean disconnected = false;
    private volatile boolean initialized = false;
    private boolean bindFlag = false;
    /**
     * Requests to repeat after a reconnect, each paired with its listener's wrapper; the helper
     * methods synchronize on the list itself.
     */
    public final List<Pair<BaseAidlMsg, ListenerCallback>> mNeedReSendAction = new ArrayList<>();
    /**
     * Written into the JSON built by buildPackageJson and buildAppIdJson.
     */
    private int installType = 1;
    /**
     * Keeps register and unregister paired, so the receiver is registered at most once per
     * disconnect, and unregistering is skipped when nothing was registered.
     */
    private boolean launchReceiverRegistered = false;
    // Rebinds the service when the app store is launched while requests are waiting to be resent.
    private BroadcastReceiver launchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!initialized)
                return;
            if (ACTION_MEIZU_APPCENTER_LAUNCH.equals(intent.getAction())) {
                if (hasNeedReSendAction()) {
                   Log.d(tag, "onReceive: action = " + ACTION_MEIZU_APPCENTER_LAUNCH);
                    if (hasNeedReSendAction() && AppCenterSdk.this.context != null) {
                        Log.d(tag, "onReceive: start rebind aidl service");
                        // The rebind is asynchronous; the replay itself happens in the onConnected
                        // listener installed by init.
                        AidlClient.getInstance().bindAidlService(AppCenterSdk.this.context, bindFlag);
                    }
                }
            }
        }
    };
    private final String tag = "AppCenterSdk";
    public static final String ACTION_MEIZU_APPCENTER_LAUNCH = "com.meizu.mstore.launch";

    private AppCenterSdk() {
    }

    public static AppCenterSdk getInstance() {
        if (instance == null) {
            synchronized (AppCenterSdk.class) {
                if (instance == null) {
                    instance = new AppCenterSdk();
                }
            }
        }
        return instance;
    }

    private void addNeedReSendAction(BaseAidlMsg msg, ListenerCallback callback) {
        synchronized (mNeedReSendAction) {
            mNeedReSendAction.add(new Pair<>(msg, callback));
        }
    }

    /**
     * For appId 42 with installType 1 the object holds the keys appId (42), installType (1) and
     * sdkVersionCode.
     */
    private String buildAppIdJson(long appId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId", appId);
        jsonObject.put("installType", installType);
        jsonObject.put("sdkVersionCode", SdkVersion.getVersionCode());
        return jsonObject.toString();
    }

    /**
     * requestId is left out when null or empty. removeNeedReSendAction compares these strings
     * exactly, so a payload built with a request id does not match one built without it.
     */
    private String buildPackageJson(String packageName, int versionCode, String requestId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("packageName", packageName);
        jsonObject.put("versionCode", versionCode);
        if (!TextUtils.isEmpty(requestId)) {
            jsonObject.put("requestId", requestId);
        }
        jsonObject.put("installType", installType);
        jsonObject.put("sdkVersionCode", SdkVersion.getVersionCode());
        return jsonObject.toString();
    }

    /**
     * Replaces each non-string value in place with its String.valueOf form, so 3 becomes "3" and a
     * null value becomes the text null. The same object is returned, and a null input comes back
     * as null.
     */
    private JSONObject stringifyValues(JSONObject jsonObject) {
        if (jsonObject == null) {
            return jsonObject;
        }
        Set<String> keys = jsonObject.keySet();
        if (keys == null) {
            return jsonObject;
        }
        for (String key : keys) {
            Object object = jsonObject.get(key);
            if (!(object instanceof String)) {
                jsonObject.put(key, String.valueOf(object));
            }
        }
        return jsonObject;
    }

    /**
     * Registers only while initialized, so a disconnect reported after onDestory does not register
     * a receiver. The flag is set before registering, so a failed registration, which is only
     * logged, still counts as registered.
     */
    private void registerLaunchReceiver() {
        if (!launchReceiverRegistered && initialized) {
            launchReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_MEIZU_APPCENTER_LAUNCH);
            tryRegisterReceiver(filter);
            Log.d(tag, "registerAppCenterLaunchReciever: ");
        }
    }

    /**
     * Scans from the end and removes at most one entry, the most recent match. Matching compares
     * the message action and data, and uses equals on the callback.
     */
    private void removeNeedReSendAction(BaseAidlMsg msg, ListenerCallback callback) {
        synchronized (mNeedReSendAction) {
            for (int i = mNeedReSendAction.size() - 1; i > -1; i--) {
                Pair<BaseAidlMsg, ListenerCallback> pair = mNeedReSendAction.get(i);
                if (pair.first.action == msg.action && TextUtils.equals(pair.first.data, msg.data)
                        && pair.second.equals(callback)) {
                    mNeedReSendAction.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Holds the list's lock while AidlClient.doAction runs for each entry. Entries are kept, not
     * removed, so they are replayed again after each later reconnect.
     */
    private void sendNeedReSendAction() {
        synchronized (mNeedReSendAction) {
            for (Pair<BaseAidlMsg, ListenerCallback> pair : mNeedReSendAction) {
                Log.d(tag, "sendNeedReSendAction: msg : " + pair.first);
                AidlClient.getInstance().doAction(pair.first, pair.second);
            }
        }
    }

    /**
     * True only between a reported disconnect and the next reconnect, and only when requests are
     * recorded.
     */
    private boolean hasNeedReSendAction() {
        synchronized (mNeedReSendAction) {
            return disconnected && mNeedReSendAction != null && mNeedReSendAction.size() > 0;
        }
    }

    /**
     * Failures are only logged and never reach the caller. With a null context, as after
     * onDestory, nothing is registered.
     */
    private void tryRegisterReceiver(IntentFilter filter) {
        try {
            if (context != null)
                context.registerReceiver(launchReceiver, filter);
        } catch (Exception e) {
            Log.e(tag, "tryRegisterReceiver:" + e.toString());
        }
    }

    private void tryUnregisterReceiver() {
        try {
            if (context != null)
                context.unregisterReceiver(launchReceiver);
        } catch (Exception e) {
            Log.e(tag, "tryUnRegisterReceiver" + e.toString());
        }
    }

    private void unregisterLaunchReceiver() {
        if (launchReceiverRegistered) {
            launchReceiverRegistered = false;
            tryUnregisterReceiver();
            Log.d(tag, "unregisterAppCenterLauncherReciever: ");
        }
    }

    /**
     * The item list is serialized first and stored as a string under apps, so the payload nests
     * JSON text rather than an array. No callback is passed, so no result comes back.
     */
    public void batchInstallApps(String pageName, List<SdkAppItem> items) {
        if (items == null) {
            return;
        }
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 1004;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pageName", pageName);
        jsonObject.put("apps", JSON.toJSONString(items));
        jsonObject.put("sdkVersionCode", SdkVersion.getVersionCode());
        baseAidlMsg.data = jsonObject.toString();
        AidlClient.getInstance().doAction(baseAidlMsg, null);
    }

    /**
     * Unlike the other payloads, packageNames is stored as a JSON array, and neither installType
     * nor the SDK version is added.
     */
    public void deleteDownloadTask(List<String> packageNames) {
        if (packageNames == null || packageNames.size() == 0) return;
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 8;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("packageNames", packageNames);
        baseAidlMsg.data = jsonObject.toString();

        AidlClient.getInstance().doAction(baseAidlMsg, null);
    }

    /**
     * A code-0 reply's data is parsed as a list of SdkAppItem and passed to onSuccess; any other
     * code goes to onError with the raw data. The reply may arrive on a binder thread. With a null
     * callback the request is still sent but the reply is ignored. The stub is new on each call
     * and is not recorded for resend.
     */
    public void getRecommendApps(boolean isFromMeizuPhone, String oldImei, String oldSn,
                                 final int max, long timeout, final RecommendCallback callback) {
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 1002;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isFromMeizuPhone", isFromMeizuPhone);
        jsonObject.put("oldImei", oldImei);
        jsonObject.put("max", max);
        jsonObject.put("timeout", timeout);
        jsonObject.put("oldSn", oldSn);
        jsonObject.put("sdkVersionCode", SdkVersion.getVersionCode());
        baseAidlMsg.data = jsonObject.toString();
        AidlClient.getInstance().doAction(baseAidlMsg, new ICommonCallback.Stub() {

            @Override
            public void onCallback(BaseAidlMsg data) throws RemoteException {
                if (callback != null) {
                    if (data.code == 0) {
                        List<SdkAppItem> appItems = JSON.parseArray(data.data, SdkAppItem.class);
                        callback.onSuccess(appItems);
                    } else {
                        callback.onError(data.code, data.data);
                    }
                }
            }
        });
    }

    /**
     * Binds without BIND_WAIVE_PRIORITY.
     */
    public void init(Context context) {
        init(context, false);
    }

    /**
     * Unbinding first clears AidlClient's queue and connection listeners, so the listener
     * installed by init can no longer register the receiver. The receiver is unregistered before
     * context is cleared, because tryUnregisterReceiver skips the call when context is null.
     * Resetting initialized and context lets a later init bind again.
     */
    public void onDestory() {
        AidlClient.getInstance().unbindAidlService();
        unregisterLaunchReceiver();
        listenerMap.clear();
        mNeedReSendAction.clear();
        initialized = false;
        context = null;
        Log.e(tag, "onDestroy :");
    }

    /**
     * A null or empty list sends nothing; no reply is requested.
     */
    public void onMovedAppReceived(boolean isFromMeizuPhone, List<Pair<String, Integer>> listPackageInfos) {
        if (listPackageInfos == null || listPackageInfos.size() == 0) {
            return;
        }
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 1005;
        JSONObject data = new JSONObject();
        data.put("isFromMeizuPhone", isFromMeizuPhone);
        data.put("packageInfos", listPackageInfos);
        baseAidlMsg.data = JSON.toJSONString(data);

        AidlClient.getInstance().doAction(baseAidlMsg, null);
    }

    /**
     * Same payload shape as batchInstallApps, but without sdkVersionCode, and no reply is
     * requested.
     */
    public void onRecommendAppExposure(String pageName, List<SdkAppItem> items) {
        if (items == null) {
            return;
        }
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 1003;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pageName", pageName);
        jsonObject.put("apps", JSON.toJSONString(items));
        baseAidlMsg.data = jsonObject.toString();
        AidlClient.getInstance().doAction(baseAidlMsg, null);
    }

    /**
     * The download request uses the listener's wrapper as its callback. A first-time listener also
     * gets an entry recorded for resend with action 3 (the action registerListener sends) and the
     * same payload; that entry is not sent now. A listener seen before reuses its wrapper and
     * records nothing, even for another package. With a null listener, listenerMap.get returns
     * null and the request goes without a callback.
     */
    public void performDownloadClick(DownloadParams downloadParams, Listener listener) {
        if (downloadParams == null) {
            throw new IllegalArgumentException("downloadParams must not null");
        }
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 1;
        baseAidlMsg.data = buildPackageJson(downloadParams.packageName, downloadParams.versionCode, downloadParams.requestId);
        // When this is empty, AidlClient.doAction fills in its default sourceApkInfo.
        baseAidlMsg.sourceApkInfo = downloadParams.sourceApkInfo;
        if (listener != null) {
            if (!listenerMap.containsKey(listener)) {
                listenerMap.put(listener, new ListenerCallback(listener));
                BaseAidlMsg msg = new BaseAidlMsg();
                msg.action = 3;
                msg.data = buildPackageJson(downloadParams.packageName, downloadParams.versionCode, downloadParams.requestId);
                addNeedReSendAction(msg, listenerMap.get(listener));
            }
        }
        AidlClient.getInstance().doAction(baseAidlMsg, listenerMap.get(listener));
    }

    /**
     * Follows the same pattern as performDownloadClick with the app-id payload. The recorded
     * resend message uses action 9001, and ListenerCallback does not forward successful replies
     * for actions above 9000 to the listener.
     */
    public void performDownloadClickByAppId(long appId, String sourceApkInfo, Listener listener) {
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 8002;
        baseAidlMsg.data = buildAppIdJson(appId);
        baseAidlMsg.sourceApkInfo = sourceApkInfo;
        if (listener != null) {
            if (!listenerMap.containsKey(listener)) {
                listenerMap.put(listener, new ListenerCallback(listener));
                BaseAidlMsg msg = new BaseAidlMsg();
                msg.action = 9001;
                msg.data = buildAppIdJson(appId);
                addNeedReSendAction(msg, listenerMap.get(listener));
            }
        }
        AidlClient.getInstance().doAction(baseAidlMsg, listenerMap.get(listener));
    }

    /**
     * The message carries no data. A listener already in listenerMap, for example from a download
     * click, gets the request sent, but nothing new is recorded for resend.
     */
    public void registerGlobalListener(Listener listener) {
        if (listener == null) {
            return;
        }

        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 5;

        if (!listenerMap.containsKey(listener)) {
            listenerMap.put(listener, new ListenerCallback(listener));
            addNeedReSendAction(baseAidlMsg, listenerMap.get(listener));
        }

        AidlClient.getInstance().doAction(baseAidlMsg, listenerMap.get(listener));
    }

    /**
     * The same message object is both recorded and sent, so AidlClient's stamping of sourceApk and
     * sourceApkInfo also lands on the recorded copy.
     */
    public void registerListener(String packageName, int versionCode, Listener listener) {
        if (listener == null) {
            return;
        }
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 3;
        baseAidlMsg.data = buildPackageJson(packageName, versionCode, null);
        if (!listenerMap.containsKey(listener)) {
            listenerMap.put(listener, new ListenerCallback(listener));
            addNeedReSendAction(baseAidlMsg, listenerMap.get(listener));
        }
        AidlClient.getInstance().doAction(baseAidlMsg, listenerMap.get(listener));
    }

    /**
     * Each property value is sent as a string, and the properties map itself is nested as JSON
     * text. The caller's jsonObject is modified in place by stringifyValues.
     */
    public void statistics(String actionName, String pageName, JSONObject jsonObject) {
        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 7;

        JSONObject data = new JSONObject();
        data.put("actionName", actionName);
        data.put("pageName", pageName);
        JSONObject stringObject = stringifyValues(jsonObject);
        data.put("properties", JSON.toJSONString(stringObject));
        baseAidlMsg.data = JSON.toJSONString(data);

        AidlClient.getInstance().doAction(baseAidlMsg, null);
    }

    /**
     * Returns without sending anything for a listener never registered here. The request reuses
     * the listener's wrapper; then the resend entry with action 5 and no data is removed, and the
     * wrapper is forgotten.
     */
    public void unRegisterGlobalListener(Listener listener) {
        if (listener == null) {
            return;
        }

        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 6;
        if (!listenerMap.containsKey(listener)) return;
        AidlClient.getInstance().doAction(baseAidlMsg, listenerMap.get(listener));
        BaseAidlMsg registerMsg = new BaseAidlMsg();
        registerMsg.action = 5;
        removeNeedReSendAction(registerMsg, listenerMap.get(listener));
        listenerMap.remove(listener);
    }

    /**
     * Removal matches the resend entry by action, exact payload string and wrapper, so it finds
     * the entry registerListener made for the same package and version. An entry built with a
     * request id carries a different payload and is not matched by this one.
     */
    public void unRegisterListener(String packageName, int versionCode, Listener listener) {
        if (listener == null) {
            return;
        }

        BaseAidlMsg baseAidlMsg = new BaseAidlMsg();
        baseAidlMsg.action = 4;
        baseAidlMsg.data = buildPackageJson(packageName, versionCode, null);
        if (!listenerMap.containsKey(listener)) return;
        AidlClient.getInstance().doAction(baseAidlMsg, listenerMap.get(listener));
        BaseAidlMsg registerMsg = new BaseAidlMsg();
        registerMsg.action = 3;
        registerMsg.data = buildPackageJson(packageName, versionCode, null);
        removeNeedReSendAction(registerMsg, listenerMap.get(listener));
        listenerMap.remove(listener);
    }

    /**
     * bindFlag is stored before the null check and the early return, so a repeated init with the
     * same context still changes the flag used for later rebinds. Returning early for the same
     * application context avoids adding a second connection listener; a different context adds
     * another one.
     */
    public void init(Context context, boolean bindFlag) {
        this.bindFlag = bindFlag;
        if (context == null) {
            throw new IllegalArgumentException("context can not be null!");
        }
        if (initialized && context.getApplicationContext().equals(this.context)) return;
        initialized = true;
        this.context = context.getApplicationContext();
        AidlClient.getInstance().bindAidlService(this.context, bindFlag);
        AidlClient.getInstance().addConnectionListener(new AidlClient.ConnectionListener() {
            @Override
            public void onDisconnected() {
                Log.e(tag, "onDisConnected: ");
                disconnected = true;
                registerLaunchReceiver();
            }

            @Override
            public void onConnected() {
                Log.d(tag, "onConnected: ");
                // Replays before clearing the disconnected flag, because hasNeedReSendAction
                // returns false once it is cleared. On the first connection the flag is false, so
                // nothing is replayed.
                if (hasNeedReSendAction()) {
                    sendNeedReSendAction();
                }
                disconnected = false;
                unregisterLaunchReceiver();
            }
        });
    }

    public int getInstallType() {
        return installType;
    }

    public void setInstallType(int installType) {
        this.installType = installType;
    }

    public interface Listener {
        void onCallback(int code, String result);
    }

    public interface RecommendCallback {
        void onSuccess(List<SdkAppItem> data);

        void onError(int code, String result);
    }

    public static class DownloadParams {
        String packageName;
        int versionCode;
        String requestId;
        String sourceApkInfo;

        public DownloadParams(String packageName, int versionCode) {
            this.packageName = packageName;
            this.versionCode = versionCode;
        }

        public DownloadParams setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }
    }

    /**
     * equals and hashCode follow the wrapped listener, so two wrappers around the same listener
     * compare equal; removeNeedReSendAction depends on this.
     */
    public static class ListenerCallback extends ICommonCallback.Stub {
        public Listener listener;

        public ListenerCallback(Listener listener) {
            this.listener = listener;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ListenerCallback that = (ListenerCallback) o;
            return listener != null ? listener.equals(that.listener) : that.listener == null;
        }

        @Override
        public void onCallback(BaseAidlMsg data) throws RemoteException {
            // A code-0 reply carries a JSON object whose own code field becomes the listener's
            // code, with 0 if it is missing. That field and mstore_data are removed, and the rest
            // is passed on as text. Example: data {"code":2,"x":1} reaches the listener as (2,
            // {"x":1}). Replies with a non-zero code pass the raw data through.
            if (data.code == 0) {
                // Successful replies to actions above 9000 are not forwarded to the listener.
                if (data.action > 9000) {
                    return;
                }
                JSONObject jsonObject = JSON.parseObject(data.data);
                int code = jsonObject.getIntValue("code");
                jsonObject.remove("code");

                if (jsonObject.containsKey("mstore_data"))
                    jsonObject.remove("mstore_data");
                if (this.listener != null) {
                    this.listener.onCallback(code, jsonObject.toString());
                }
            } else {
                if (this.listener != null) {
                    this.listener.onCallback(data.code, data.data);
                }
            }
        }

        @Override
        public int hashCode() {
            return listener != null ? listener.hashCode() : 0;
        }
    }
}
