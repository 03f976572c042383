/*
 * Turns a flat text dump of contacts into ContactEntry objects, using spans given as IndexPair
 * offsets into that text. parseContacts walks the spans in order. For each span it takes the name
 * from the "firstName=" and "lastName=" keys that come before the span, and the numbers from the
 * "phones=" list inside it. After the first span, the previous span is passed along so a name is
 * searched only in the gap since that span ended.
 */
package app.icloud.contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactEntry {
    private String name;
    private List<PhoneNumber> phones;

    public ContactEntry() {
        this.name = "";
        this.phones = new ArrayList<>();
    }

    /**
     * Returns an empty list, never null, when the text is null or empty or the span list is null
     * or empty; every span must lie within contactStr because substrings are cut from its offsets.
     */
    public static List<ContactEntry> parseContacts(String contactStr, List<IndexPair> indexPairs) {
        System.out.println(" contactStr =" + contactStr);
        System.out.println(" indexPairs = " + (indexPairs != null ? indexPairs.size() : 0));
        ArrayList<ContactEntry> entries = new ArrayList<>();
        if (!(contactStr == null || contactStr.isEmpty() || indexPairs == null)) {
            if (indexPairs.size() > 0) {
                IndexPair prev = null;
                for (IndexPair indexPair : indexPairs) {
                    ContactEntry entry = new ContactEntry();
                    String name2 = extractName(contactStr, indexPair, prev);
                    // A contact whose name comes out empty produces no entry, yet it still becomes
                    // prev below, so the next name search starts after this span.
                    if (!name2.isEmpty()) {
                        entry.setName(name2);
                        List<PhoneNumber> phones2 = parsePhones(contactStr, indexPair);
                        // Only a non-empty phone list replaces the empty list the constructor set.
                        if (phones2 != null && phones2.size() > 0) {
                            entry.setPhones(phones2);
                        }
                        System.out.println(entry);
                        entries.add(entry);
                    }
                    prev = indexPair;
                }
            }
        }
        return entries;
    }

    /**
     * Each key is found at its last occurrence before pair.startIndex, and its value runs to the
     * next ',' (char 44). A key found at offset 0 counts as absent. The two names are joined with
     * no separator, so "firstName=Ann, lastName=Lee," gives "AnnLee".
     */
    private static String extractName(String contactStr, IndexPair pair, IndexPair prev) {
        if (contactStr == null || contactStr.isEmpty() || pair == null) {
            return "";
        }
        String firstName = "";
        String lastName = "";
        if (prev == null) {
            int firstIndex = contactStr.lastIndexOf("firstName=", pair.startIndex);
            int lastIndex = contactStr.lastIndexOf("lastName=", pair.startIndex);
            if (firstIndex > 0) {
                firstName = contactStr.substring(firstIndex + "firstName=".length(), contactStr.indexOf(44, firstIndex));
            }
            if (lastIndex > 0) {
                lastName = contactStr.substring(lastIndex + "lastName=".length(), contactStr.indexOf(44, lastIndex));
            }
        } else {
            // The gap is at most pair.startIndex characters long, so using pair.startIndex as the
            // lastIndexOf start lets the search cover the whole gap.
            String name = contactStr.substring(prev.endIndex, pair.startIndex);
            int firstIndex2 = name.lastIndexOf("firstName=", pair.startIndex);
            int lastIndex2 = name.lastIndexOf("lastName=", pair.startIndex);
            if (firstIndex2 > 0) {
                firstName = name.substring(firstIndex2 + "firstName=".length(), name.indexOf(44, firstIndex2));
            }
            if (lastIndex2 > 0) {
                lastName = name.substring(lastIndex2 + "lastName=".length(), name.indexOf(44, lastIndex2));
            }
        }
        return firstName + lastName;
    }

    public static List<PhoneNumber> parsePhones(String contactStr, IndexPair pair) {
        List<PhoneNumber> phones2 = new ArrayList<>();
        String contactSubStr = contactStr.substring(pair.startIndex, pair.endIndex);
        if (!(contactSubStr == null || contactSubStr.isEmpty())) {
            int phoneIndex = contactSubStr.indexOf("phones=");
            if (phoneIndex > 0) {
                // indexOf returns -1 when "]," is missing, and the +1 turns that into 0, which the
                // next check rejects; otherwise the end falls just after ']'.
                int phoneEndIndex = contactSubStr.indexOf("],", phoneIndex) + 1;
                if (phoneEndIndex > 0) {
                    String phoneSubStr = contactSubStr.substring(phoneIndex + "phones=".length(), phoneEndIndex).replace(" ", "");
                    System.out.println("phoneSubStr=" + phoneSubStr);
                    if (!(phoneSubStr == null || phoneSubStr.isEmpty())) {
                        // Example: "[{field=555 1234, label=HOME}]" loses its spaces, and
                        // splitting on '}' gives "[{field=5551234,label=HOME" and "]". The second
                        // piece has no field= and is skipped. The first yields number "5551234"
                        // and label "HOME".
                        String[] arrs = phoneSubStr.split("\\}");
                        if (arrs != null && arrs.length > 0) {
                            for (String str : arrs) {
                                if (str.contains("field=")) {
                                    PhoneNumber phoneNumber = new PhoneNumber();
                                    int numBegin = str.indexOf("field=") + "field=".length();
                                    int numEnd;
                                    if (str.contains("label=")) {
                                        numEnd = str.indexOf(44, numBegin);
                                    } else {
                                        // Without a label the number ends at '}' (char 125) or,
                                        // since split already removed those, at the end of the
                                        // piece.
                                        numEnd = str.indexOf(125, numBegin);
                                        if (numEnd < 0) {
                                            numEnd = str.length();
                                        }
                                    }
                                    if (numBegin > 0 && numEnd > numBegin) {
                                        phoneNumber.number = str.substring(numBegin, numEnd);
                                    }
                                    if (str.contains("label=")) {
                                        int labelBegin = str.indexOf("label=") + "label=".length();
                                        int labelEnd = str.length();
                                        if (labelBegin > 0 && labelEnd > labelBegin) {
                                            phoneNumber.label = str.substring(labelBegin, labelEnd);
                                        }
                                    }
                                    if (phoneNumber.isValid()) {
                                        phones2.add(phoneNumber);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return phones2;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ICloudContactEntry name= " + this.name + " ");
        if (this.phones != null && this.phones.size() > 0) {
            for (PhoneNumber phone : this.phones) {
                sb.append(phone);
            }
        }
        return sb.toString();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name2) {
        this.name = name2;
    }

    public List<PhoneNumber> getPhones() {
        return this.phones;
    }

    public void setPhones(List<PhoneNumber> phones2) {
        this.phones = phones2;
    }
}
