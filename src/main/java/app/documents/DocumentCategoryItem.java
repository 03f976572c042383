/*
 * Wraps one document category as a scan item, storing its category number and using the resolved
 * string resource as both the item's name and its type label.
 */
package app.documents;

import android.content.Context;

import backup.action.ScanItem;

public class DocumentCategoryItem extends ScanItem {
    private int category;
    public DocumentCategoryItem(Context context, int category, int nameRes) {
        super(context);
        this.category = category;
        this.name = context.getString(nameRes);
    }

    @Override
    public String getTypeLabel() {
        return this.name;
    }

    public int getCategory() {
        return category;
    }
}
