/*
 * Base for detail adapters: subclasses map positions to ScanItems, and the visible count defaults
 * to all items.
 */
package com.quadato.datamigration.ui;

import flyme.support.v7.widget.MzRecyclerView;

import backup.action.ScanItem;

public abstract class DetailBaseAdapter extends MzRecyclerView.c_2{

    public abstract ScanItem getDetailItem(int position);

    /**
     * Returns getItemCount unless a subclass overrides it.
     */
    public int getVisibleCount() {
        return getItemCount();
    }
}
