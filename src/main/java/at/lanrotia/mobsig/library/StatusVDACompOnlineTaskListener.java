package at.lanrotia.mobsig.library;

/**
 * Resultlistener to receive a server response from StatusVDACompOnlineTask
 *
 */
public interface StatusVDACompOnlineTaskListener {
    /**
     * Handles a server result.
     *
     * @param vdaCompStatus received verification data authority status.
     */
    void vdaCompStatusReceived(int vdaCompStatus);
}
