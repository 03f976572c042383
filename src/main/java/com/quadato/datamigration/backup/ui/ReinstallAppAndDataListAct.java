/*
 * Shows the list of apps passed in the intent extra app_date in a recycler view through
 * AppInfoAdapter in mode 1, with clicks on the list itself turned off. The home button goes back
 * the same way the back key does. On load, the position of the first app with category -1 is
 * logged, and then statistics are initialized.
 */
package com.quadato.datamigration.backup.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.StatsHelper;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;

public class ReinstallAppAndDataListAct extends BackupBaseAct {
    private MzRecyclerView recyclerView;
    private ArrayList<AppInfo> appList;
    private AppInfoAdapter adapter;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        getSupportActionBar().y(2131820661);
    }

    //第一个类别为-1的app的位置
    private int findFirstFailedIndex() {
        // Counts the entries before the first category -1. If no entry has that category, the
        // result equals the list size, so categories 0, 0, -1 give 2 and categories 0, 0 also give
        // 2.
        int position = 0;
        for (AppInfo info : appList) {
            if (info.getCategory() == -1) {
                break;
            }
            position++;
        }
        return position;
    }

    @Override
    public void initContent(final Bundle savedInstanceState) {
        setContentView(2131493168);

        appList = getIntent().getParcelableArrayListExtra("app_date");
        recyclerView = (MzRecyclerView) findViewById(R.id.app_list);
        recyclerView.setLayoutManager(new NpaLinearLayout(this));

        recyclerView.setClickable(false);
        adapter = new AppInfoAdapter(appList, this, 1);
        recyclerView.setAdapter(adapter);

        AppLog.logDebugTagged("ReinstallAppAndDataListAct", ">>>>first failed app position: " + findFirstFailedIndex());
        StatsHelper.init(getApplication());
    }
}
