/*
 * Makes a dialog fill the whole display: show skips finishing or destroyed activities, then sizes
 * the window to the display pixels and sets system bar flags and colors. Subclasses reach the
 * owning activity through getActivity.
 */
package com.quadato.datamigration.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.quadato.datamigration.R

open class FullScreenDialog (private val activity: Activity) : Dialog(activity, R.style.migration_dialog) {

    private fun applyWindowFlags(window: Window) {
        // This flag lets the status and navigation bar colors set below take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
            window.statusBarColor = Color.WHITE
            window.navigationBarColor = Color.WHITE
        }
        val rootView = window.decorView
        rootView.fitsSystemWindows = true
        rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }


    override fun show() {
        // Showing a dialog over a finishing or destroyed activity fails with a window token error,
        // so both cases return silently.
        if (activity.isFinishing) {
            return
        }
        if (activity.isDestroyed) {
            return
        }

        super.show()
        val width = context.resources.displayMetrics.widthPixels
        val height = context.resources.displayMetrics.heightPixels
        val window = window ?: return

        // Width and height come from the display metrics, so the window covers the full screen in
        // pixels.
        val params: WindowManager.LayoutParams = window.attributes
        params.width = width
        params.height = height
        window.attributes = params
        applyWindowFlags(window)
    }

    fun getActivity(): Activity {
        return activity
    }
}
