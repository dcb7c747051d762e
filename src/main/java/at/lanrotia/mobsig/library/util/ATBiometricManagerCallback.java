package at.lanrotia.mobsig.library.util;

import java.security.Signature;

/**
 * Interface for biometric signing.
 */

public interface ATBiometricManagerCallback {

    /**
     * Called when the biometric authentication succeeded.
     * @param result the unlocked signature.
     */
    public void onATBiometricManagerSucceeded(Signature result);

    /**
     * Called when the biometric authentication failed or was canceled.
     */
    public void onATBiometricManagerError(ATBiometricError error, String message);

}
