/*
 * Callback that UpgradeFromQRTask invokes on the main thread with its response.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;

public interface UpgradeFromQRTaskListener {
    void upgradeFromQrFinished(BasicResponse response);
}
