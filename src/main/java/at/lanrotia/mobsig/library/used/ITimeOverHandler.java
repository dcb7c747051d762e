/*
 * Notified by ProgressBarCountdownTimer when its countdown reaches zero.
 */
package at.lanrotia.mobsig.library.used;

public interface ITimeOverHandler {
    void timeOver();
}
