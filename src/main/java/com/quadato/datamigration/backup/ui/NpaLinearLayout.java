package com.quadato.datamigration.backup.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager without predictive item animations, for lists whose adapter is
 * replaced and notified as a whole (notifyDataSetChanged), where predictive animations can
 * misplace rows.
 */
public class NpaLinearLayout extends LinearLayoutManager {

    public NpaLinearLayout(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
