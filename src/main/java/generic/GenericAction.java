package generic;

import android.content.Context;
import android.os.Handler;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.MzLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import backup.action.FileActionBase;
import backup.action.ScanItem;

/**
 * The stand-in action (767) for a type this version does not know, for example one a newer peer
 * offers. It has nothing of its own to send; on the receiver it takes the files of that type as
 * FileActionBase does (they are stored where the peer put them and handed to the transfer
 * manager), so the transfer of the other types is not held up.
 */
public class GenericAction extends FileActionBase {
    private static final String TAG = "GenericAction";

    public GenericAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        hidden = true;
        priority = R.drawable.ic_action_default;
        actionType = 767;
        name = context.getString(R.string.action_name_default);
        nameResId = R.string.action_name_default;
        enabled = false;
        selected = false;
        items = new ArrayList<ScanItem>();
    }

    /**
     * First call: there is nothing to scan, so the check finishes with no items (which deselects
     * the action). Later calls post nothing.
     */
    @Override
    public boolean prepareData() {
        if (!enabled) {
            enabled = true;
            onCheckFinished(actionType);
        } else {
            MzLog.debugWithTag(TAG, "Nothing to send for an unknown type");
        }
        return true;
    }
}
