/*
 * Keeps app-wide session state in one shared instance: session id, an activation code with its
 * expiry time, a list of TAN entries and the user secret. The user secret is the key material that
 * encrypt and decrypt pass to CryptoLoader. clear resets the session values, while the user secret
 * is replaced only through setUserSecret or deleteUserSecret.
 */
package at.lanrotia.mobsig.library.preferences;

import android.content.Context;

import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.util.CryptoLoader;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppData {
	private static final Logger LOGGER = LoggerFactory.getLogger(AppData.class);

    /**
     * The holder class creates the single instance the first time getInstance touches it, and the
     * JVM's class initialization makes that happen once.
     */
    private static final class InstanceHolder {
        static final AppData INSTANCE = new AppData();
    }

    private final List<TANData> mTanData = new ArrayList<>();

    private String mSessionId = "";
    private String mActivationCode = null;
    private long mActivationCodeValidity = 0;

    private byte[] mUserSecret = null;

    public static AppData getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The user secret is not reset here, so encrypt and decrypt keep working after a clear until
     * deleteUserSecret is called.
     */
    public void clear()
    {
    	LOGGER.warn("CLEAR AppData");
    	
	    mSessionId = "";
	    mTanData.clear();
	    mActivationCodeValidity = 0;
	    mActivationCode = null;
    }

    private AppData() {}

    public void setActivationCodeValidity(int mfplusActivationCodeDuration)
    {
        // Stores an absolute deadline in epoch milliseconds; a duration of 300 gives now plus
        // 300000. The 1000L makes the multiplication long, so large second counts do not overflow
        // int.
        mActivationCodeValidity = System.currentTimeMillis() + mfplusActivationCodeDuration * 1000L;
    }

    public void setTanData(final List<TANData> tans)
    {
        // The list is cleared first, so passing null leaves it empty rather than unchanged.
        mTanData.clear();

        if (tans != null) {
            mTanData.addAll(tans);
        }
    }

    public void setUserSecret(final byte[] userSecret)
    {
    	// A null or empty secret is only logged; it is still stored, with the same effect as
    	// deleteUserSecret.
    	if (userSecret == null || userSecret.length <= 0) {
            LOGGER.warn("setUserSecret = null - that's deleteUserSecret");
        }

    	mUserSecret = userSecret;
    }

    public void deleteUserSecret()
    {
	    LOGGER.warn("deleteUserSecret");
	    mUserSecret = null;
    }

    public String encrypt(final Context context, final String plainText)
    {
        // The input text must be base64; its decoded bytes, not the text itself, are what
        // CryptoLoader encrypts with the current user secret.
        final byte[] input = Base64.decode(plainText);

        return CryptoLoader.encrypt(input, mUserSecret, context);
    }

    public String decrypt(final Context context, final String cipherText)
    {
        final byte[] input = Base64.decode(cipherText);

        return CryptoLoader.decrypt(input, mUserSecret, context);
    }

    // getter
    public String getActivationCode() {
        return mActivationCode;
    }

    public long getActivationCodeValidity() {
        return mActivationCodeValidity;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Returns the internal list itself, so changes by the caller alter the stored TAN data.
     */
    public List<TANData> getTanData() {
        return mTanData;
    }

	// setter
	public void setActivationCode(final String activationCode) {
		this.mActivationCode = activationCode;
	}

	public void setSessionId(final String sessionId) {
		this.mSessionId = sessionId;
	}
}
