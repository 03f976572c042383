/*
 * Preference counterpart of DullClickListener: a click within intervalTime milliseconds of the
 * last accepted one is dropped and reported as not handled; otherwise the wrapped lambda's result
 * is returned.
 */
package com.quadato.datamigration.ui

import android.os.SystemClock
import android.preference.Preference

class PreferenceDullClickListener( private val intervalTime : Int = 400, private val innerClick : () -> Boolean) : Preference.OnPreferenceClickListener{
    private var lastClickTime = 0L

    override fun onPreferenceClick(preference: Preference?): Boolean {
        val currentClickTime = SystemClock.elapsedRealtime()
        if((currentClickTime - lastClickTime) >= intervalTime){
            lastClickTime = currentClickTime
            return innerClick()
        }else{
            return false
        }
    }
}
