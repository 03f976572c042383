package cloudapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadato.datamigration.util.MzLog;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import session.SessionInfo;

/**
 * HTTP client of the iCloud account service: sign-in with Apple ID and password, the second step
 * (a code sent by SMS or to a trusted device), and the authenticated requests the contacts and
 * photo fetchers make. The server's base URL is a setting: shared preferences
 * {@value #SETTINGS_NAME}/{@value #KEY_BASE_URL}, else the system property
 * {@value #PROPERTY_BASE_URL}, else {@value #DEFAULT_BASE_URL}.
 * <p>
 * The signed-in session is kept for the whole process, so the clients that the sign-in, code and
 * load screens each create share it; {@link #reset()} forgets it.
 */
public class ICloudClient {

    private static final String TAG = "ICloudClient";

    public static final String SETTINGS_NAME = "icloud_server";
    public static final String KEY_BASE_URL = "base_url";
    public static final String PROPERTY_BASE_URL = "icloud.server.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:18080/";

    /** Request header carrying the session token. */
    public static final String HEADER_SESSION = "X-Apple-Session-Token";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static volatile SessionInfo session;

    private final OkHttpClient httpClient;
    private final HttpUrl baseUrl;

    private ICloudClient(OkHttpClient httpClient, HttpUrl baseUrl) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
    }

    /**
     * Builds a client on the given OkHttp builder (its timeouts and interceptors are kept), pointed
     * at the server the settings name.
     */
    public static ICloudClient create(Context context, OkHttpClient.Builder builder) {
        String url = null;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
            url = sp.getString(KEY_BASE_URL, null);
        }
        if (TextUtils.isEmpty(url)) {
            url = System.getProperty(PROPERTY_BASE_URL);
        }
        HttpUrl baseUrl = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
        if (baseUrl == null) {
            baseUrl = HttpUrl.get(DEFAULT_BASE_URL);
        }
        MzLog.debugWithTag(TAG, "create baseUrl " + baseUrl);
        return new ICloudClient(builder.build(), baseUrl);
    }

    /**
     * Forgets the signed-in session.
     */
    public void reset() {
        session = null;
    }

    /**
     * Signs in; returns the new session, or null when the server refuses (its message is logged) or
     * cannot be reached.
     */
    public SessionInfo signIn(String accountName, char[] password) {
        JsonObject body = new JsonObject();
        body.addProperty("accountName", accountName);
        body.addProperty("password", new String(password));
        JsonObject reply = parse(call("auth/signin", body, false));
        if (reply == null || !reply.has("sessionToken")) {
            session = null;
            return null;
        }
        SessionInfo info = new SessionInfo(accountName, reply.get("sessionToken").getAsString(),
                reply.has("authMethod") ? reply.get("authMethod").getAsInt() : 0);
        session = info;
        MzLog.debugWithTag(TAG, "signIn " + info);
        return info;
    }

    /**
     * The second-step method of the signed-in session (see {@link SessionInfo}), or -1 when not
     * signed in.
     */
    public int getAuthMethod() {
        SessionInfo info = session;
        return info == null ? -1 : info.getAuthMethod();
    }

    /**
     * Asks the server to send a code by SMS to the account's trusted phone number.
     */
    public boolean sendSmsCode() {
        return call("auth/verify/phone", new JsonObject(), true) != null;
    }

    /**
     * Signs in again with the credentials and asks the server to send a code to the account's
     * trusted devices.
     */
    public boolean sendIdmsaCode(String accountName, char[] password) {
        return signIn(accountName, password) != null
                && call("auth/verify/trusteddevice", new JsonObject(), true) != null;
    }

    /**
     * The signed-in session, or null.
     */
    public SessionInfo getSessionData() {
        return session;
    }

    public boolean verifySmsCode(String code) {
        return verify("auth/verify/phone/securitycode", code);
    }

    public boolean verifyDeviceCode(String code) {
        return verify("auth/verify/trusteddevice/securitycode", code);
    }

    private boolean verify(String path, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        SessionInfo info = session;
        boolean verified = info != null && call(path, body, true) != null;
        if (verified) {
            info.setVerified(true);
        }
        return verified;
    }

    /**
     * GET of a path under the base URL with the session token; the reply body, or null on failure.
     */
    String get(String path) {
        return execute(newRequest(path, true).get().build());
    }

    /**
     * POST of JSON text to a path under the base URL with the session token; the reply body, or
     * null on failure.
     */
    String post(String path, String json) {
        return execute(newRequest(path, true).post(RequestBody.create(JSON, json)).build());
    }

    private String call(String path, JsonObject body, boolean withSession) {
        if (withSession && session == null) {
            MzLog.debugWithTag(TAG, path + ": not signed in");
            return null;
        }
        return execute(newRequest(path, withSession).post(RequestBody.create(JSON, body.toString())).build());
    }

    private Request.Builder newRequest(String path, boolean withSession) {
        Request.Builder builder = new Request.Builder().url(baseUrl.resolve(path));
        SessionInfo info = session;
        if (withSession && info != null) {
            builder.header(HEADER_SESSION, info.getSessionToken());
        }
        return builder;
    }

    private String execute(Request request) {
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String text = responseBody == null ? "" : responseBody.string();
            if (!response.isSuccessful()) {
                JsonObject error = parse(text);
                MzLog.errorMessage(TAG, request.url().encodedPath() + " refused " + response.code() + ": "
                        + (error != null && error.has("error") ? error.get("error").getAsString() : text));
                return null;
            }
            return text;
        } catch (IOException e) {
            MzLog.errorWithException(TAG, request.url().encodedPath() + " failed", e);
            return null;
        }
    }

    private static JsonObject parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
