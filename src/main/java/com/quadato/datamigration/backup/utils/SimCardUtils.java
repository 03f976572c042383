/*
 * Reports dual SIM when both slot 0 and slot 1 give a non-empty card name from SimUtils; SIM
 * availability is whatever SimUtils.isMultiCardDevice returns.
 */
package com.quadato.datamigration.backup.utils;

import android.content.Context;
import android.text.TextUtils;

public class SimCardUtils {

    public static boolean hasDualSim(Context context) {
        return !TextUtils.isEmpty(SimUtils.getSimCardName(context, 0)) && !TextUtils.isEmpty(SimUtils.getSimCardName(context, 1));
    }

    public static boolean isSimAvailable(Context context) {

        return SimUtils.isMultiCardDevice(context);
    }
}
