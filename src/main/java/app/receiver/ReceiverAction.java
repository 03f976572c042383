/*
 * Holds one action record (a sender id, an action type and a status) and converts lists of them to
 * and from a JSON array of objects with the keys senderImei, actionType and status. fromJsonArray
 * runs a single JsonReader over the array and hands it to parse once per element. For that to
 * work, parse must consume exactly one object and leave the reader at the next element.
 * toJsonArray writes the same three keys that parse reads.
 */
package app.receiver;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ReceiverAction {
    public String senderImei;
    public int actionType;
    public int status;

    /**
     * Reads one object from a reader positioned at its opening brace. Keys missing from the object
     * leave senderImei null and both ints 0. Unknown keys are skipped so they do not break the
     * loop. Returns null for a null reader or when the reader throws IOException.
     */
    public static ReceiverAction parse(JsonReader reader) {
        if (reader == null) return null;
        ReceiverAction jsonReceiverAction = new ReceiverAction();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("senderImei".equals(name)) {
                    jsonReceiverAction.senderImei = reader.nextString();
                } else if ("actionType".equals(name)) {
                    jsonReceiverAction.actionType = reader.nextInt();
                } else if ("status".equals(name)) {
                    jsonReceiverAction.status = reader.nextInt();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return jsonReceiverAction;
    }

    /**
     * Returns null for null or empty text, but an empty list for "[]". Example:
     * [{"senderImei":"a","actionType":1,"status":2},{"x":3}] gives two actions. The second has a
     * null id and zeros, because parse skips the unknown key.
     */
    public static List<ReceiverAction> fromJsonArray(String jsonStr) {
        if (jsonStr == null || jsonStr.isEmpty()) return null;
        List<ReceiverAction> receiverActions = new ArrayList<>();
        StringReader stringReader = null;
        JsonReader reader = null;
        try {
            stringReader = new StringReader(jsonStr);
            reader = new JsonReader(stringReader);
            reader.beginArray();
            while (reader.hasNext()) {
                // parse returns null after an IOException. That element is left out, and the loop
                // goes on with the same reader.
                ReceiverAction receiverAction = parse(reader);
                if (receiverAction != null) {
                    receiverActions.add(receiverAction);
                }
            }
            reader.endArray();
        } catch (IOException e) {
            // keep the actions read before the error
        } finally {
            // Closing the JsonReader also closes the StringReader beneath it, so only the reader
            // is closed here.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return receiverActions;
    }

    /**
     * Null or empty input gives null, not "[]". So an empty list written here reads back through
     * fromJsonArray as null rather than as an empty list.
     */
    public static String toJsonArray(List<ReceiverAction> actions) {
        StringWriter stringWriter = null;
        JsonWriter writer = null;
        if (actions == null || actions.isEmpty()) {
            return null;
        }

        stringWriter = new StringWriter();
        writer = new JsonWriter(stringWriter);
        try {
            writer.beginArray();
            for (ReceiverAction action : actions) {
                writer.beginObject().name("senderImei").value(action.senderImei)
                        .name("actionType").value(action.actionType)
                        .name("status").value(action.status)
                        .endObject();
            }
            writer.endArray();
            // The text is taken before the finally block closes the writer. After an IOException
            // the method falls through to return null.
            return stringWriter.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer!=null) {
                    writer.close();
                }
            } catch (IOException e) {
            }

        }
        return null;
    }

    @Override
    public String toString() {
        return " senderImei " + senderImei + " actionType " + actionType + " status " + status;
    }

}
