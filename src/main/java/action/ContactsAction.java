package action;

import android.content.Context;

import com.quadato.datamigration.R;

/**
 * The iCloud contacts (action type 0).
 */
public class ContactsAction extends ICloudAction {

    public ContactsAction(Context context) {
        super(context, 0);
    }

    @Override
    public int getIconRes() {
        return R.drawable.icloud_action_contacts;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.icloud_action_contacts);
    }
}
