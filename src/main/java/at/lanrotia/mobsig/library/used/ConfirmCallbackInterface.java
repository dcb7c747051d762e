/*
 * Callback that receives the notification id a ConfirmCallbackListener was built with.
 */
package at.lanrotia.mobsig.library.used;

public interface ConfirmCallbackInterface {

    void confirm(int notificationId);

}
