/*
 * Loads a typeface from an asset path and applies it to a TextView; when the loaded typeface is
 * null, it only logs and leaves the view unchanged.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceHelper {
    public static void applyTypeface(Context context, TextView textView, String assetPath) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), assetPath);
        if(tf == null){
            MzLog.debugWithTag("TypefaceHelper","Null typeface = " + assetPath);
            return;
        }
        textView.setTypeface(tf);
    }
}
