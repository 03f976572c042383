/*
 * Pairs the raw contacts text with the spans that mark contacts within it, for
 * ContactEntry.parseContacts to read. toJson turns the spans into a Gson JSON array using the list
 * type from JsonTypes, or returns "" when there are none.
 */
package app.icloud.contacts;

import app.icloud.json.JsonTypes;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ContactsResult extends BaseResult {
    private String text;
    private List<IndexPair> indexPairs;

    public ContactsResult() {
        this.text = "";
        this.indexPairs = new ArrayList<>();
    }

    public ContactsResult(boolean success, String text2, List<IndexPair> indexPairs2) {
        super(success);
        this.text = text2;
        this.indexPairs = indexPairs2;
    }

    public String toJson() {
        Gson gson = new Gson();
        return (this.indexPairs == null || this.indexPairs.size() <= 0) ? "" : gson.toJson(this.indexPairs, JsonTypes.indexPairListType());
    }

    public List<IndexPair> getIndexPairs() {
        return this.indexPairs;
    }

    public String getText() {
        return this.text;
    }
}
