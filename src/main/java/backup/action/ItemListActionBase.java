/*
 * Keeps the category list of a file action: subclasses fill it once through initItems, and
 * findItemById looks items up by category.
 */
package backup.action;

import android.content.Context;
import android.os.Handler;

import app.documents.DocumentCategoryItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemListActionBase extends FileActionBase {
    private List<DocumentCategoryItem> items2 = new ArrayList<DocumentCategoryItem>();

    public ItemListActionBase(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        // This runs during construction, so a subclass's own field initializers have not run yet
        // when initItems is called.
        initItems(items2);
    }

    public abstract void initItems(List<DocumentCategoryItem> items);

    public DocumentCategoryItem findItemById(int id) {
        int count = items2.size();
        for (int i = 0; i < count; i++) {
            if (items2.get(i).getCategory() == id)
                return items2.get(i);
        }
        return null;
    }

    public List<DocumentCategoryItem> getItems2() {
        return items2;
    }
}
