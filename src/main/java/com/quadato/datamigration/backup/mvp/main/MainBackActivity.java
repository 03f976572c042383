/*
 * Main backup screen that lists saved backup records, forwards list and button clicks to a
 * presenter, and switches between an empty hint and a list with a status header according to the
 * type code the presenter passes to updateView. initContent runs first: it finishes the activity
 * unless it is the task root or was started with the enterFromDataMigration extra, then creates
 * and attaches the presenter before inflating the layout, so every view callback finds a
 * presenter. Backup and recover screens are both started for result with request code 1, and a
 * result of 200 carrying data goes back to the presenter. Multi-choice mode is handled by
 * MultiChoiceCallback, which sends the checked item ids to the presenter for deletion. On destroy
 * the presenter is detached and input method references to this activity are cleared.
 */
package com.quadato.datamigration.backup.mvp.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.common.widget.PressAnimLayout;
import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.ui.BackupAct;
import com.quadato.datamigration.backup.ui.BackupBaseAct;
import com.quadato.datamigration.backup.ui.DirChangeTipsActivity;
import com.quadato.datamigration.backup.ui.NpaLinearLayout;
import com.quadato.datamigration.backup.ui.RecoverAct;
import com.quadato.datamigration.backup.ui.TopView;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.SystemUtils;
import com.quadato.datamigration.backup.utils.StatsHelper;

import app.backup.BackupConfig;
import app.backup.PermissionPrefs;

import dragselect.DragSelectHelper;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.p_2;
import flyme.support.v7.widget.MultiChoiceView;
import flyme.support.v7.widget.MzRecyclerView;
import flyme.support.v7.widget.TwoStateTextView;
import flyme.support.v7.widget.q_2;

import backupmain.BackupMainView;
import backupmain.BackupPresenter;
import backupmain.BackupPresenterImpl;

import app.ui.frames.RecordAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the BackupMainView for BackupPresenterImpl: the presenter decides what to show and calls
 * back into showRecords, updateView, refreshView, openRecover, openBackup and
 * showPermissionDialog.
 */
public class MainBackActivity extends BackupBaseAct implements BackupMainView {

    private final String TAG = "MainBackActivity";

    private MzRecyclerView recyclerView;
    private RecordAdapter adapter;

    private TopView topView;
    private TextView footerView;
    private Button actionButton;
    private TextView emptyTextView;
    private TextView dirTipsView;
    private TextView statusTextView;
    private PressAnimLayout pressLayout;

    private View listContainer;
    private MultiChoiceView multiChoiceView;
    DragSelectHelper dragSelectHelper;
    private TwoStateTextView selectAllView;
    q_2 itemDecoration;

    /**
     * Created in initContent, so it stays null when initContent finishes the activity early;
     * onDestroy checks for that.
     */
    private BackupPresenter presenter;

    /**
     * Looks up three private fields of the InputMethodManager by reflection and, for each one
     * holding a View whose context is the given one, sets the field to null so the manager no
     * longer refers to that activity. If a field holds a View from another context the method
     * returns at once and the remaining names are not checked. A null context or a missing manager
     * makes it do nothing.
     */
    @SuppressLint("BlockedPrivateApi")
    public static void clearInputMethodLeak(Context context) {
        if (context == null) return;
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // 反射 InputMethodManager 中指定的变量的名称
        String[] names = new String[]{"mCurRootView",
                "mServedView", "mNextServedView"};
        Field field = null;
        Object value = null;
        for (String name : names) {
            try {
                // getDeclaredField only sees fields declared on the runtime class itself; a name
                // that is not there throws, the catch below prints it, and the loop goes on to the
                // next name.
                field = imm.getClass().getDeclaredField(name);
                if (field.isAccessible() == false) {
                    field.setAccessible(true);
                }
                value = field.get(imm);
                // Null or non-View values are left as they are.
                if (value != null && value instanceof View) {
                    View view = (View) value;
// 如果是引入View
                    if (view.getContext() == context) {
// 置空
                        field.set(imm, null);
                    } else { // 不同 context
                        return;
                    }
                }
            } catch (Throwable e) {
// 反射时出错
                e.printStackTrace();
            }
        }
    }

    /**
     * The adapter starts with an empty list that showRecords fills later. Stable ids are switched
     * on so each item keeps one id, which matters because deletion passes getCheckedItemIds to the
     * presenter.
     */
    private void initRecyclerView() {
        recyclerView = (MzRecyclerView) findViewById(R.id.recycler_view);
        adapter = new RecordAdapter(this, new ArrayList<RecordItem>());
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new NpaLinearLayout(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setChoiceMode(4);
        recyclerView.setMultiChoiceModeListener(new MultiChoiceCallback());
        itemDecoration = new q_2(this);
        // Returns the same value twice: 16 dp converted to pixels by BackupConfig.dpToPx.
        itemDecoration.i(new q_2.a_2() {
            @Override
            public int[] a(int i) {
                int padding = BackupConfig.dpToPx(16.0F);
                return new int[]{padding, padding};
            }
        });
        recyclerView.addItemDecoration(itemDecoration);

        dragSelectHelper = new DragSelectHelper(recyclerView);
        dragSelectHelper.setDuration(200);
        recyclerView.setEnableDragSelection(true);
        // prepare is put off until the first pre-draw, when the list has been laid out. The
        // listener then removes itself so it runs only once, and returning true lets that draw go
        // ahead.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                dragSelectHelper.prepare();
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        // Only the position is passed on; the presenter looks up the record and decides whether to
        // open it.
        recyclerView.setOnItemClickListener(new MzRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                presenter.onItemClick(position);
            }
        });
    }

    /**
     * Must run after setContentView, because every lookup here reads views from the inflated
     * main_backup_activity layout.
     */
    private void initViews() {
        initRecyclerView();
        listContainer = findViewById(R.id.list_container);
        pressLayout = (PressAnimLayout) findViewById(R.id.backup_button_layout);
        footerView = (TextView) findViewById(R.id.footer_view);
        emptyTextView = (TextView) findViewById(R.id.no_backup_tips);
        dirTipsView = (TextView) findViewById(R.id.dir_change_tips);
        actionButton = (Button) findViewById(R.id.backup_button);
        topView = findViewById(R.id.backup_top_view);
        footerView = (TextView) findViewById(R.id.footer_view);
        statusTextView = (TextView) findViewById(R.id.backup_root_status);
        // Other languages get a smaller 12 sp label so the button text fits.
        if (SystemUtils.isForeignLanguage()) {
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F);
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onBackupClick();
            }
        });

        // The directory tips view opens its explanation screen directly, without going through the
        // presenter.
        dirTipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainBackActivity.this, DirChangeTipsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Replaces the whole item list and redraws every row; no per-item change is reported.
     */
    @Override
    public void showRecords(List<RecordItem> records) {
        adapter.setItems(records);
        adapter.notifyDataSetChanged();
    }

    /**
     * Type 10 shows the empty state and type 11 shows the list. Any other type changes no
     * visibility. For type 11, msgs must hold at least two entries: [0] goes to the top view and
     * [1] to the status line, and success selects top view status 2, otherwise 1.
     */
    @Override
    public void updateView(int type, String[] msgs, boolean success) {
        AppLog.logDebugTagged(TAG, ">>>>>>>>updateView type = " + type);
        if (type == 10) {
            listContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            // The directory change tip is only made visible on Android 11 or later; on older
            // versions it keeps the visibility it already had.
            if (SystemUtils.isAndroid11OrLater()) {
                dirTipsView.setVisibility(View.VISIBLE);
            }
        } else {
            if (type == 11) {
                listContainer.setVisibility(View.VISIBLE);
                topView.setVisibility(View.VISIBLE);
                topView.setStatus(success ? 2 : 1);
                topView.setMsg(msgs[0]);
                statusTextView.setText(msgs[1]);

                emptyTextView.setVisibility(View.GONE);
                dirTipsView.setVisibility(View.GONE);

                recyclerView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike showRecords, no new list is set: the current items are redrawn first and then the
     * visibility rules of updateView are applied.
     */
    @Override
    public void refreshView(int type, String[] msgs, boolean success) {
        adapter.notifyDataSetChanged();
        updateView(type, msgs, success);
    }

    /**
     * The two arrays are paired by index, six permissions with six descriptions, so their order
     * must stay aligned.
     */
    @Override
    public void showPermissionDialog() {
        String[] permissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_CONTACTS
                , Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG
                , Manifest.permission.READ_SMS};
        String[] permissionsDescribe = new String[]{getString(R.string.request_permission_network),
                getString(R.string.request_permission_read_contacts), getString(R.string.request_permission_write_contacts),
                getString(R.string.request_permission_read_call_records), getString(R.string.request_permission_write_call_records),
                getString(R.string.request_permission_read_sms)};

        p_2 alertD = new p_2(this);
        alertD.i(getString(R.string.data_backup));
        alertD.o(permissions, permissionsDescribe);
        alertD.n(new p_2.h_2() {
            @Override
            public void a(DialogInterface dialog, boolean isAlwaysAllow, boolean isOk) {
                AppLog.logDebugTagged(TAG, ">>>>isAlwayAllow = " + isAlwaysAllow + ",   isOk = " + isOk);
                if (!isOk) {
                    finish();
                } else {
                    if (!com.quadato.datamigration.util.SystemUtils.isCta()) {
                        StatsHelper.init(getApplication());
                    }
                    PermissionPrefs.setAlwaysAllow(MainBackActivity.this, isOk);
                }
            }
        });
        alertD.t(false);
        alertD.e().show();
    }

    /**
     * Only records for which RecordItem.hasContent is true open the recover screen, which receives
     * the record and the top view's current height; any other record shows a short no-backup
     * toast.
     */
    @Override
    public void openRecover(RecordItem record) {
        if (RecordItem.hasContent(record)) {
            Intent it = new Intent(this, RecoverAct.class);
            it.putExtra("action_record", record);
            it.putExtra("topView_height", topView.getHeight());
            startActivityForResult(it, 1);
        } else {
            Toast.makeText(MainBackActivity.this, getResources().getString(R.string.no_backup),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses request code 1, the same as openRecover, so onActivityResult treats results from both
     * screens the same way.
     */
    @Override
    public void openBackup() {
        Intent intent = new Intent(this, BackupAct.class);
        intent.putExtra("topView_height", topView.getHeight());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, any result code other than 200, or a result without data are
        // ignored.
        if (requestCode == 1 && resultCode == 200 && data != null) {
            presenter.onRecordResult(data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is null when initContent finished the activity before creating it.
        if (presenter != null) {
            presenter.detachView();
        }
        clearInputMethodLeak(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only below Android 7.0 (API 24).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            recyclerView.R0(recyclerView, true);
        }
    }

    /**
     * Page start and stop statistics are paired through onStart and onStop, so each visible period
     * is reported once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        StatsHelper.onPageStart(StatsHelper.mainBackupPage);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatsHelper.onPageStop(StatsHelper.mainBackupPage);
    }

    /**
     * The order matters: the launch check may finish the activity before anything is built, the
     * presenter must exist before initViews wires listeners that call it, and the action bar is
     * configured only after setContentView.
     */
    @Override
    public void initContent(Bundle savedInstanceState) {
        boolean enterFromMigration = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            enterFromMigration = startIntent.getBooleanExtra("enterFromDataMigration", false);
        }
        // Any other launch, such as one started on top of an existing task, finishes immediately
        // and leaves presenter null.
        if (isTaskRoot() || enterFromMigration) {
            // app can start alone
        } else {
            finish();
            return;
        }
        presenter = new BackupPresenterImpl(this);
        presenter.attachView(this);
        setContentView(R.layout.main_backup_activity);
        ActionBar supportActionBar = getSupportActionBar();
        initViews();
        if (SystemUtils.isFeatureEnabled()) {
            supportActionBar.x(true);
        }
        supportActionBar.y(R.string.data_backup);
        supportActionBar.q(null);
        // Same rule as the permission dialog callback: statistics start only when always-allow was
        // saved earlier and the CTA check is false.
        if (PermissionPrefs.isAlwaysAllow(getApplicationContext()) && !com.quadato.datamigration.util.SystemUtils.isCta()) {
            StatsHelper.init(getApplication());
        }
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public Resources getAppResources() {
        return getResources();
    }

    /**
     * Drives the list's multi-choice mode. Creating the mode inflates the delete menu, disables
     * the backup button area, hides the row images and installs a custom title view with
     * select-all and close controls. Destroying the mode undoes the first three.
     */
    private class MultiChoiceCallback implements MzRecyclerView.l_2 {
        /**
         * Null until onCreateActionMode inflates the menu, which is why updateDeleteState checks
         * it.
         */
        private MenuItem deleteMenuItem;

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            AppLog.logDebugTagged(TAG, "switch to multi choice mode.");
            getMenuInflater().inflate(R.menu.list_choice_actions, menu);
            deleteMenuItem = menu.findItem(R.id.menu_delete);
            // Runs before any item is checked, so delete starts out disabled when the checked
            // count is 0.
            updateDeleteState();

            pressLayout.setEnabled(false);
            adapter.setImagesHidden(true);
            adapter.notifyDataSetChanged();

            multiChoiceView = new MultiChoiceView(MainBackActivity.this);
            multiChoiceView.setTitle(getResources().getString(R.string.data_backup));
            selectAllView = (TwoStateTextView) multiChoiceView.getSelectAllView();
            // The total is read once when the mode starts and is not updated here if the list
            // changes while the mode is open.
            selectAllView.setTotalCount(adapter.getItemCount());
            TextView closeItemView = (TextView) multiChoiceView.getCloseItemView();
            selectAllView.setTextColor(getResources().getColor(R.color.spring_listview_divider));
            closeItemView.setTextColor(getResources().getColor(R.color.spring_listview_divider));

            multiChoiceView.setOnSelectAllItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title;
                    // When every item is already checked, the first branch runs and the title goes
                    // back to the screen name. Otherwise the second branch runs and the title
                    // shows the count read after d0 returns, for example "5 selected" for five
                    // rows.
                    if (adapter.getItemCount() == recyclerView.getCheckedItemCount()) {
                        recyclerView.Z0();
                        title = getResources().getString(R.string.data_backup);
                    } else {
                        recyclerView.d0();
                        title = getResources().getQuantityString(
                                R.plurals.mz_selected_number,
                                recyclerView.getCheckedItemCount(),
                                recyclerView.getCheckedItemCount());
                    }
                    // Done after the branch so that delete, title and counter all reflect the
                    // count after the change.
                    updateDeleteState();
                    multiChoiceView.setTitle(title);
                    selectAllView.setSelectedCount(recyclerView.getCheckedItemCount());
                }
            });
            multiChoiceView.setOnCloseItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.logDebugTagged(TAG, "finish ActionMode!");
                    // Finishing the mode triggers onDestroyActionMode, which restores the normal
                    // list.
                    mode.finish();
                }
            });
            mode.setCustomView(multiChoiceView);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * Only the delete item is handled; every item click reports true.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_delete) {
                StatsHelper.onEvent(StatsHelper.backupDelPageEvent, StatsHelper.mainBackupPage);
                // The confirmation list has a single entry whose text includes the checked count;
                // the colors array supplies two color states for the dialog.
                CharSequence[] items = new CharSequence[1];
                items[0] = getString(R.string.confirm_delete_backups, recyclerView.getCheckedItemCount());
                ColorStateList[] colors =
                        new ColorStateList[]{getResources().getColorStateList(R.color.theme_delete_color),
                                getResources().getColorStateList(R.color.black_with_80_transparency)};
                new flyme.support.v7.app.q_2.b_2(MainBackActivity.this)
                        .k(android.R.attr.alertDialogIcon).l(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the only entry, the confirm-delete line.
                                if (which == 0) {
                                    AppLog.logDebugTagged(TAG, ">>>>>>>>>check count = " + recyclerView.getCheckedItemCount());
                                    StatsHelper.onEventWithKeyValue(StatsHelper.backupDelEvent,
                                            StatsHelper.mainBackupPage, StatsHelper.backupDelCountEvent,
                                            String.valueOf(recyclerView.getCheckedItemCount()));
                                    // The ids are read before mode.finish so the selection is
                                    // still present when it is handed to the presenter.
                                    presenter.deleteRecords(recyclerView.getCheckedItemIds());
                                    mode.finish();
                                }
                            }
                        }, true, colors).A();
            }
            return true;
        }

        /**
         * Re-enables the backup button area and shows row images again, whether the mode ended
         * from the close control or after a delete.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            pressLayout.setEnabled(true);
            adapter.setImagesHidden(false);
            adapter.notifyDataSetChanged();
            AppLog.logDebugTagged(TAG, ">>>>>>onDestroyActionMode");
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                                              int position, long id, boolean checked) {
            AppLog.logDebugTagged(TAG, ">>>>>>onItemCheckedStateChanged   checked = " + checked);
            updateDeleteState();
            int count = recyclerView.getCheckedItemCount();
            String title;
            // Zero checked items show the no-selection text; otherwise the plural resource gets
            // the count twice, for quantity and for the number, for example 3 gives the "3
            // selected" form.
            if (count == 0) {
                title = getResources().getString(R.string.no_selected);
            } else {
                title = getResources().getQuantityString(
                        R.plurals.mz_selected_number,
                        count, count);
            }
            multiChoiceView.setTitle(title);
            selectAllView.setSelectedCount(count);
        }

        /**
         * Delete is enabled exactly when at least one item is checked.
         */
        private void updateDeleteState() {
            boolean enable = recyclerView.getCheckedItemCount() > 0;
            if (deleteMenuItem != null) {
                deleteMenuItem.setEnabled(enable);
            }
        }
    }
}
