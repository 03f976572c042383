package session;

/**
 * One signed-in iCloud session: the Apple ID, the session token the server gave at sign-in, the
 * second-step method it asks for, and whether the second step (the verification code) is done.
 * <p>
 * Auth method: 0 = code by SMS, a trusted device may be used instead; 1 = code by SMS only
 * (two-step verification, no other method); 2 = code on a trusted device, SMS may be used instead.
 */
public class SessionInfo {

    private final String accountName;
    private final String sessionToken;
    private final int authMethod;
    private volatile boolean verified;

    public SessionInfo(String accountName, String sessionToken, int authMethod) {
        this.accountName = accountName;
        this.sessionToken = sessionToken;
        this.authMethod = authMethod;
        this.verified = false;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public int getAuthMethod() {
        return authMethod;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    @Override
    public String toString() {
        // The token is left out of logs.
        return "SessionInfo{account=" + accountName + ", authMethod=" + authMethod
                + ", verified=" + verified + "}";
    }
}
