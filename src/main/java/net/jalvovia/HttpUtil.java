/*
 * Static helpers for signed POST requests through OkHttp: buildHeaders turns a string map into a
 * form body, md5 gives a lowercase hex digest, and signSecret supplies the text appended before
 * hashing. requestAsync enqueues the POST on a client with 10-second timeouts and passes the
 * outcome to a callback. requestSync blocks on a default client and returns the response. Each
 * request builds its own client.
 */
package net.jalvovia;

import com.quadato.datamigration.util.MigrationConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {

    /**
     * A null map gives an empty form body, and entries with null values are skipped rather than
     * sent.
     */
    public static RequestBody buildHeaders(Map<String, String> headers) {
        FormBody.Builder builder = new FormBody.Builder();
        if (null != headers) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                if (null == value) {
                    continue;
                }
                builder.add(key, value);
            }
        }
        return builder.build();
    }

    /**
     * Returns null if MD5 or UTF-8 is unavailable. Signum 1 makes BigInteger read the 16-byte
     * digest as an unsigned number.
     */
    public static String md5(String s) {
        byte[] hash = {};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            hash = md.digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // Zero-padded to 32 digits: toString(16) dropped leading zeros, giving a 31-digit (bad)
        // signature for about one nonce in sixteen.
        return String.format("%032x", new BigInteger(1, hash));
    }

    /**
     * The same timeout, in seconds, applies to connecting, reading and writing.
     */
    private static OkHttpClient buildClient(long timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeout, TimeUnit.SECONDS);
        builder.readTimeout(timeout, TimeUnit.SECONDS);
        builder.writeTimeout(timeout, TimeUnit.SECONDS);

        return builder.build();
    }

    // Secret appended to the nonce before hashing the request signature
    public static String signSecret() {
        // Joins three pieces in a fixed order: the hex form of a long, a literal string and the
        // hex form of an int, with the hex formatting done by MigrationConstants.
        String gId = MigrationConstants.longToHex(Long.valueOf("3443770296"));
        String beta = "SIGN_SECRET_PLACEHOLDER";
        String sId = MigrationConstants.intToHex(561963318);
        return gId + beta + sId;
    }

    public static void requestAsync(String url, Map<String, String> headers, Callback callback) {
        OkHttpClient httpClient = buildClient(10);
        RequestBody headers_ = buildHeaders(headers);
        Request request = new Request.Builder()
                .url(url)
                .post(headers_)
                .build();
        Call call = httpClient.newCall(request);
        // enqueue returns at once, and OkHttp calls the callback later on its dispatcher thread.
        call.enqueue(callback);
    }

    public static Response requestSync(String url, Map<String, String> headers) {
        OkHttpClient httpClient = new OkHttpClient();
        RequestBody headers_ = buildHeaders(headers);
        Request request = new Request.Builder()
                .url(url)
                .post(headers_)
                .build();
        Call call = httpClient.newCall(request);
        Response response = null;
        try {
            // Returns null when execute throws IOException. Otherwise the caller owns the response
            // and is expected to close it.
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

}
