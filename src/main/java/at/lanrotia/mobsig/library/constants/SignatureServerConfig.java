package at.lanrotia.mobsig.library.constants;

import android.util.Base64;

/**
 * Endpoints and the reply-signing key of the signature server, per server name (the value of
 * PreferenceData.getServer: "", "automatic" or a Server constant). The sources hold no host, path
 * or key of a real server, so both come from settings: the system properties
 * {@code signatureserver.<name>.url} (base URL, https) and {@code signatureserver.<name>.key}
 * (base64 X.509 SubjectPublicKeyInfo of the server's P-256 signing key). An empty name means
 * "automatic". An unknown server yields null, which the callers treat as a network error or an
 * invalid signature.
 */
public final class SignatureServerConfig {

    private SignatureServerConfig() {
    }

    private static String setting(String server, String what) {
        // Both null and "" fall back to "automatic"; e.g. server "" reads
        // signatureserver.automatic.url.
        String name = server == null || server.isEmpty() ? "automatic" : server;
        // Read on every call, so a property changed at run time applies to the next URL.
        return System.getProperty("signatureserver." + name + "." + what);
    }

    private static String url(String server, String path) {
        String base = setting(server, "url");
        // Without a base URL the result is null, never the bare path. The path is appended
        // unchanged: base "B" gives "B/usage", and a base ending in "/" yields a double slash.
        return base == null ? null : base + path;
    }

    /** Endpoint for the encrypted commands. */
    public static String getUsageURL(String server) {
        return url(server, "/usage");
    }

    /** Endpoint for the commands that confirm the TAN session sessionId. */
    public static String getUsageURL(String server, String sessionId) {
        // sessionId is inserted as is, without URL encoding.
        return url(server, "/usage/" + sessionId);
    }

    public static String getPollingURL(String server, String pollingId) {
        return url(server, "/polling/" + pollingId);
    }

    public static String getActivationCodeURL(String server) {
        return url(server, "/activation/code");
    }

    public static String getActivationStep0URL(String server) {
        return url(server, "/activation/0");
    }

    public static String getActivationStep1URL(String server, String sessionId) {
        return getActivationStepURL(server, sessionId, 1);
    }

    public static String getActivationStep2URL(String server, String sessionId) {
        return getActivationStepURL(server, sessionId, 2);
    }

    public static String getActivationStepURL(String server, String sessionId, int stepId) {
        // The step comes before the session: stepId 2 and session "S" give base +
        // "/activation/2/S".
        return url(server, "/activation/" + stepId + "/" + sessionId);
    }

    public static String getActivationStatusURL(String server) {
        return url(server, "/activation/status");
    }

    public static String getServerInfoURL(String server) {
        return url(server, "/serverinfo");
    }

    /** Address the user opens in a browser to finish an activation with the activation code. */
    public static String getBrowserURL(String server) {
        return url(server, "/activate");
    }

    /** Endpoint of the JSON channel for the given usage. */
    public static String getJsonUsageURL(String usage) {
        // Always uses the "automatic" server, whatever server the caller uses elsewhere.
        return url(null, "/json/" + usage);
    }

    /** The server's reply-signing key (X.509 SubjectPublicKeyInfo), or null for an unknown server. */
    public static byte[] getPublicSigningKey(String server) {
        String key = setting(server, "key");
        // Malformed base64 makes Base64.decode throw IllegalArgumentException rather than return
        // null.
        return key == null ? null : Base64.decode(key, Base64.NO_WRAP);
    }
}
