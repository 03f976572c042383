package vcard;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import com.quadato.datamigration.data.contact.VCardEntry;
import com.quadato.datamigration.util.MzLog;

import java.util.ArrayList;

/**
 * Writes each entry it receives into the contacts provider as one raw contact with its data rows,
 * in one batch. An empty entry (no name, number, address or other field) is not written.
 */
public class VCardEntryCommitter implements VCardEntryHandler {
    private static final String TAG = "VCardEntryCommitter";

    private final ContentResolver resolver;
    private int createdCount;

    public VCardEntryCommitter(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onEntryCreated(VCardEntry entry) {
        if (entry.isEmpty()) {
            MzLog.debugWithTag(TAG, "Empty entry, not written");
            return;
        }
        ArrayList<ContentProviderOperation> operations = entry.constructInsertOperations();
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            createdCount++;
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "Failed to insert a contact", e);
        }
    }

    /**
     * How many entries were written.
     */
    public int getCreatedCount() {
        return createdCount;
    }
}
