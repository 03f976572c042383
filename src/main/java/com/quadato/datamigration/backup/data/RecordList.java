/*
 * Keeps one process-wide cache of RecordItem objects in a static list, with every access guarded
 * by a single lock object. cacheAllRecord adds a record only if the list does not already contain
 * it. findRecordByFileName matches against each record's directory.
 */
package com.quadato.datamigration.backup.data;

import java.util.ArrayList;

public final class RecordList extends ArrayList<RecordItem> {

    private static final long serialVersionUID = 1L;
    private static RecordList sRecordList = new RecordList();
    private static final Object readWriteBlock = new Object();

    public static void cacheAllRecord(RecordItem record) {
        synchronized (readWriteBlock) {
            if (!sRecordList.contains(record)) {
                sRecordList.add(record);
            }
        }
    }

    public static void clearAllRecord() {
        synchronized (readWriteBlock) {
            if (sRecordList != null) {
                sRecordList.clear();
                sRecordList.trimToSize();
            }
        }
    }

    public static RecordItem findRecordByFileName(String fileName) {
        RecordItem recordFound = null;
        synchronized (readWriteBlock) {
            for (RecordItem record : sRecordList) {
                // The scan does not stop at a match, so the last record with that directory wins.
                // fileName must be non-null.
                if (record != null && (fileName.equals(record.getRecordDir()))) {
                    recordFound = record;
                }
            }
        }
        return recordFound;
    }

    /**
     * The constructor is private, so the static sRecordList is the only instance.
     */
    private RecordList() {}

}
