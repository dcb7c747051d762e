/*
 * Extends SL2Response with a SignatorData value that stays null until setSignatorData is called.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class SL2SignerInfoResponse extends SL2Response {

    public SignatorData getSignatorData() {
        return signatorData;
    }

    public void setSignatorData(SignatorData signatorData) {
        this.signatorData = signatorData;
    }

    private SignatorData signatorData;
}
