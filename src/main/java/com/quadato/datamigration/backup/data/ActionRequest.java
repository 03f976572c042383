/*
 * Bundles the content items the user picked with the RecordItem they are written to or read from.
 * The action type decides how that record is found. Type 0 builds a new record named from the file
 * name plus the current time. Type 1 looks the fileName field up in the static RecordList cache
 * and falls back to a new RecordItem. Only the record, the action type and the file name cross a
 * Parcel; context, items and the selected flag do not.
 */
package com.quadato.datamigration.backup.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.ReadWriteBlockArrayList;
import com.quadato.datamigration.backup.utils.BackupUtils;

import java.util.ArrayList;

public class ActionRequest implements Parcelable {

    private Context context;
    /**
     * Starts as an empty list, so a request rebuilt from a Parcel still has a non-null, empty item
     * list.
     */
    private ArrayList<ItemContentViewData> items = new ReadWriteBlockArrayList<ItemContentViewData>();
    private RecordItem recordItem;
    private int actionType;
    private String fileName;
    private boolean selected = false;

    public static final Parcelable.Creator<ActionRequest> CREATOR = new Parcelable.Creator<ActionRequest>() {
        @Override
        public ActionRequest createFromParcel(Parcel source) {
            return new ActionRequest(source);
        }

        @Override
        public ActionRequest[] newArray(int size) {
            return new ActionRequest[size];
        }
    };

    public ActionRequest() {
    }

    /**
     * Reads in the same order that writeToParcel writes. initRecord is not run here, so the record
     * comes only from the Parcel.
     */
    protected ActionRequest(Parcel in) {
        recordItem = in.readParcelable(RecordItem.class.getClassLoader());
        actionType = in.readInt();
        fileName = in.readString();
    }

    public ActionRequest(Context context, ArrayList<ItemContentViewData> items,
            int actionType, String fileName) {
        this.context = context;
        this.items = items;
        this.actionType = actionType;
        // The record is built from the argument, but the fileName field is not assigned here. A
        // type 1 request therefore returns from findOrCreateRecord without a record until
        // setFileName is called.
        initRecord(fileName);
    }

    // Action type 0 creates a new record, 1 looks up an existing one.
    private void initRecord(String fileName) {
        if (actionType == 0) {
            createNewRecord(fileName);
        } else if (actionType == 1) {
            findOrCreateRecord();
        }
    }

    private void createNewRecord(String fileName) {
        String timeString = BackupUtils.getCurrentTimeString();
        String recordName = fileName + timeString;
        this.recordItem = new RecordItem(recordName, items, timeString);
    }

    /**
     * Returns without touching recordItem when the fileName field is null or empty.
     */
    private void findOrCreateRecord() {
        if (TextUtils.isEmpty(this.fileName)) {
            return;
        }

        RecordItem record = RecordList.findRecordByFileName(fileName);
        if (record == null) {
            recordItem = new RecordItem(this.fileName);
        } else {
            recordItem = record;
        }
    }

    public void clearItems() {
        if (items != null) {
            items.clear();
            items.trimToSize();
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        // Rebuilds the record for the new name: type 0 makes another timestamped record, and type
        // 1 looks the name up in the cache.
        initRecord(this.fileName);
    }

    // Item types up to 12 map to action type 0, up to 24 to action type 1.
    public static int actionTypeOf(int itemType) {
        if (itemType <= 12) return 0;
        if (itemType <= 24) return 1;
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(recordItem, flags);
        dest.writeInt(actionType);
        dest.writeString(fileName);
    }

    public ArrayList<ItemContentViewData> getItems() {
        return items;
    }

    public RecordItem getRecordItem() {
        return recordItem;
    }

    public String getFileName() {
        return fileName;
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * recordItem must already be set. It stays null for action types other than 0 and 1, and for
     * type 1 with an empty file name.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        recordItem.setAccountInfo(accountInfo);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
