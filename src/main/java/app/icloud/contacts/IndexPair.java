/*
 * Marks a contact's start and end character offsets in the contacts text; both default to -1,
 * which isValid reports as unset.
 */
package app.icloud.contacts;

public class IndexPair {
    public int endIndex;
    public int startIndex;

    public IndexPair() {
        this.startIndex = -1;
        this.endIndex = -1;
    }

    /**
     * Needs 0 ≤ curIndex ≤ endIndex ≤ text length, or substring throws; true when that stretch
     * holds "phones=" plus a first or last name key.
     */
    public boolean containsContactAt(String contactsResult, int curIndex) {
        if (contactsResult == null || contactsResult.isEmpty()) {
            return false;
        }
        String contactSubStr = contactsResult.substring(curIndex, this.endIndex);
        return contactSubStr != null && !contactSubStr.isEmpty() && contactSubStr.contains("phones=") && (contactSubStr.contains("firstName=") || contactSubStr.contains("lastName="));
    }

    public boolean isValid() {
        return this.startIndex >= 0 && this.endIndex >= 0;
    }

    public String toString() {
        return "IndexPair (mContactId, mEtag) = " + this.startIndex + " " + this.endIndex;
    }
}
