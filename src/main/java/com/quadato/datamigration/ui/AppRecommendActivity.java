/*
 * Shows a paged grid of recommended apps fetched from AppCenterSdk and lets the user pick some to
 * batch-install before moving on to migration. onCreate builds the views, then either runs
 * initData at once or waits for the privacy dialog's agree callback; initData sets up the SDK,
 * adapter and lists and calls loadRecommendApps. That method moves to an IO thread, posts LOADING
 * or NONE to the handler, requests recommendations and reports moved apps. The SDK callback fills
 * appInfos and posts SHOW or ERROR, which updateViewState applies. appInfos holds the whole
 * result, shownAppInfos the current page of at most 16, and loadedCount how far paging has
 * reached.
 */
package com.quadato.datamigration.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.meizu.common.widget.PressAnimLayout;
import com.meizu.flyme.appcenter.appcentersdk.AppCenterSdk;
import com.meizu.flyme.appcenter.appcentersdk.data.SdkAppItem;
import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.data.AppItemInfo;
import com.quadato.datamigration.util.DeviceIdUtils;
import com.quadato.datamigration.util.IconLoader;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.PackageUtils;
import com.quadato.datamigration.util.SystemUtils;

import app.migration.action.ReportAppAction;
import app.migration.MigrationConfig;
import app.wlan.WlanProtocol;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

public class AppRecommendActivity extends MigrationBaseActivity {
    private View loadingContainer = null;
    private View loadingView = null;
    private View emptyView = null;
    private GridView gridView = null;
    private TextView loadMoreView = null;
    private PressAnimLayout installLayout;
    /**
     * Subscription from loadRecommendApps; it is replaced on every call, disposed in onNext once
     * the request is issued, and disposed again in onDestroy if still live.
     */
    private Disposable requestDisposable = null;
    private TextView closeButton = null;
    private Button migrationButton = null;
    private Button installButton = null;
    private Button retryButton = null;
    private AppCenterSdk appCenterSdk;
    /**
     * Full recommendation result in server order; cleared and refilled by each onSuccess, and its
     * icons are recycled in onDestroy.
     */
    private ArrayList<AppItemInfo> appInfos;
    /**
     * Current page of at most 16 items and the very list handed to the adapter, so it is always
     * changed in place (clear then addAll) and followed by notifyDataSetChanged. It is set to null
     * in onDestroy, which is why the click handlers check for null.
     */
    private CopyOnWriteArrayList<AppItemInfo> shownAppInfos;
    private AppListAdapter adapter;
    private IconLoader iconLoader;
    private Context context;
    /**
     * Index in appInfos just past the last item paged in; being static it is shared by all
     * instances, and it is reset to 0 in initData and in the SHOW state.
     */
    private static int loadedCount = 0;
    /**
     * True when the peer's adopted capability reports system type 1; passed to getRecommendApps.
     */
    private boolean isMeizu;
    private PrivacyDialog privacyDialog;

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button: the SDK is notified, migration starts and the
        // screen closes, without calling super.
        startMigrationWithReceiver();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Until the permission flag is stored, no data or network work starts; initData runs later
        // from onPrivacyAgreed.
        if (!MigrationConstants.isNotifyPermissionGranted(this)) {
            MzLog.debugWithTag("AppRecommendActivity",
                    " is Cta and need permission");
            showPrivacyDialog();
        } else {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        // The null checks matter because onDestroy can run before initData, for example after the
        // privacy dialog is rejected, leaving both lists null.
        if (shownAppInfos != null && shownAppInfos.size() > 0) {
            for (AppItemInfo itemInfo : shownAppInfos) {
                Bitmap appIcon = itemInfo.getBitmap();
                if (appIcon != null) {
                    appIcon.recycle();
                }
            }
            // Nulling the page list makes onItemClick and loadMoreApps skip it instead of touching
            // items whose icons were just recycled.
            shownAppInfos.clear();
            shownAppInfos = null;
        }
        if (appInfos != null && appInfos.size() > 0) {
            for (AppItemInfo itemInfo : appInfos) {
                Bitmap appIcon = itemInfo.getBitmap();
                if (appIcon != null) {
                    appIcon.recycle();
                }
            }
            appInfos.clear();
        }
        // Stops a loadRecommendApps subscription that is still live, such as one whose onNext
        // found no network and so never disposed it.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        super.onDestroy();
    }

    private void initData() {
        // Resets the static page cursor, which may hold a value from an earlier instance.
        loadedCount = 0;
        // Later network checks, resource lookups, the icon loader and the SDK all use this
        // application context rather than the activity.
        context = getApplicationContext();

        final WlanProtocol protocol = WlanProtocol.getInstance(context);
        isMeizu = protocol.getAdoptedCapability().getSystemType() == 1;

        iconLoader = new IconLoader(context);
        appInfos = new ArrayList<>(50);
        shownAppInfos = new CopyOnWriteArrayList<>();
        // The adapter reads shownAppInfos directly, so later in-place edits plus
        // notifyDataSetChanged refresh the grid.
        adapter = new AppListAdapter(AppRecommendActivity.this, shownAppInfos);
        gridView.setAdapter(adapter);
        appCenterSdk = AppCenterSdk.getInstance();
        // The SDK is initialised here, before loadRecommendApps calls getRecommendApps on it.
        appCenterSdk.init(context);
        MzLog.debugWithTag("AppRecommendActivity",
                " mIsMeiZu : " + isMeizu);

        loadRecommendApps();

    }

    @SuppressLint("StringFormatMatches")
    private void initViews() {
        setContentView(R.layout.activity_app_recommend);
        getSupportActionBar().l();

        loadingContainer = findViewById(R.id.app_center_loading);
        loadingView = findViewById(R.id.migration_content_loading);
        emptyView = findViewById(R.id.recommend_empty_view);
        gridView = (GridView) findViewById(R.id.app_list);
        loadMoreView = (TextView) findViewById(R.id.load_more);
        installLayout = (PressAnimLayout) findViewById(R.id.recommend_gride);
        installButton = (Button) findViewById(R.id.install_confirm);
        closeButton = (TextView) findViewById(R.id.install_cancel);
        migrationButton = (Button) findViewById(R.id.migration_btn);
        retryButton = (Button) findViewById(R.id.retry);

        loadMoreView.setOnClickListener(clickListener);
        installButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        migrationButton.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (shownAppInfos == null) {
                    return;
                }
                AppItemInfo info = shownAppInfos.get(position);
                // Toggles the item, then recounts checked items over the current page so the
                // install control is enabled only when at least one is checked and the button
                // shows that count; checking 3 of 16 items sets the text from 3.
                info.setCheck(!info.isCheck());
                adapter.notifyDataSetChanged();
                int checkCount = 0;
                for (AppItemInfo app : shownAppInfos) {
                    if (app.isCheck()) {
                        checkCount++;
                    }
                }
                if (checkCount <= 0) {
                    installLayout.setEnabled(false);
                } else {
                    installLayout.setEnabled(true);
                }
                installButton.setText(context.getResources().getString(R.string.recommend_selected_count, checkCount));
            }
        });
        // Before any data loads, the button shows 16, the page size the SHOW state uses; with no
        // network it shows 0 and the install control starts disabled.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            installButton.setText(getApplicationContext().getResources()
                    .getString(R.string.recommend_selected_count, 16));
        } else {
            installButton.setText(getApplicationContext().getResources()
                    .getString(R.string.recommend_selected_count, 0));
            installLayout.setEnabled(false);
        }
    }

    /**
     * Screen states posted to the handler; NONE (no network at load time) and ERROR (nothing to
     * show) give the same layout.
     */
    private enum ViewState {
        NONE,
        LOADING,
        SHOW,
        ERROR
    }

    /**
     * Receives state changes from the IO thread and the SDK callback: message what 1 carries a
     * ViewState in obj, and any other message is ignored. Built with the no-argument constructor,
     * it runs on the looper of the thread that creates the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ViewState state = (ViewState) msg.obj;
                    if (state != null) {
                        updateViewState(state);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("StringFormatMatches")
    private void updateViewState(ViewState state) {
        switch (state) {
            case NONE:
                loadingContainer.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                break;
            // LOADING only reveals the spinners; the grid and empty views keep their previous
            // visibility.
            case LOADING:
                loadingContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                break;
            case SHOW:
                loadingView.setVisibility(View.GONE);
                // An empty result falls through to ERROR instead of showing an empty grid.
                if (appInfos.size() <= 0) {
                    updateViewState(ViewState.ERROR);
                    return;
                }
                // Each SHOW restarts paging from the first item: with 50 results endIndex is
                // min(16, 50) = 16, so items 0 to 15 are shown and loadedCount becomes 16.
                loadedCount = 0;
                synchronized (this) {
                    int endIndex = Math.min(16, appInfos.size());
                    shownAppInfos.clear();
                    shownAppInfos.addAll(new CopyOnWriteArrayList<AppItemInfo>(
                            appInfos.subList(0, endIndex)));
                    loadedCount += endIndex;
                    // With 16 or fewer results the first page holds all of them, so load-more is
                    // disabled.
                    if (appInfos.size() <= 16) {
                        loadMoreView.setEnabled(false);
                    }
                    MzLog.debugWithTag("AppRecommendActivity",
                            " showResultView mShowAppItemInfos " + shownAppInfos.size());
                    gridView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    // The button counts every item on the page, not the checked ones; onItemClick
                    // later replaces it with the checked count.
                    AppRecommendActivity.this.installButton.setText(AppRecommendActivity.this
                            .getApplicationContext().getResources().getString(R.string
                                    .recommend_selected_count, shownAppInfos.size()));
                    if (shownAppInfos.size() > 0) {
                        installLayout.setEnabled(true);
                    }
                }
                break;
            case ERROR:
                loadingContainer.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @SuppressLint("StringFormatMatches")
    private void loadMoreApps() {
        // A disabled load-more view means every result has already been paged in.
        if (!loadMoreView.isEnabled()) {
            return;
        }
        if (loadedCount >= appInfos.size()) {
            MzLog.debugWithTag("AppRecommendActivity",
                    " all apps is showed, return");
            return;
        }
        synchronized (this) {
            int firstIndex = loadedCount;
            // Takes the next block of up to 16 after loadedCount: with 40 results and loadedCount
            // 16 the slice is 16 to 32, next time 32 to min(16, 8) + 32 = 40, after which
            // loadedCount equals the size. The new page replaces the visible items rather than
            // adding to them.
            int endIndex = Math.min(16, appInfos.size() - loadedCount) + firstIndex;
            if (shownAppInfos != null) {
                shownAppInfos.clear();
                shownAppInfos.addAll(new CopyOnWriteArrayList<AppItemInfo>(
                        appInfos.subList(firstIndex, endIndex)));
                loadedCount += shownAppInfos.size();
            }
            adapter.notifyDataSetChanged();
            installButton.setText(context.getResources().getString(R.string
                    .recommend_selected_count, shownAppInfos.size()));
            MzLog.debugWithTag("AppRecommendActivity",
                    "changeApps : firstIndex " + firstIndex + " endIndex " + endIndex
                            + " mGridAppChangeCount " + loadedCount);
        }
        // Checked after the slice, so the last full or partial page disables further loading.
        if (appInfos.size() > 0 && loadedCount >= appInfos.size()) {
            loadMoreView.setEnabled(false);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.load_more:
                    loadMoreApps();
                    // The install control is re-enabled after every page change, whatever is
                    // checked.
                    installLayout.setEnabled(true);
                    break;
                case R.id.install_confirm:
                    // Without a network no install is attempted; the user is offered the Wi-Fi
                    // settings instead.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        installSelectedApps();
                    } else {
                        showWifiSettingsDialog();
                    }
                    break;
                case R.id.migration_btn:
                    // Goes straight to DataMigrationActivity without startMigrationWithReceiver,
                    // so the SDK's onDestory is not called on this path.
                    Intent intent = new Intent(AppRecommendActivity.this,
                            DataMigrationActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.install_cancel:
                    startMigrationWithReceiver();
                    finish();
                    break;
                case R.id.retry:
                    // Retry acts only while a connection exists or is being made; it restores the
                    // loading layout and runs the whole load again, which replaces
                    // requestDisposable.
                    if (NetworkUtils.isNetworkConnectedOrConnecting(context)) {
                        loadingContainer.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.VISIBLE);
                        loadMoreView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        loadRecommendApps();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void showWifiSettingsDialog() {
        // Two-button dialog: cancel only dismisses, while the other button opens a fixed Wi-Fi
        // settings activity by explicit component and then dismisses.
        new flyme.support.v7.app.AlertDialog.Builder(this, 2131886829)
                .n(context.getResources().getString(R.string.dialog_not_network_content))
                .p(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .v(context.getResources().getString(R.string.wlan_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.addCategory("android.intent.category.LAUNCHER");
                                ComponentName cn = new ComponentName("com.meizu.wifiadmin",
                                        "com.meizu.wifiadmin.settings.WifiSettingsActivity");
                                intent.setComponent(cn);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }).c().show();
    }

    private void installSelectedApps() {
        // Only checked items of the current page are sent, because paging replaces shownAppInfos
        // and earlier pages are gone. Whether or not anything is sent, migration starts and the
        // screen closes.
        if (shownAppInfos != null && shownAppInfos.size() > 0) {
            // The toast appears only on Wi-Fi; installs are still requested on other networks.
            if (NetworkUtils.isWifiNetworkConnected(context)) {
                Toast.makeText(context, getString(R.string.install_toast),
                        Toast.LENGTH_SHORT).show();
            }
            List<SdkAppItem> sdkAppItems = new ArrayList<>();
            for (AppItemInfo appItemInfo : shownAppInfos) {
                if (appItemInfo.isCheck()) {
                    MzLog.debugWithTag("AppRecommendActivity",
                            "will install : " + appItemInfo.getName());
                    sdkAppItems.add(appItemInfo.getSdkAppItem());
                }
            }
            if (appCenterSdk != null) {
                // The same "switch_phone_recommend" tag is used for the exposure report in
                // requestRecommendApps.
                appCenterSdk.batchInstallApps("switch_phone_recommend", sdkAppItems);
            }
            startMigrationWithReceiver();
            finish();
        } else {
            startMigrationWithReceiver();
            finish();
        }
    }

    @Override
    protected void startMigrationWithReceiver() {
        // Exits through this method notify the SDK via onDestory before the base class starts
        // migration; appCenterSdk is still null if initData never ran.
        if (appCenterSdk != null) {
            appCenterSdk.onDestory();

        }
        super.startMigrationWithReceiver();
    }

    private void loadRecommendApps() {
        // Emits a single value and never completes; observeOn moves onNext to an IO thread so the
        // network checks and SDK request run off the calling thread.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                emitter.onNext(1);
            }
        }).observeOn(Schedulers.io()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                MzLog.debugWithTag("AppRecommendActivity",
                        " onSubscribe ");
                // Stored so that onNext and onDestroy can dispose this subscription.
                requestDisposable = disposable;
            }

            @Override
            public void onNext(Object value) {
                // UI changes go through the handler because this code runs on an IO thread.
                if (NetworkUtils.isNetworkConnectedOrConnecting(context)) {
                    handler.obtainMessage(1, ViewState.LOADING).sendToTarget();
                } else {
                    handler.obtainMessage(1, ViewState.NONE).sendToTarget();
                }
                // With no usable network nothing is requested and the subscription stays live
                // until onDestroy; the user can press Retry.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    boolean connected = NetworkUtils.isNetworkAvailable(context);
                    MzLog.debugWithTag("AppRecommendActivity",
                            "onNext initData networkConnected " + connected);
                    if (connected) {
                        requestRecommendApps();
                    }
                    // Moved apps are reported once per load, independently of the recommendation
                    // result.
                    reportMovedApps();
                    if (requestDisposable != null && !requestDisposable.isDisposed()) {
                        // Disposal ends only this subscription; the recommendation callback is not
                        // tied to it.
                        requestDisposable.dispose();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void reportMovedApps() {
        // Proceeds only when SystemUtils.isFlymeOs() is true, the stored role is 1, the store
        // package queried by PackageUtils has version code 6015000 or higher, action 769 is a
        // ReportAppAction and it holds at least one moved app; any failed check returns silently.
        boolean isFlymeOs = SystemUtils.isFlymeOs();
        if (!isFlymeOs) {
            return;
        }
        int config = MigrationConfig.getInstance(context).getRole();
        if (config == 1) {
            int versionCode = PackageUtils.getVersionCode(context, "com.meizu.mstore");
            if (versionCode < 6015000) {
                return;
            }
            MzLog.debugWithTag("AppRecommendActivity", "onMovedAppReceived");
            ActionBase action = ActionManager.getInstance(context)
                    .getAction(769);
            if (!(action instanceof ReportAppAction)) {
                return;
            }
            final ReportAppAction reportAppAction = (ReportAppAction) action;
            List<Pair<String, Integer>> movedAppInfos = reportAppAction.getMovedAppInfos();
            if (movedAppInfos == null || movedAppInfos.size() == 0) {
                return;
            }
            WlanProtocol protocol = WlanProtocol.getInstance(this);
            // Same system-type test as isMeizu in initData.
            boolean isMz = protocol.getAdoptedCapability().getSystemType() == 1;
            if (appCenterSdk != null) {
                appCenterSdk.onMovedAppReceived(isMz, movedAppInfos);
            }
        }
    }

    private void requestRecommendApps() {
        MzLog.debugWithTag("AppRecommendActivity",
                "requestRecommendApps : ");
        // An empty or Build.UNKNOWN serial becomes null, so the SDK gets no serial rather than a
        // placeholder value.
        String remoteIMEI = DeviceIdUtils.getDeviceId(context);
        String remoteSN = Build.SERIAL;
        if (TextUtils.isEmpty(remoteSN) || remoteSN.equals(Build.UNKNOWN)) {
            remoteSN = null;
        }
        MzLog.debugWithTag("AppRecommendActivity",
                "remoteIMEI : " + remoteIMEI + ", sn : " + remoteSN);
        // 50 matches the initial capacity of appInfos; results arrive through the callback below
        // and reach the UI only through handler messages.
        appCenterSdk.getRecommendApps(isMeizu, remoteIMEI, remoteSN, 50,
                10000L, new AppCenterSdk.RecommendCallback() {
                    // success callback
                    @Override
                    public void onSuccess(List<SdkAppItem> result) {
                        // appInfos is cleared before the count check, so an empty result leaves it
                        // empty and posts ERROR.
                        appInfos.clear();
                        int count = result.size();
                        MzLog.debugWithTag("AppRecommendActivity",
                                "onSuccess > appItems.size : " + result.size());
                        if (count == 0) {
                            handler.sendMessage(handler.obtainMessage(1, ViewState.ERROR));
                            return;
                        }
                        List<SdkAppItem> items = new ArrayList<>();
                        // Each SdkAppItem is wrapped in an AppItemInfo that keeps the original
                        // item for batchInstallApps, and is also collected for the exposure
                        // report.
                        for (SdkAppItem item : result) {
                            MzLog.debugWithTag("AppRecommendActivity",
                                    "SdkAppItem name : " + item.name);
                            AppItemInfo info = new AppItemInfo();
                            info.setName(item.name);
                            info.setSize(item.size);
                            info.setIcon(item.icon);
                            info.setSdkAppItem(item);
                            items.add(item);
                            appInfos.add(info);
                        }
                        if (appInfos.size() == 0) {
                            return;
                        }
                        // Exposure is reported for all results, not only the first visible page.
                        appCenterSdk.onRecommendAppExposure("switch_phone_recommend", items);
                        // Icons for every item are loaded here, before SHOW is posted; a null
                        // bitmap is later skipped by the recycle loop in onDestroy.
                        for (AppItemInfo info : appInfos) {
                            Bitmap bitmap = iconLoader.loadBitmap(info.getIcon());
                            info.setBitmap(bitmap);
                        }
                        ViewState state = appInfos.size() > 0
                                ? ViewState.SHOW : ViewState.ERROR;
                        handler.sendMessage(handler.obtainMessage(1, state));
                    }

                    // error callback
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        MzLog.debugWithTag("AppRecommendActivity",
                                "onError > errorCode : " + errorCode + ", errorMsg : " + errorMsg);
                        // On failure, results from an earlier successful load are kept and shown
                        // again; with none, ERROR is posted.
                        ViewState state = appInfos.size() > 0
                                ? ViewState.SHOW : ViewState.ERROR;
                        handler.sendMessage(handler.obtainMessage(1, state));
                    }
                });
    }


    private void showPrivacyDialog() {
        MzLog.debugWithTag("AppRecommendActivity", "showPrivacyDialog");
        // The dialog's positive callback finishes the activity, and its negative callback stores
        // the permission and loads the data.
        privacyDialog = new PrivacyDialog(this);
        privacyDialog.setPositiveCallback(this::onPrivacyRejected);
        privacyDialog.setNegativeCallback(this::onPrivacyAgreed);
        privacyDialog.show();
    }

    /**
     * Persists the flag so later launches skip the dialog, then runs the deferred initData;
     * returns null for the Unit result the callback type expects.
     */
    private Unit onPrivacyAgreed() {
        MigrationConstants.setNotifyPermission(this, true);
        privacyDialog.dismiss();
        initData();
        return null;
    }

    /**
     * Closes without loading anything, so onDestroy then finds both lists null.
     */
    private Unit onPrivacyRejected() {
        finish();
        return null;
    }
}
