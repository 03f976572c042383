/*
 * Holds one selection entry: an index, the view data shown for it and its backing record, each set
 * through setters; the no-argument constructor leaves index 0 and both references null.
 */
package backup.select;

import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.ui.ItemContentViewData;

public class SelectionState {

    private int index;
    private ItemContentViewData view;
    private RecordItem record;

    public SelectionState() {
    }

    public SelectionState(int index) {
        this.index = index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRecord(RecordItem record) {
        this.record = record;
    }

    public void setView(ItemContentViewData view) {
        this.view = view;
    }

    public ItemContentViewData getView() {
        return view;
    }

    public RecordItem getRecord() {
        return record;
    }
}
