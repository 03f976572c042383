package com.quadato.datamigration.data.contact;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vcard.VCardProperty;

/**
 * One contact read from a vCard: name, nicknames, phones, e-mails, postal addresses,
 * organizations, notes, web sites and birthday, with their types mapped to the contacts
 * provider's. constructInsertOperations gives the rows that store it as one raw contact.
 */
public class VCardEntry {
    private final int vcardType;
    private final Account account;

    private String formattedName;
    private String familyName;
    private String givenName;
    private String middleName;
    private String prefix;
    private String suffix;
    private String birthday;
    private final List<String> nicknames = new ArrayList<String>();
    private final List<String> notes = new ArrayList<String>();
    private final List<String> websites = new ArrayList<String>();
    private final List<TypedValue> phones = new ArrayList<TypedValue>();
    private final List<TypedValue> emails = new ArrayList<TypedValue>();
    private final List<Postal> postals = new ArrayList<Postal>();
    private final List<String[]> organizations = new ArrayList<String[]>();

    /**
     * A value with its provider type and, for a custom type, its label.
     */
    public static class TypedValue {
        public final String value;
        public final int type;
        public final String label;

        TypedValue(String value, int type, String label) {
            this.value = value;
            this.type = type;
            this.label = label;
        }

        @Override
        public String toString() {
            return value + "(" + type + (label != null ? ":" + label : "") + ")";
        }
    }

    /**
     * The parts of an ADR value and its type.
     */
    static class Postal {
        int type;
        String label;
        String pobox;
        String extended;
        String street;
        String city;
        String region;
        String postcode;
        String country;
    }

    public VCardEntry(int vcardType, Account account) {
        this.vcardType = vcardType;
        this.account = account;
    }

    /**
     * Takes one property of the card; properties this entry does not know are ignored.
     */
    public void addProperty(VCardProperty property) {
        String name = property.getName();
        List<String> values = property.getValues();
        if ("FN".equals(name)) {
            formattedName = emptyToNull(property.getValue().trim());
        } else if ("N".equals(name)) {
            familyName = part(values, 0);
            givenName = part(values, 1);
            middleName = part(values, 2);
            prefix = part(values, 3);
            suffix = part(values, 4);
        } else if ("NICKNAME".equals(name)) {
            addNotEmpty(nicknames, property.getValue());
        } else if ("TEL".equals(name)) {
            String number = property.getValue().trim();
            if (number.startsWith("tel:")) {
                number = number.substring(4);
            }
            if (!TextUtils.isEmpty(number)) {
                phones.add(phoneOf(number, property));
            }
        } else if ("EMAIL".equals(name)) {
            String address = property.getValue().trim();
            if (!TextUtils.isEmpty(address)) {
                emails.add(emailOf(address, property));
            }
        } else if ("ADR".equals(name)) {
            Postal postal = new Postal();
            postal.pobox = part(values, 0);
            postal.extended = part(values, 1);
            postal.street = part(values, 2);
            postal.city = part(values, 3);
            postal.region = part(values, 4);
            postal.postcode = part(values, 5);
            postal.country = part(values, 6);
            postal.type = property.hasType("HOME") ? StructuredPostal.TYPE_HOME
                    : property.hasType("WORK") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER;
            String label = customLabel(property);
            if (label != null) {
                postal.type = StructuredPostal.TYPE_CUSTOM;
                postal.label = label;
            }
            if (postal.pobox != null || postal.extended != null || postal.street != null || postal.city != null
                    || postal.region != null || postal.postcode != null || postal.country != null) {
                postals.add(postal);
            }
        } else if ("ORG".equals(name)) {
            String company = part(values, 0);
            String department = part(values, 1);
            if (company != null || department != null) {
                String[] org = lastOrganization(true);
                org[0] = company;
                org[1] = department;
            }
        } else if ("TITLE".equals(name)) {
            String title = emptyToNull(property.getValue().trim());
            if (title != null) {
                lastOrganization(false)[2] = title;
            }
        } else if ("NOTE".equals(name)) {
            addNotEmpty(notes, property.getValue());
        } else if ("URL".equals(name)) {
            addNotEmpty(websites, property.getValue().trim());
        } else if ("BDAY".equals(name)) {
            birthday = emptyToNull(property.getValue().trim());
        }
    }

    /**
     * An ORG line starts a new organization unless the last one has no company yet (a TITLE may
     * come first); a TITLE fills the last one.
     */
    private String[] lastOrganization(boolean forCompany) {
        if (!organizations.isEmpty()) {
            String[] last = organizations.get(organizations.size() - 1);
            if (!forCompany || (last[0] == null && last[1] == null)) {
                return last;
            }
        }
        String[] org = new String[3];
        organizations.add(org);
        return org;
    }

    private static TypedValue phoneOf(String number, VCardProperty property) {
        String label = customLabel(property);
        if (label != null) {
            return new TypedValue(number, Phone.TYPE_CUSTOM, label);
        }
        boolean fax = property.hasType("FAX");
        int type;
        if (property.hasType("CELL")) {
            type = Phone.TYPE_MOBILE;
        } else if (property.hasType("PAGER")) {
            type = Phone.TYPE_PAGER;
        } else if (fax && property.hasType("HOME")) {
            type = Phone.TYPE_FAX_HOME;
        } else if (fax) {
            type = Phone.TYPE_FAX_WORK;
        } else if (property.hasType("WORK")) {
            type = Phone.TYPE_WORK;
        } else if (property.hasType("HOME")) {
            type = Phone.TYPE_HOME;
        } else if (property.hasType("MAIN")) {
            type = Phone.TYPE_MAIN;
        } else if (property.hasType("CAR")) {
            type = Phone.TYPE_CAR;
        } else if (property.hasType("ISDN")) {
            type = Phone.TYPE_ISDN;
        } else {
            type = Phone.TYPE_OTHER;
        }
        return new TypedValue(number, type, null);
    }

    private static TypedValue emailOf(String address, VCardProperty property) {
        String label = customLabel(property);
        if (label != null) {
            return new TypedValue(address, Email.TYPE_CUSTOM, label);
        }
        int type = property.hasType("HOME") ? Email.TYPE_HOME
                : property.hasType("WORK") ? Email.TYPE_WORK
                : property.hasType("CELL") ? Email.TYPE_MOBILE : Email.TYPE_OTHER;
        return new TypedValue(address, type, null);
    }

    /**
     * A type "X-Label" names a custom type; the label is what follows "X-".
     */
    private static String customLabel(VCardProperty property) {
        for (String type : property.getParam("TYPE")) {
            if (type.toUpperCase(Locale.ROOT).startsWith("X-") && type.length() > 2) {
                return type.substring(2);
            }
        }
        return null;
    }

    private static String part(List<String> values, int index) {
        return index < values.size() ? emptyToNull(values.get(index).trim()) : null;
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static void addNotEmpty(List<String> list, String value) {
        if (!TextUtils.isEmpty(value) && value.trim().length() > 0) {
            list.add(value);
        }
    }

    /**
     * The name to show: FN, else the N parts joined, else null.
     */
    public String getDisplayName() {
        if (formattedName != null) {
            return formattedName;
        }
        StringBuilder builder = new StringBuilder();
        for (String part : new String[]{prefix, givenName, middleName, familyName, suffix}) {
            if (part != null) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(part);
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }

    public List<TypedValue> getPhones() {
        return phones;
    }

    public List<TypedValue> getEmails() {
        return emails;
    }

    public int getVCardType() {
        return vcardType;
    }

    /**
     * True when the card held nothing this entry stores.
     */
    public boolean isEmpty() {
        return getDisplayName() == null && nicknames.isEmpty() && phones.isEmpty() && emails.isEmpty()
                && postals.isEmpty() && organizations.isEmpty() && notes.isEmpty() && websites.isEmpty()
                && birthday == null;
    }

    /**
     * The insert of the raw contact (under the entry's account) followed by one insert per data
     * row, each pointing back at the raw contact's row of the same batch.
     */
    public ArrayList<ContentProviderOperation> constructInsertOperations() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder raw = ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI);
        raw.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account != null ? account.name : null);
        raw.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account != null ? account.type : null);
        ops.add(raw.build());

        String displayName = getDisplayName();
        if (displayName != null) {
            ContentProviderOperation.Builder builder = dataRow(StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(StructuredName.DISPLAY_NAME, displayName);
            builder.withValue(StructuredName.FAMILY_NAME, familyName);
            builder.withValue(StructuredName.GIVEN_NAME, givenName);
            builder.withValue(StructuredName.MIDDLE_NAME, middleName);
            builder.withValue(StructuredName.PREFIX, prefix);
            builder.withValue(StructuredName.SUFFIX, suffix);
            ops.add(builder.build());
        }
        for (String nickname : nicknames) {
            ops.add(dataRow(Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, nickname).build());
        }
        for (TypedValue phone : phones) {
            ops.add(dataRow(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone.value)
                    .withValue(Phone.TYPE, phone.type).withValue(Phone.LABEL, phone.label).build());
        }
        for (TypedValue email : emails) {
            ops.add(dataRow(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email.value)
                    .withValue(Email.TYPE, email.type).withValue(Email.LABEL, email.label).build());
        }
        for (Postal postal : postals) {
            ops.add(dataRow(StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.TYPE, postal.type)
                    .withValue(StructuredPostal.LABEL, postal.label)
                    .withValue(StructuredPostal.POBOX, postal.pobox)
                    .withValue(StructuredPostal.NEIGHBORHOOD, postal.extended)
                    .withValue(StructuredPostal.STREET, postal.street)
                    .withValue(StructuredPostal.CITY, postal.city)
                    .withValue(StructuredPostal.REGION, postal.region)
                    .withValue(StructuredPostal.POSTCODE, postal.postcode)
                    .withValue(StructuredPostal.COUNTRY, postal.country)
                    .build());
        }
        for (String[] org : organizations) {
            ops.add(dataRow(Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .withValue(Organization.COMPANY, org[0])
                    .withValue(Organization.DEPARTMENT, org[1])
                    .withValue(Organization.TITLE, org[2])
                    .build());
        }
        for (String note : notes) {
            ops.add(dataRow(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, note).build());
        }
        for (String url : websites) {
            ops.add(dataRow(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, url)
                    .withValue(Website.TYPE, Website.TYPE_OTHER).build());
        }
        if (birthday != null) {
            ops.add(dataRow(Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, birthday)
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());
        }
        return ops;
    }

    private static ContentProviderOperation.Builder dataRow(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    @Override
    public String toString() {
        return "VCardEntry [name=" + getDisplayName() + ", phones=" + phones + ", emails=" + emails
                + ", postals=" + postals.size() + ", organizations=" + organizations.size()
                + ", notes=" + notes.size() + ", websites=" + websites + ", birthday=" + birthday + "]";
    }
}
