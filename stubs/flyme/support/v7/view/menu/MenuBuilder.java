/*
 * Stand-in for flyme.support.v7.view.menu.MenuBuilder of the Flyme appcompat library (vendor
 * library that no registry serves), built on androidx appcompat's MenuBuilder.
 */
package flyme.support.v7.view.menu;

import android.content.Context;
import android.view.MenuItem;

/**
 * A menu whose selections and mode changes go to a {@link MenuBuilderCallback}.
 */
public class MenuBuilder extends androidx.appcompat.view.menu.MenuBuilder {

    public MenuBuilder(Context context) {
        super(context);
    }

    @Override
    public MenuBuilder setDefaultShowAsAction(int defaultShowAsAction) {
        super.setDefaultShowAsAction(defaultShowAsAction);
        return this;
    }

    /**
     * Routes the menu's callbacks to the given callback; null removes it.
     */
    public void setCallback(final MenuBuilderCallback callback) {
        if (callback == null) {
            super.setCallback(null);
            return;
        }
        super.setCallback(new androidx.appcompat.view.menu.MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(androidx.appcompat.view.menu.MenuBuilder menu, MenuItem item) {
                return callback.onMenuItemSelected(MenuBuilder.this, item);
            }

            @Override
            public void onMenuModeChange(androidx.appcompat.view.menu.MenuBuilder menu) {
                callback.onMenuModeChange(MenuBuilder.this);
            }
        });
    }

    /**
     * Told when an item is chosen and when the menu's presentation mode changes.
     */
    public interface MenuBuilderCallback {
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        void onMenuModeChange(MenuBuilder menu);
    }
}
