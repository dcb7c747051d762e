/*
 * Reports the final step of a password reset. It holds the successful flag and Status inherited
 * from SL2Response, plus a reset state number and a state-issue flag parsed from text.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetFinishedResponse extends SL2Response {
    private int m_PwdResetState = -1;
    private boolean m_StateIssue = false;

    public PwdResetFinishedResponse(boolean successful) {
        this.successful = successful;
    }

    public PwdResetFinishedResponse(boolean successful, Status status) {
        this.successful = successful;
        this.status = status;
    }

    /**
     * Resets to -1 first, so null or "" gives -1 and "3" gives 3. Non-numeric text throws
     * NumberFormatException, and the state is then left at -1.
     */
    public void setPwdResetStatus(String value) {
        m_PwdResetState = -1;
        if (value != null && !value.isEmpty())
        {
            m_PwdResetState = Integer.parseInt(value);
        }
    }

    /**
     * Only a value that parses to 1 sets the flag. "0" or "2" leave it false, and non-numeric text
     * throws.
     */
    public void setStateIssue(String value) {
        m_StateIssue = false;
        if (value != null && !value.isEmpty())
        {
            if (1 ==  Integer.parseInt(value))
                m_StateIssue = true;
        }
    }

    public int getPwdResetStatus() {
        return m_PwdResetState;
    }

    public boolean getStateIssue() { return m_StateIssue; }
}
