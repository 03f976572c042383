/*
 * Records when a sender connected, as a sender id and a millisecond time, and converts it to and
 * from a JSON object with the keys senderImei and connectTime. isActiveAt decides from the stored
 * time whether the connection still counts at a given moment. It also logs the three times it
 * compares.
 */
package app.receiver;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.quadato.datamigration.util.MzLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;

public class ReceiverConnection {
    public String senderImei;
    public long connectTime;

    /**
     * Reads one object from the text. Missing keys leave a null id and time 0, and unknown keys
     * are skipped. Returns null for null or empty text or when the reader throws IOException.
     */
    public static ReceiverConnection parse(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) return null;
        StringReader stringReader = new StringReader(jsonStr);
        JsonReader reader = new JsonReader(stringReader);
        ReceiverConnection jsonReceiverConnection = new ReceiverConnection();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("senderImei".equals(name)) {
                    jsonReceiverConnection.senderImei = reader.nextString();
                } else if ("connectTime".equals(name)) {
                    jsonReceiverConnection.connectTime = reader.nextLong();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // The reader is closed only on this success path.
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return jsonReceiverConnection;
    }

    // true when connectTime lies in the 24 hours before the given time (time taken 3 minutes ahead)
    public boolean isActiveAt(long time) {
        Calendar connectCalendar = Calendar.getInstance();
        connectCalendar.setTimeInMillis(connectTime);
        Calendar nowCalendar = Calendar.getInstance();
        // Worked example with time = 1,000,000,000: now = 1,000,180,000 and before = 1,000,180,000
        // − 86,400,000 = 913,780,000. The result is true only for 913,780,000 < connectTime <
        // 1,000,180,000, both bounds strict because Calendar.after is strict.
        nowCalendar.setTimeInMillis(time + 3 * 60 * 1000);
        Calendar beforeCalendar = Calendar.getInstance();
        // 24 * 60 * 60 * 1000 = 86,400,000 fits in an int, so the int product does not overflow
        // before it is subtracted from the long.
        beforeCalendar.setTimeInMillis(nowCalendar.getTimeInMillis() - 24 * 60 * 60 * 1000);
        MzLog.debugWithTag("ReceiverConnection", "connectCalendar " + connectCalendar.getTimeInMillis()
                + "\n nowCalendar " + nowCalendar.getTimeInMillis()
                + "\n beforeCalendar " + beforeCalendar.getTimeInMillis()
                + "\n "
                + nowCalendar.after(connectCalendar)
                + " " + connectCalendar.after(beforeCalendar));
        return nowCalendar.after(connectCalendar) && connectCalendar.after(beforeCalendar);
    }

    /**
     * Writes both keys even when senderImei is null. After an IOException the partly written text
     * is still returned.
     */
    public String toJson() {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        try {
            writer.beginObject()
                    .name("senderImei").value(senderImei)
                    .name("connectTime").value(connectTime)
                    .endObject();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringWriter.toString();
    }

    @Override
    public String toString() {
        return "receiverConnection " + senderImei + " " + connectTime;
    }
}
