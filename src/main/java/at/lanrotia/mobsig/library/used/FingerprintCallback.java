/*
 * Receives the CryptoObject from a successful fingerprint authentication, or a cancellation.
 */
package at.lanrotia.mobsig.library.used;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintCallback {

    void fingerprintSuccessful(FingerprintManager.CryptoObject crypto);
    void fingerprintCanceled();

}
