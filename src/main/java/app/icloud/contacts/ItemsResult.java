/*
 * Collects PhotoRecord items into one list that starts empty and only grows; addItems ignores null
 * or empty input, and toString appends the item count to the base fields.
 */
package app.icloud.contacts;

import app.cloud.sync.PhotoRecord;

import java.util.ArrayList;
import java.util.List;

public class ItemsResult extends BaseResult {
    private List<PhotoRecord> items;

    public ItemsResult() {
        this.items = new ArrayList();
    }

    public void addItems(List<PhotoRecord> newItems) {
        if (newItems != null && newItems.size() > 0) {
            this.items.addAll(newItems);
        }
    }

    public List<PhotoRecord> getItems() {
        return this.items;
    }

    public boolean isEmpty() {
        return this.items.size() <= 0;
    }

    public String toString() {
        return super.toString() + ",size = " + this.items.size();
    }
}
