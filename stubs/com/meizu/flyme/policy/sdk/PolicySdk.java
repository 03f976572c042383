/*
 * Stand-in for com.meizu.flyme.policy.sdk.PolicySdk of the Meizu policy SDK (vendor library that
 * no registry serves). Policy pages are the pages the app registers (shown in a full-screen
 * WebView dialog); consent records are kept in a file in the app's files dir, nothing leaves the
 * machine.
 */
package com.meizu.flyme.policy.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.flyme.policy.sdk.bean.PolicySdkResultBean;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;

import flyme.support.v7.app.AlertDialog;

/**
 * Opens the registered policy pages, records consent operations and shows the withdraw-consent
 * dialog.
 */
public class PolicySdk {

    private static final String TAG = "PolicySdk";

    private static final HashMap<String, String> POLICIES = new HashMap<>();

    private static String sAppId;

    private static String sVersion;

    private PolicySdk() {
    }

    /**
     * Registers the app and its policy pages, by policy type ("up", "pp", ...).
     */
    public static void initSDK(Application application, String appId, String appKey, String version,
                               HashMap<String, String> policies) {
        synchronized (POLICIES) {
            sAppId = appId;
            sVersion = version;
            POLICIES.clear();
            if (policies != null) {
                POLICIES.putAll(policies);
            }
        }
    }

    /**
     * Opens the page registered for the type, under the title when showTitle is set. An
     * unregistered type opens nothing.
     */
    public static void openPolicyByMethod(Activity activity, boolean showTitle, String title, String type) {
        String url;
        synchronized (POLICIES) {
            url = POLICIES.get(type);
        }
        if (url == null) {
            Log.w(TAG, "no policy page registered for " + type);
            return;
        }
        final Dialog page = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        page.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        if (showTitle) {
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTextColor(Color.BLACK);
            int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page.dismiss();
                }
            });
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        WebView web = new WebView(activity);
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        page.setContentView(root);
        web.loadUrl(url);
        page.show();
    }

    /**
     * Records a consent operation (e.g. "3", withdrawal) for the policy categories, then reports
     * code 0, or -1 when the record could not be written.
     */
    public static void autoUploadRecord(Activity activity, String[] categories, String userId,
                                        String operationType, ResultCallback callback) {
        int code = 0;
        File file = new File(activity.getFilesDir(), "policy_records.log");
        try (Writer out = new FileWriter(file, true)) {
            out.write(System.currentTimeMillis() + "\t" + sAppId + "\t" + sVersion + "\t"
                    + Arrays.toString(categories) + "\t" + userId + "\t" + operationType + "\n");
        } catch (IOException e) {
            Log.w(TAG, "consent record not written", e);
            code = -1;
        }
        if (callback != null) {
            callback.onResult(new PolicySdkResultBean(code));
        }
    }

    /**
     * Builds (does not show) the withdraw-consent dialog. The callback gets (dialog, true, true)
     * for the confirm button, (dialog, true, false) for the cancel button and (dialog, false,
     * false) when the dialog is cancelled.
     */
    public static Dialog showWithdrawalDialog(Activity activity, String title, CharSequence content,
                                              String okText, String cancelText,
                                              final WithdrawalCallback callback) {
        final AlertDialog dialog = new AlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(content);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (callback != null) {
                    callback.onResult(d, true, true);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (callback != null) {
                    callback.onResult(d, true, false);
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (callback != null) {
                    callback.onResult(d, false, false);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The content may hold links.
                TextView message = dialog.findViewById(android.R.id.message);
                if (message != null) {
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
        return dialog;
    }

    /**
     * Result of a consent record.
     */
    public interface ResultCallback {
        void onResult(PolicySdkResultBean bean);
    }

    /**
     * Answer of the withdraw-consent dialog: whether it ended on a button, and whether the user
     * withdrew consent.
     */
    public interface WithdrawalCallback {
        void onResult(DialogInterface dialog, boolean state, boolean userWithdrawPrivacy);
    }
}
