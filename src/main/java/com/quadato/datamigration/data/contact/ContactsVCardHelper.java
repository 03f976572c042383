package com.quadato.datamigration.data.contact;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.quadato.datamigration.util.MzLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import vcard.VCardConfig;
import vcard.VCardEntryCommitter;
import vcard.VCardEntryConstructor;

/**
 * Moves the device's contacts to and from a vCard 3.0 file, for the contact backup and the
 * contact migration. Export reads the contacts provider's data rows grouped by raw contact;
 * restore writes each card as a new raw contact unless a contact with the same name, phone numbers
 * and e-mail addresses is already there (so restoring the same file twice adds nothing).
 */
public class ContactsVCardHelper {
    private static final String TAG = "ContactsVCardHelper";
    private static final int VCARD_TYPE = VCardConfig.V30_GENERIC;
    private static final String[] DATA_PROJECTION = new String[]{
            ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10",
            ContactsContract.Data.IS_PRIMARY};

    /**
     * Told after each card of a restore, with the number of cards handled so far.
     */
    public interface RestoreListener {
        void onEntryDone(int handled);
    }

    private final Context context;

    public ContactsVCardHelper(Context context) {
        this.context = context;
    }

    /**
     * The number of raw contacts that have data rows.
     */
    public int getContactCount() {
        Set<Long> ids = new HashSet<Long>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.RAW_CONTACT_ID}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "count contacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids.size();
    }

    /**
     * Writes every contact to out as UTF-8 vCards and returns how many were written; stops early
     * (returning the number so far) when cancel is set.
     */
    public int export(File out, AtomicBoolean cancel) throws IOException {
        Map<Long, Map<String, List<ContentValues>>> contacts = loadContacts();
        if (contacts == null) {
            throw new IOException("read contacts failed");
        }
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        int written = 0;
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out),
                StandardCharsets.UTF_8));
        try {
            for (Map<String, List<ContentValues>> rows : contacts.values()) {
                if (cancel != null && cancel.get()) {
                    break;
                }
                VCardComposer composer = new VCardComposer(VCARD_TYPE, "UTF-8");
                composer.appendNameProperties(rows.get(StructuredName.CONTENT_ITEM_TYPE));
                composer.appendNickNames(rows.get(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE));
                composer.appendPhones(rows.get(Phone.CONTENT_ITEM_TYPE), null);
                composer.appendEmails(rows.get(Email.CONTENT_ITEM_TYPE));
                composer.appendPostals(rows.get(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE));
                composer.appendOrganizations(rows.get(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE));
                composer.appendWebsites(rows.get(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE));
                composer.appendNotes(rows.get(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE));
                composer.appendEvents(rows.get(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE));
                writer.write(composer.toString());
                written++;
            }
        } finally {
            writer.close();
        }
        MzLog.debugWithTag(TAG, "exported contacts: " + written);
        return written;
    }

    /**
     * Data rows of each raw contact, by MIME type, in raw contact order; null when the contacts
     * cannot be read.
     */
    private Map<Long, Map<String, List<ContentValues>>> loadContacts() {
        Map<Long, Map<String, List<ContentValues>>> contacts = new LinkedHashMap<Long, Map<String, List<ContentValues>>>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, DATA_PROJECTION,
                    null, null, ContactsContract.Data.RAW_CONTACT_ID);
            while (cursor != null && cursor.moveToNext()) {
                long rawId = cursor.getLong(0);
                String mimeType = cursor.getString(1);
                if (mimeType == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                for (int i = 2; i < DATA_PROJECTION.length; i++) {
                    if (!cursor.isNull(i)) {
                        values.put(DATA_PROJECTION[i], cursor.getString(i));
                    }
                }
                Map<String, List<ContentValues>> rows = contacts.get(rawId);
                if (rows == null) {
                    rows = new HashMap<String, List<ContentValues>>();
                    contacts.put(rawId, rows);
                }
                List<ContentValues> list = rows.get(mimeType);
                if (list == null) {
                    list = new ArrayList<ContentValues>();
                    rows.put(mimeType, list);
                }
                list.add(values);
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "read contacts", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Restores the cards of a vCard file into the device's local contacts and returns how many
     * were written (duplicates and malformed cards are not). cancel stops after the card in hand.
     */
    public int restore(String path, AtomicBoolean cancel, RestoreListener listener) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return restore(in, cancel, listener);
        } finally {
            in.close();
        }
    }

    /**
     * The same, reading the cards from a stream (for example a zip entry); the stream is not
     * closed.
     */
    public int restore(InputStream in, final AtomicBoolean cancel, final RestoreListener listener)
            throws IOException {
        final Set<String> existing = loadSignatures();
        final int[] handled = new int[1];
        VCardImporter importer = new VCardImporter(null);
        VCardEntryConstructor constructor = new VCardEntryConstructor(VCARD_TYPE, (Account) null);
        final VCardEntryCommitter committer = new VCardEntryCommitter(context.getContentResolver()) {
            @Override
            public void onEntryCreated(VCardEntry entry) {
                handled[0]++;
                String signature = signatureOf(entry.getDisplayName(), phonesOf(entry), emailsOf(entry));
                if (existing.contains(signature)) {
                    MzLog.debugWithTag(TAG, "skip a contact already present");
                } else {
                    super.onEntryCreated(entry);
                    existing.add(signature);
                }
                if (listener != null) {
                    listener.onEntryDone(handled[0]);
                }
            }
        };
        constructor.addEntryHandler(committer);
        importer.getParser().addInterpreter(constructor);
        while (importer.parseNext(in)) {
            if (cancel != null && cancel.get()) {
                break;
            }
        }
        MzLog.debugWithTag(TAG, "restored contacts: " + committer.getCreatedCount() + " of " + handled[0]);
        return committer.getCreatedCount();
    }

    /**
     * The number of cards in a vCard file.
     */
    public static int countCards(String path) {
        return new VCardImporter(path).getTotalCount();
    }

    /**
     * The number of BEGIN:VCARD lines in a stream, which is read to its end and closed; 0 for a
     * null or unreadable stream.
     */
    public static int countCards(InputStream in) {
        if (in == null) {
            return 0;
        }
        int count = 0;
        try {
            java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String line;
            while ((line = reader.readLine()) != null) {
                if ("BEGIN:VCARD".equalsIgnoreCase(line.trim())) {
                    count++;
                }
            }
        } catch (IOException e) {
            MzLog.errorWithException(TAG, "count cards", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                MzLog.errorWithException(TAG, "close", e);
            }
        }
        return count;
    }

    /**
     * Signatures of the contacts already on the device.
     */
    private Set<String> loadSignatures() {
        Map<Long, String> names = new HashMap<Long, String>();
        Map<Long, List<String>> phones = new HashMap<Long, List<String>>();
        Map<Long, List<String>> emails = new HashMap<Long, List<String>>();
        Set<Long> ids = new HashSet<Long>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE, "data1"},
                    ContactsContract.Data.MIMETYPE + " IN (?,?,?)",
                    new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE},
                    null);
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String mimeType = cursor.getString(1);
                String value = cursor.getString(2);
                ids.add(id);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    names.put(id, value);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    listOf(phones, id).add(value);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    listOf(emails, id).add(value);
                }
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "read existing contacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Set<String> signatures = new HashSet<String>();
        for (Long id : ids) {
            signatures.add(signatureOf(names.get(id), phones.get(id), emails.get(id)));
        }
        return signatures;
    }

    private static List<String> listOf(Map<Long, List<String>> map, Long id) {
        List<String> list = map.get(id);
        if (list == null) {
            list = new ArrayList<String>();
            map.put(id, list);
        }
        return list;
    }

    private static List<String> phonesOf(VCardEntry entry) {
        List<String> list = new ArrayList<String>();
        for (VCardEntry.TypedValue phone : entry.getPhones()) {
            list.add(phone.value);
        }
        return list;
    }

    private static List<String> emailsOf(VCardEntry entry) {
        List<String> list = new ArrayList<String>();
        for (VCardEntry.TypedValue email : entry.getEmails()) {
            list.add(email.value);
        }
        return list;
    }

    /**
     * Name, phone numbers (digits and '+' only) and e-mail addresses (lower case), each set
     * sorted, so the same contact gives the same text whatever the order of its rows.
     */
    static String signatureOf(String name, List<String> phones, List<String> emails) {
        Set<String> numbers = new TreeSet<String>();
        for (String phone : phones == null ? Collections.<String>emptyList() : phones) {
            if (phone != null) {
                numbers.add(phone.replaceAll("[^0-9+]", ""));
            }
        }
        Set<String> addresses = new TreeSet<String>();
        for (String email : emails == null ? Collections.<String>emptyList() : emails) {
            if (email != null) {
                addresses.add(email.trim().toLowerCase(Locale.ROOT));
            }
        }
        return (name == null ? "" : name.trim()) + "|" + numbers + "|" + addresses;
    }
}
