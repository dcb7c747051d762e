/*
 * Sends a command to the signature server as a signed, then encrypted JSON message and unwraps the
 * reply in the reverse order. sendToServer turns the command into text and passes it through
 * signData. It then runs encryptData with the server's encryption certificate, posts the result to
 * the URL for the usage, and feeds the reply through decryptData and then verifyData against the
 * server's signature certificate. The usage string drives three choices that must agree: the
 * encryption certificate, the target URL and the verification certificate. The string overload
 * stops at the first helper that returns null and reports success false.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.JsonComResponse;
import at.lanrotia.mobsig.library.dataClasses.JsonCommands.BaseCommand;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.jws.JweEncryption;
import at.lanrotia.mobsig.library.jws.JwsSignature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for requesting the MobileSignatureServer
 */
public class JsonComUtil
{
    private final static Logger LOGGER = LoggerFactory.getLogger(JsonComUtil.class);

    /**
     *
     * @param context application context
     * @param usage website usage to encrypt and verify data correctly
     * @param command the command to send
     * @return a response object with success info and response string
     */
    public static JsonComResponse sendToServer(Context context, String usage, BaseCommand command)
    {
        // The command's toString output is used as its wire form; a null or empty result is logged
        // and answered with a fresh JsonComResponse whose fields are left as constructed, without
        // any network call.
        String req = command.toString();
        if(req == null || req.isEmpty())
        {
            LOGGER.error("error convert BaseCommand to string");
            return new JsonComResponse();
        }

        // Hands the whole sign, encrypt, send, decrypt and verify sequence to the string overload.
        return sendToServer(context, usage, req);
    }

    /**
     *
     * @param context application context
     * @param usage website usage to encrypt and verify data correctly
     * @param cmd the command as string to send
     * @return a response object with success info and response string
     */
    public static JsonComResponse sendToServer(Context context, String usage, String cmd)
    {
        JsonComResponse ret = new JsonComResponse();
        // Set explicitly so that every early return below reports failure; response stays unset
        // until verification succeeds.
        ret.success = false;

        // Signing comes before encryption, so the signed form is what gets encrypted; a null here
        // ends the call before any encryption or network traffic.
        String inner = signData(cmd);
        if(inner == null)
            return ret;

        String outer = encryptData(inner, usage);
        if(outer == null)
            return ret;

        // The same usage string picks the endpoint, so it must match the usage used for both
        // certificates; a null response from postJsonData falls through to the failure return.
        ServerResponse handyResponse = LanroTiaClient.getInstance().postJsonData(context, SignatureServerConfig.getJsonUsageURL(usage), outer);

        // A null response or a non-OK status leaves success false and response unset, and no
        // decryption is attempted.
        if(handyResponse != null && handyResponse.isOk())
        {
            // Unwrapping mirrors sending: the reply is decrypted first, and that result is the
            // signed message handed to verifyData.
            String encryptedECCJWE = decryptData(handyResponse.getResponse());
            if(encryptedECCJWE == null)
                return ret;

            // Only a verified payload is stored; if parsing or verification fails, response
            // becomes null and success stays false.
            ret.response = verifyData(encryptedECCJWE, usage);
            if(ret.response == null)
                return ret;

            ret.success = true;
        }

        return ret;
    }

    /**
     * Checks a signed reply against the server signature certificate for the usage and returns its
     * payload. It returns null if the certificate cannot be loaded, the text does not parse, the
     * signature does not verify, or anything throws.
     */
    private static String verifyData(String data, String usage)
    {
        try
        {
            X509Certificate cert = GetServerSigCert(usage);
            if(cert == null)
                return null;

            JwsSignature jws = new JwsSignature();
            if(!jws.parse(data))
            {
                LOGGER.error("error parse response jws");
                return null;
            }

            // The payload is read only after verification passes; parsing alone does not show that
            // the server signed it.
            if(!jws.verify(cert))
            {
                LOGGER.error("error verify response jws signature");
                return null;
            }

            return jws.payload;
        }
        catch(Exception ex)
        {
            LOGGER.error("exception in verifyData",  ex);
            return null;
        }
    }

    /**
     * Encrypts data to the server encryption certificate chosen by usage and returns the
     * serialized result of JweEncryption; it returns null if encrypt reports false or throws.
     */
    private static String encryptData(String data, String usage)
    {
        try
        {
            X509Certificate cert = GetServerEncCert(usage);

            JweEncryption jweEncryption = new JweEncryption();
            boolean isEncrypted = jweEncryption.encrypt(data, cert);
            if(isEncrypted)
            {
                return jweEncryption.toString();
            }

            LOGGER.error("error encrypt data for server");
            return null;
        }
        catch(Exception ex)
        {
            LOGGER.error("exception in jwe",  ex);
            return null;
        }
    }

    /**
     * Decodes the Base64 DER constant chosen by usage and parses it as an X.509 certificate; any
     * decoding or parsing error is logged and gives null.
     */
    private static X509Certificate GetServerEncCert(String usage)
    {
        X509Certificate cert = null;
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            byte[] der;
            // The comparison ignores case, so "Automatic" also picks production, while any other
            // usage, such as an empty string, picks the test certificate; a null usage throws
            // here, is caught, and yields null.
            if(usage.equalsIgnoreCase("handy-signatur.at") || usage.equalsIgnoreCase("automatic"))
                der = Base64.decode(PROD_SERVER_ENCCERT);
            else
                der = Base64.decode(TEST_SERVER_ENCCERT);
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
        }
        catch(Exception ex)
        {
            LOGGER.error("error loading server enc cert",  ex);
            return null;
        }

        return cert;
    }

    /**
     * Uses the same usage rule as GetServerEncCert but reads the signature constants; both methods
     * must stay in step so that one usage pairs the matching encryption and signature
     * certificates.
     */
    private static X509Certificate GetServerSigCert(String usage)
    {
        X509Certificate cert = null;
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            byte[] der;
            if(usage.equalsIgnoreCase("handy-signatur.at") || usage.equalsIgnoreCase("automatic"))
                der = Base64.decode(PROD_SERVER_SIGCERT);
            else
                der = Base64.decode(TEST_SERVER_SIGCERT);
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
        }
        catch(Exception ex)
        {
            LOGGER.error("error loading server sig cert",  ex);
            return null;
        }

        return cert;
    }

    /**
     * Its return value is the signed reply passed to verifyData; a null makes sendToServer return
     * with success false.
     */
    private static String decryptData(String data)
    {
        // not implemented, always fails
        return null;
    }

    /**
     * Its return value is the text that encryptData encrypts; a null makes sendToServer return
     * before any encryption or network call.
     */
    private static String signData(String data)
    {
        // not implemented, always fails
        return null;
    }

    /**
     * Base64 DER text of the test encryption certificate, used for every usage other than
     * "handy-signatur.at" and "automatic".
     */
    private static final String TEST_SERVER_ENCCERT = "MIIFPDCCAySgAwIBAgIELBGfuzANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n" +
            "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n" +
            "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPYS1zaWduLWxp\n" +
            "Z2h0LTA3MRgwFgYDVQQDDA9hLXNpZ24tbGlnaHQtMDcwHhcNMjAwODA1MTUxMDE2\n" +
            "WhcNMjUwODA1MTUxMDE2WjCBsjELMAkGA1UEBhMCQVQxFTATBgNVBAoMDEEtVHJ1\n" +
            "c3QgR21iSDEsMCoGA1UEAwwjTW9iU2lnU2VydmVyIFRhbkFwcCBUZXN0IEVuY3J5\n" +
            "cHRpb24xGDAWBgNVBAQMD1Rlc3QgRW5jcnlwdGlvbjEcMBoGA1UEKgwTTW9iU2ln\n" +
            "U2VydmVyIFRhbkFwcDEVMBMGA1UEBRMMNjIwNzU4MDI4MzQzMQ8wDQYDVQQIDAZW\n" +
            "aWVubmEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATyK1ACyZOtGdc6mep0YMH1\n" +
            "ToUHlQOuS1xcay7ZU4WuLroBoBMkYbx2gc01n0rVqPkRrasSX0XpfPN0C5ieWUSP\n" +
            "o4IBSDCCAUQwdAYIKwYBBQUHAQEEaDBmMDsGCCsGAQUFBzAChi9odHRwOi8vd3d3\n" +
            "LmEtdHJ1c3QuYXQvY2VydHMvYS1zaWduLWxpZ2h0LTA3LmNydDAnBggrBgEFBQcw\n" +
            "AYYbaHR0cDovL29jc3AuYS10cnVzdC5hdC9vY3NwMBMGA1UdIwQMMAqACElHmBoR\n" +
            "ALXSMBEGA1UdDgQKBAhHe6sCmL1C0DAOBgNVHQ8BAf8EBAMCBLAwCQYDVR0TBAIw\n" +
            "ADBNBgNVHSAERjBEMEIGBiooABEBCTA4MDYGCCsGAQUFBwIBFipodHRwOi8vd3d3\n" +
            "LmEtdHJ1c3QuYXQvZG9jcy9jcC9hLXNpZ24tbGlnaHQwOgYDVR0fBDMwMTAvoC2g\n" +
            "K4YpaHR0cDovL2NybC5hLXRydXN0LmF0L2NybC9hLXNpZ24tbGlnaHQtMDcwDQYJ\n" +
            "KoZIhvcNAQELBQADggIBAFQ1ncrjYZ91Btv1dQhw3lEZwm8yCbCRXB2BpPU2nJSG\n" +
            "BDNOee55M6DSRcvNdtfwJFPGgcFnpANGjmNociKzHJNxsxg5mxaspnwQOucHDOpf\n" +
            "oael2YQVrrHz2LP+uajVrU03aBJbtP13pvAFSefK8CLkCwSDOIowHL8PeIbeODIz\n" +
            "ypcZKAYTvrKmwOQyPHY3GVXiHVvQZsd30DuGjJsnm2pp9jsTM7aiTBW4jrMSiF4q\n" +
            "aoP/fjebSbQZgp3oGS4ZGuEJR1lIgrbK7KU4LzHqf9oY1d4HnWrqil0wRaNIX21v\n" +
            "z2rjhmuNY/W6B7EyqgIFQmiky78i5u/T4mjCXK/g6eWFsSJcXhOqN+z2DRsr5L2U\n" +
            "q09L6idQfmOwfCIDT9lnXRInnJFZzP2jeZgngzhSEegW24e/5HbhQsA7pd7B5rDu\n" +
            "vzQQ5mx84IjOJF8kS5946bBe7HXybrJxzAOwRpQfD94f8nqIA79bUTXyyCZSoZ0u\n" +
            "ioYTXJgcalgSMWnWgxxUiP05M/k5vCVODAQpqVAhq6NEci1uihYjFCSGdM4/HC6X\n" +
            "lc1gstxrhh0LhqiM8Hd0Bhq/5AqmS9MGV/wIK+ad/GiUOwEjg7qjVODYNGZahhue\n" +
            "TslDzrDq+lH9BGhXQ2iCqLkeZtnzkqD1uUWRRNMzHyVqxSi/O0TjYmjcxIKYLlZn";

    /**
     * Base64 DER text of the test signature certificate, used to verify replies for every usage
     * other than the two production ones.
     */
    private static final String TEST_SERVER_SIGCERT = "MIIFTzCCAzegAwIBAgIELh8o6TANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n" +
            "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n" +
            "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPYS1zaWduLWxp\n" +
            "Z2h0LTA3MRgwFgYDVQQDDA9hLXNpZ24tbGlnaHQtMDcwHhcNMjAwODA1MTUwMzA3\n" +
            "WhcNMjUwODA1MTUwMzA3WjCBxTELMAkGA1UEBhMCQVQxFTATBgNVBAoMDEEtVHJ1\n" +
            "c3QgR21iSDErMCkGA1UEAwwiTW9iU2lnU2VydmVyIFRhbkFwcCBUZXN0IFNpZ25h\n" +
            "dHVyZTEXMBUGA1UEBAwOVGVzdCBTaWduYXR1cmUxHDAaBgNVBCoME01vYlNpZ1Nl\n" +
            "cnZlciBUYW5BcHAxFTATBgNVBAUTDDQwNTM0MzMzMjI4NDETMBEGA1UECAwKU29t\n" +
            "ZS1TdGF0ZTEPMA0GA1UEBwwGVmllbm5hMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD\n" +
            "QgAEwDHFcQZ5lfi4Ttm2EbbgGZY123bC6Co1+B0/l6vgeSgKGAe8h0K96MqAmU8Y\n" +
            "4bobE4kk2a5yrrbqqS+DKmQtGaOCAUgwggFEMHQGCCsGAQUFBwEBBGgwZjA7Bggr\n" +
            "BgEFBQcwAoYvaHR0cDovL3d3dy5hLXRydXN0LmF0L2NlcnRzL2Etc2lnbi1saWdo\n" +
            "dC0wNy5jcnQwJwYIKwYBBQUHMAGGG2h0dHA6Ly9vY3NwLmEtdHJ1c3QuYXQvb2Nz\n" +
            "cDATBgNVHSMEDDAKgAhJR5gaEQC10jARBgNVHQ4ECgQITHb5FEC0olMwDgYDVR0P\n" +
            "AQH/BAQDAgSwMAkGA1UdEwQCMAAwTQYDVR0gBEYwRDBCBgYqKAARAQkwODA2Bggr\n" +
            "BgEFBQcCARYqaHR0cDovL3d3dy5hLXRydXN0LmF0L2RvY3MvY3AvYS1zaWduLWxp\n" +
            "Z2h0MDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly9jcmwuYS10cnVzdC5hdC9jcmwv\n" +
            "YS1zaWduLWxpZ2h0LTA3MA0GCSqGSIb3DQEBCwUAA4ICAQAlrD73KH0ySpRceDRY\n" +
            "yJ9RkyPL04DP9BdjPAFuHtN7AcXjYN10l+raPtXX50FHgHi0EIchj2O5wJt4AN4v\n" +
            "5PHsowJ0oK0xsnJHy4OjvF9pKsmIOSBZFwemAukbriICAGpRRdvIwfT5j+Tcbv2i\n" +
            "BNRAdOt+WZQwGf9BDsVsJT908p/Bh5N7Koh6QboZnlXQuUhaKlkrZYYzvNomU2EP\n" +
            "x+kqL3nwCfgZD88AqNrANmMgcR4dEt4vHW0WhB/4ZYIa0REWbX2/T2k+sW+XiZfP\n" +
            "PTjKhByAmlxc2xwoaH8u8Rbwz9Em40N8ZViF44AxH+tliY3JTsxRBso/Ql5QtT0j\n" +
            "by8qmX7NoltPoHbR/CHHDZhu/lFDrfWPIfj30BjgacpkXLCWjZV03qMG5SatsEhP\n" +
            "vREp5g7o197EEsnK6zZBI9cm67/HeT5zSlKJ4kt2MdtypCvN7/G0WgxnWESusVYY\n" +
            "KmeUzDsutDFLbIoWQwHw15rggJK0A37P+etras1neogHGItDYPDu47gsgjWCrmi4\n" +
            "BRnAHsKgqza7D1bQSfoZWMnrvk30Eol6qo2cZkbvyI/4SJFR0Q3GfF9xAu7bAx3R\n" +
            "ZlgRKKnrx9X9XiEgRKwHGdruZ1v2XeAsKHOFtnX/4AJqx9E7d7IIk7Tnxbi9aOfg\n" +
            "c0ow9/3wCc37k3xk6TdKL2H/Dg==";

    private static final String PROD_SERVER_ENCCERT = "missing";

    private static final String PROD_SERVER_SIGCERT = "missing";
}
