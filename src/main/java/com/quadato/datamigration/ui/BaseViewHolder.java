/*
 * Abstract RecyclerView holder that requires subclasses to expose a content view.
 */
package com.quadato.datamigration.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View v) {
        super(v);
    }

    public abstract View getContentView();
}
