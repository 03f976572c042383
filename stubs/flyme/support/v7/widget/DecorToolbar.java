/*
 * Stand-in for flyme.support.v7.widget.DecorToolbar of the Flyme appcompat library (vendor
 * library that no registry serves).
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * The toolbar as the window action bar drives it. Display option bits: 2 shows the title, 4 shows
 * the up button, 8 shows the custom view.
 */
public interface DecorToolbar {

    Context getContext();

    ViewGroup getViewGroup();

    int getDisplayOptions();

    void setDisplayOptions(int options);

    int getNavigationMode();

    void setNavigationMode(int mode);

    void setEmbeddedTabView(ToolbarMenuView tabView);

    void setCollapsible(boolean collapsible);

    boolean hasExpandedActionView();

    void collapseActionView();

    CharSequence getTitle();

    void setTitle(CharSequence title);

    void setWindowTitle(CharSequence title);

    CharSequence getSubtitle();

    void setSubtitle(CharSequence subtitle);

    void setHomeButtonEnabled(boolean enabled);

    void setIcon(Drawable icon);

    void setLogo(Drawable logo);

    View getCustomView();

    void setCustomView(View view);

    /**
     * Returns a not yet started animation that fades the toolbar to the given visibility.
     */
    ViewPropertyAnimatorCompat setupAnimatorToVisibility(int visibility, long duration);
}
