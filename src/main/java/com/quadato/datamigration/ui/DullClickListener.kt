/*
 * Throttles view clicks: each listener instance keeps its own last accepted click and runs the
 * wrapped action only when at least intervalTime milliseconds of elapsedRealtime have passed.
 */
package com.quadato.datamigration.ui

import android.os.SystemClock
import android.util.Log
import android.view.View

class DullClickListener( private val intervalTime : Int = 400, private val innerClick : () -> Unit) : View.OnClickListener{
    private var lastClickTime = 0L

    override fun onClick(v: View?) {
        val currentClickTime = SystemClock.elapsedRealtime()
        // With 400 ms, clicks at 1000 and 1300 run the action once; a click at 1450 runs it again,
        // because only accepted clicks move lastClickTime.
        if((currentClickTime - lastClickTime) >= intervalTime){
            lastClickTime = currentClickTime
            innerClick()
        }else{
            Log.i("dullClick", "intercept fast click")
        }

    }

}
