package vcard;

import android.accounts.Account;

import com.quadato.datamigration.data.contact.VCardEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a VCardEntry from each card the parser reports and passes it to the entry handlers. The
 * entries are filed under the given account (null for the device's local contacts).
 */
public class VCardEntryConstructor implements VCardInterpreter {
    private final int vcardType;
    private final Account account;
    private final List<VCardEntryHandler> handlers = new ArrayList<VCardEntryHandler>();
    private VCardEntry current;

    public VCardEntryConstructor(int vcardType, Account account) {
        this.vcardType = vcardType;
        this.account = account;
    }

    public void addEntryHandler(VCardEntryHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void onEntryStarted() {
        current = new VCardEntry(vcardType, account);
    }

    @Override
    public void onPropertyCreated(VCardProperty property) {
        if (current != null) {
            current.addProperty(property);
        }
    }

    @Override
    public void onEntryEnded() {
        VCardEntry entry = current;
        current = null;
        if (entry == null) {
            return;
        }
        for (VCardEntryHandler handler : handlers) {
            handler.onEntryCreated(entry);
        }
    }
}
