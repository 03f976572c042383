package backup.action;

import android.content.Context;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.FileUtils;

/**
 * List entry of the system-settings action that stands for one settings sub-action. The entry's
 * name, type and selection are set by the settings action; the sub-action does the work.
 */
public class AppItem2 extends ScanItem {
    private final ActionBase action;

    public AppItem2(Context context, ActionBase action) {
        super(context);
        this.action = action;
    }

    public ActionBase getAction() {
        return action;
    }

    @Override
    public String getTypeLabel() {
        return FileUtils.formatSize(size).toString();
    }
}
