package vcard;

import com.quadato.datamigration.data.contact.VCardEntry;

/**
 * Receives each contact a VCardEntryConstructor builds.
 */
public interface VCardEntryHandler {
    void onEntryCreated(VCardEntry entry);
}
