/*
 * Reports the status of a password reset. It adds a numeric status, a locked-until text, a
 * session, an electronic-delivery number, a reset-code text and a first-factor id to the
 * SL2Response fields. The numeric values are parsed from text by their setters, and the rest are
 * stored as given.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetStatusResponse extends SL2Response {
    /**
     * Stays 0 until setPwdResetStatus is called.
     */
    private int m_status;
    private String m_lockedUntil = null;
    private String m_Session = null;
    private int m_ElectronicDelivery = 0;
    private String m_ResetCodeDT = null;
    private String m_FirstFactorId = null;

    public PwdResetStatusResponse(boolean successful) {
        this.successful = successful;
    }

    public PwdResetStatusResponse(boolean successful, Status status) {
        this.successful = successful;
        this.status = status;
    }

    /**
     * Has no null or empty check, unlike setElectronicDelivery. Null, "" or non-numeric text
     * throws NumberFormatException.
     */
    public void setPwdResetStatus(String value) {
        m_status = Integer.parseInt(value);
    }

    /**
     * Null or "" gives 0, and "2" gives 2. Non-numeric text throws NumberFormatException.
     */
    public void setElectronicDelivery(String value) {
        if (value != null && !value.isEmpty())
        {
            m_ElectronicDelivery =  Integer.parseInt(value);
        }
        else
        {
            m_ElectronicDelivery = 0;
        }
    }

    public int getElectronicDelivery() {
        return m_ElectronicDelivery;
    }
    public String getFirstFactorId() { return m_FirstFactorId; }
    public String getLockedUntil() { return m_lockedUntil; }
    public int getPwdResetStatus() { return m_status; }
    public String getResetCodeDT() { return m_ResetCodeDT; }
    public String getSession() { return m_Session; }


    public void setFirstFactorId(String m_FirstFactorId) {
        this.m_FirstFactorId = m_FirstFactorId;
    }

    public void setLockedUntil(String m_lockedUntil) {
        this.m_lockedUntil = m_lockedUntil;
    }

    public void setResetCodeDT(String m_ResetCodeDT) {
        this.m_ResetCodeDT = m_ResetCodeDT;
    }

    public void setSession(String m_Session) {
        this.m_Session = m_Session;
    }
}
