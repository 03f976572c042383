/*
 * Base callback whose onActionUpdated does nothing unless a subclass overrides it.
 */
package com.quadato.datamigration.ui;

import com.quadato.datamigration.data.ActionBase;

public class ActionUpdateCallback {
    public void onActionUpdated(ActionBase action, boolean updateChildren) {
    }
}
