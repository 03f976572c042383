/*
 * Static helpers for screens: a dialog that sends the user to the system Wi-Fi settings, a check
 * for a large system font scale, text shrinking that caps a TextView's size against the font
 * scale, and conversion from dp to pixels.
 */
package com.quadato.datamigration.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.MzLog;

public class UiUtils2 {
    public static void showWifiSettingsDialog(final Context context) {
        // The negative button has no listener, so it only dismisses the dialog. The positive
        // button starts the system Wi-Fi settings screen with the given context.
        new AlertDialog.Builder(context).setMessage(R.string.open_wifi_hotspot)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.enter_wifi_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                context.startActivity(intent);
                            }
                        }).show();
    }

    // font size is level 7, scale 1.7;
    public static boolean isLargeFont(Context context) {
        Resources res = context.getResources();
        if (null != res) {
            Configuration configuration = res.getConfiguration();
            // Any scale of 1.7 or above counts as large.
            if (configuration.fontScale >= 1.7F) {
                MzLog.debugWithTag("UiUtils", " isOldMode >= LEVEL_7_SCALE");
                return true;
            }
        }
        return false;
    }

    public static void scaleText(final float maxValue, TextView textView) {
        if (textView == null) {
            return;
        }

        Resources res = textView.getResources();
        final float scale = res.getConfiguration().fontScale;

        // getTextSize returns pixels, so the new size is set in pixels too. With fontScale 2.0,
        // maxValue 1.5 and 40 px text, the size becomes 40 × 1.5 / 1.7 ≈ 35.3 px. Each call scales
        // the current size again.
        if (scale > maxValue) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * maxValue / 1.7f);
        }
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * scale + 0.5f);
    }
}
