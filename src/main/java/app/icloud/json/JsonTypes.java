package app.icloud.json;

import app.icloud.contacts.IndexPair;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Gson types of the iCloud JSON the app stores: the contacts' index pairs are kept as a JSON list
 * in shared preferences (written by ContactsResult.toJson, read back by ICloudContactsWork).
 */
public class JsonTypes {

    private JsonTypes() {
    }

    /**
     * The type of a {@code List<IndexPair>}.
     */
    public static Type indexPairListType() {
        return new TypeToken<List<IndexPair>>() {
        }.getType();
    }
}
