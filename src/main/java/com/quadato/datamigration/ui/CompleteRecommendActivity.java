/*
 * Shows the end-of-migration screen: a summary of how much data moved, plus an optional grid of
 * recommended apps the user can tick and install in one batch. When mIsNeedToRecommendApps is set,
 * initData starts CompleteRecommendService and hands it a Messenger over RecommendHandler. A
 * MESSAGE_START_REQUEST arriving on that handler shows the loading state, then runs
 * requestRecommendApps and reportMovedApps on an io thread. The SDK callbacks fill
 * mRecommendAppItemInfos and post MESSAGE_UPDATE_STATE back to the handler. showState and
 * loadNextApps then page that list into mShowAppItemInfos, eight at a time, which the grid adapter
 * displays. Every exit path goes through startMigrationWithReceiver before finish.
 */
package com.quadato.datamigration.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import app.migration.action.ReportAppAction;
import app.migration.MigrationConfig;
import app.wlan.WlanProtocol;
import com.meizu.common.widget.PressAnimLayout;
import com.meizu.flyme.appcenter.appcentersdk.AppCenterSdk;
import com.meizu.flyme.appcenter.appcentersdk.data.SdkAppItem;
import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.data.AppItemInfo;
import com.quadato.datamigration.share.service.CompleteRecommendService;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.IconLoader;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.PackageUtils;
import com.quadato.datamigration.util.SystemUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which layout branch is used depends on fullWindowEnabled from the base class. In full-window
 * mode only the next button is wired, and the install, skip and done buttons and mInstallLayout
 * stay null.
 */
public class CompleteRecommendActivity extends MigrationBaseActivity {
    private static final String TAG = "CompleteRecommendActivity";

    private View mLoadingView = null;
    private View mLoadingIndicator = null;
    private View mErrorView = null;
    private GridView mAppGridView = null;
    private TextView mChangeAppTextView = null;
    private Button mSkipButton = null;
    private Button mFinishButton = null;
    private Button mInstallButton = null;
    private View mResultView = null;
    private TextView mFileSizeTextView = null;
    /**
     * Never assigned in this class beyond its initial false. It gates the recommendation grid, the
     * SDK setup, the service start and the service stop in onDestroy.
     */
    private boolean mIsNeedToRecommendApps = false;
    private View mTitleView = null;
    private View mSizeView = null;
    private View mButtonView = null;
    private TextView mSummaryTxt = null;
    private Button mNextButton = null;
    private View mButtonsLayout = null;
    private View mProgressView = null;
    private View mDoneLayout = null;

    private PressAnimLayout mInstallLayout;

    private static final int MESSAGE_UPDATE_STATE = 1;
    private static final int MESSAGE_START_REQUEST = 2;
    /**
     * Created in initData on the thread running onCreate, so its messages are handled on that
     * thread's looper.
     */
    private RecommendHandler mHandler;

    private AppListAdapter mAppListAdapter;
    private IconLoader mIconLoader;
    private AppCenterSdk mAppCenterSdk;

    /**
     * The full list from the latest successful SDK response. Its items are shared by reference
     * with mShowAppItemInfos, so a check mark set through the grid is the same object seen here.
     */
    private ArrayList<AppItemInfo> mRecommendAppItemInfos;
    /**
     * Holds the current page of at most eight items and backs the adapter. It is set to null in
     * onDestroy, which is why the click and paging paths check it for null.
     */
    private CopyOnWriteArrayList<AppItemInfo> mShowAppItemInfos;

    /**
     * Index into mRecommendAppItemInfos one past the last item already paged in. Because it is
     * static, every instance of this screen shares it, and it is reset both in initData and when
     * the first page is shown.
     */
    private static int shownCount;

    private boolean mIsFromIcloud = false;

    private Context mContext;

    private boolean isMeiZu;

    private JobScheduler mJobScheduler;

    /**
     * Each button except the change-apps link ends the screen after startMigrationWithReceiver.
     * The change-apps link loads the next page and re-enables the install control, because new
     * items may arrive with their own check marks.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        final String importFinishAction = "com.meizu.setup.IMPORT_FINISH";

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_install:
                    installRecommendApps();
                    break;
                case R.id.btn_skip:
                case R.id.btn_done:
                    startMigrationWithReceiver();
                    finish();
                    break;
                case R.id.tv_change_apps:
                    loadNextApps();
                    mInstallLayout.setEnabled(true);
                    break;
                // Used only in full-window mode. It broadcasts the import-finish action before the
                // shared exit path, and in that mode the exit path only releases the SDK.
                case R.id.btn_next_page:
                    MzLog.debugWithTag(TAG, " send broadcast " + importFinishAction);
                    mContext.sendBroadcast(new Intent(importFinishAction));
                    startMigrationWithReceiver();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("StringFormatMatches")
    private void initView() {
        // getSupportActionBar().l() runs only outside full-window mode.
        if (!fullWindowEnabled) {
            getSupportActionBar().l();
        }
        // This must be read before updateSummaryText below, which picks its text from this flag.
        mIsFromIcloud = getIntent().hasExtra("KEY_FROM_ICLOUD");
        setContentView(R.layout.layout_recommend_apps);
        mLoadingView = findViewById(R.id.progressBar);
        mLoadingIndicator = findViewById(R.id.loading_indicator);
        mErrorView = findViewById(R.id.error_indicator);
        mTitleView = findViewById(R.id.scroll_view);
        mSummaryTxt = (TextView) findViewById(R.id.tv_summary);
        mSizeView = findViewById(R.id.recommend_apps_size);
        mAppGridView = (GridView) findViewById(R.id.grid_apps);
        mChangeAppTextView = (TextView) findViewById(R.id.tv_change_apps);
        mFileSizeTextView = (TextView) findViewById(R.id.file_size);
        mButtonView = findViewById(R.id.button_layout);
        mNextButton = (Button) findViewById(R.id.btn_next_page);
        mButtonsLayout = findViewById(R.id.buttons);
        mProgressView = findViewById(R.id.loading_view);
        mDoneLayout = findViewById(R.id.done_layout);
        updateSummaryText();
        if (fullWindowEnabled) {
            mButtonView.setVisibility(View.GONE);
            findViewById(R.id.buttons_Layout).setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
            mButtonsLayout.setVisibility(View.GONE);
            mDoneLayout.setVisibility(View.VISIBLE);
            mNextButton.setText(R.string.next);
            mNextButton.setOnClickListener(clickListener);
        } else {
            mInstallButton = (Button) findViewById(R.id.btn_install);
            mSkipButton = (Button) findViewById(R.id.btn_skip);
            mFinishButton = (Button) findViewById(R.id.btn_done);
            mResultView = findViewById(R.id.result_recycler_view);
            mChangeAppTextView.setOnClickListener(clickListener);
            mInstallButton.setOnClickListener(clickListener);
            mSkipButton.setOnClickListener(clickListener);
            mFinishButton.setOnClickListener(clickListener);
            mInstallLayout = (PressAnimLayout) findViewById(R.id.btn_install_layout);
        }
        // Tapping a cell flips that item's check mark, then counts the checked items on the page.
        // With zero checked the install control is disabled, and with one or more it is enabled
        // again.
        mAppGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mShowAppItemInfos == null) {
                    return;
                }
                AppItemInfo item = mShowAppItemInfos.get(position);
                item.setCheck(!item.isCheck());
                mAppListAdapter.notifyDataSetChanged();
                int checkItems = 0;
                for (AppItemInfo info : mShowAppItemInfos) {
                    if (info.isCheck()) {
                        checkItems++;
                    }
                }
                if (checkItems <= 0) {
                    mInstallLayout.setEnabled(false);
                } else {
                    mInstallLayout.setEnabled(true);
                }
            }
        });
        if (!mIsNeedToRecommendApps) {
            mAppGridView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // Restarts paging from zero. shownCount is static, so a value left by an earlier instance
        // would otherwise carry over.
        shownCount = 0;
        // This system-type test is passed to the SDK request as isMeiZu.
        isMeiZu = WlanProtocol.getInstance(mContext).getAdoptedCapability().getSystemType() == 1;
        if (mIsNeedToRecommendApps) {
            mIconLoader = new IconLoader(mContext);
            mRecommendAppItemInfos = new ArrayList<AppItemInfo>(50);
            mShowAppItemInfos = new CopyOnWriteArrayList<AppItemInfo>();
            mAppListAdapter = new AppListAdapter(this, mShowAppItemInfos);
            mAppGridView.setAdapter(mAppListAdapter);
            // The SDK must be initialised and mHandler created before startRecommendService,
            // because the Messenger it puts in the intent wraps mHandler.
            mAppCenterSdk = AppCenterSdk.getInstance();
            mAppCenterSdk.init(mContext);
            MzLog.debugWithTag(TAG, " mIsMeiZu : " + isMeiZu);
            mHandler = new RecommendHandler(this);
            startRecommendService();
        }
    }

    /**
     * Collects only the checked items on the current page and hands them to the SDK as one batch.
     * On mobile data it first shows a toast from bg_download_tips. When the page is empty or null,
     * no batch is sent and the screen still exits.
     */
    private void installRecommendApps() {
        if (mShowAppItemInfos != null && mShowAppItemInfos.size() > 0) {
            if (NetworkUtils.isMobileNetwork(mContext)) {
                Toast.makeText(mContext, getString(R.string.bg_download_tips), Toast.LENGTH_SHORT).show();
            }
            List<SdkAppItem> items = new ArrayList<>();
            for (AppItemInfo info : mShowAppItemInfos) {
                if (info.isCheck()) {
                    MzLog.debugWithTag(TAG, "will install : " + info.getName());
                    items.add(info.getSdkAppItem());
                }
            }
            if (mAppCenterSdk != null) {
                mAppCenterSdk.batchInstallApps("switch_phone_recommend", items);
            }
            startMigrationWithReceiver();
            finish();
        } else {
            startMigrationWithReceiver();
            finish();
        }

    }

    /**
     * For the iCloud path, the downloaded length comes from the key_download_len extra and
     * defaults to 0. Otherwise the title and summary depend on the role in MigrationConfig: role 0
     * uses the old-phone strings and role 1 the new-phone strings. Any other role leaves the
     * layout's default text.
     */
    private void updateSummaryText() {
        if (mIsFromIcloud) {
            FileUtils.FileSizeInfo downloadSize = FileUtils.formatSize(getIntent().getLongExtra("key_download_len", 0L));
            mSummaryTxt.setText(getString(R.string.icloud_complete_title));
            mFileSizeTextView.setText(getString(R.string.icloud_complete_summary, downloadSize));
            return;
        }
        int role = MigrationConfig.getInstance(this).getRole();
        if (role == 0) {
            mSummaryTxt.setText(getString(R.string.complete_title_old_phone));
            mFileSizeTextView.setText(getString(R.string.complete_summary_old_phone, getSizeText()));
        } else if (role == 1) {
            mSummaryTxt.setText(getString(R.string.complete_title_new_phone));
            mFileSizeTextView.setText(getString(R.string.complete_summary_new_phone, getSizeText()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        initView();
        initData();
    }

    /**
     * Recycles the icon bitmaps in both lists before dropping them. Nulling mShowAppItemInfos
     * makes later grid clicks and page loads return early.
     */
    @Override
    protected void onDestroy() {
        if (mShowAppItemInfos != null && mShowAppItemInfos.size() > 0) {
            for (AppItemInfo info : mShowAppItemInfos) {
                Bitmap bitmap = info.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            mShowAppItemInfos.clear();
            mShowAppItemInfos = null;
        }
        if (mRecommendAppItemInfos != null && mRecommendAppItemInfos.size() > 0) {
            for (AppItemInfo info : mRecommendAppItemInfos) {
                Bitmap bitmap = info.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            mRecommendAppItemInfos.clear();
        }
        if (mIsNeedToRecommendApps) {
            stopService(new Intent(this, CompleteRecommendService.class));
        }
        super.onDestroy();
    }

    /**
     * LOADING shows the progress views and starts the slide animation. SHOW builds the first page,
     * or falls through to ERROR when there is nothing to show. ERROR hides the grid, the progress
     * views and the change link. NONE does nothing.
     */
    private void showState(ViewState state) {
        switch (state) {
            case LOADING:
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingIndicator.setVisibility(View.VISIBLE);
                startLoadingAnimation();
                break;
            case SHOW:
                mLoadingIndicator.setVisibility(View.GONE);
                mSkipButton.setVisibility(View.GONE);
                mResultView.setVisibility(View.VISIBLE);
                // Example: with 20 results, this shows items 0 to 7, and shownCount becomes 8.
                // With 5 results, it shows items 0 to 4, shownCount becomes 5, and the change link
                // is disabled because no second page exists.
                if (mRecommendAppItemInfos.size() > 0) {
                    shownCount = 0;
                    // Guards this paging against loadNextApps, which reads and updates the same
                    // counter and list under the same monitor.
                    synchronized (this) {
                        int firstIndex = shownCount;
                        int endIndex = Math.min(firstIndex + 8, mRecommendAppItemInfos.size());
                        mShowAppItemInfos.clear();
                        mShowAppItemInfos.addAll(new CopyOnWriteArrayList<AppItemInfo>(mRecommendAppItemInfos.subList(firstIndex, endIndex)));
                        // Adding endIndex gives the right result here only because firstIndex was
                        // just set to zero.
                        shownCount += endIndex;
                        if (mRecommendAppItemInfos.size() <= 8) {
                            mChangeAppTextView.setEnabled(false);
                        }
                        MzLog.debugWithTag(TAG, " showResultView mShowAppItemInfos " + mShowAppItemInfos.size());
                        mAppGridView.setVisibility(View.VISIBLE);
                        mAppListAdapter.notifyDataSetChanged();
                    }
                } else {
                    showState(ViewState.ERROR);
                }
                break;
            case ERROR:
                mLoadingView.setVisibility(View.GONE);
                mLoadingIndicator.setVisibility(View.GONE);
                mAppGridView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mChangeAppTextView.setVisibility(View.GONE);
                break;
            case NONE:
                break;
        }
    }

    /**
     * Slides the title and the size block upward together over 259 ms, starting from their current
     * translations. The title offset scales with screen height: 2136 pixels gives 440, and 1068
     * gives 220. The size block moves to minus the button area's height plus 49.
     */
    private void startLoadingAnimation() {
        float fromYTitle = mTitleView.getTranslationY();
        float fromYSize = mSizeView.getTranslationY();
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        MzLog.debugWithTag(TAG, "height  " + dm.heightPixels + "  width " + dm.widthPixels);
        double toYtitle = (((float) dm.heightPixels / 2136) * 440);
        float size = mButtonView.getHeight();
        ObjectAnimator titleAnimation = new ObjectAnimator();
        titleAnimation = ObjectAnimator.ofFloat(mTitleView, "translationY", new float[]{fromYTitle, (float) -toYtitle});
        ObjectAnimator sizeAnimation = new ObjectAnimator();
        sizeAnimation = ObjectAnimator.ofFloat(mSizeView, "translationY", new float[]{fromYSize, -(size + 49)});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{titleAnimation, sizeAnimation});
        animatorSet.setDuration(259);
        animatorSet.start();
    }

    /**
     * Formats the total recorded by ActionManager and joins value and unit with no space between
     * them.
     */
    protected String getSizeText() {
        FileUtils.FileSizeInfo formatSize = FileUtils.formatSize(ActionManager.getInstance(mContext).getCompleteRecommendSize());
        return formatSize.value + formatSize.unit;
    }

    /**
     * Replaces the grid contents with the next slice of up to eight results. Nothing happens when
     * the change link is disabled or every result has already been shown.
     */
    private void loadNextApps() {
        if (!mChangeAppTextView.isEnabled()) {
            return;
        }
        if (shownCount >= mRecommendAppItemInfos.size()) {
            MzLog.debugWithTag(TAG, " all apps is showed, return");
            return;
        }
        synchronized (this) {
            // next page of at most 8 apps
            int firstIndex = shownCount;
            // Example: with 20 results and shownCount at 16, this gives min(8, 4) + 16 = 20, so
            // items 16 to 19 are shown and shownCount becomes 20.
            int endIndex = Math.min(8, mRecommendAppItemInfos.size() - shownCount) + firstIndex;
            if (mShowAppItemInfos != null) {
                mShowAppItemInfos.clear();
                mShowAppItemInfos.addAll(new CopyOnWriteArrayList<AppItemInfo>(mRecommendAppItemInfos.subList(firstIndex, endIndex)));
                shownCount += mShowAppItemInfos.size();
            }
            mAppListAdapter.notifyDataSetChanged();
            MzLog.debugWithTag(TAG, "changeApps : firstIndex " + firstIndex + " endIndex " + endIndex + " mGridAppChangeCount " + shownCount);
        }

        // After the last slice is shown, the change link is disabled so it cannot page past the
        // end.
        if (mRecommendAppItemInfos.size() > 0 && shownCount >= mRecommendAppItemInfos.size()) {
            mChangeAppTextView.setEnabled(false);
        }
    }

    /**
     * Runs on an io thread through the Single in RecommendHandler. The callbacks never touch views
     * directly and only post states to mHandler.
     */
    private void requestRecommendApps() {
        MzLog.debugWithTag(TAG, "requestRecommendApps : ");
        String remoteIMEI = MigrationConfig.getInstance(mContext).getRemoteImei();
        String sn = MigrationConfig.getInstance(mContext).getRemoteDeviceId();
        // An empty device id, or the literal "unknown", is passed as null rather than sent as-is.
        if (TextUtils.isEmpty(sn) || sn.equals("unknown")) {
            sn = null;
        }
        MzLog.debugWithTag(TAG, "remoteIMEI : " + remoteIMEI + ", sn : " + sn);
        mAppCenterSdk.getRecommendApps(isMeiZu, remoteIMEI, sn, 50, 10000, new AppCenterSdk.RecommendCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                MzLog.debugWithTag(TAG, "onError -> errorCode : " + errorCode + ", errorMsg : " + errorMsg);
                // If an earlier response already filled the list, the error still shows those
                // results, and ERROR is posted only when nothing was ever loaded.
                ViewState state = mRecommendAppItemInfos.size() > 0 ? ViewState.SHOW : ViewState.ERROR;
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_STATE, state));
            }

            @Override
            public void onSuccess(List<SdkAppItem> appItems) {
                // Cleared before the empty check, so an empty response drops earlier results and
                // posts ERROR.
                mRecommendAppItemInfos.clear();
                int recommendAppSize = appItems.size();
                MzLog.debugWithTag(TAG, "onSuccess -> appItems.size : " + appItems.size());
                if (recommendAppSize == 0) {
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_STATE, ViewState.ERROR));
                    return;
                }
                // Each SDK item is wrapped in an AppItemInfo that keeps the original for the later
                // install batch. The same items are reported as exposed in one call.
                List<SdkAppItem> exposureItems = new ArrayList<>();
                for (SdkAppItem item : appItems) {
                    MzLog.debugWithTag(TAG, "SdkAppItem name : " + item.name);
                    AppItemInfo appItemInfo = new AppItemInfo();
                    appItemInfo.setName(item.name);
                    appItemInfo.setSize(item.size);
                    appItemInfo.setIcon(item.icon);
                    appItemInfo.setSdkAppItem(item);
                    exposureItems.add(item);
                    mRecommendAppItemInfos.add(appItemInfo);
                }
                if (mRecommendAppItemInfos.size() == 0) {
                    return;
                }
                mAppCenterSdk.onRecommendAppExposure("switch_phone_recommend", exposureItems);
                // Icons are loaded here, one by one in the callback, before SHOW is posted, so the
                // grid receives items whose bitmaps are already set.
                for (AppItemInfo itemInfo : mRecommendAppItemInfos) {
                    itemInfo.setBitmap(mIconLoader.loadBitmap(itemInfo.getIcon()));
                }
                ViewState state = mRecommendAppItemInfos.size() > 0 ? ViewState.SHOW : ViewState.ERROR;
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_STATE, state));
            }
        });
    }

    /**
     * Holds the activity weakly and drops messages once it is gone. Both message types call the
     * enclosing instance's methods.
     */
    private class RecommendHandler extends Handler {

        private final WeakReference<CompleteRecommendActivity> activityRef;

        public RecommendHandler(CompleteRecommendActivity activity) {
            activityRef = new WeakReference<CompleteRecommendActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompleteRecommendActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_UPDATE_STATE:
                    // The message object is expected to be a ViewState, and a null object is
                    // ignored.
                    ViewState state = (ViewState) msg.obj;
                    if (state != null) {
                        showState(state);
                    }
                    break;
                case MESSAGE_START_REQUEST:
                    // The loading view is shown on the handler's thread before the request and the
                    // moved-app report are handed to Single.
                    showState(ViewState.LOADING);
                    // The Single is subscribed without an observer, so nothing waits for it. Both
                    // calls run in order on an io thread, and the loading state is never cleared
                    // from here.
                    Single.create(new SingleOnSubscribe<Object>() {
                        @Override
                        public void subscribe(SingleEmitter<Object> emitter) throws Exception {
                            requestRecommendApps();
                            reportMovedApps();
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                    break;
            }
        }
    }

    /**
     * Runs only when isFlymeOs is true, the role is 1 and the read package's version code is at
     * least 6015000. It then fetches action 769, and if that action is a ReportAppAction with a
     * non-empty moved-app list, forwards the list to the SDK.
     */
    private void reportMovedApps() {
        if ((SystemUtils.isFlymeOs()) && (MigrationConfig.getInstance(mContext).getRole() == 1)
                && PackageUtils.getVersionCode(mContext, "com.meizu.mstore") >= 6015000) {
            MzLog.debugWithTag(TAG, "onMovedAppReceived");
            ActionBase action = ActionManager.getInstance(mContext).getAction(769);
            if (!(action instanceof ReportAppAction)) {
                return;
            }
            List<Pair<String, Integer>> movedAppInfos = ((ReportAppAction) action).getMovedAppInfos();
            if (movedAppInfos == null || movedAppInfos.size() == 0) {
                return;
            }
            // The system type is read again here rather than taken from isMeiZu.
            boolean isMeizu = WlanProtocol.getInstance(this).getAdoptedCapability().getSystemType() == 1;
            if (mAppCenterSdk != null) {
                mAppCenterSdk.onMovedAppReceived(isMeizu, movedAppInfos);
            }
        }
    }

    /**
     * In full-window mode the back key is ignored, because the super call is skipped. Otherwise it
     * starts the migration action and closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (!fullWindowEnabled) {
            startMigrationAction();
            finish();
        }
    }

    /**
     * Passes the service a Messenger over mHandler so it can post to this screen. It also
     * schedules a job with id 0 for the same service, requiring any network.
     */
    public void startRecommendService() {
        Intent startIntent = new Intent(this, CompleteRecommendService.class);
        startIntent.putExtra("messenger_intent_key",
                new Messenger(mHandler));
        startService(startIntent);
        mJobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(this, CompleteRecommendService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // cancelAll clears every job this app has already scheduled, so repeated visits do not
        // stack copies of the job.
        mJobScheduler.cancelAll();
        mJobScheduler.schedule(builder.build());
    }

    @Override
    protected void startMigrationWithReceiver() {
        if (mAppCenterSdk != null) {
            mAppCenterSdk.onDestory();
        }
        if (!fullWindowEnabled) {
            super.startMigrationWithReceiver();
        }
    }

    private enum ViewState {
        NONE,
        LOADING,
        SHOW,
        ERROR,
    }
}
