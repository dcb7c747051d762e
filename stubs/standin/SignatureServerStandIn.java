package standin;

import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.tls.SSLFactory;
import at.lanrotia.mobsig.library.util.CryptoUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A stand-in for the signature server, for tests and the local launcher only: the server side of
 * the signing service is not rebuilt, this is a small plain server doing just the real work the
 * app's protocol needs. HTTPS on 127.0.0.1 with a port of its own and a
 * self-signed certificate (SAN IP:127.0.0.1) made at start; a P-256 key made at start signs every
 * reply (raw R||S over the inner message bytes); the client's nonce is echoed; payloads are
 * AES-GCM under the app's session key, which rolls with every reply (NewAES); registration is the
 * real DH (2048-bit group) + PBKDF2 key agreement. State: app tokens and their keys, activation
 * codes, registration QR codes, pending TANs, TAN/SL2 sessions, polling ids. One user owns all apps.
 *
 * Use:
 * <pre>
 *   SignatureServerStandIn server = SignatureServerStandIn.start();
 *   server.install();                 // or install("automatic", ...): points these server names
 *                                     // (all known ones by default) at it and makes the client
 *                                     // trust its certificate alone; call inside the Robolectric
 *                                     // sandbox, once per test (it sets a static of tls.SSLFactory)
 *   String qr = server.issueRegistrationQrCode(1);   // text for the test-mode QR prompt
 *   server.confirmActivationCode(code);              // what the user does at getBrowserURL
 *   server.startEidRegistration(code);               // or there: goes on with an eID registration
 *   server.addPendingSignature("Vertrag 4711");      // a TAN for every activated app
 *   server.addActivatedApp();                        // another device of the user (app token list)
 *   server.setSignatureCount(2023, 12);              // signatures of a past year (statistics)
 *   server.answerError("step1", 107, "Text");        // error knobs, per request kind, until clearFaults()
 *   server.answerHttpStatus("step0", 500); server.answerBadSignature("tan"); server.answerWrongNonce("tan");
 *   server.setExtras("eidreqstatus", "<EidStatus>11</EidStatus>");  // override/add reply elements
 *   server.queueEidStatuses(1, 14, 11);              // the next eID status replies (then 5)
 *   server.setEidTanAuthCode(0);                     // auth code of the eID TANs issued from now on
 *   server.setClockOffsetSeconds(3600);              // server info reports a clock that far off
 *   server.requestLog();                             // kinds served, in order
 *   server.stop();
 * </pre>
 * Request kinds: step0, step1, step2, step2qr (activation step 9), step2eid (14/15), regstatus,
 * activationcode, tan (cmd 3), the CommandType for the others (qr, finger, appinfo, unlinkapp,
 * signatorinfo, sl2verifycommand, sl2firstfactor, sl2requestaction, sl2secondfactor, eidreqstatus,
 * eidreqstatusqr, eidgeteidtan, eidgettanprereg, acceptContract, migrateStart, migrateEnd,
 * change2FKStart, change2FKEnd, setMessageKeys), for CommandType conf: pushid, enablepush,
 * changesigningmethod, querysigningmethod; generic commands: generic&lt;GenericCommandType&gt;
 * (e.g. generic15 password reset status, generic33 statistics); GETs: poll, serverinfo.
 * Documents (GET, unsigned): /doc/&lt;name&gt; an HTML page, /doc/&lt;name&gt;.pdf a PDF of two pages.
 * eID status replies say the queued statuses, then 5 (activated: the app then is), unless setExtras
 * gives another EidStatus; at 9 an eID TAN waits. They carry the contract documents (EidStatusData).
 * Password reset start and code entry (generic17, generic23) leave a TAN to sign.
 * An error code at step0 crashes the client: use answerHttpStatus there.
 */
public final class SignatureServerStandIn {

    private static final String GMT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private enum State { NEW, KEYED, IN_ACTIVATION, CONFIRMED, ACTIVE }

    /** One app instance (app token) of the user. */
    private static final class App {
        final String token = StandInCrypto.hex(16);
        final String regSid = StandInCrypto.hex(16);
        KeyPair dh;
        State state = State.NEW;
        final LinkedList<String> keys = new LinkedList<>(); // newest first, the last few kept
        String activationCode;
        long activationValidUntil;
        boolean eid;
        int useAuthCode = 1;
        String pushId = "";
        boolean pushActive = true;
        String appVersion = "";
        String osVersion = "";
        PublicKey messageKey;
        PublicKey secondFactorKey;
        final List<Tan> pending = new ArrayList<>();
        int signatures;
        Date lastUsed = new Date();
    }

    private static final class Tan {
        final String tan = StandInCrypto.hex(4);
        final String nonceToSign = StandInCrypto.hex(8);
        final String referenceValue;
        final Date validTo = new Date(new Date().getTime() + 600_000L);
        final int authCode; // 2 biometric; for eID TANs also 0/5 (TAN shown), else a QR code

        Tan(String referenceValue) {
            this(referenceValue, 2);
        }

        Tan(String referenceValue, int authCode) {
            this.referenceValue = referenceValue;
            this.authCode = authCode;
        }
    }

    private static final class Fault {
        final int code;
        final String message;
        final int http;
        final boolean badSignature;
        final boolean wrongNonce;

        Fault(int code, String message, int http, boolean badSignature, boolean wrongNonce) {
            this.code = code;
            this.message = message;
            this.http = http;
            this.badSignature = badSignature;
            this.wrongNonce = wrongNonce;
        }
    }

    /** What a handler answers: inner code, plain inner elements, encrypted payload elements. */
    private static final class Reply {
        int code;
        String errmsg;
        final StringBuilder plain = new StringBuilder();
        StringBuilder payload;
        String key;
        App roll;

        static Reply error(int code, String errmsg) {
            Reply r = new Reply();
            r.code = code;
            r.errmsg = errmsg;
            return r;
        }

        /** A reply whose elements go into the inner message itself (registration steps 0 and 1). */
        static Reply plain() {
            return new Reply();
        }

        static Reply payload(App app, String key) {
            Reply r = new Reply();
            r.payload = new StringBuilder();
            r.key = key;
            r.roll = app;
            return r;
        }

        Reply add(String tag, Object value) {
            return raw(el(tag, value));
        }

        Reply raw(String xml) {
            (payload != null ? payload : plain).append(xml);
            return this;
        }
    }

    private final HttpsServer http;
    private final ExecutorService executor;
    private final KeyPair signingKey;
    private final X509Certificate tlsCert;
    private final X509Certificate userCert;
    private final String baseUrl;
    private final byte[] dhSalt;
    private final int dhIterations;

    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<String, App> tanSessions = new HashMap<>();
    private final Map<String, Boolean> sl2Sessions = new HashMap<>(); // sid -> signed
    private final Map<String, Boolean> pollingIds = new HashMap<>();
    private final Map<String, Integer> registrationQrCodes = new HashMap<>(); // qridentifier -> type
    private final Map<String, Fault> faults = new HashMap<>();
    private final Map<String, String> extras = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private volatile long clockOffsetSeconds;
    private final LinkedList<Integer> eidStatuses = new LinkedList<>();
    private int eidTanAuthCode = 2;
    private final Map<Integer, Integer> pastSignatures = new HashMap<>(); // year -> count, statistics

    private SignatureServerStandIn() throws Exception {
        signingKey = StandInCrypto.newP256();
        KeyPair tlsKey = StandInCrypto.newP256();
        tlsCert = StandInCrypto.selfSigned(tlsKey, "signature server stand-in", "127.0.0.1");
        userCert = StandInCrypto.selfSigned(StandInCrypto.newP256(), "Erika Muster", null);
        // the fixed salt and iteration count of the registration key derivation are protocol
        // constants the client holds in CryptoUtil
        dhSalt = ((String) staticField(CryptoUtil.class, "salt")).getBytes(StandardCharsets.US_ASCII);
        dhIterations = (Integer) staticField(CryptoUtil.class, "iterationCount");

        SSLContext ssl = SSLContext.getInstance("TLS", tlsProvider());
        ssl.init(new KeyManager[]{new StandInTls.OneKey(tlsKey.getPrivate(), tlsCert)}, null, null);

        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "signature-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "https://127.0.0.1:" + http.getAddress().getPort();
    }

    // ------------------------------------------------------------------------------------ API

    /** Starts a new stand-in on 127.0.0.1 with a free port. */
    public static SignatureServerStandIn start() {
        try {
            return new SignatureServerStandIn();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /**
     * Points the given server names (default: automatic and the Server constants) at this
     * stand-in through the settings SignatureServerConfig reads, and puts a TLS context trusting
     * this stand-in's certificate alone into tls.SSLFactory.
     */
    public void install(String... serverNames) {
        String[] names = serverNames.length > 0 ? serverNames : new String[]{Server.AUTOMATIC,
                Server.TEST, Server.ACCEPTANCE, Server.PRODUCTION};
        String key = StandInCrypto.B64.encodeToString(signingKeySpki());
        for (String name : names) {
            System.setProperty("signatureserver." + name + ".url", baseUrl);
            System.setProperty("signatureserver." + name + ".key", key);
        }
        try {
            Field ctx = SSLFactory.class.getDeclaredField("sslContext");
            ctx.setAccessible(true);
            ctx.set(null, clientSslContext());
            Field created = SSLFactory.class.getDeclaredField("lastCreated");
            created.setAccessible(true);
            created.set(null, Calendar.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A TLSv1.2 client context that trusts this stand-in's certificate and nothing else. */
    public SSLContext clientSslContext() {
        try {
            SSLContext c = SSLContext.getInstance("TLSv1.2", tlsProvider());
            c.init(null, new TrustManager[]{new StandInTls.OnlyThis(tlsCert)}, null);
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the providers, and then the JDK's own TLS fails to
     * initialise (its EC groups are looked up through Conscrypt): TLS then runs on Conscrypt.
     */
    private static java.security.Provider tlsProvider() {
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        return conscrypt != null ? conscrypt : java.security.Security.getProvider("SunJSSE");
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** X.509 SubjectPublicKeyInfo of the reply-signing key. */
    public byte[] signingKeySpki() {
        return signingKey.getPublic().getEncoded();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Answers every request of this kind with this inner code (107: with message) until cleared. */
    public synchronized void answerError(String kind, int code, String message) {
        faults.put(kind, new Fault(code, message, 200, false, false));
    }

    /** Answers every request of this kind with this HTTP status (the client: network error). */
    public synchronized void answerHttpStatus(String kind, int status) {
        faults.put(kind, new Fault(0, null, status, false, false));
    }

    /** Signs the replies of this kind wrongly. */
    public synchronized void answerBadSignature(String kind) {
        faults.put(kind, new Fault(0, null, 200, true, false));
    }

    /** Echoes another nonce in the replies of this kind. */
    public synchronized void answerWrongNonce(String kind) {
        faults.put(kind, new Fault(0, null, 200, false, true));
    }

    public synchronized void clearFaults() {
        faults.clear();
    }

    /** XML elements put first into the replies of this kind (first element of a name wins). */
    public synchronized void setExtras(String kind, String xml) {
        extras.put(kind, xml);
    }

    /** Server info then reports the time this many seconds off the app's clock. */
    public void setClockOffsetSeconds(long seconds) {
        clockOffsetSeconds = seconds;
    }

    public synchronized List<String> requestLog() {
        return new ArrayList<>(log);
    }

    /** A registration QR code of this type (1 app, 2 eID pre-registration, 3 eID with TAN), as JSON text. */
    public synchronized String issueRegistrationQrCode(int type) {
        String id = StandInCrypto.hex(12);
        registrationQrCodes.put(id, type);
        return "{\"system\":\"test1\",\"type\":\"" + type + "\",\"qridentifier\":\"" + id + "\"}";
    }

    /** The user confirms an activation code (as at the browser URL); false if unknown or expired. */
    public synchronized boolean confirmActivationCode(String code) {
        String c = code == null ? "" : code.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
        for (App app : apps.values()) {
            if (app.state == State.IN_ACTIVATION && c.equals(app.activationCode)
                    && new Date().getTime() < app.activationValidUntil) {
                app.state = State.CONFIRMED;
                return true;
            }
        }
        return false;
    }

    /** The user goes on with an eID registration for an activation code (at getBrowserURL). */
    public synchronized boolean startEidRegistration(String code) {
        String c = code == null ? "" : code.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
        for (App app : apps.values()) {
            if (app.state == State.IN_ACTIVATION && c.equals(app.activationCode)) {
                app.eid = true;
                return true;
            }
        }
        return false;
    }

    /** A signature waits for every activated app (SL1, signed with the second factor). */
    public synchronized void addPendingSignature(String referenceValue) {
        for (App app : apps.values()) {
            if (app.state == State.ACTIVE || app.state == State.CONFIRMED) {
                app.pending.add(new Tan(referenceValue));
            }
        }
    }

    /** Another activated app of the user (another device); returns its app token. */
    public synchronized String addActivatedApp() {
        App app = new App();
        app.state = State.ACTIVE;
        apps.put(app.token, app);
        return app.token;
    }

    /** The user's signature count of a past year, as the statistics report it. */
    public synchronized void setSignatureCount(int year, int count) {
        pastSignatures.put(year, count);
    }

    /** The next eID status replies say these, one each (then 5 again). */
    public synchronized void queueEidStatuses(int... statuses) {
        for (int s : statuses) {
            eidStatuses.add(s);
        }
    }

    /** The eID TANs issued from now on carry this auth code (default 2, biometric). */
    public synchronized void setEidTanAuthCode(int authCode) {
        eidTanAuthCode = authCode;
    }

    /** App tokens the server knows. */
    public synchronized List<String> appTokens() {
        return new ArrayList<>(apps.keySet());
    }

    /** Whether push is on for this app token (enablepush). */
    public synchronized boolean pushActive(String appToken) {
        return apps.get(appToken).pushActive;
    }

    // ------------------------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                handleGet(ex, path);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            String nonce = form.getOrDefault("nonce", "");
            synchronized (this) {
                Request req = new Request(path, form);
                Fault fault = faults.get(req.kind);
                log.add(req.kind);
                if (fault != null && fault.http != 200) {
                    send(ex, fault.http, "text/plain", "error");
                    return;
                }
                Reply reply;
                if (fault != null && (fault.badSignature || fault.wrongNonce)) {
                    reply = Reply.plain(); // refused by the client before it looks further
                } else if (fault != null) {
                    reply = Reply.error(fault.code, fault.message);
                } else {
                    reply = dispatch(req);
                }
                String inner = inner(reply, fault != null && fault.wrongNonce ? StandInCrypto.hex(8) : nonce, req.kind);
                byte[] innerBytes = inner.getBytes(StandardCharsets.UTF_8);
                byte[] sig = StandInCrypto.signRaw(signingKey.getPrivate(), innerBytes);
                if (fault != null && fault.badSignature) {
                    sig[10] ^= 0x55;
                }
                send(ex, 200, "text/xml; charset=utf-8", "<Response><b64Response>" + StandInCrypto.B64.encodeToString(innerBytes)
                        + "</b64Response><b64Signature>" + StandInCrypto.B64.encodeToString(sig) + "</b64Signature></Response>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private synchronized void handleGet(HttpExchange ex, String path) throws IOException {
        String query = ex.getRequestURI().getQuery();
        if (path.startsWith("/polling/")) {
            log.add("poll");
            Fault f = faults.get("poll");
            if (f != null && f.http != 200) {
                send(ex, f.http, "text/plain", "error");
            } else {
                boolean ok = f == null && pollingIds.containsKey(path.substring(9));
                send(ex, 200, "text/xml; charset=utf-8", "<Result error=\"" + !ok + "\" finished=\"true\" wait=\"false\"/>");
            }
        } else if (path.equals("/serverinfo")) {
            log.add("serverinfo");
            Fault f = faults.get("serverinfo");
            // the app compares with System.currentTimeMillis(), which Robolectric runs on its own
            // clock in instrumented code such as this: the same call keeps both sides on one clock
            long now = System.currentTimeMillis() / 1000 + clockOffsetSeconds;
            if (f != null) {
                send(ex, f.http != 200 ? f.http : 500, "text/plain", "error");
            } else {
                send(ex, 200, "application/json", "{\"currentTime\":" + now + ",\"maxTimeOffset\":90}");
            }
        } else if (path.equals("/activate")) {
            String code = query != null && query.startsWith("code=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : null;
            String text = code == null ? "" : confirmActivationCode(code)
                    ? "<p>Die App ist freigeschaltet.</p>" : "<p>Der Aktivierungscode ist ungültig oder abgelaufen.</p>";
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>App freischalten</h1>" + text
                    + "<form method=\"get\"><input name=\"code\"/><input type=\"submit\" value=\"Freischalten\"/></form></body></html>");
        } else if (path.equals("/done")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Signatur abgeschlossen</h1></body></html>");
        } else if (path.startsWith("/doc/") && path.endsWith(".pdf")) {
            send(ex, 200, "application/pdf", pdf(path.substring(5, path.length() - 4).replaceAll("[^0-9A-Za-z]", ""), 2));
        } else if (path.startsWith("/doc/")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Dokument</h1><p>Zu signieren: "
                    + esc(path.substring(5)) + "</p></body></html>");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** Form fields; Command stays raw XML (only its tag texts are URL-encoded). */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        String key = null;
        StringBuilder value = new StringBuilder();
        for (String part : body.split("&", -1)) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? "" : part.substring(0, eq);
            if (k.matches("AppToken|Command|command|CommandType|sid|nonce")) {
                if (key != null) {
                    form.put(key, value.toString());
                }
                key = k;
                value = new StringBuilder(part.substring(eq + 1));
            } else {
                value.append('&').append(part); // an XML entity inside the raw Command
            }
        }
        if (key != null) {
            form.put(key, value.toString());
        }
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!e.getKey().equals("Command")) {
                e.setValue(urlDecode(e.getValue()));
            }
        }
        return form;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------------------------ requests

    /** A parsed request: its kind, the app and key that decrypted it, and the command data. */
    private final class Request {
        final String path;
        final Map<String, String> form;
        String kind;
        Document command; // the outer Command (or step 0's command)
        Document cmdData; // the decrypted CmdData
        App app;
        String key;

        Request(String path, Map<String, String> form) throws Exception {
            this.path = path;
            this.form = form;
            String raw = form.containsKey("command") ? form.get("command") : form.get("Command");
            try {
                command = raw == null ? null : xml(raw);
            } catch (Exception e) {
                command = null; // not XML: treated as a command without content
            }
            String[] p = path.split("/");
            if (path.startsWith("/activation/")) {
                String step = p.length > 2 ? p[2] : "";
                kind = step.equals("0") ? "step0" : step.equals("1") ? "step1" : step.equals("2") ? "step2"
                        : step.equals("9") ? "step2qr" : step.equals("14") || step.equals("15") ? "step2eid"
                        : step.equals("status") ? "regstatus" : step.equals("code") ? "activationcode" : "activation" + step;
                if (p.length > 3) {
                    app = bySid(p[3]);
                }
            }
            if (app == null) {
                app = apps.get(form.getOrDefault("AppToken", ""));
            }
            if (command != null && !"step0".equals(kind) && !"step1".equals(kind)) {
                decrypt();
            }
            if (kind == null) {
                kind = usageKind();
            }
        }

        private void decrypt() {
            String enc = tag(command, "EncData");
            String iv = tag(command, "IV");
            if (enc.isEmpty() || iv.isEmpty()) {
                return;
            }
            byte[] data = StandInCrypto.B64D.decode(urlDecode(enc));
            byte[] ivb = StandInCrypto.B64D.decode(urlDecode(iv));
            String[] used = new String[1];
            String plain = app != null ? StandInCrypto.tryDecrypt(app.keys, ivb, data, used) : null;
            if (plain == null) {
                // the removal of another app token comes under this device's key
                for (App a : apps.values()) {
                    plain = StandInCrypto.tryDecrypt(a.keys, ivb, data, used);
                    if (plain != null) {
                        app = a;
                        break;
                    }
                }
            }
            if (plain == null) {
                return;
            }
            key = used[0];
            try {
                cmdData = xml(plain);
            } catch (Exception e) {
                return;
            }
            String sig = tag(command, "Signature");
            if (!sig.isEmpty() && app.messageKey != null && !StandInCrypto.verify(sigAlg(app.messageKey),
                    app.messageKey, data, StandInCrypto.B64D.decode(urlDecode(sig)))) {
                cmdData = null; // a message signature that does not verify: not accepted
                return;
            }
            PublicKey k = csrKey(tag(cmdData, "VerifyKeyCSR"));
            if (k != null) {
                app.messageKey = k;
            }
            k = csrKey(tag(cmdData, "SecondFactorCSR"));
            if (k != null) {
                app.secondFactorKey = k;
            }
            app.lastUsed = new Date();
        }

        private String usageKind() {
            String ct = form.get("CommandType");
            String type = cmdData == null ? "" : cmdData.getDocumentElement().getAttribute("type");
            if ("genericcommand".equals(ct) || (ct == null && "13".equals(type))) {
                return "generic" + data("GenericCommandType");
            }
            if ("conf".equals(ct)) {
                if ("11".equals(type)) {
                    return "enablepush";
                }
                return has("UseAuthCode") ? "changesigningmethod" : has("PushId") ? "pushid" : "querysigningmethod";
            }
            if ("firstfactor".equals(ct)) {
                return "sl2firstfactor";
            }
            if (ct != null) {
                return ct;
            }
            return "3".equals(type) ? "tan" : "cmd" + type;
        }

        boolean has(String tag) {
            return cmdData != null && cmdData.getElementsByTagName(tag).getLength() > 0;
        }

        String data(String tag) {
            return cmdData == null ? "" : tag(cmdData, tag);
        }

        String sessionInUrl() {
            String[] p = path.split("/");
            return p.length > 2 && path.startsWith("/usage/") ? p[2] : form.getOrDefault("sid", "");
        }
    }

    private App bySid(String sid) {
        for (App a : apps.values()) {
            if (a.regSid.equals(sid)) {
                return a;
            }
        }
        return null;
    }

    private Reply dispatch(Request r) throws Exception {
        switch (r.kind) {
            case "step0":
                return step0();
            case "step1":
                return step1(r);
            default:
                break;
        }
        if (r.app == null) {
            return Reply.error(101, null); // unknown app token: not activated
        }
        if (r.cmdData == null) {
            return Reply.error(1, null); // not decryptable with this app's keys
        }
        App app = r.app;
        Reply ok = Reply.payload(app, r.key);
        switch (r.kind) {
            case "step2":
                app.state = State.IN_ACTIVATION;
                app.activationCode = StandInCrypto.hex(5);
                app.activationValidUntil = new Date().getTime() + 600_000L;
                app.useAuthCode = parseInt(r.data("UseAuthCode"), 1);
                return ok.add("ActivationCode", app.activationCode).add("ValidToSec", 600);
            case "activationcode":
                app.activationCode = StandInCrypto.hex(5);
                app.activationValidUntil = new Date().getTime() + 600_000L;
                return ok.add("ActivationCode", app.activationCode).add("ValidToSec", 600);
            case "step2qr":
            case "step2eid": {
                // the app's step 9 sends the QR identifier in PushId (and its push id in QrCode)
                String qr = registrationQrCodes.containsKey(r.data("QrCode")) ? r.data("QrCode") : r.data("PushId");
                Integer type = registrationQrCodes.get(qr);
                if (type == null || (type == 1) != r.kind.equals("step2qr")) {
                    return Reply.error(107, "Der QR-Code ist ungültig oder abgelaufen.");
                }
                registrationQrCodes.remove(qr);
                app.useAuthCode = parseInt(r.data("UseAuthCode"), 1);
                app.eid = type != 1;
                app.state = type == 1 ? State.CONFIRMED : State.IN_ACTIVATION;
                return ok;
            }
            case "regstatus": {
                boolean expired = app.state == State.IN_ACTIVATION && !app.eid && new Date().getTime() > app.activationValidUntil;
                String content = "<RegStatus isInActivation=\"" + flag(app.state == State.IN_ACTIVATION && !expired && !app.eid)
                        + "\" isFinishedApp=\"" + flag(app.state == State.CONFIRMED || app.state == State.ACTIVE)
                        + "\" isEidReg=\"" + flag(app.eid) + "\" hasActivationCode=\"" + flag(app.activationCode != null && !expired) + "\"/>";
                return ok.add("Content", content);
            }
            case "tan":
                if (app.state == State.IN_ACTIVATION && app.eid) {
                    return tanReply(ok, app, app.pending); // eID registration: its TANs, not activated yet
                }
                if (app.state == State.IN_ACTIVATION) {
                    return Reply.error(102, null); // activation not finished
                }
                if (app.state != State.CONFIRMED && app.state != State.ACTIVE) {
                    return Reply.error(101, null);
                }
                app.state = State.ACTIVE;
                if (r.has("PushId")) {
                    app.pushId = r.data("PushId");
                }
                return tanReply(ok, app, app.pending);
            case "eidgeteidtan":
            case "eidgettanprereg":
            case "migrateStart":
            case "change2FKStart": {
                Tan t = new Tan(StandInCrypto.hex(4), r.kind.startsWith("eid") ? eidTanAuthCode : 2);
                app.pending.add(t);
                if (r.form.containsKey("sid")) {
                    tanSessions.put(r.form.get("sid"), app); // the end step names the session of the start
                }
                List<Tan> one = new ArrayList<>();
                one.add(t);
                return tanReply(ok, app, one);
            }
            case "qr": {
                Tan t = pendingTan(r);
                if (t == null) {
                    return Reply.error(100, null); // wrong QR code
                }
                app.pending.remove(t);
                app.signatures++;
                return ok;
            }
            case "finger": {
                Tan t = pendingTan(r);
                byte[] sig = decodeOrNull(r.data("AuthenticationSignature"));
                if (t == null || (app.secondFactorKey != null && (sig == null || !StandInCrypto.verify(sigAlg(app.secondFactorKey),
                        app.secondFactorKey, (t.referenceValue + t.nonceToSign).getBytes(StandardCharsets.UTF_8), sig)))) {
                    return Reply.error(1, null);
                }
                app.pending.remove(t);
                app.signatures++;
                return ok;
            }
            case "migrateEnd":
            case "change2FKEnd": {
                Tan t = pendingTan(r);
                if (t == null) {
                    return Reply.error(107, "Die TAN ist ungültig.");
                }
                app.pending.remove(t);
                return ok;
            }
            case "sl2verifycommand": {
                String sid = StandInCrypto.hex(16);
                sl2Sessions.put(sid, false);
                return ok.add("SessionId", sid);
            }
            case "sl2firstfactor": {
                String sid = r.form.getOrDefault("sid", "");
                if (sid.length() <= 2) {
                    sid = StandInCrypto.hex(16);
                    sl2Sessions.put(sid, false);
                }
                return ok.add("pollingId", pollingId()).add("SessionId", sid);
            }
            case "sl2requestaction": {
                String sid = r.form.getOrDefault("sid", "");
                if (Boolean.TRUE.equals(sl2Sessions.get(sid))) {
                    return ok.raw("<RespData type=\"24\">" + el("RedirectUrl", baseUrl + "/done") + "</RespData>");
                }
                Tan t = new Tan("SL2-" + StandInCrypto.hex(3));
                app.pending.add(t);
                // the sign view reads the command as a TAN reply: session and one TAN object
                return ok.raw("<RespData type=\"23\">" + el("SessionId", sid) + el("InnerTanObject", new Raw(innerTan(t)))
                        + "</RespData>");
            }
            case "sl2secondfactor": {
                String sid = r.form.getOrDefault("sid", "");
                if (!sl2Sessions.containsKey(sid)) {
                    return Reply.error(1, null);
                }
                sl2Sessions.put(sid, true);
                app.pending.removeIf(t -> t.tan.equals(r.data("Tan")));
                app.signatures++;
                return ok.add("pollingId", pollingId());
            }
            case "signatorinfo":
                return signerInfo(ok);
            case "pushid":
                app.pushId = r.data("PushId");
                return ok;
            case "enablepush":
                app.pushActive = "1".equals(r.data("PushIdActive"));
                return ok;
            case "changesigningmethod":
                app.useAuthCode = parseInt(r.data("UseAuthCode"), app.useAuthCode);
                return ok;
            case "querysigningmethod":
                return ok.add("UseAuthCode", app.useAuthCode);
            case "appinfo":
                ok.add("SessionId", StandInCrypto.hex(16));
                for (App a : apps.values()) {
                    if (a.state == State.ACTIVE || a.state == State.CONFIRMED) {
                        ok.add("app", new Raw(el("AppToken", a.token) + el("AuthCode", a.useAuthCode) + el("ClientVersion", a.appVersion)
                                + el("PushId", a.pushId) + el("SmartphoneOS", "Android") + el("SmartphoneOSVersion", a.osVersion)
                                + el("TanAppType", 1) + el("DeviceFriendlyName", "Android " + a.osVersion)
                                + el("Activated", 1) + el("LastUsed", gmt(a.lastUsed))));
                    }
                }
                return ok;
            case "unlinkapp":
                apps.remove(r.data("AppTokenToRemove"));
                return ok;
            case "eidreqstatus":
            case "eidreqstatusqr": {
                int status = eidStatuses.isEmpty() ? 5 : eidStatuses.removeFirst();
                if (status == 5) {
                    app.state = State.ACTIVE;
                } else if (status == 9 && app.pending.isEmpty()) {
                    app.pending.add(new Tan("eID-" + StandInCrypto.hex(3), eidTanAuthCode));
                }
                String doc = baseUrl + "/doc/";
                String data = "<EidStatusData>" + el("TechId", app.token.substring(0, 8)) + el("DataUrl", doc + "Daten")
                        + el("AgbUrl", doc + "AGB.pdf") + el("PrivacyPolicyUrl", doc + "Datenschutz.pdf")
                        + el("EIDASInfoUrl", doc + "Unterrichtung.pdf") + el("SigContractUrl", doc + "Signaturvertrag.pdf")
                        + el("ValidUntil", gmt(new Date(new Date().getTime() + 30 * 86_400_000L))) + "</EidStatusData>";
                return ok.add("EidStatus", status).add("TechId", app.token.substring(0, 8)).add("pollingId", pollingId())
                        .add("Content", data);
            }
            default:
                return generic(r, ok);
        }
    }

    /** Generic commands and the plain rolling replies, with the extras their callers read. */
    private Reply generic(Request r, Reply ok) {
        switch (r.kind) {
            case "generic15": // password reset: status 0 (start; 10: enter the code), not locked
                return ok.add("status", 0).add("lockedUntil", "").add("session", StandInCrypto.hex(16))
                        .add("electronicDelivery", 1).add("resetCodeDT", "").add("firstFactorId", "+4300000000");
            case "generic17": // password reset started, or
            case "generic23": // its code entered: a TAN to sign
                r.app.pending.add(new Tan("Passwort-" + StandInCrypto.hex(3)));
                return ok;
            case "generic21":
                return ok.add("trackingLink", baseUrl + "/doc/tracking");
            case "generic25":
            case "generic7":
            case "generic12":
            case "generic14":
                return ok.add("pollingId", pollingId());
            case "generic27": // password reset finished
                return ok.add("status", 100).add("stateIssue", 1);
            case "generic33": { // statistics: signatures per year (SigCount<year>, as SignatureStatistics reads them)
                StringBuilder counts = new StringBuilder();
                int year = Calendar.getInstance().get(Calendar.YEAR);
                for (int y = 2020; y <= year; y++) {
                    counts.append(el("SigCount" + y, y == year ? r.app.signatures : pastSignatures.getOrDefault(y, 0)));
                }
                return ok.add("GenericCommand", new Raw(counts.toString()));
            }
            default:
                return ok; // accept contract, upgrade, key change, setMessageKeys, ...: NewAES only
        }
    }

    private Reply step0() throws Exception {
        App app = new App();
        app.dh = StandInCrypto.dhKeyPair();
        apps.put(app.token, app);
        return Reply.plain().add("sessionid", app.regSid).add("apptoken", app.token).add("G", StandInCrypto.dhG(app.dh))
                .add("P", StandInCrypto.dhP(app.dh)).add("PubKeyA", StandInCrypto.dhY(app.dh));
    }

    private Reply step1(Request r) throws Exception {
        App app = r.app;
        if (app == null || app.state != State.NEW || !app.token.equals(r.form.get("AppToken"))) {
            return Reply.error(107, "Die Registrierung ist abgelaufen. Bitte beginnen Sie erneut.");
        }
        byte[] shared = StandInCrypto.dhSharedKey(app.dh, new BigInteger(urlDecode(tag(r.command, "PubKeyB"))), dhSalt, dhIterations);
        try {
            Document init = xml(new String(StandInCrypto.gcm(Cipher.DECRYPT_MODE, shared,
                    StandInCrypto.B64D.decode(urlDecode(tag(r.command, "IV"))),
                    StandInCrypto.B64D.decode(urlDecode(tag(r.command, "EncInitDataA")))), StandardCharsets.UTF_8).trim());
            app.appVersion = tag(init, "AppVersion");
            app.osVersion = tag(init, "OSVersion");
            app.pushId = tag(init, "PushId");
        } catch (Exception e) {
            return Reply.error(1, null); // the key agreement did not give the same key
        }
        String k1 = StandInCrypto.newAesKey();
        app.keys.addFirst(k1);
        app.state = State.KEYED;
        app.dh = null;
        byte[] iv = StandInCrypto.random(16);
        byte[] enc = StandInCrypto.gcm(Cipher.ENCRYPT_MODE, shared, iv, ("<InitDataB>" + el("Key", k1) + "</InitDataB>").getBytes(StandardCharsets.UTF_8));
        return Reply.plain().add("IV", StandInCrypto.B64.encodeToString(iv)).add("EncInitDataB", StandInCrypto.B64.encodeToString(enc));
    }

    private Reply tanReply(Reply ok, App app, List<Tan> tans) {
        String sid = StandInCrypto.hex(16);
        tanSessions.put(sid, app);
        ok.add("SessionId", sid).add("UseAuthCode", app.useAuthCode);
        for (Tan t : tans) {
            ok.add("InnerTanObject", new Raw(innerTan(t)));
        }
        return ok;
    }

    private String innerTan(Tan t) {
        return el("TAN", t.tan) + el("IdentificationUrl", "") + el("SMSText", "") + el("ValidTo", gmt(t.validTo))
                + el("WebDataUrl", baseUrl + "/doc/" + t.tan) + el("ReferenceValue", t.referenceValue) + el("NumDocs", 1)
                + el("AuthCode", t.authCode) + el("NonceToSign", t.nonceToSign);
    }

    /** The TAN named in the request, if pending in the TAN session of the URL (or sid field). */
    private Tan pendingTan(Request r) {
        App owner = tanSessions.get(r.sessionInUrl());
        if (owner != r.app) {
            return null;
        }
        for (Tan t : r.app.pending) {
            if (t.tan.equals(r.data("Tan"))) {
                return t;
            }
        }
        return null;
    }

    private Reply signerInfo(Reply ok) throws Exception {
        Date now = new Date();
        // status 4 (as 5, 6, 10): valid, the way GetCertificateStatusTask reads it
        return ok.add("firstfactorId", "+4300000000").add("cin", "CIN" + userCert.getSerialNumber().toString(16).toUpperCase())
                .add("csn", "CSN" + userCert.getSerialNumber().toString(10)).add("givenname", "Erika").add("surname", "Muster")
                .add("status", 4).add("statustxt", "gültig").add("validfrom", gmt(new Date(now.getTime() - 86_400_000L)))
                .add("validto", gmt(new Date(now.getTime() + 5 * 365 * 86_400_000L)))
                .add("certificate", StandInCrypto.B64.encodeToString(userCert.getEncoded()))
                .add("serialnr", userCert.getSerialNumber().toString(16)).add("ContractType", 1).add("HasSmsNumber", "true")
                .add("CanUpgradeToIDAustriaFull", "false").add("RenewalAllowed", "false");
    }

    private String pollingId() {
        String id = StandInCrypto.hex(16);
        pollingIds.put(id, true);
        return id;
    }

    /** The inner message; a payload is encrypted under the request's key with a fresh NewAES. */
    private String inner(Reply r, String nonce, String kind) throws Exception {
        String extra = extras.getOrDefault(kind, "");
        StringBuilder sb = new StringBuilder("<Response code=\"" + r.code + "\">").append(el("nonce", nonce));
        if (r.payload != null && r.code == 0) {
            String newKey = StandInCrypto.newAesKey();
            String plain = "<Data>" + extra + el("NewAES", newKey) + r.payload + "</Data>";
            byte[] iv = StandInCrypto.random(16);
            byte[] enc = StandInCrypto.gcm(Cipher.ENCRYPT_MODE, StandInCrypto.B64D.decode(r.key), iv, plain.getBytes(StandardCharsets.UTF_8));
            r.roll.keys.addFirst(newKey);
            while (r.roll.keys.size() > 3) {
                r.roll.keys.removeLast();
            }
            sb.append(el("EncData", StandInCrypto.B64.encodeToString(enc))).append(el("IV", StandInCrypto.B64.encodeToString(iv)));
        } else {
            sb.append(extra).append(r.plain);
        }
        if (r.errmsg != null) {
            sb.append(el("errmsg", r.errmsg));
        }
        if (r.code == 108) { // token locked
            sb.append(el("SecondsLocked", 300)).append(el("AttemptsRemaining", 0));
        }
        return sb.append("</Response>").toString();
    }

    // ------------------------------------------------------------------------------------ helpers

    /** Already-built XML, not to be escaped. */
    private static final class Raw {
        final String xml;

        Raw(String xml) {
            this.xml = xml;
        }
    }

    private static String el(String tag, Object value) {
        return "<" + tag + ">" + (value instanceof Raw ? ((Raw) value).xml : esc(String.valueOf(value))) + "</" + tag + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain PDF document of A4 pages with a line of text each; the text must be ASCII. */
    private static String pdf(String text, int pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            String content = "BT /F1 18 Tf 72 770 Td (" + text + " - Seite " + (i + 1) + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (4 + 2 * i) + " 0 R"
                    + " /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n").toString();
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String gmt(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(GMT_FORMAT);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    private static Document xml(String s) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // throws on fatal errors, prints nothing
        return b.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String tag(Document d, String tag) {
        NodeList n = d.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent();
    }

    private static byte[] decodeOrNull(String b64) {
        try {
            return b64.isEmpty() ? null : StandInCrypto.B64D.decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String sigAlg(PublicKey k) {
        return "EC".equals(k.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /** The public key of a PEM PKCS#10 request whose own signature verifies, else null. */
    private static PublicKey csrKey(String pem) {
        if (pem == null || pem.isEmpty()) {
            return null;
        }
        try (PEMParser p = new PEMParser(new StringReader(pem))) {
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                    (org.bouncycastle.pkcs.PKCS10CertificationRequest) p.readObject());
            boolean valid = csr.isSignatureValid(new org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder()
                    .build(csr.getSubjectPublicKeyInfo()));
            return valid ? csr.getPublicKey() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object staticField(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
