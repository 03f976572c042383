package cloudapi;

import android.text.TextUtils;

import app.icloud.contacts.IndexPair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadato.datamigration.util.MzLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the account's contacts and gives them as the text that ContactEntry reads: a list
 * "[{firstName=Ann, lastName=Lee, contactId=…, phones=[{field=123, label=HOME}], etag=…}, …]".
 * Each contact's index pair spans from its "contactId=" to its "etag=": the name lies before the
 * span, the phones inside it.
 */
public class ICloudContactsFetcher {

    private static final String TAG = "ICloudContactsFetcher";

    private final ICloudClient client;

    public ICloudContactsFetcher(ICloudClient client) {
        this.client = client;
    }

    /**
     * The contacts text, "[]" for an account without contacts, or "" when the request fails.
     */
    public String fetchContacts() {
        String body = client.get("contacts/list");
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        JsonArray contacts;
        try {
            contacts = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("contacts");
        } catch (RuntimeException e) {
            MzLog.errorWithException(TAG, "fetchContacts bad reply", e);
            return "";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; contacts != null && i < contacts.size(); i++) {
            JsonObject contact = contacts.get(i).getAsJsonObject();
            sb.append(i > 0 ? ", " : "")
                    .append("{firstName=").append(text(contact, "firstName"))
                    .append(", lastName=").append(text(contact, "lastName"))
                    .append(", contactId=").append(text(contact, "contactId"))
                    .append(", phones=[");
            JsonArray phones = contact.has("phones") ? contact.getAsJsonArray("phones") : new JsonArray();
            for (int j = 0; j < phones.size(); j++) {
                JsonObject phone = phones.get(j).getAsJsonObject();
                sb.append(j > 0 ? ", " : "")
                        .append("{field=").append(text(phone, "field"))
                        .append(", label=").append(text(phone, "label")).append("}");
            }
            sb.append("], etag=").append(text(contact, "etag")).append("}");
        }
        return sb.append("]").toString();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * One pair per contact that has phones and a name in the text from the end of the one before
     * it to its own "etag=".
     */
    public static List<IndexPair> parseIndexPairs(String contactsText) {
        List<IndexPair> pairs = new ArrayList<>();
        int from = 0;
        while (contactsText != null) {
            int start = contactsText.indexOf("contactId=", from);
            int end = start < 0 ? -1 : contactsText.indexOf("etag=", start);
            if (end < 0) {
                break;
            }
            IndexPair pair = new IndexPair();
            pair.startIndex = start;
            pair.endIndex = end;
            if (pair.containsContactAt(contactsText, from)) {
                pairs.add(pair);
            }
            from = end;
        }
        return pairs;
    }
}
