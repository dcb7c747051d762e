/*
 * Static checks on an Android keystore KeyInfo: whether a key needs user authentication, may sign,
 * accepts the device credential, or must be authenticated for each use. A null KeyInfo makes every
 * check return false. The PrivateKey overload first resolves KeyInfo through
 * KeystoreUtil.getKeySpec.
 */
package at.lanrotia.mobsig.library.util;

import android.os.Build;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.PrivateKey;

public final class KeyInfoUtil {
    public static boolean hasPurposeSign(final KeyInfo keyInfo) {
        if (null == keyInfo) return false;
        if (!keyInfo.isUserAuthenticationRequired()) return false;

        // Bit mask test, so extra purposes such as verify don't matter.
        return KeyProperties.PURPOSE_SIGN == (keyInfo.getPurposes() & KeyProperties.PURPOSE_SIGN);
    }

    public static boolean authBiometrics(final KeyInfo keyInfo) {
        if (null == keyInfo) return false;
        if(keyInfo.isUserAuthenticationRequired()) {
            return true;
        }
        return false;
    }
    public static boolean authDevicePin(final KeyInfo keyInfo) {
        if(null == keyInfo) return false;
        if(!keyInfo.isUserAuthenticationRequired()) return false;

        // Before API 30 the authentication type is unavailable, so the validity duration decides:
        // 0 or positive counts as device credential, -1 does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return KeyProperties.AUTH_DEVICE_CREDENTIAL == (keyInfo.getUserAuthenticationType() & KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            final int timeout = keyInfo.getUserAuthenticationValidityDurationSeconds();
            if (0 == timeout) {
                return true;
            } else if (-1 == timeout) {
                return false;
            } else {
                return timeout > 0;
            }
        }
    }

    public static boolean isAuthenticatePerUseKey(final PrivateKey privateKey) {
        if (null == privateKey) return false;

        KeyInfo keyInfo = KeystoreUtil.getKeySpec(privateKey);
        if (null == keyInfo) return false;

        return isAuthenticatePerUseKey(keyInfo);
    }

    public static boolean isAuthenticatePerUseKey(final KeyInfo keyInfo) {
        if(null == keyInfo) return false;
        if(!keyInfo.isUserAuthenticationRequired()) return false;

        final int timeout = keyInfo.getUserAuthenticationValidityDurationSeconds();
        // Both 0 and -1 mean authenticate per use; 10 means one authentication lasts ten seconds,
        // giving false.
        if (timeout <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private KeyInfoUtil() {
        super();
    }
}
