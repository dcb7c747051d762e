package at.lanrotia.mobsig.library.tls;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a shared TLS context that trusts a fixed set of embedded certificates.
 */
public final class SSLFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLFactory.class);

    private SSLFactory() {
    }

    private static final String NOTHING = "";
    private static final String TAG_START_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String TAG_END_CERT = "-----END CERTIFICATE-----";

    private static SSLContext sslContext = null;
    private static final Object lock = new Object();
    private static Calendar lastCreated = Calendar.getInstance();

    /**
     * Initializes the context if there is none or it was created on another day of the month.
     *
     * @return false if a required initialization failed
     */
    public static boolean checkInit() {
        boolean init = sslContext == null;
        if (!init && lastCreated.get(Calendar.DAY_OF_MONTH) != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            init = true;
        }
        if (init) {
            return init();
        }
        return true;
    }


    private static boolean init() {
        LOGGER.info("start new init");
        synchronized (lock) {
            try {
                try {
                    sslContext = SSLContext.getInstance("TLSv1.2");
                } catch (Exception e) {
                    LOGGER.error("Exception in SSLContext.getInstance(TLSv.1.2)", e);
                }
                if (null == sslContext) {
                    LOGGER.warn("use default ssl context provider");
                    try {
                        sslContext = SSLContext.getDefault();
                    } catch (Exception e) {
                        LOGGER.error("Exception in SSLContext.getDefault()", e);
                    }
                }
                if (null == sslContext) {
                    LOGGER.error("SSLContext is null");
                }
                KeyStore keyStore = buildKeyStore();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                sslContext.init(null, tmf.getTrustManagers(), null);
                lastCreated = Calendar.getInstance();
                return true;
            } catch (Exception e) {
                LOGGER.error("exception in init", e);
                return false;
            }
        }
    }

    private static KeyStore buildKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // A-Trust Roots
            keyStore.setCertificateEntry("root05", load(
                    "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            ""));
            keyStore.setCertificateEntry("usertrust", load(
                    "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            ""
            ));
            keyStore.setCertificateEntry("root07", load(
                    "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            ""
            ));

            keyStore.setCertificateEntry("A-Trust Root 09", load(""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + "" + "")
            );

            keyStore.setCertificateEntry("A-Trust Root 09", load(""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + "" + "")
            );
            keyStore.setCertificateEntry("digicert_TLS_RSA_SHA256_2020_CA1", load("" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    ""
            ));

            keyStore.setCertificateEntry("DigiCert Global Root G2", load(""
                    +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" + "")
            );
            keyStore.setCertificateEntry("DigiCert Global G2 TLS RSA SHA256 2020 CA1", load(
                    ""
                            + "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" + ""
            ));
            keyStore.setCertificateEntry("a.sign ssl 09", load(""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + "" + "")
            );
            keyStore.setCertificateEntry("a.sign ssl ev 09", load(""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + ""
                    + "" + "")
            );
            return keyStore;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    private static X509Certificate load(String cert) {
        X509Certificate result;
        try {
            cert = cert.replaceAll(TAG_START_CERT, NOTHING).replaceAll(TAG_END_CERT, NOTHING);
            byte[] bytes = Base64.decode(cert);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            result = (X509Certificate) certificateFactory.generateCertificate(bis);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            result = null;
        }
        return result;
    }

    /**
     * Returns a socket factory wrapping the one of the current context.
     *
     * @return the wrapped socket factory, or null if the context has none
     */
    public static SSLSocketFactory getSocketFactory() {
        synchronized (lock) {
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            if (null == socketFactory) {
                return null;
            }
            return new LanroTiaSSLSocketFactory(socketFactory);
        }
    }

    /**
     * Discards the current context and initializes a new one.
     */
    public static void reCreate() {
        LOGGER.info("recreate start");
        synchronized (lock) {
            sslContext = null;
            init();

        }
    }
}
