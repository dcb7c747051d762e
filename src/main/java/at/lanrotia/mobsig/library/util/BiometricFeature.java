/*
 * The kind of biometric hardware reported by ATBiometricManager.getBiometricFeature, with UNKNOWN
 * when none is found.
 */
package at.lanrotia.mobsig.library.util;

public enum BiometricFeature {
    IRIS_SCAN,
    FACE_UNLOCK,
    FINGERPRINT,
    UNKNOWN
}
