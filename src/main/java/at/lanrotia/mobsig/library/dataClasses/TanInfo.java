package at.lanrotia.mobsig.library.dataClasses;

/**
 * One row of the TAN list: the already formatted reference value label, the identification URL,
 * the validity end (as sent by the server) and the number of documents.
 */
public class TanInfo {

    private final String referenceValue;
    private final String identificationURL;
    private final String validTo;
    private final int numberOfDocuments;

    /**
     * All fields are final and set only here. Nothing is checked, so null strings and any document
     * count are kept as given.
     */
    public TanInfo(String referenceValue, String identificationURL, String validTo, int numberOfDocuments) {
        this.referenceValue = referenceValue;
        this.identificationURL = identificationURL;
        this.validTo = validTo;
        this.numberOfDocuments = numberOfDocuments;
    }

    public String getReferenceValue() {
        return referenceValue;
    }

    public String getIdentificationURL() {
        return identificationURL;
    }

    public String getValidTo() {
        return validTo;
    }

    public int getNumberOfDocuments() {
        return numberOfDocuments;
    }
}
