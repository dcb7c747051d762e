/*
 * Extends SL2Response with a command string; the implicit super() runs Init first, so only the
 * success flag differs from the defaults.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class SL2CommandResponse extends SL2Response {

    private String command;

    public SL2CommandResponse(boolean successful) {
        this.successful = successful;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
