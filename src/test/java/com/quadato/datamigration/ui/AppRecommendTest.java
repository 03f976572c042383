package com.quadato.datamigration.ui;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.MigrationConstants;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The recommend screen (an outside entry) lists what the app store offers and asks the store to install the
 * chosen apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRecommendTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsStoreAppsAndSendsInstallRequest() throws Exception {
        Host.install();
        AppStore.install("[{\"name\":\"Notes\",\"size\":1000},{\"name\":\"Maps\",\"size\":2000}]");
        MigrationConstants.setNotifyPermission(app, true);
        AppRecommendActivity screen = Robolectric.buildActivity(AppRecommendActivity.class,
                new Intent().setClassName(app, AppRecommendActivity.class.getName())).setup().get();

        GridView grid = screen.findViewById(R.id.app_list);
        assertTrue("apps listed", Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2,
                10000));
        assertEquals("Notes", name(grid, 0));
        assertEquals("Maps", name(grid, 1));

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        screen.findViewById(R.id.install_confirm).performClick();
        assertTrue("install request for the chosen app", Host.runUntil(() -> installRequest().contains("Maps"), 10000));
        assertFalse(installRequest().contains("Notes"));
    }

    /** The store's batch-install request (action 1004), or "". */
    private static String installRequest() {
        try {
            for (String line : AppStore.requests().split("\n")) {
                if (line.contains("\"action\":1004")) {
                    return line;
                }
            }
            return "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String name(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.select_app_name))
                .getText().toString();
    }
}
