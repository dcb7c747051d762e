/*
 * Tracks how much time has passed in a session, through a single shared instance reached via
 * Instance(), to decide whether an ID-document page should be skipped. startTime must run first:
 * it records the start timestamp and clears the skipped and aborted flags, and every
 * remaining-time method measures from it. The timeout and the two thresholds are in seconds and
 * can be changed through the setters.
 */
package at.lanrotia.mobsig.library.preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTimer { 

    private static SessionTimer m_instance = new SessionTimer();

    private int m_SessionTimeout;

    public int getSessionTimeout() {
        return m_SessionTimeout;
    }

    private int m_RemainingTimeToSkipIdScreen;
    private int m_RemainingTimeToAbortIdScreen;
    private boolean  m_IdScreenSkipped;
    private boolean  m_IdScreenAborted;
    private long     m_StartTime;
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionTimer.class);

    private SessionTimer() {
        // Defaults in seconds are a 300 s session, a 120 s skip threshold and a 45 s abort
        // threshold.
        m_SessionTimeout = 300; //5 Mins
        m_RemainingTimeToSkipIdScreen = 120;
        m_RemainingTimeToAbortIdScreen = 45;
        m_IdScreenSkipped = false;
        m_IdScreenAborted = false;
        m_StartTime = 0;
    }

    public void startTime() {
        m_StartTime = System.currentTimeMillis();
        m_IdScreenSkipped = false;
        m_IdScreenAborted = false;
    }

    public int getTimeSinceStart() {
        // Casts the elapsed milliseconds to int before dividing, giving whole seconds; for
        // example, 90500 ms gives 90.
        return (int)(System.currentTimeMillis() - m_StartTime) / 1000;
    }

    /**
     * Becomes negative once the timeout has passed.
     */
    public int getRemainingTimeInSession() {
        int timeSinceStart = getTimeSinceStart();
        return getSessionTimeout() - timeSinceStart;
    }

    /**
     * Returns true when the remaining time is below either threshold. With the defaults and a
     * start 200 s ago, 300 - 200 = 100 is below 120, so the page is skipped; a start 150 s ago
     * leaves 150 and returns false.
     */
    public boolean shouldSkipIdPage() {
        Integer remainingTime = getRemainingTimeInSession();
        LOGGER.info("time remaining " + remainingTime.toString() + " sec");
        if(remainingTime < getRemainingTimeToSkipIdScreen()) {
            LOGGER.info("skip doc number page (1)");
            return true;
        }
        if(remainingTime < getRemainingTimeToAbortIdScreen()) {
            LOGGER.info("skip doc number page (2)");
            return true;
        }
        return false;
    }

    public static SessionTimer Instance()
    {        
        return m_instance;
    }

    public boolean getIdScreenAborted() {
        return m_IdScreenAborted;
    }

    public boolean getIdScreenSkipped() {
        return m_IdScreenSkipped;
    }

    public int getRemainingTimeToAbortIdScreen() {
        return m_RemainingTimeToAbortIdScreen;
    }

    public int getRemainingTimeToSkipIdScreen() {
        return m_RemainingTimeToSkipIdScreen;
    }
    
    public void setIdScreenAborted() {
        m_IdScreenAborted = true;
    }

    public void setIdScreenSkipped() {
        m_IdScreenSkipped = true;
    }

    public void setRemainingTimeToAbortIdScreen(final int m_RemainingTimeToAbortIdScreen) {
        this.m_RemainingTimeToAbortIdScreen = m_RemainingTimeToAbortIdScreen;
    }

    public void setRemainingTimeToSkipIdScreen(final int m_RemainingTimeToSkipIdScreen) {
        this.m_RemainingTimeToSkipIdScreen = m_RemainingTimeToSkipIdScreen;
    }

    public void setSessionTimeout(final int m_SessionTimeout) {
        this.m_SessionTimeout = m_SessionTimeout;
    }
}
