/*
 * Groups the settings sub-actions (Wi-Fi networks, VPN, display, sound, alarm, browser, misc,
 * account, mail, input method) under one parent action. createAction builds each sub-action,
 * addActionItem wraps it in an AppItem2, and items holds them under lock. On the sender,
 * prepareData builds and prepares the list and drops sub-actions with no data, and
 * buildRestoreInfo describes the selected ones. On the receiver, addTask creates sub-actions as
 * tasks arrive, and handleTask and handleFile route each event to the item with the matching sub
 * type. Wi-Fi restore is gated by helper, which onPreRun waits on while networks are pending.
 */
package backup.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.BlockingFlag;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.WifiManagerUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import backup.action.AppItem2;
import backup.action.ScanItem;
import app.alarm2.AlarmClockAction;
import app.migration.MigrationConfig;
import app.receiver.DbDataSource;
import app.receiver.SenderAction;
import app.wlan.WlanProtocol;
import browser.backup.BrowserAction;
import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;
import vpn.VpnBackupAction;
import wifi.backup.WifiConfigAction;

public class SystemSettingsAction extends ActionBase {
    /**
     * Gates the Wi-Fi restore. createAction calls signal when it makes the Wi-Fi sub-action. reset
     * is called by the Wi-Fi receiver once Wi-Fi is enabled, by stopAction, and when enabling
     * Wi-Fi fails. onPreRun waits on it.
     */
    private BlockingFlag helper;
    private Context actionContext;
    /**
     * Guards additions to, removals from and scans of items, which run from different callers such
     * as addTask, onProgress and the prepare loop.
     */
    private Object lock = new Object();
    /**
     * Every sub-action made by createAction gets this listener. notifyFinished only advances
     * currentCount. transferFile wraps the file as a FileBackupTask marked as coming from a
     * sub-action and posts it through this parent.
     */
    private BaseSettingsAction.TransferListener listener = new BaseSettingsAction.TransferListener() {

        @Override
        public void notifyFinished(int type, boolean result) {
            MzLog.debugWithTag("SystemSettingsAction", "Recover complete, type = " + type + ", status = " + result);
            currentCount++;
        }

        @Override
        public void transferFile(String src, String dst, int type, boolean dstIsRaw) {
            TransferManager.FileBackupTask task = new TransferManager.FileBackupTask(src, dst, type, dstIsRaw);
            task.setFromSubAction(true);
            postItem(task);
        }
    };
    /**
     * Registered by enableWifiAndListen. Every state except enabled is ignored; on enabled it
     * resets helper and unregisters itself.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra reads as 0, which is not WIFI_STATE_ENABLED, so it is ignored.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                MzLog.debugWithTag("SystemSettingsAction", "Receive WIFI_STATE_CHANGED_ACTION state " + state);
                if (WifiManager.WIFI_STATE_ENABLED != state) {
                    return;
                }
                helper.reset();
                unregisterWifiReceiver();
            }
        }
    };
    private ActionManager dataStore;
    private DbDataSource settingsDatabase;

    public SystemSettingsAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        actionContext = context;
        cacheKey += "/SystemSettings";
        enabled = false;
        hidden = true;
        priority = 2131230818;
        actionType = 265;
        int nameId = R.string.settings_title;
        name = context.getString(nameId);
        nameResId = nameId;
        skipCount = 519;
        helper = new BlockingFlag();
        dataStore = ActionManager.getInstance(actionContext);
        settingsDatabase = DbDataSource.getInstance(actionContext);
    }

    /**
     * A null action, for example one that failed init, adds nothing. New items start selected, and
     * their initial is the upper-cased first letter taken from the display name.
     */
    private void addActionItem(ActionBase item) {
        if (item == null) {
            MzLog.debugWithTag("SystemSettingsAction", "The action is null. No need add");
            return;
        }
        synchronized (lock) {
            ScanItem display = new AppItem2(actionContext, item);

            display.name = item.getDisplayName();
            display.initial = Character.toUpperCase(display.initialOf(display.name));
            display.itemType = item.getActionType();
            display.selected = true;

            addItem(display);
        }
    }

    /**
     * In mode 1 every sub type is enabled. Otherwise a sub type listed in the extra config passes,
     * and failing that the integer stored for the remote IMEI and sub type must be positive. For
     * example, a stored 0 means that sub-action is not prepared again.
     */
    private boolean isActionEnabled(int subType) {
        if (dataStore.getMode() == 1) {
            return true;
        } else {
            if (dataStore.isInExtraConfig(subType)) {
                return true;
            }
            String value = MigrationConfig.getInstance(actionContext).getRemoteImei();
            int flag = settingsDatabase.getIntValue(value, subType);
            MzLog.debugWithTag("SystemSettingsAction", " querySenderActionSettingsType  imei " + value
                    + " query value " + flag);
            return flag > 0;
        }
    }

    private void unregisterWifiReceiver() {
        // Nulling the field makes a second call a no-op. Both the receiver and the failure path in
        // enableWifiAndListen call this method.
        if (wifiReceiver != null) {
            actionContext.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Refreshes the size of every mail, input method and account item (a break here used to stop
     * after the first one, leaving the others at their old size).
     */
    private void updateAfterRecover() {
        for (ScanItem item : items) {
        	int type = item.itemType;
            // mail, input method or account
            if (type == 67847 || type == 67848
                    || type == 67850) {
                // Every item is added through addActionItem as an AppItem2, so this cast holds.
                AppItem2 app = (AppItem2) item;
                app.setSize(app.getAction().getTotalLength());
            }
        }
        // Called after the sizes change so the selected totals reflect the new values.
        updateSelectedCount(true);
    }

    /**
     * Keeps an item only if its minimum protocol version is at most the adopted one and, for the
     * mail, input method and account types, the matching package is enabled. For example, an item
     * needing version 3 is removed when the adopted version is 2.
     */
    private void removeUnsupportedItems() {
        synchronized (lock) {
            boolean changed = false;
            WlanProtocol wlanCapability = WlanProtocol.getInstance(actionContext);
            int protocolVersion = wlanCapability.getAdoptedCapability().getProtocolVersion();
            if (items == null) {
                MzLog.debugWithTag("SystemSettingsAction", " mItemInfoList is null");
                return;
            }
            // pos advances only when an item is kept. A removal shifts the next item into the same
            // index.
            for (int pos = 0; pos < items.size();) {
                ScanItem app = items.get(pos);
                if (wlanCapability.getMinProtocolVersion(app.itemType) <= protocolVersion) {
                    switch (app.itemType) {
                        case 67847:
                            if (wlanCapability.isPackageEnabled("com.android.email")) {
                                pos++;
                                continue;
                            }
                            break;
                        case 67848:
                            if (wlanCapability.isPackageEnabled("com.meizu.flyme.input")) {
                                pos++;
                                continue;
                            }
                            break;
                        case 67850:
                            if (wlanCapability.isPackageEnabled("com.meizu.account")) {
                                pos++;
                                continue;
                            }
                            break;
                        default:
                            pos++;
                            continue;
                    }
                }
                items.remove(pos);
                changed = true;
            }
            // The count is always refreshed, but the selected count is updated only when something
            // was removed.
            setCount(items.size());
            if (changed) {
                updateSelectedCount(true);
            }
        }
    }

    @Override
    public boolean prepareData() {
        boolean edit = false;
        if (enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag("SystemSettingsAction",
                        " batch is add to wlanclientsession, so pass");
                return true;
            }
            // On a later call, only selected items that pass isActionEnabled are prepared again.
            // For sound, for example, that posts its notification instead of backing up again.
            for (ScanItem item : items) {
                if (item.selected) {
                    edit = isActionEnabled(item.itemType);
                    MzLog.debugWithTag("SystemSettingsAction", item.getName() + " " + edit);
                    if (!edit)
                        continue;
                    ((AppItem2) item).getAction().prepareData();
                } else {
                    MzLog.errorMessage("SystemSettingsAction", "action is not selected: " + item.name);
                }
            }
            return true;
        }
        // First pass: creates all sub-actions, prepares each one and records its size. A cancel
        // stops the loop, but onCheckFinished is still called. A sub-action that made no data
        // (no saved networks, no other settings set) leaves the list: the receiver is told the
        // selected count and would wait for it, failing the group.
        loadActionItems();
        for (int pos = 0; pos < items.size() && !cancelFlag.get(); pos++) {
            AppItem2 item = (AppItem2) items.get(pos);
            ActionBase action = item.getAction();
            action.prepareData();
            if (!action.isDataReady()) {
                synchronized (lock) {
                    // The index is decremented after a removal so the item that shifted into this
                    // slot is not skipped.
                    items.remove(pos--);
                }
                setCount(items.size());
                continue;
            }
            item.setSize(action.getTotalLength());
            MzLog.debugWithTag("SystemSettingsAction", "[DM-PerfDebug]: end backing up " + action.getDisplayName());
        }
        onCheckFinished(actionType);
        return true;
    }

    @Override
    public boolean handleTask(ActionEvent event) {
        // Events are refused unless the OS check passes.
        if (!SystemUtils.isFlymeOs()) 
            return false;
        // The event goes to the first item with the same sub type. True means a sub-action
        // received it, whatever that sub-action returns.
        AppItem2 item = findItem(event.subType);
        if (item != null) {
            item.getAction().handleTask(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleFile(MigrationItem item) {
        if (!SystemUtils.isFlymeOs()) 
            return false;
        AppItem2 subItem = findItem(item.subType);
        if (subItem != null) {
            subItem.getAction().handleFile(item);
            return true;
        }
        return false;
    }

    @Override
    protected void stopAction() {
        // helper is reset so onPreRun does not stay blocked after a stop, and then each sub-action
        // is stopped under lock.
        super.stopAction();
        helper.reset();
        if (items == null) {
            return;
        }
        synchronized (lock) {
            for (ScanItem item : items) {
                ((BaseSettingsAction) ((AppItem2) item).getAction()).stopAction();
            }
        }
    }

    @Override
    protected void onProgress(int stage) {
        // Stage 1 removes items the peer cannot accept, and stages 2 to 4 refresh item sizes. Any
        // other stage does nothing.
        switch (stage) {
            case 1:
                removeUnsupportedItems();
                break;
            case 2:
            case 3:
            case 4:
                updateAfterRecover();
                break;
        }
    }

    @Override
    public void onTaskAdded(ActionEvent event) {
        successCount++;
    }

    @Override
    public void onFileDone(MigrationItem item) {
    }

    /**
     * Runs in a fixed order: first the Wi-Fi restore, then keepAlive for mail and input method,
     * then waiting for the account action to finish.
     */
    public void onPreRun() {
        AppItem2 item;
        item = findItem(67845);
        if (item != null) {
            ActionBase action = item.getAction();
            // Blocks until the Wi-Fi flag allows it, but only while networks wait for Wi-Fi: when
            // they were added on arrival (Wi-Fi on), nothing resets the flag and the group never
            // finished. Configs are not restored if the action was cancelled meanwhile.
            if (((WifiConfigAction) action).isRestorePending()) {
                helper.waitForSignal();
            }
            if (!cancelFlag.get()) {
                ((WifiConfigAction) action).restoreConfigs();
            }
        }
        item = findItem(67847);
        if (item != null) {
            ((MailAction) item.getAction()).keepAlive();
        }
        item = findItem(67848);
        if (item != null) {
            ((InputMethodAction) item.getAction()).keepAlive();
        }
        item = findItem(67850);
        if (item != null) {
            ((AccountBackupAction) item.getAction()).awaitFinish();
        }
    }

    /**
     * Maps a sub type to its sub-action class. An unknown type or a failed init returns null, and
     * only a successful action gets the shared listener.
     */
    public ActionBase createAction(int subType) {
        BaseSettingsAction action = null;
        switch (subType) {
            case 67841:
                action = new DisplaySettingsAction(actionContext, new WeakReference<Handler>(handler));
                break;
            case 67842:
                action = new SoundAction(actionContext, new WeakReference<Handler>(handler));
                break;
            case 67843:
                action = new AlarmClockAction(actionContext, new WeakReference<Handler>(handler));
                break;
            case 67844:
                action = new BrowserAction(actionContext, new WeakReference<Handler>(handler));
                break;
            case 67845:
                action = new WifiConfigAction(actionContext, new WeakReference<Handler>(handler));
                // Raises the flag at creation so that onPreRun waits on it, when networks are
                // pending, until a reset releases it.
                helper.signal();
                break;
            case 67846:
                action = new VpnBackupAction(actionContext, new WeakReference<Handler>(handler));
                break;
            case 67847:
                action = new MailAction(actionContext, new WeakReference<Handler>(handler));
                break;
            case 67848:
                action = new InputMethodAction(actionContext, new WeakReference<Handler>(handler));
                break;
            case 67849:
                action = new MiscSettingsAction(actionContext, new WeakReference<Handler>(handler));
                break;
            case 67850:
                action = new AccountBackupAction(actionContext, new WeakReference<Handler>(handler));
                break;
            default:
                MzLog.warn("SystemSettingsAction", "Unsupport type = " + subType);
                break;
        }
        if (action == null) {
            return null;
        } else if (!action.init()) {
            MzLog.errorMessage("SystemSettingsAction", "The action init failed.");
            return null;
        }
        action.setListener(listener);
        return action;
    }

    /**
     * Builds a result only when actionType is 265, the value the constructor sets. The first entry
     * is the parent with sub type 0, followed by one entry per selected item in list order. For
     * example, with Wi-Fi and sound selected the result has sub types 0, 67845 and 67842.
     */
    public List<SenderAction> buildRestoreInfo() {
        if (actionType == 265) {
            List<SenderAction> actionList = new ArrayList<SenderAction>();
            String remoteImei = MigrationConfig.getInstance(actionContext).getRemoteImei();
            String actionName = getTypeKey();
            SenderAction parentAction = new SenderAction();
            parentAction.receiverImei = remoteImei;
            parentAction.actionName = actionName;
            parentAction.actionSubType = 0;
            parentAction.actionType = actionType;
            actionList.add(parentAction);

            if (items.size() > 0) {
                for (ScanItem item : items) {
                    if (!item.selected)
                        continue;

                    SenderAction action = new SenderAction();
                    action.receiverImei = remoteImei;
                    action.actionName = actionName;
                    action.actionSubType = item.itemType;
                    action.actionType = actionType;
                    actionList.add(action);
                }
            }
            return actionList;
        }

        return null;
    }

    /**
     * Returns the first item whose itemType equals type, or null if the list is missing or has no
     * match.
     */
    public AppItem2 findItem(int type) {
        if (items == null) {
            MzLog.errorMessage("SystemSettingsAction", "Error, item list is null.");
            return null;
        }

        synchronized (lock) {
            for (ScanItem item : items) {
                if (type == item.itemType) {
                    return (AppItem2) item;
                }
            }
        }
        return null;
    }

    /**
     * Load order sets item order. Sound (67842) and input method (67848) are made here too: left
     * out, the sender never sent them, though the receiver restores both.
     */
    public void loadActionItems() {
        // A fresh list on each call means repeated loading does not duplicate items. Any sub type
        // whose createAction returns null is simply absent.
        items = new ArrayList<ScanItem>();
        ActionBase action = createAction(67845);
        if (action != null) {
            action.setSubType(67845);
        }
        addActionItem(action);
        action = createAction(67846);
        if (action != null) {
            action.setSubType(67846);
        }
        addActionItem(action);
        action = createAction(67841);
        if (action != null) {
            action.setSubType(67841);
        }
        addActionItem(action);
        action = createAction(67842);
        if (action != null) {
            action.setSubType(67842);
        }
        addActionItem(action);
        action = createAction(67843);
        if (action != null) {
            action.setSubType(67843);
        }
        addActionItem(action);
        // The browser item was added without setSubType, so its tasks and files, dispatched by
        // sub type, found no sub-action.
        action = createAction(67844);
        if (action != null) {
            action.setSubType(67844);
        }
        addActionItem(action);
        action = createAction(67849);
        if (action != null) {
            action.setSubType(67849);
        }
        addActionItem(action);
        action = createAction(67850);
        if (action != null) {
            action.setSubType(67850);
        }
        addActionItem(action);
        action = createAction(67847);
        if (action != null) {
            action.setSubType(67847);
        }
        addActionItem(action);
        action = createAction(67848);
        if (action != null) {
            action.setSubType(67848);
        }
        addActionItem(action);
    }

    @Override
    public void addTask(ActionEvent event) {
        super.addTask(event);
        // On the receiver, opType 1 creates the sub-action for the event's sub type, and the list
        // is created on first use.
        if (event.opType == 1) {
            ActionBase action = createAction(event.subType);
            if (action == null)
                return;
            if (items == null) {
                items = new ArrayList<ScanItem>();
            }
            addActionItem(action);
        }
    }

    public boolean hasDisplayItem() {
        // True only when the list holds the 67845 item, which is the Wi-Fi config sub-action.
        return (findItem(67845) != null);
    }

    /**
     * True on the receiver while Wi-Fi networks have been received but not yet added: they need
     * Wi-Fi on, which the receiver's hotspot keeps off during the transfer.
     */
    public boolean isContinueApkState() {
        AppItem2 item = findItem(67845);
        return item != null && ((WifiConfigAction) item.getAction()).isRestorePending();
    }

    /**
     * Goes on with the pending Wi-Fi restore once the transfer has stopped: switches the hotspot
     * off and Wi-Fi on, then lets the action thread add the networks when Wi-Fi is up (onPreRun).
     */
    public void continueApk() {
        if (!isContinueApkState()) {
            return;
        }
        // Wi-Fi is requested and the receiver registered before requestPreRun, so onPreRun's wait
        // can be released by the state change.
        enableWifiAndListen();
        requestPreRun();
    }

    public void enableWifiAndListen() {
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The receiver is registered before Wi-Fi is requested so the enabled broadcast is not
        // missed.
        actionContext.registerReceiver(wifiReceiver, filter);

        WifiManagerUtil.getInstance(actionContext).setWifiApEnabled(null, false);
        WifiManager mgr = (WifiManager) actionContext.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // If the enable request is refused, no broadcast will come. Resetting the flag and
        // removing the receiver stops onPreRun from waiting.
        if (!mgr.setWifiEnabled(true)) {
            helper.reset();
            unregisterWifiReceiver();
        }
    }

    @Override
    public void setSelectedCount(int count) {
        super.setSelectedCount(count);
        // totalCount mirrors the selected count.
        totalCount = count;
    }
}
