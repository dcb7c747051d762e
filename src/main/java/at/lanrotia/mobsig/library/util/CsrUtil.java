/*
 * Builds PKCS#10 certificate signing request material with Bouncy Castle, for a subject whose
 * common name is put into a fixed distinguished-name pattern. generateCSR produces a complete
 * signed request from a local RSA or EC key. getRequestInfo and getDataToSign build only the
 * unsigned CertificationRequestInfo, as an object or DER-encoded, so the signature can be made
 * elsewhere. All three add the same extension request: basic constraints marked critical with the
 * CA flag set. On failure generateCSR and getRequestInfo log and return null, while getDataToSign
 * throws.
 */
package at.lanrotia.mobsig.library.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsrUtil {

    public static final String KEY_ALGO_RSA = "RSA";
    public static final String KEY_ALGO_EC = "EC";

    /**
     * Only the CN varies; %s takes the caller's name as is, so commas or equals signs in it are
     * read as DN syntax by X500Name.
     */
    private static final String SUBJECT_PATTERN = "CN=%s, O=Aralink, OU=OrgUnit";

    private static final Logger LOGGER = LoggerFactory.getLogger(CsrUtil.class);

    public static PKCS10CertificationRequest generateCSR(PrivateKey aPrivKey, PublicKey aPubKey, String subject) {

        PKCS10CertificationRequest csr = null;

        try {

            // create X509Name STRING (Example: "CN=Max Muster, O=Musterfirma, C=AT")
            String subjectStr = String.format(Locale.GERMAN, SUBJECT_PATTERN, subject);
            // The signature algorithm follows the private key's algorithm name: "RSA" gives
            // SHA256withRSA, "EC" gives SHA256withECDSA, and any other name leaves sigGen null so
            // no request is built.
            String algorithm = aPrivKey.getAlgorithm();

            // create ContentSigner
            ContentSigner sigGen = null;
            if( algorithm.equals(KEY_ALGO_RSA))
                sigGen = new JcaContentSignerBuilder("SHA256withRSA").build(aPrivKey);
            else if( algorithm.equals(KEY_ALGO_EC) )
                sigGen = new JcaContentSignerBuilder("SHA256withECDSA").build(aPrivKey);

            if( sigGen != null ) {

                // create PKCS10 Request Builder
                PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subjectStr), aPubKey);

                // set an extension
                ExtensionsGenerator extGen = new ExtensionsGenerator();
                // BasicConstraints(true) sets the CA flag; the true before it marks the extension
                // critical.
                extGen.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(true));

                // add extension
                requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

                // build request
                csr = requestBuilder.build(sigGen);
            }
            else {
                // Unsupported key algorithm: logged, and csr stays null.
                LOGGER.error("Can't generate signer for algorithm " + algorithm);
            }

        } catch (Exception e) {
            // Signer creation or build failures are logged, and null is returned as well.
            LOGGER.error(e.getMessage(), e);
        }
        return csr;
    }

    /**
     * Assembles the same subject, key and extension request as generateCSR but leaves them
     * unsigned; returns null if any step throws.
     */
    public static CertificationRequestInfo getRequestInfo(PublicKey aPubKey, String commonName) {

        CertificationRequestInfo csr = null;

        try {
            // create X509Name STRING (Example: "CN=Max Muster, O=Musterfirma, C=AT")
            String subjectStr = String.format(Locale.GERMAN, SUBJECT_PATTERN, commonName);

            // create subject and public key info
            X500Name subject = new X500Name(subjectStr);
            // getEncoded of a standard Java public key gives X.509 SubjectPublicKeyInfo DER, which
            // is parsed back into the ASN.1 structure.
            SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(aPubKey.getEncoded());

            // set an extension
            ExtensionsGenerator extGen = new ExtensionsGenerator();
            extGen.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(true));

            List<Attribute> lAttributes = new ArrayList<Attribute>();
            // The generated Extensions are wrapped in a SET because PKCS#9 attribute values are
            // sets.
            lAttributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extGen.generate())));

            ASN1EncodableVector attributes = new ASN1EncodableVector();
            // The list holds one attribute; each one is copied into the vector that becomes the
            // attribute SET.
            for (Attribute attr : lAttributes)
                attributes.add(Attribute.getInstance(attr));

            // build request info
            csr = new CertificationRequestInfo(
                subject,
                subjectPublicKeyInfo,
                new DERSet(attributes));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return csr;
    }

    /**
     * Builds the certification request info for the given key and common name
     * and returns it DER encoded.
     */
    public static byte[] getDataToSign(PublicKey pubKey, String commonName)
    {
        // Repeats getRequestInfo's construction and then DER-encodes it; under PKCS#10 the request
        // signature is computed over exactly this encoding.
        try {

            String subjectStr = String.format(Locale.GERMAN, SUBJECT_PATTERN, commonName);

            X500Name subject = new X500Name(subjectStr);
            SubjectPublicKeyInfo subPubInfo = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());

            ExtensionsGenerator extGen = new ExtensionsGenerator();
            extGen.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(true));

            List<Attribute> lAttributes = new ArrayList<Attribute>();
            lAttributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(extGen.generate())));

            ASN1EncodableVector attributes = new ASN1EncodableVector();

            for (Attribute attr : lAttributes)
            {
                attributes.add(Attribute.getInstance(attr));
            }

            CertificationRequestInfo asnReq = new CertificationRequestInfo(
                subject, subPubInfo, new DERSet(attributes));

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            // DER is the distinguished encoding, so the same inputs give the same bytes.
            bOut.write(asnReq.getEncoded("DER"));

            bOut.close();

            return bOut.toByteArray();
        } catch (IOException e) {
            // An encoding failure surfaces as an unchecked IllegalStateException rather than a
            // null return.
            throw new IllegalStateException("cannot produce certification request signature");
        }
    }

}
