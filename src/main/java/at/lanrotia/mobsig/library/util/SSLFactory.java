/*
 * Builds one process-wide TLS configuration whose trust decisions rest on three PEM certificates
 * embedded in the class rather than on the platform's default trust store. The private constructor
 * is reached only through the synchronized getInstance. It creates a TLSv1.2 SSLContext and fills
 * an in-memory key store through buildKeyStore, which turns each PEM constant into an
 * X509Certificate via load. It then hands the resulting trust managers to the context. Every
 * socket factory that getSocketFactory returns wraps that single context.
 */
package at.lanrotia.mobsig.library.util;

import java.io.ByteArrayInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import at.lanrotia.mobsig.library.tls.LanroTiaSSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bouncycastle.util.encoders.Base64;

/**
 * Lazily created singleton; its only instance state is the SSLContext, which is fixed once
 * construction succeeds.
 */
public class SSLFactory {

    /**
     * Passed to replaceAll as a regular expression; its hyphens and letters have no special
     * meaning outside a character class, so it matches the marker literally.
     */
    private static final String TAG_START_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String TAG_END_CERT = "-----END CERTIFICATE-----";
    /**
     * Used as the replaceAll replacement, so each matched marker is deleted.
     */
    private static final String NOTHING = "";

    /**
     * Shared by the static load and the instance method buildKeyStore; errors are logged together
     * with their stack trace.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLFactory.class);

    /**
     * Read and written only inside the synchronized getInstance; stays null until a constructor
     * call completes.
     */
    private static SSLFactory instance = null;

    /**
     * Set once in the constructor and read by every getSocketFactory call.
     */
    private SSLContext sslContext = null;

    private SSLFactory() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Fails with NoSuchAlgorithmException here, before any certificate is parsed, if no
        // provider offers a "TLSv1.2" context.
        sslContext = SSLContext.getInstance("TLSv1.2");
        KeyStore keyStore = buildKeyStore();
        // The factory uses the platform's default algorithm but sees only the certificates in the
        // key store built above, so a peer must chain to one of the embedded certificates.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        // With no key managers the context presents no client certificate; the null SecureRandom
        // lets the provider choose its default source.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    }

    /**
     * The check and the assignment run under the class lock, so concurrent first callers share one
     * instance. If the constructor throws, the exception propagates, instance stays null, and the
     * next call repeats the whole construction.
     */
    public synchronized static SSLFactory getInstance() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        if (instance == null) {
            instance = new SSLFactory();
        }
        return instance;
    }



    /*
     * Trust store holding only the built-in CA certificates below.
     */
    private KeyStore buildKeyStore() {
        // Any failure while creating or filling the store is caught below and logged.
        try {
            // The type comes from the java.security configuration, so it can differ between JDKs.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty, initialized store; without this call
            // setCertificateEntry throws KeyStoreException for an uninitialized store.
            keyStore.load(null, null);

            // Each entry needs its own alias, because reusing one replaces the earlier
            // certificate. The insertion order has no effect on trust decisions.
            keyStore.setCertificateEntry("root05", load(Certificate.ROOT05));

            keyStore.setCertificateEntry("usertrust",load(Certificate.DIGI_CERT_SHA2_SECURE_SERVER_CA));

            keyStore.setCertificateEntry("root07", load(Certificate.ROOT07));
            return keyStore;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Converts one PEM text into a certificate; called once per constant while the key store is
     * built.
     */
    private static X509Certificate load(String pem) {
        try {
            // Removes the BEGIN and END markers wherever they occur, then base64-decodes what
            // remains. For example "-----BEGIN CERTIFICATE-----\nAB==\n-----END CERTIFICATE-----"
            // becomes "\nAB==\n", and the Bouncy Castle decoder skips the leftover line breaks.
            // This is why both the single-line and the multi-line constants decode.
            byte[] certBytes = Base64.decode(pem.replaceAll(TAG_START_CERT, NOTHING).replaceAll(TAG_END_CERT, NOTHING));
            // A new factory is created on every call; the "X.509" type is one that every Java
            // platform must support.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream stream = new ByteArrayInputStream(certBytes);
            // Parses the DER bytes; the cast holds because an X.509 certificate factory produces
            // X509Certificate objects.
            return (X509Certificate) factory.generateCertificate(stream);
        } catch (Exception ex) {
            // Decoding and parsing errors are logged here and reach the caller as a null return.
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }

    public SSLSocketFactory getSocketFactory() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Each call wraps the shared context's socket factory in a new LanroTiaSSLSocketFactory.
        // The context itself is not rebuilt, so every returned factory trusts the same three
        // certificates.
        return new LanroTiaSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * Holds the embedded PEM texts as compile-time string constants, which Java permits even in a
     * non-static inner class.
     */
    private class Certificate {

        /**
         * Written as one line, with no breaks between the markers and the base64 body; load
         * accepts this form as well as the line-wrapped one.
         */
        public static final String DIGI_CERT_SHA2_SECURE_SERVER_CA = "-----BEGIN CERTIFICATE-----MIIElDCCA3ygAwIBAgIQAf2j627KdciIQ4tyS8+8kTANBgkqhkiG9w0BAQsFADBhMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBDQTAeFw0xMzAzMDgxMjAwMDBaFw0yMzAzMDgxMjAwMDBaME0xCzAJBgNVBAYTAlVTMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxJzAlBgNVBAMTHkRpZ2lDZXJ0IFNIQTIgU2VjdXJlIFNlcnZlciBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANyuWJBNwcQwFZA1W248ghX1LFy949v/cUP6ZCWA1O4Yok3wZtAKc24RmDYXZK83nf36QYSvx6+M/hpzTc8zl5CilodTgyu5pnVILR1WN3vaMTIa16yrBvSqXUu3R0bdKpPDkC55gIDvEwRqFDu1m5K+wgdlTvza/P96rtxcflUxDOg5B6TXvi/TC2rSsd9f/ld0Uzs1gN2ujkSYs58O09rg1/RrKatEp0tYhG2SS4HD2nOLEpdIkARFdRrdNzGXkujNVA075ME/OV4uuPNcfhCOhkEAjUVmR7ChZc6gqikJTvOX6+guqw9ypzAO+sf0/RR3w6RbKFfCs/mC/bdFWJsCAwEAAaOCAVowggFWMBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgGGMDQGCCsGAQUFBwEBBCgwJjAkBggrBgEFBQcwAYYYaHR0cDovL29jc3AuZGlnaWNlcnQuY29tMHsGA1UdHwR0MHIwN6A1oDOGMWh0dHA6Ly9jcmwzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RDQS5jcmwwN6A1oDOGMWh0dHA6Ly9jcmw0LmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RDQS5jcmwwPQYDVR0gBDYwNDAyBgRVHSAAMCowKAYIKwYBBQUHAgEWHGh0dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9DUFMwHQYDVR0OBBYEFA+AYRyCMWHVLyjnjUY4tCzhxtniMB8GA1UdIwQYMBaAFAPeUDVW0Uy7ZvCj4hsbw5eyPdFVMA0GCSqGSIb3DQEBCwUAA4IBAQAjPt9L0jFCpbZ+QlwaRMxp0Wi0XUvgBCFsS+JtzLHgl4+mUwnNqipl5TlPHoOlblyYoiQm5vuh7ZPHLgLGTUq/sELfeNqzqPlt/yGFUzZgTHbO7Djc1lGA8MXW5dRNJ2Srm8c+cftIl7gzbckTB+6WohsYFfZcTEDts8Ls/3HB40f/1LkAtDdC2iDJ6m6K7hQGrn2iWZiIqBtvLfTyyRRfJs8sjX7tN8Cp1Tm5gr8ZDOo0rwAhaPitc+LJMto4JQtV05od8GiG7S5BNO98pVAdvzr508EIDObtHopYJeS4d60tbvVS3bR0j6tJLp07kzQoH3jOlOrHvdPJbRzeXDLz-----END CERTIFICATE-----";

        /**
         * Suppresses only an IDE spell-check inspection, and only for this constant.
         */
        @SuppressWarnings("SpellCheckingInspection")
        public static final String ROOT05 = "-----BEGIN CERTIFICATE-----\n" +
                "MIIFyTCCA7GgAwIBAgIDD820MA0GCSqGSIb3DQEBCwUAMIGLMQswCQYDVQQGEwJB\n" +
                "VDFIMEYGA1UECgw/QS1UcnVzdCBHZXMuIGYuIFNpY2hlcmhlaXRzc3lzdGVtZSBp\n" +
                "bSBlbGVrdHIuIERhdGVudmVya2VociBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJv\n" +
                "b3QtMDUxGDAWBgNVBAMMD0EtVHJ1c3QtUm9vdC0wNTAeFw0xMzA5MjMxMzI0MTFa\n" +
                "Fw0yMzA5MjAxMTI0MTFaMIGLMQswCQYDVQQGEwJBVDFIMEYGA1UECgw/QS1UcnVz\n" +
                "dCBHZXMuIGYuIFNpY2hlcmhlaXRzc3lzdGVtZSBpbSBlbGVrdHIuIERhdGVudmVy\n" +
                "a2VociBHbWJIMRgwFgYDVQQLDA9BLVRydXN0LVJvb3QtMDUxGDAWBgNVBAMMD0Et\n" +
                "VHJ1c3QtUm9vdC0wNTCCAiAwDQYJKoZIhvcNAQEBBQADggINADCCAggCggIBAOT7\n" +
                "jFImpWeBhGjdgsnNqHIBWSI/JOkSpJKXxVDO8kU/a0QFGLp7ca/mjbtt9uTz5dy8\n" +
                "5HgTI7IKRJ23vTdA1iVEUInOaNLDYqdEoSNFr18GcXZG4Wn/4iHgP88yleqIJqcg\n" +
                "rMJxXTDJDOxELc7FZXzXB3419g0YFk17q/OqD33e6IyULpPQt25IOMQCIhrfIKWC\n" +
                "Y79T1UQVBjukO3rctu6Qi0ACtJ/A9nEzWaYi07BoIz/9hMiWsPlwSy80hv0lVZnR\n" +
                "zXcnOMRtXBnq634ThgGgEEAmRx++FL5fpbg/YKFu4SGOEyV4Lqd6zVivflusP84P\n" +
                "s/JXfNV7bcnT/K2VrRu/h5hPJ+YLqWg75Cws9RRH16ldgvbim7cg4eUaayx4CI1s\n" +
                "dYzqN5aJnVnpdDIvGDAYOgQlSwbtxmdnJoBqX4F3MB6e0XSPX4zAVGrspBhhmXod\n" +
                "+Z356Pnx73K+zi8ZknzjKK/RuLhv0GC+eFikLjc6sieJEVGiXom8HcxXZUtJTBMQ\n" +
                "Aq5Xvkwh8SKqHqCS1FQsuJt8M2gnECodS/8GCgKTgIcZr7+ogxIQjn0QpSuQ6A7g\n" +
                "FIZF9tflVnOWH4+ePCqjGl4skGaFbwF2vbPwKcgniqmpI7DV8vDK1b22MnDMLxxZ\n" +
                "v+rDBqRg36uJbkcU74WQa2gjlk4G07EnowPDudm9AgEDozYwNDAPBgNVHRMBAf8E\n" +
                "BTADAQH/MBEGA1UdDgQKBAhA+blnvgPSCDAOBgNVHQ8BAf8EBAMCAQYwDQYJKoZI\n" +
                "hvcNAQELBQADggIBAOIqZcZrWivIqDTLlxEdJh+jss64PCshn5j0Fx8NtnuuyxBt\n" +
                "g/JjwYiu6cBSQq43nwuZV1LoRX6YlOkpR5/xB8FCCPNzPKprNbNsFSuRMRvkfpLn\n" +
                "w8WmITjfG77Rn5YNULb1e5SjLaqvt43SOy18ghDUakrJYaOmj6eyoNlUw5d/0YnM\n" +
                "Y/jZ3zhYlboBUMwK84tJPH8/PajzaMzHmNPZNTD3DoJe+BBhrrxO8Cs0eqKa9tuN\n" +
                "r+sDTCfD3q5s3VUUrz8d64+atnhJ7rz5HndgAiTc3t7ppfuRphx6skng978dB66G\n" +
                "y7vZANfLARjv6MOPDAcwcFjB8mPqjP22rePoBzw9WwWHdMs15e8Jt7ughGm8QXFj\n" +
                "2zKcQeFfftp2bZOjroX65YzJUqwny2CzNixJqQTeuCcrCTHEkpPpjNGkS/2+VlGw\n" +
                "2LfOnUXDG0gv0bMw935cqVsxP+UFm+F2qdf1KYZzVxy9L9vXGRb0JTTxgxa0MlgL\n" +
                "sVlO44vQoyuLG0DC9+NSqE5K7nXp7WOZGwb7MI38HleZ7M4UKOOgjS3r7wceDAKO\n" +
                "jEjMiNqmrXmUtKzpDDC2/wY7FHGVhfuwesuLSFly21AA8reNeSvNBJWSdUkCllSi\n" +
                "HVSFu2CvfX2qs735cDxZesGB/KxQABgS5LXcXdilWF4dXydpjszb76pXGquE\n" +
                "-----END CERTIFICATE-----";

        /**
         * Ends with a newline after the END marker; once the markers are stripped, only whitespace
         * is left around the body, and the decoder skips it.
         */
        public static final String ROOT07 = "-----BEGIN CERTIFICATE-----\n" +
                "MIIFzDCCA7SgAwIBAgIEU/TqiTANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n" +
                "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n" +
                "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPQS1UcnVzdC1S\n" +
                "b290LTA3MRgwFgYDVQQDDA9BLVRydXN0LVJvb3QtMDcwHhcNMTgwNTE3MTEyMzIy\n" +
                "WhcNMzYxMTE5MTAyMzIyWjCBizELMAkGA1UEBhMCQVQxSDBGBgNVBAoMP0EtVHJ1\n" +
                "c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUgaW0gZWxla3RyLiBEYXRlbnZl\n" +
                "cmtlaHIgR21iSDEYMBYGA1UECwwPQS1UcnVzdC1Sb290LTA3MRgwFgYDVQQDDA9B\n" +
                "LVRydXN0LVJvb3QtMDcwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCj\n" +
                "B75eAfol2AWPNH+REygfWrnDIkDvLEBKo1BGXWG42Tgou5ZePw3xqZR0pm+NkEpq\n" +
                "gP0N2asqAr1wCOhJoeqb9+YTm94fKQDxqLUeGnhOosDXBaa3x2FTtaCFkbVaVD73\n" +
                "z337Uo4ScDjMm0UM34mVp3f45WcDW5HCAdRbCnt/fVgurAvDuXc7EZbum/zpJ3hL\n" +
                "0yvWJL4CfKiJI3XXHiUfX2KSoSL0fskDSQiRxZnNlTLSXn+fKUgoyZFXQnP6esGx\n" +
                "3QLcAqdUAmLzhJMAWMdiV8zaGWj7KFC7BG1nS4SB4zDcfC9/0S56LsVio4gK01qH\n" +
                "eOj2p1ErLXKDpA2M5MnmPaV8zsHDM4ZoNVJZUhiT/2LJalNxt7NRfoCpud9q+10d\n" +
                "QMZXs1SBukZNgV2811crrJmnkuIqnOZa8nA2M2taIccPt8TyVwA16nQklCufBuvO\n" +
                "rePW5el0WVCxie985VyK1VG15GFPbNMkyeTCu4corrnmm+NKaE6jllllRl0AeXBg\n" +
                "XWhOo5ydkBmoblMGmKZ5VKcSYnahDj3Wa7dNLqq+352pVh8dR2OsvgCyxExP1l23\n" +
                "suuJiPZyZV7h9PHtDGalKFFnfaykS6paRZxAJ0jG8DkcO4VTu/GwgvAGTwhWTKzx\n" +
                "SWIu0RkCmESItpo1M/L3jc684zpXCZ8OffDYIRO1YQIDAQABozYwNDARBgNVHQ4E\n" +
                "CgQIRMARrVMnh/QwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wDQYJ\n" +
                "KoZIhvcNAQELBQADggIBAJ9HSOryu7RWucc9MEDU06OVlhj0Eb+EuGQWggqm+oSV\n" +
                "+7yc+6R8OK1NVIEWNGDX71CZ/4jSL8+kEMiHAmAZeR912uCDcXPsyYCSIYxA1enn\n" +
                "lgJUCJq6Qm+/pXJk+er/FtaB75bOZPKP3lwVj58YY4ZepcVZp+3GCGBk/JiVegH3\n" +
                "DT2FyjLrbSG1UNyWilpBc9VJbqClOFi1fsgZ9P0Fy/5/yNRKEY0HP0drSA/bBsT/\n" +
                "YyR88Ncke5Ll6JN9nPldMI7rksMwmmBh4B61xJUh9VPW05gd33mja4Btl6cy/cJK\n" +
                "aftMnqs/NK12+7CaPYY978Cm7BcmmYSLKLTRwfOiLAGheL4atHfVmM3jcvVkIrpc\n" +
                "iVZEjT896yaCdLv6nvEVMhZsE5egnKi9yA91pkMtcG7QbC3D3VdnWWqq/Z/z0gWb\n" +
                "Ddqv6ecjMZHmqlm86HHO6DaZ1Nv3naJtmpLwfYZiOUqYN1nETZWv1nt10HePgamr\n" +
                "tWwcOrBQDQPTI42GEy6G0YG73HU8x7ROl3Xsp7BEMxUhrrcTnTamTCmmmahepRQc\n" +
                "QxIF9tbC1ypP510iF/U+N8+WIgYhMnsFU65ngQ/4TOU/yHbSbzuQx5DomsX4GN5U\n" +
                "dtlFW5xfmmm1ngDkm4t7c066WcvkwvNh3U4kOUWG0pxbG4yE6iYiL+IWy/LW12GI\n" +
                "-----END CERTIFICATE-----\n";
    }

}
