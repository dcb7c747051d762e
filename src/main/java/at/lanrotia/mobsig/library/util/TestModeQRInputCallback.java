/*
 * Callback contract with two outcomes: an error notice carrying no data and a success notice
 * carrying a message string.
 */
package at.lanrotia.mobsig.library.util;

public interface TestModeQRInputCallback {

    void onTestModeQRError();

    void onTestModeQRSucceeded(String msg);

}
