/*
 * Single-method callback through which a caller is handed an AppInfoResponse.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;

public interface ListAppTokenTaskCallback {
    void appTokenReceived(AppInfoResponse resp);
}
