/*
 * Holds a status result in one of three shapes. The first is an error carrying the raw server text
 * as its message, and the second is a bare Status. The third is a success that keeps an AES string
 * and reads four yes/no flags from the root attributes of an XML reply. isOK() compares status to
 * Status.OK, and any field a shape does not set keeps its default of null or false.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class RegStatusData {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(RegStatusData.class);

    public Status status = Status.OK;
    private String errorMessage;
    private String newAES = null;
    private boolean isInActivation = false;
    private boolean isFinishedApp = false;
    private boolean isEidReg = false;
    private boolean hasActivationCode = false;

    /**
     * Text passed alone is treated as an error message, so status becomes ERROR_WITH_USER_MESSAGE
     * and isOK() returns false.
     */
    public RegStatusData(String serverResponse) {
        this.status = Status.ERROR_WITH_USER_MESSAGE;
        this.errorMessage = serverResponse;
    }

    public RegStatusData(Status status) {
        this.status = status;
    }

    /**
     * The flags are reset to false first, so an attribute other than exactly "1" leaves its flag
     * off; for example isEidReg="1" turns isEidReg on, while "true" or "0" keep it off.
     */
    public RegStatusData(String aes, String xmlSuccess) {
        this.status = Status.OK;
        this.newAES = aes;
        this.isInActivation = false;
        this.isFinishedApp = false;
        this.isEidReg = false;
        this.hasActivationCode = false;

        try {
            Document doc = XMLUtil.getDocument(xmlSuccess);
            String inActivation = doc.getDocumentElement().getAttribute("isInActivation");
            if (inActivation != null) {
                this.isInActivation = inActivation.equals("1");
            }
            String finishedApp = doc.getDocumentElement().getAttribute("isFinishedApp");
            if (finishedApp != null) {
                this.isFinishedApp = finishedApp.equals("1");
            }
            String eidReg = doc.getDocumentElement().getAttribute("isEidReg");
            if (eidReg != null) {
                this.isEidReg = eidReg.equals("1");
            }
            String activation = doc.getDocumentElement().getAttribute("hasActivationCode");
            if (activation != null) {
                this.hasActivationCode = activation.equals("1");
            }
        } catch (Exception e) {
            // A parse failure is only logged: status stays OK, newAES is kept, and any flag read
            // before the failure keeps its value.
            LOGGER.error("exception parsing RegStatusData ", e);
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isOK() {
        return Status.OK == this.status;
    }

    public String getNewAES() {
        return newAES;
    }

    public boolean hasActivationCode() {
        return hasActivationCode;
    }

    public boolean isEidReg() {
        return isEidReg;
    }

    public boolean isFinishedApp() {
        return isFinishedApp;
    }

    public boolean isInActivation() {
        return isInActivation;
    }
}
