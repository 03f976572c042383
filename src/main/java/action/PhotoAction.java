package action;

import android.content.Context;

import com.quadato.datamigration.R;

/**
 * The iCloud photos (action type 1).
 */
public class PhotoAction extends ICloudAction {

    public PhotoAction(Context context) {
        super(context, 1);
    }

    @Override
    public int getIconRes() {
        return R.drawable.icloud_action_photos;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.icloud_action_photos);
    }
}
