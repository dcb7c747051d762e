/*
 * Provides a single shared HTTPS client for the library. Each request first checks connectivity,
 * then opens an HttpsURLConnection configured with SSLFactory's socket factory, a fixed User-Agent
 * and timeouts, and reads the body into a string. postData appends a fresh nonce to form data and
 * accepts the reply only if the outer signature and the inner nonce both verify; otherwise it
 * reports INVALID_SIGNATURE or NETWORK_ERROR. processRequest serves WebView resource loads, first
 * over the SSLFactory connection, then over one using the platform trust store, and finally from a
 * caller-given HTML error page. A failed TLS handshake triggers SSLFactory.reCreate.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.constants.ServerResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.HttpResponse;
import at.lanrotia.mobsig.library.dataClasses.InnerMessageParser;
import at.lanrotia.mobsig.library.dataClasses.ServerMessageParser;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.tls.SSLFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LanroTiaClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanroTiaClient.class);
    /**
     * Timeouts are in milliseconds: 15 s to connect and 60 s to read. The read buffer is 8 KiB.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 15_000;
    private static final int DEFAULT_READ_TIMEOUT = 60_000;
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Placeholder HTML returned instead of reading the body when a successful response is a PDF.
     */
    private static final String NO_PDF = "<head></head><body><H1>PDF Daten</H1></br>Bitte schauen Sie sich das zu signierende PDF im Browser an</body>";
    /**
     * Built once at class load from the library version name and sent with every request.
     */
    private static final String USER_AGENT = "Handy-Signatur-App/" + MobSigLibraryInfo.getVersionName();

    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    public static final String FIELD_USER_AGENT = "User-Agent";
    public static final String FIELD_CONTENT_TYPE = "Content-Type";
    public static final String TYPE_HTML = "text/html; charset=utf-8";
    public static final String TYPE_PDF = "application/pdf";
    public static final String TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String TYPE_FORM_JOSE = "application/jose";
    private static final String CHARSET_UTF8 = "UTF-8";

    private LanroTiaClient() {
    }

    /**
     * Lazy-holder idiom: the JVM's class-initialisation guarantee creates INSTANCE once, on first
     * call, without explicit locking.
     */
    public static LanroTiaClient getInstance() {
        return LanroTiaClient.InstanceHolder.INSTANCE;
    }

    /**
     * Returns a ServerResponse in every case, never null. Failures are reported through the status
     * NETWORK_ERROR or INVALID_SIGNATURE, and serverName selects which signer isMessageValid
     * checks against.
     */
    public ServerResponse postData(Context context, String serverName, String url, String urlParameters) {
        if (!isOnline(context)) {
            LOGGER.error("ConnectivityManager not connected");
            return new ServerResponse(ServerResponseStatus.NETWORK_ERROR);
        }


        // The nonce is kept locally so the inner message can later be required to echo it. This
        // ties an accepted reply to this particular request.
        String nonce = CryptoUtil.generateNonce();
        // urlParameters must already be form-encoded; for example, "a=1" becomes
        // "a=1&nonce=<value>". An empty string yields a leading "&".
        urlParameters += ("&nonce=" + nonce);
        // URLs and payloads are written to the debug log only when ThemeUtil.isOegv(context) is
        // false.
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("postData to : " + url + " with " + urlParameters);
        }
        HttpResponse data = sendHttpPost(context, url, urlParameters, TYPE_FORM_URLENCODED);
        ServerResponse serverResponse;
        // A null response means the request failed or the status was not OK (connectAndGetData
        // fills response only then), and is reported as NETWORK_ERROR.
        if (data != null && data.response != null) {
            ServerMessageParser serverMessageParser = new ServerMessageParser();
            // Parse failures, bad signatures, an unparsable inner message and a nonce mismatch all
            // map to the same INVALID_SIGNATURE status. Only the log line tells them apart.
            if (!serverMessageParser.parse(data.response)) {
                LOGGER.error("Received response cannot be parsed");
                serverResponse = new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
            } else if (!serverMessageParser.isMessageValid(serverName)) {
                LOGGER.error("Received response with invalid signature");
                serverResponse = new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
            } else {
                LOGGER.debug("Received response with valid signature");
                String innerMessage = serverMessageParser.getInnerMessage();
                InnerMessageParser innerMessageParser = new InnerMessageParser();
                if (innerMessage == null || !innerMessageParser.parse(innerMessage)) {
                    LOGGER.error("inner message is invalid");
                    serverResponse = new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
                } else if (!innerMessageParser.isNonceValid(nonce)) {
                    LOGGER.error("Received response with invalid nonce");
                    serverResponse = new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
                } else {
                    // Reached only after both layers verify; carries the inner message text, its
                    // parsed code and the HTTP status.
                    serverResponse = new ServerResponse(innerMessage, innerMessageParser.getCode(), data.httpStatusCode);
                    if (!ThemeUtil.isOegv(context)) {
                        LOGGER.debug("get data returns: " + data);
                    }
                }
            }
        } else {
            LOGGER.debug("Response is null");
            serverResponse = new ServerResponse(ServerResponseStatus.NETWORK_ERROR);
        }

        return serverResponse;
    }

    public ServerResponse postJsonData(Context context, String url, String jsonData) {
        if (!isOnline(context)) {
            LOGGER.error("ConnectivityManager not connected");
            return new ServerResponse(ServerResponseStatus.NETWORK_ERROR);
        }

        CryptoUtil.generateNonce();
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("postJsonData to : " + url + " with " + jsonData);
        }
        // The body is sent as application/jose. The reply is wrapped as received, without the
        // signature and nonce checks that postData applies.
        HttpResponse data = sendHttpPost(context, url, jsonData, TYPE_FORM_JOSE);
        ServerResponse serverResponse;
        if (data != null && data.response != null) {
            serverResponse = new ServerResponse(data.response, data.httpStatusCode);
        } else {
            LOGGER.debug("Response is null");
            serverResponse = new ServerResponse(ServerResponseStatus.NETWORK_ERROR);
        }

        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("get data returns: " + data);
        }
        return serverResponse;
    }

    /**
     * Returns the body string, or null when offline, on any exception, or on a non-OK status.
     */
    public String getData(Context context, String urlWithParams) {
        if (!isOnline(context)) {
            LOGGER.error("ConnectivityManager not connected");
            return null;
        }
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("getData() from: " + urlWithParams);
        }
        String data = sendHttpGet(context, urlWithParams);
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("getData() returns: " + data);
        }
        return data;
    }

    /**
     * Uses a connection the caller has already configured. The connection is not disconnected
     * here, so the caller keeps ownership of it.
     */
    public String getData(Context context, HttpsURLConnection httpsURLConnection) {
        if (!isOnline(context)) {
            LOGGER.error("ConnectivityManager not connected");
            return null;
        }
        LOGGER.debug("getData()");
        String data = sendHttpGet(context, httpsURLConnection);
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("getData() returns: " + data);
        }
        return data;
    }

    /**
     * Returns a WebResourceResponse for a WebView load and never returns null. On success the
     * connection is left open, because the returned response reads connection's input stream
     * later. The disableSSLSocketFactory flag only decides whether a connection that produced no
     * response is disconnected.
     */
    public WebResourceResponse processRequest(Uri uri, String errorPage, boolean disableSSLSocketFactory) {
        LOGGER.debug("Processing URI " + uri);
        WebResourceResponse response = null;
        HttpsURLConnection connection = null;
        try {
            connection = getHttpsURLConnection(uri.toString(), METHOD_GET, null);
            InputStream inputStream = connection.getInputStream();
            String contentType = connection.getContentType();
            String contentEncoding = connection.getContentEncoding();
            if (contentType != null) {
                LOGGER.debug("Received contentType: " + contentType);
                // Keeps only the media type for WebResourceResponse; for example, "text/html;
                // charset=utf-8" becomes "text/html".
                if (contentType.contains(";")) {
                    contentType = contentType.split(";")[0];
                    contentType = contentType.trim();
                }
                response = getInstance().getWebResourceResponse(contentType, contentEncoding, inputStream);
            } else {
                LOGGER.error("No contentType");
            }
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            logConnectionDetails(connection);
            // Recreates the SSL context if the failure was a handshake error, so later requests
            // use a fresh one.
            onConnectionException(e);
        } finally {
            if (!disableSSLSocketFactory && connection != null && response == null) {
                connection.disconnect();
            }
        }
        if (response != null) {
            return response;
        }
        // Reached after any exception or a missing Content-Type. Retries without the custom socket
        // factory before falling back to the error page.
        response = processRequestWithSystemSslStore(uri, errorPage, disableSSLSocketFactory);
        return response;
    }

    public WebResourceResponse processRequestWithSystemSslStore(Uri uri, String errorPage, boolean disableSSLSocketFactory) {
        LOGGER.debug("Processing URI " + uri);
        WebResourceResponse response = null;
        HttpsURLConnection connection = null;
        try {
            // The connection gets no explicit socket factory and no request method, so it uses the
            // platform default trust store and the default GET.
            connection = getInstance().getHttpsURLConnectionWithSystemSslStore(uri.toString());

            InputStream inputStream = connection.getInputStream();
            String contentType = connection.getContentType();
            String contentEncoding = connection.getContentEncoding();
            if (contentType != null) {
                LOGGER.debug("Received contentType: " + contentType);
                if (contentType.contains(";")) {
                    contentType = contentType.split(";")[0];
                    contentType = contentType.trim();
                }
                response = getInstance().getWebResourceResponse(contentType, contentEncoding, inputStream);
            } else {
                LOGGER.error("No contentType");
            }
        } catch (Exception e) {
            logConnectionDetails(connection);
            LOGGER.error(e.getMessage(), e);

        } finally {
            if (!disableSSLSocketFactory && connection != null && response == null) {
                connection.disconnect();
            }
        }
        if (response != null) {
            return response;
        }
        // Last resort: serves errorPage as UTF-8 HTML. A null errorPage throws, which is caught
        // and yields a WebResourceResponse with all-null fields.
        try {
            InputStream data = new ByteArrayInputStream(errorPage.getBytes(StandardCharsets.UTF_8));
            response = new WebResourceResponse("text/html", CHARSET_UTF8, data);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            response = new WebResourceResponse(null, null, null);
        }
        return response;
    }

    /**
     * True only when an active network exists and has Wi-Fi, cellular, Ethernet or Bluetooth
     * transport. Any exception, such as a missing permission or a null ConnectivityManager, yields
     * false.
     */
    public boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network nw = cm.getActiveNetwork();
            if (nw == null) {
                return false;
            }
            NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
            if (actNw != null) {
                return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            }
            return false;
        } catch (Exception ex) {
            LOGGER.error("Exception in isOnline", ex);
            return false;
        }
    }

    /**
     * Returns null when offline or on any exception; otherwise returns the HttpResponse from
     * connectAndGetData. The body is sent as UTF-8 bytes with the given Content-Type.
     */
    private HttpResponse sendHttpPost(Context context, String url, String urlParameters, String contentType) {
        if (!isOnline(context)) {
            LOGGER.error("ConnectivityManager not connected");
            return null;
        }
        HttpsURLConnection connection = null;
        HttpResponse httpResponse = null;
        try {
            connection = getHttpsURLConnection(url, METHOD_POST, contentType);

            connection.setDoOutput(true);
            connection.setDoInput(true);

            OutputStream outputStream = connection.getOutputStream();

            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            try {
                connection.setFixedLengthStreamingMode(postData.length);
            } catch (Exception e) {
            }
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
            bufferedOutputStream.write(postData);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            outputStream.close();

            // The request body has already been written, so this sends the request and reads the
            // status and, for an OK status, the body.
            httpResponse = connectAndGetData(connection);
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpPost()", e);
            logConnectionDetails(connection);
            onConnectionException(e);
        } finally {
            // Safe to disconnect unconditionally, because readResponse has already copied the
            // whole body into a string.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return httpResponse;
    }

    private String sendHttpGet(Context context, String urlWithParams) {
        if (!isOnline(context)) {
            LOGGER.error("ConnectivityManager not connected");
            return null;
        }
        HttpsURLConnection connection = null;
        String response = null;
        try {
            // Sends the request with Content-Type text/html. Any failure leaves the result null.
            connection = getHttpsURLConnection(urlWithParams, METHOD_GET, TYPE_HTML);
            HttpResponse httpResponse = connectAndGetData(connection);
            if (httpResponse != null) {
                response = httpResponse.response;
            }
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpGet()", e);
            logConnectionDetails(connection);
            onConnectionException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Unlike the URL overload, this one does not log connection details, does not trigger an SSL
     * reset, and does not disconnect the caller's connection.
     */
    private String sendHttpGet(Context context, HttpsURLConnection httpsURLConnection) {
        if (!isOnline(context)) {
            LOGGER.error("ConnectivityManager not connected");
            return null;
        }
        String response = null;
        try {
            HttpResponse httpResponse = connectAndGetData(httpsURLConnection);
            if (httpResponse != null) {
                response = httpResponse.response;
            }
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpGet()", e);
        }
        return response;
    }

    /**
     * Always returns an HttpResponse with the status code set. contentType and response are filled
     * only when isHttpOk() reports success, so callers treat a null response as failure. A PDF
     * body is never read and is replaced with NO_PDF.
     */
    private static HttpResponse connectAndGetData(HttpsURLConnection connection) throws IOException {
        HttpResponse data = new HttpResponse();
        connection.connect();
        data.httpStatusCode = connection.getResponseCode();
        LOGGER.debug("Received response code " + data.httpStatusCode);
        if (data.isHttpOk()) {
            data.contentType = connection.getContentType();
            if (data.isPdf()) {
                data.response = NO_PDF;
            } else {
                data.response = readResponse(connection);
            }
        }
        return data;
    }

    /**
     * Reads the whole body into memory in 8 KiB chunks and decodes it as UTF-8 only once at the
     * end. Decoding once means a multibyte character split across two reads is still decoded
     * correctly.
     */
    private static String readResponse(HttpsURLConnection connection) throws IOException {
        InputStream inputStream = new BufferedInputStream(connection.getInputStream());
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            response.write(buffer, 0, bytesRead);
        }
        inputStream.close();
        return response.toString(CHARSET_UTF8);
    }

    private HttpsURLConnection getHttpsURLConnection(String url) throws IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        URL urlForPost = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) urlForPost.openConnection();
        connection.setSSLSocketFactory(SSLFactory.getSocketFactory());
        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    /**
     * Same settings as the other builders except the socket factory, so TLS is validated against
     * the platform's trust store.
     */
    private HttpsURLConnection getHttpsURLConnectionWithSystemSslStore(String url) throws IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        URL urlForPost = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) urlForPost.openConnection();
        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);

        return connection;
    }

    /**
     * checkInit must run before getSocketFactory. A null factory aborts with a generic Exception
     * rather than falling back to the default, and the checked exceptions of URL parsing and
     * opening propagate to the caller.
     */
    public static HttpsURLConnection getHttpsURLConnection(String url, String MethodName, String contentType) throws Exception {
        SSLFactory.checkInit();
        SSLSocketFactory socketFactory = SSLFactory.getSocketFactory();

        if (socketFactory == null) {
            LOGGER.error("error create socket factory, SocketFactory is null");
            throw new Exception("error create socket factory");
        }

        URL urlForPost = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) urlForPost.openConnection();
        connection.setSSLSocketFactory(socketFactory);
        connection.setRequestMethod(MethodName);
        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setRequestProperty(FIELD_CONTENT_TYPE, contentType);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);

        return connection;
    }

    private WebResourceResponse getWebResourceResponse(String contentType,
                                                       String contentEncoding, InputStream stream) {
        return new WebResourceResponse(contentType, contentEncoding, stream);
    }

    /**
     * Logs the negotiated cipher suite and each server certificate in Base64. On an unconnected
     * connection these getters throw IllegalStateException, which is caught so that logging never
     * masks the original error.
     */
    private void logConnectionDetails(HttpsURLConnection connection) {
        LOGGER.debug("Connection details");

        if (connection != null) {
            try {
                LOGGER.debug("used cipher suite was " + connection.getCipherSuite());

                Certificate[] certificates = connection.getServerCertificates();

                for (Certificate certificate : certificates) {
                    LOGGER.debug(Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT));
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        } else {
            LOGGER.debug("connection == null");
        }
    }

    /**
     * Only an SSLHandshakeException resets the SSL context; every other exception type is ignored
     * here.
     */
    public static void onConnectionException(Exception exception) {
        if (exception instanceof SSLHandshakeException) {
            LOGGER.warn("exception was ssl handshake exception, recreate SSLContext");
            SSLFactory.reCreate();
        }
    }

    private static final class InstanceHolder {
        static final LanroTiaClient INSTANCE = new LanroTiaClient();
    }
}
