/*
 * Hosts the about screen: onCreate inflates the layout, wires a throttled back control that
 * finishes the activity, sets up the action bar and then places AboutFragment into content_frame.
 * The home menu item also finishes the activity.
 */
package com.quadato.datamigration.capture.about

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.quadato.datamigration.R
import com.quadato.datamigration.ui.MigrationBaseActivity
import com.quadato.datamigration.ui.setDullClickListener

class AboutActivity : MigrationBaseActivity() {

    private lateinit var aboutFragment: AboutFragment


    private fun showAboutFragment() {
        aboutFragment = AboutFragment()
        // AboutFragment is a platform PreferenceFragment, so it goes through the platform
        // fragmentManager; replace drops any fragment already in content_frame, and the commit
        // runs later rather than at once.
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content_frame, aboutFragment, "about_fragment").commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.migration_activity_about)
        val rootView = findViewById<View>(android.R.id.content)
        rootView?.fitsSystemWindows = true
        val toolbar = findViewById<View>(R.id.toolbar_back)
        toolbar?.setDullClickListener {
            finish()
        }
        configureActionBar()

        showAboutFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun configureActionBar() {
        supportActionBar?.l()
    }

}
