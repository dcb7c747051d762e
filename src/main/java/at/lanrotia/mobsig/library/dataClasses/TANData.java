package at.lanrotia.mobsig.library.dataClasses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TAN object of a TAN reply (InnerTanObject), filled by XMLUtil.getTANData.
 * authCodeType: 0 = TAN, 1 = QR code, 2 = fingerprint, 5 = eID registration.
 */
public class TANData {

    private static final Logger LOGGER = LoggerFactory.getLogger(TANData.class);

    private String tan;
    private String identificationURL;
    private String smsText;
    private String validTo;
    private String webDataUrl;
    private String referenceValue;
    /** a signature request covers at least one document, so that is the fallback */
    private int numDocs = 1;
    /**
     * Stays 0, meaning TAN, when the reply does not set it.
     */
    private int authCodeType;
    /** optional */
    private String nonceToSign;
    /** only the server value 0 turns it off */
    private boolean showReferenceValue = true;

    public String getTan() {
        return tan;
    }

    public void setTan(String tan) {
        this.tan = tan;
    }

    public String getIdentificationURL() {
        return identificationURL;
    }

    public void setIdentificationURL(String identificationURL) {
        this.identificationURL = identificationURL;
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getWebDataUrl() {
        return webDataUrl;
    }

    public void setWebDataUrl(String webDataUrl) {
        this.webDataUrl = webDataUrl;
    }

    public String getReferenceValue() {
        return referenceValue;
    }

    public void setReferenceValue(String referenceValue) {
        this.referenceValue = referenceValue;
    }

    public int getNumDocs() {
        return numDocs;
    }

    /**
     * Takes the text of the NumDocs tag; a missing or non-numeric value keeps the fallback 1.
     */
    public void setNumDocs(String numDocs) {
        try {
            // Surrounding whitespace is ignored, so " 3 " gives 3. Zero or a negative number is
            // taken as is.
            this.numDocs = Integer.parseInt(numDocs.trim());
        } catch (Exception e) {
            LOGGER.warn("NumDocs not numeric: " + numDocs);
            this.numDocs = 1;
        }
    }

    public int getAuthCodeType() {
        return authCodeType;
    }

    public void setAuthCodeType(int authCodeType) {
        this.authCodeType = authCodeType;
    }

    public String getNonceToSign() {
        return nonceToSign;
    }

    public void setNonceToSign(String nonceToSign) {
        this.nonceToSign = nonceToSign;
    }

    public boolean isShowReferenceValue() {
        return showReferenceValue;
    }

    public void setShowReferenceValue(boolean showReferenceValue) {
        this.showReferenceValue = showReferenceValue;
    }
}
