/*
 * Drives one row of the backup or recovery item list: it finds the row's child views, wires their
 * clicks, and holds the data chosen for that item type, such as the SIMs picked for SMS or MMS,
 * photos, app data and setting types. Whenever the checkbox changes, and for each entry in
 * updateSelection, a message with what -1 and this object as obj is posted to the handler behind
 * handlerRef, if that handler still exists. Clicks on the content area go to the PlaybackListener
 * for types 1, 2, 5, 6 and 12; for other types, and for clicks on the row, the checkbox is toggled
 * instead. The constructor that takes only two ints leaves the context and every view null, so
 * only the data methods and the setters that check for null work on such an object.
 */
package com.quadato.datamigration.backup.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.data.PhotoInfo;
import com.quadato.datamigration.backup.ui.SimSelectionView.SimCountInfo;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.SimCardUtils;
import com.quadato.datamigration.backup.utils.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.ui.frames.PlaybackListener;

public class ItemContentViewData implements View.OnClickListener {

    /**
     * Chooses which extra views initViews shows, which label updateText sets, which listener call
     * onClick makes and which typeIndex initType picks.
     */
    int type;
    Context context;
    RelativeLayout rowLayout;
    CheckBox checkBox;
    TextView countText;
    private PlaybackListener listener;
    View detailView;
    TextView titleText;
    TextView summaryText;
    long size;
    LoadingView loadingView;
    int count = 0;
    int actionMode;
    /**
     * A TreeSet, so the setting types come back in ascending order.
     */
    Set<Integer> systemSettingTypes = new TreeSet();
    private List<AppInfo> appDataList = new ArrayList();
    int position;
    /**
     * A weak reference, so this row does not keep the handler alive; notifyHandler quietly sends
     * nothing once the handler has been collected.
     */
    WeakReference<Handler> handlerRef;
    Set<Integer> selectedIds = new HashSet();
    private List<PhotoInfo> photoList = new ArrayList();
    ImageView iconView;
    LinearLayout contentLayout;
    private int displayMode;
    /**
     * SIM entries selected for SMS; updateSelection refills this set when mmsOrsms is 1, and
     * mmsInfos for any other value.
     */
    Set<SimCountInfo> smsInfos = new HashSet();
    Set<SimCountInfo> mmsInfos = new HashSet();
    String appDir;
    int typeIndex;
    /**
     * Time in milliseconds of the last type 12 content click; clickInterval is the quiet gap that
     * onClick needs before it calls onStart2 again.
     */
    long lastClickTime = 0;
    long clickInterval = 800;
    /**
     * SIM entries in display order; index i here matches index i of the selection array that
     * updateSelection receives.
     */
    ArrayList<SimCountInfo> items = new ArrayList();
    private boolean flag = false;
    private boolean extraVisible = false;
    private boolean[] defaultFlags = {true, true};
    /**
     * Passed to onFrameChanged when a type 6 row's content is clicked.
     */
    public int itemIndex = 0;
    View itemView;

    public ItemContentViewData(int type, int actionMode) {
        this.type = type;
        this.actionMode = actionMode;
    }

    /**
     * The application context is stored instead of the given one. initViews has to run before
     * bindListeners, because listeners are attached only to the views it found.
     */
    public ItemContentViewData(Context context, View itemView, int type, int actionMode, WeakReference<Handler> handlerRef) {
        this.context = context.getApplicationContext();
        this.itemView = itemView;
        this.type = type;
        this.actionMode = actionMode;
        this.handlerRef = handlerRef;
        initViews();
        bindListeners();
        initType();
    }

    public void setChecked(boolean isChecked) {
        if (checkBox != null) {
            checkBox.setChecked(isChecked);
        }
    }

    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    public void toggleChecked() {
        // Unlike setChecked, this does not check for null, so it needs the view constructor. The
        // change fires the checkbox listener and so notifies the handler.
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void setClickableAll(boolean clickable) {
        if (itemView != null) {
            itemView.setClickable(clickable);
        }
        if (contentLayout != null) {
            contentLayout.setClickable(clickable);
        }
        if (rowLayout != null) {
            rowLayout.setClickable(clickable);
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setLoadingVisibility(int visible) {
        if (loadingView != null) {
            loadingView.setVisibility(visible);
        }
    }

    public void setRowClickable(boolean clickable) {
        if (rowLayout != null) {
            rowLayout.setClickable(clickable);
        }
    }

    public void setLayoutClickable(boolean clickable) {
        if (contentLayout != null) {
            contentLayout.setClickable(clickable);
        }
    }

    public void setCheckVisibility(int visible) {
        if (checkBox != null) {
            checkBox.setVisibility(visible);
        }
    }

    public void setItemVisibility(int visible) {
        if (itemView != null) {
            itemView.setVisibility(visible);
        }
    }

    public void setHandlerRef(WeakReference<Handler> ref) {
        this. handlerRef = ref;
    }

    /**
     * A count of 2 means both SIM entries are unchecked: the box is unchecked, the checkbox and
     * row stop taking clicks, and the count reads "0". Any other count makes both clickable again.
     */
    private void updateCheckState(int uncheckdCount) {
        // both SIM entries unchecked: nothing left to select
        if (uncheckdCount == 2) {
            checkBox.setChecked(false);
            checkBox.setClickable(false);
            rowLayout.setClickable(false);
            countText.setText(context.getResources().getString(R.string.selected_str, "0"));
        } else {
            checkBox.setClickable(true);
            rowLayout.setClickable(true);

        }
    }

    /**
     * Rebuilds the SMS set when mmsOrsms is 1 and the MMS set otherwise, from items at the indexes
     * that are true. For example, [true, false] for MMS leaves mmsInfos holding items[0], checks
     * the box and leaves the row clickable, since one entry is unchecked. An array longer than
     * items throws IndexOutOfBoundsException.
     */
    public void updateSelection(boolean[] selectionArry, int mmsOrsms) {
        int uncheckdCount = 0;
        Set<SimCountInfo> type = null;
        if (mmsOrsms == 1) {
            type = smsInfos;
        } else {
            type = mmsInfos;
        }
        // The set being refilled is cleared (smsInfos was cleared for MMS too).
        type.clear();

        for (int i = 0; i < selectionArry.length; i++) {
            if (selectionArry[i]) {
                type.add(items.get(i));
                // The box is only checked here, never unchecked; unchecking happens in
                // updateCheckState when nothing is selected.
                checkBox.setChecked(true);
            } else {
                uncheckdCount++;
            }
            // Runs once per array entry, so the handler gets as many messages as the array has
            // entries.
            this.notifyHandler();
        }
        updateCheckState(uncheckdCount);

    }

    private void notifyHandler() {
        // handlerRef must be set, either by the view constructor or by setHandlerRef, before any
        // checkbox change or selection update.
        Handler handler = handlerRef.get();
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(-1, this);
        msg.sendToTarget();
    }

    private void initViews() {
        // Without an item view every view field stays null, and the methods that check for null
        // then do nothing.
        if (itemView == null) {
            AppLog.logDebugTagged("ItemContentViewData", "initContentView itemView==null ");
            return;
        }
        contentLayout = (LinearLayout) itemView.findViewById(R.id.content_view);
        rowLayout = (RelativeLayout) itemView.findViewById(R.id.row_old_phone_message_layout);
        checkBox = (CheckBox) itemView.findViewById(2131296731);
        countText = (TextView) itemView.findViewById(R.id.old_phone_message_size_item);
        titleText = (TextView) itemView.findViewById(R.id.old_phone_message_item);
        loadingView = (LoadingView) itemView.findViewById(R.id.loading_view);
        detailView = (View) itemView.findViewById(R.id.row_old_phone_message_detail);
        iconView = (ImageView) itemView.findViewById(R.id.iv_arrow);
        summaryText = (TextView) itemView.findViewById(R.id.tv_summary);
        if (type == 1 || type == 2) {
            // SMS and MMS rows show the detail area and arrow only when the device is supported
            // and has two SIMs; types 5, 6 and 12 always show them.
            extraVisible = SystemUtils.isSupportedDevice() && SimCardUtils.hasDualSim(context);
            if (extraVisible) {
                detailView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.VISIBLE);
            }
        }
        if (type == 6 || type == 5 || type == 12) {
            detailView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
        }

    }

    private void bindListeners() {
        if (contentLayout != null) {
            contentLayout.setOnClickListener(this);
        }
        if (rowLayout != null) {
            rowLayout.setOnClickListener(this);
        }
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    notifyHandler();
                }
            });
        }
    }

    /**
     * Maps type to typeIndex; for example type 5 gives 6 and type 12 gives 5. Both branches hold
     * the same mapping, so actionMode does not change the result, and types with no case keep
     * typeIndex 0.
     */
    private void initType() {
        if (actionMode == 0) {
            switch (type) {
                case 0:
                    typeIndex = 0;
                    break;
                case 1:
                    typeIndex = 1;
                    break;
                case 3:
                    typeIndex = 2;
                    break;
                case 6:
                    typeIndex = 3;
                    break;
                case 13:
                    typeIndex = 4;
                    break;
                case 5:
                    typeIndex = 6;
                    break;
                case 12:
                    typeIndex = 5;
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    typeIndex = 0;
                    break;
                case 1:
                    typeIndex = 1;
                    break;
                case 3:
                    typeIndex = 2;
                    break;
                case 6:
                    typeIndex = 3;
                    break;
                case 13:
                    typeIndex = 4;
                    break;
                case 5:
                    typeIndex = 6;
                    break;
                case 12:
                    typeIndex = 5;
                    break;
            }
        }

    }

    public void updateText() {
        // Types 5, 6 and 12 set only the title, so their count text keeps its previous value.
        // Types with no case leave both texts unchanged.
        // Labels follow the action type numbers (ActionFactory: 0 contacts, 1 SMS, 2 MMS, 3 call
        // log, 4 calendar); rows 0, 3 and 4 were labelled message, contacts and e-mail while they
        // ran contacts, call log and calendar.
        switch (type) {
            case 0:
                this.titleText.setText(R.string.contact);
                // The count shown is whatever setCount last stored, or 0 if it was never called.
                this.countText.setText(context.getResources().getString(R.string.selected_str, String.valueOf(count)));
                break;
            case 1:
                this.titleText.setText(R.string.sms);
                this.countText.setText(context.getResources().getString(R.string.selected_str, String.valueOf(count)));
                break;
            case 2:
                this.titleText.setText(R.string.mms);
                this.countText.setText(context.getResources().getString(R.string.selected_str, String.valueOf(count)));
                break;
            case 3:
                this.titleText.setText(R.string.calllog);
                this.countText.setText(context.getResources().getString(R.string.selected_str, String.valueOf(count)));
                break;
            case 4:
                this.titleText.setText(R.string.calendar);
                this.countText.setText(context.getResources().getString(R.string.selected_str, String.valueOf(count)));
                break;
            case 5:
                this.titleText.setText(2131821433);
                break;
            case 6:
                this.titleText.setText(2131820662);
                break;
            case 12:
                this.titleText.setText(2131821345);
                break;
            case 13:
                // Type 13 runs the launcher layout action (ActionFactory, ItemInfo), so it carries
                // that label.
                this.titleText.setText(R.string.launcher);
                // Type 13 shows a collecting placeholder in place of a selected count.
                this.countText.setText(R.string.collecting);
                break;
        }
    }

    /**
     * Only SMS (type 1) and MMS (type 2) rows are searched, by comparing simId; every other type
     * returns false.
     */
    public boolean containsItem(int simId) {
        switch (type) {
            case 1:
                for (SimCountInfo simCountInfo : smsInfos) {
                    if (simCountInfo.simId == simId) {
                        return true;
                    }
                }
                break;
            case 2:
                for (SimCountInfo simCountInfo : mmsInfos) {
                    if (simCountInfo.simId == simId) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, every click is ignored, including the row click that would toggle
        // the checkbox.
        if (this.listener == null) {
            return;
        }
        int viewId = view.getId();
        // Read before any change, so types 1 and 2 pass the current state to the listener without
        // toggling it.
        boolean ischecked = this.checkBox.isChecked();
        if (viewId == R.id.content_view) {
            switch (type) {
                case 6:
                    this.listener.onFrameChanged(this.itemIndex);
                    break;
                case 2:
                    this.listener.onRepeatChanged(ischecked);
                    break;
                case 1:
                    this.listener.onPlayStateChanged(ischecked);
                    break;
                case 5:
                    this.listener.onStop2();
                    break;
                case 12:
                    // ignore repeated clicks within the click interval
                    long time = System.currentTimeMillis();
                    // lastClickTime starts at 0, so the first click fires. A click at 1000 ms
                    // fires and stores 1000; one at 1500 is 500 ms later, so it does not fire but
                    // still stores 1500; one at 2400 is 900 ms later, over 800, so it fires. A
                    // clock reading not later than the stored time is ignored and stores nothing.
                    if (time > lastClickTime) {
                        if (time - lastClickTime > clickInterval) {
                            listener.onStart2();
                        }
                        lastClickTime = time;
                    }
                    break;
                default:
                    this.checkBox.setChecked(!ischecked);
                    break;
            }

        } else if (viewId == R.id.row_old_phone_message_layout) {
            // Row clicks toggle the checkbox whatever the type, which in turn notifies the
            // handler.
            this.checkBox.setChecked(!ischecked);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setLoadingStatus(int status) {
        // No null check, so this needs a row that has a loading view.
        this.loadingView.setStatus(status);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setExtraVisible(boolean extraVisible) {
        this.extraVisible = extraVisible;
    }

    public void addPhotos(List<PhotoInfo> photos) {
        // Photos build up over calls; clearPhotos empties the list. App data likewise only grows.
        this.photoList.addAll(photos);
    }

    public void clearPhotos() {
        this.photoList.clear();
    }

    public void addAppData(List<AppInfo> appData) {
        this.appDataList.addAll(appData);
    }

    public List<AppInfo> getAppDataList() {
        // These getters return the live collections, so changes made by callers alter this row's
        // selection.
        return appDataList;
    }

    public long getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public int getIndentPx() {
        // getDimension returns pixels as a float; the cast drops the fraction.
        return (int) context.getResources().getDimension(R.dimen.indented_divider_margin_left);
    }

    public int getType() {
        return this.type;
    }

    public ArrayList<SimCountInfo> getItems() {
        return items;
    }

    public Set<SimCountInfo> getMmsInfos() {
        return mmsInfos;
    }

    public List<PhotoInfo> getPhotoList() {
        return photoList;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public Set<SimCountInfo> getSmsInfos() {
        return smsInfos;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public Set<Integer> getSystemSettingTypes() {
        return systemSettingTypes;
    }

    @Override
    public String toString() {
        return "ItemContentViewData [count=" + count + ", type=" + type + ", mSystemSettingType=" + systemSettingTypes + ", mAppDataType=" + appDataList + ", actionMode=" + actionMode + ", appDir=" + appDir + ", mPhotoList="
                + photoList + ", mSmsType=" + smsInfos + ", mMmsType=" + mmsInfos + "]";
    }

    public boolean isExtraVisible() {
        return extraVisible;
    }

    public boolean isSpecialType() {
        // True for types 5 and 7 to 11, false for all others.
        if (type == 7 || type == 8 || type == 9 || type == 10 ||
                type == 11 || type == 5) {
            return true;
        }
        return false;

    }

}
