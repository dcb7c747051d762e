/*
 * Receives the RegStatusData from RegStatusTask, never null when sent from there.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.RegStatusData;

public interface RegStatusTaskCallback {
    void regStatusFinished(RegStatusData regStatusData);
}
