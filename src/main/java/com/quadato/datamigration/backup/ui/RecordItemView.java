/*
 * Row view for one backup record. bind fills the title with the record's display time, shows the
 * flag only when the record has account info, and sets a detail line of the size followed by the
 * names of up to three content types. bind also gives the record a weak reference to this view's
 * handler, and a message with what 0 sent through it replaces the detail line with a new size and
 * content list. The child views are looked up in onFinishInflate, so bind works only after
 * inflation.
 */
package com.quadato.datamigration.backup.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.utils.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class RecordItemView  extends RelativeLayout {
    private static final String TAG = "RecordItemView";

    private Context context;
    private TextView titleView;
    public TextView detailView;
    private TextView flagView;

    /**
     * Created without a Looper, so it handles messages on the thread that constructed the view.
     */
    private Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Bundle bundle = msg.getData();
            switch (what) {
                case 0 : {
                    // The rebuilt line puts two spaces between the size and the names, while bind
                    // puts three after the size.
                    String size = bundle.getString("size");
                    StringBuilder builder = new StringBuilder(size);
                    ArrayList<Integer> content = bundle.getIntegerArrayList("content");
                    builder.append("  ").
                            append(buildContentText(content));
                    detailView.setText(builder);
                }
                break;
                default:break;
            }

        }
    };

    public RecordItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    @SuppressLint("StringFormatMatches")
    private String buildContentText(ArrayList<Integer> contentList) {
        if (contentList == null) {
            return "";
        }

        // Example: ids [1, 3, X, Y], where X and Y are valid category ids, give the names for 1, 3
        // and X joined by the comma string, then contents_info filled with the total 4. An empty
        // list yields an empty string.
        StringBuilder contentTxtBuilder = new StringBuilder();
        Configuration cfg = getResources().getConfiguration();
        Locale currLocale = cfg.locale;
        int iterCnt = 3;
        if (contentList.size() <= 3) {
            iterCnt = contentList.size();
        }
        for (int i = 0; i < iterCnt; i++) {
            int contentId = contentList.get(i);
            String contentName = "";
            // Ids 0 to 4 are indexes into the name array; other ids are used directly as string
            // resource ids if RecordItem accepts them, and an unknown id leaves the name empty.
            if (isBuiltinContent(contentId)) {
                String[] contentNames = context.getResources().getStringArray(R.array.backup_content_names);
                contentName = contentNames[contentId];
            } else if (RecordItem.isValidCategoryId(contentId)) {
                contentName = context.getResources().getString(contentId);
            } else {
                AppLog.logDebugTagged(TAG, "getRecordContentName "
                        + contentId + " valid " + RecordItem.isValidCategoryId(contentId));
            }

            // In English every name after the first starts lower-case, except the two named
            // entries and id 0, so the list reads as one phrase.
            if (i != 0) {
                if (currLocale.getLanguage().equals("en")) {
                    if (contentId != R.string.household_account_sync_json &&
                            contentId != R.string.app_data_backup_restore_text &&
                            contentId != 0 && !contentName.isEmpty()) {
                        contentName = Character.toLowerCase(contentName.charAt(0))
                                + contentName.substring(1);
                    }
                }
            }
            if (i == iterCnt - 1) {
                contentTxtBuilder.append(contentName);
                break;
            } else {
                contentTxtBuilder.append(contentName);
                contentTxtBuilder.append(context.getResources().getString(R.string.comma));
            }
        }
        if (iterCnt < contentList.size()) {
            contentTxtBuilder.append(context.getResources().getString(R.string.contents_info, contentList.size()));
        }
        return contentTxtBuilder.toString();
    }

    // Ids 0..4 index the built-in content name array
    private boolean isBuiltinContent(int contentId) {
        if (contentId == 0 || contentId == 1 ||
                contentId == 2 || contentId == 3 ||
                contentId == 4) {
            return true;
        }
        return false;
    }

    public void bind(RecordItem recordItem) {
        flagView.setVisibility(recordItem.hasAccountInfo() ? View.VISIBLE : View.GONE);

        titleView.setText(recordItem.formatDisplayTime());
        StringBuilder builder = new StringBuilder();
        String size = recordItem.getRecordSize() + "" + "   ";
        // A weak reference, so holding it does not keep this row or its handler alive.
        recordItem.setHandlerRef(new WeakReference<>(messageHandler));
        String contentTxt = buildContentText(recordItem.getContentIds());
        builder.append(size).append(contentTxt);
        detailView.setText(builder);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.name);
        detailView = findViewById(R.id.detail);
        flagView = findViewById(R.id.flag);
    }
}
