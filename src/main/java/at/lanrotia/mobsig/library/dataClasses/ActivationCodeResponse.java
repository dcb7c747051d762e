/*
 * Carries a server reply with an activation code and its validity in seconds, alongside the newAES
 * value inherited from KeyResponse.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class ActivationCodeResponse extends KeyResponse {
    private String activationCode;
    private int secondsValid = 0;

    public ActivationCodeResponse() {

    }

    public ActivationCodeResponse(String data, String activationCode, String secondsValid) {
        this.newAES = data;
        this.activationCode = activationCode;
        // Integer.parseInt turns "300" into 300 and throws NumberFormatException for null or
        // non-numeric text.
        this.secondsValid = Integer.parseInt(secondsValid);
    }

    public String getActivationCode() {
        return activationCode;
    }

    public int getSecondsValid() {
        return secondsValid;
    }
}
