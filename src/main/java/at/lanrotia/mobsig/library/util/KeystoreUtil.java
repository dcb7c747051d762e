package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.used.KeyStoreServiceException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods, based on the android keystore feature.
 * Please notify that we have to distinguish between RSA and ECDSA KeyTypes (API 23 and above).
 */
@SuppressWarnings({ "squid:S1192", "squid:S1448", "squid:S1540", "squid:S00107" })
public final class KeystoreUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreUtil.class);

	public static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

	public static final String MESSAGE_SIGNING_KEY = "MessageSigningKey";
	public static final String TEST_KEY = "TestKey";

	public static final String RSA_ECB_PKCS1PADDING = "RSA/ECB/PKCS1Padding"; // PKCS#1 v1.5 padding, weaker than OAEP
	public static final String RSA_OEAP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
	public static final String RSA_OEAP_256 = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	public static final String CSR_HEADER = "CERTIFICATE REQUEST";

	/** AuthDuration = 0 -> authenticate for every use of key. */
	private static final int AUTH_TIMEOUT = 0;

	/** AuthDuration = 0 before Android R with biometric and device pin -> authenticate for every use of key. */
	private static final int AUTH_TIMEOUT_BEFORE_R_BIOEMTRIC_AND_PIN = 0;

	/** AuthDuration = 10 (in seconds) -> authDevicePin key with time-based-authentication with short duration. */
	private static final int AUTH_TIMEOUT_FOR_BUGGY_DEVICES = 10;

	/** AuthDuration = -1 means the key can only be used once biometric authentication has been performed. */
	private static final int AUTH_TIMEOUT_BEFORE_R_BIOEMTRIC_ONLY = -1;

	// *** Size of Key for RSA.
	// Standard: 2048 bit
	private static final int KEY_LENGTH_RSA = 2048;

	/** Size of Key for ECDSA */
    private static final int KEY_LENGTH_ECDSA = 256;

	// Creates the RSA encryption key under alias "myKey" with no user authentication and SHA-256
	// only; failures are logged and reported as false.
	public static boolean generateMessageKey(Context context) {
		try {
			KeyPair keyPair = internal_generateKeyPair("myKey", context, KeyType.RSA, false, false, false, true, false, false);
			return keyPair != null;
		} catch (Exception e) {
			LOGGER.error("exception generateMessageKey", e);
		}

		return false;
	}

	// Creates an RSA signing key without user authentication; any exception is logged and yields
	// false.
	public static boolean generateMessageSigningKey(Context context) {
        try {
			KeyPair keyPair = internal_generateKeyPair(MESSAGE_SIGNING_KEY, context, KeyType.RSA, false, false, true, false, false, false);
			return keyPair != null;
		} catch (Exception e) {
			LOGGER.error("exception generateMessageKey", e);
		}

		return false;
    }

	/**
	 * Clear the keystore.
	 */
	public static void clear() {
		// Only the aliases listed here are deleted; other entries in the keystore stay.
		LOGGER.warn("DELETE ALL KEYS IN KEYSTORE");
		KeystoreUtil.deleteKeyPair("myKey");

		KeystoreUtil.deleteKeyPair(MESSAGE_SIGNING_KEY);

		KeystoreUtil.deleteKeyPair("SecondFactorKey");
		KeystoreUtil.deleteKeyPair("SecondFactorKey2");

		KeystoreUtil.deleteKeyPair(TEST_KEY);
        KeystoreUtil.deleteKeyPair("JsonHsaSignatureKey");
	}

	// Returns null when the alias is missing, the key cannot be loaded, or its algorithm is
	// neither EC nor RSA.
	public static KeyType getKeyType(String alias) {
		KeyType keyType = null;

		try {
			KeyStore mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			mKeyStore.load(null);
			PrivateKey prk = (PrivateKey) mKeyStore.getKey(alias, null);
			if (prk.getAlgorithm().equals("EC")) {
				keyType = KeyType.EC;
			} else if (prk.getAlgorithm().equals("RSA")) {
				keyType = KeyType.RSA;
			} else {
				LOGGER.error("Unsupported key algorithm" + prk.getAlgorithm());
			}
		} catch (Exception e) {
			LOGGER.error("exception KeyType", e);
		}

		return keyType;
	}

	/**
	 * Try to generate an EC key pair first, fall back to RSA if that fails.
	 * Exception if no kind of key can be generated.
	 *
	 * @param alias Name (alias) of key to generate.
	 * @return KeyPair on success.
	 * @throws KeyStoreServiceException if neither an EC nor an RSA key pair could be generated.
	 */
	public static KeyPair generateKeyPairRsaOrEcdsa(String alias, Context context,
			boolean userAuthBiometric, boolean userAuthDevicePin,
			boolean sign, boolean encrypt, boolean forceTimeBased) throws KeyStoreServiceException  {

		KeyPair keyPair = null;

		// try EC first
		try {
            // EC is tried first; any exception falls through to the RSA attempt instead of
            // propagating.
            keyPair = generateKeyPairWithSha512Retry(alias, context, KeyType.EC, userAuthBiometric, userAuthDevicePin, sign, encrypt, forceTimeBased);
		} catch (Exception e) {
			LOGGER.error("generateKeyPair(EC): error", e);
		}

		if (keyPair != null) {
			LOGGER.debug("generateKeyPair(EC): success");
		}

		// if first try failed: try RSA
		if (keyPair == null) {
			try {
                keyPair = generateKeyPairWithSha512Retry(alias, context, KeyType.RSA, userAuthBiometric, userAuthDevicePin, sign, encrypt, forceTimeBased);
			} catch (Exception e) {
				LOGGER.error("generateKeyPair(RSA): error", e);
			}
		}

		// if both tries failed: throw exception
		if (keyPair == null) {
			throw new KeyStoreServiceException("KeyType");
		}

		return keyPair;
	}

	// Tries with SHA-256 plus SHA-512 digests and, on any exception, regenerates once with SHA-256
	// only; an exception from the second attempt propagates.
	@SuppressWarnings("WeakerAccess")
	public static KeyPair generateKeyPairWithSha512Retry(String privateKeyAlias, Context context, KeyType keyType, boolean userAuthBiometric, boolean userAuthDevicePin, boolean sign, boolean encrypt, boolean forceTimeBased)
			throws KeyStoreServiceException {
		KeyPair keyPair = null;
		try {
			// use sha-512 if available
			final boolean use512 = true;
			keyPair = internal_generateKeyPair(privateKeyAlias, context, keyType, userAuthBiometric, userAuthDevicePin, sign, encrypt, use512, forceTimeBased);
		} catch (Exception e) {
			LOGGER.warn("keygen retry without sha512");
			final boolean use512 = false;
			keyPair = internal_generateKeyPair(privateKeyAlias, context, keyType, userAuthBiometric, userAuthDevicePin, sign, encrypt, use512, forceTimeBased);
		}

		return keyPair;
	}

	/**
	 * Generate RSA/ECDSA key pair with entry in AndroidKeyStore.
	 *
	 * @throws KeyStoreServiceException if the key pair generator cannot be set up.
	 */
	private static KeyPair internal_generateKeyPair(String privateKeyAlias, Context context, KeyType keyType, boolean userAuthBiometric, boolean userAuthDevicePin, boolean sign, boolean encrypt, boolean forceSha512, boolean forceTimeBased) throws KeyStoreServiceException {
		// Returns null, without throwing, when an EC key is requested for encryption; the old
		// entry under the alias has already been deleted by then.
		try {
			LOGGER.debug(String.format(Locale.GERMAN, "generateKeyPair: %s, %s", privateKeyAlias, keyType));

			// delete old entry with that name if present
			if (hasKeyForAlias(privateKeyAlias)) {
				LOGGER.info("delete old keypair for " + privateKeyAlias);
				deleteKeyPair(privateKeyAlias);
			}

			final boolean userAuth = userAuthBiometric || userAuthDevicePin;

			boolean internalUserAuthBiometric = userAuthBiometric;
			boolean internalUserAuthDevicePin = userAuthDevicePin;

			boolean internalUserAuth = userAuth; // internal flag, needed to turn off auth in test mode

			// Test mode overrides both authentication flags, so the key is created without any
			// user authentication.
			if (PreferenceData.getTestMode(context)) {
				LOGGER.warn("disable biometric user authentication for test mode");
				internalUserAuthBiometric = false;
				internalUserAuthDevicePin = false;
				internalUserAuth = false;
			}

			// The serial only fills the self-signed certificate the keystore creates for the key
			// pair.
			long serialNumber = m_Random.nextLong();
			LOGGER.info("serial = " + serialNumber);

            X500Principal x500Principal = new X500Principal("CN=" + privateKeyAlias + ", C=AT");

			// With neither sign nor encrypt set, purposes stays 0 and the key has no usable
			// purpose.
			int purposes = 0;
            if (sign) purposes = purposes | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY;
            if (encrypt) purposes = purposes | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT;

			KeyGenParameterSpec.Builder keyBuilderSpec = new KeyGenParameterSpec.Builder(privateKeyAlias, purposes);

			if (forceSha512) {
				keyBuilderSpec.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);
            } else {
                keyBuilderSpec.setDigests(KeyProperties.DIGEST_SHA256);
            }

            keyBuilderSpec.setCertificateNotBefore(DateUtil.getNotBefore())
				.setCertificateNotAfter(DateUtil.getNotAfter())
				.setCertificateSubject(x500Principal) //Certificate X500Name
				.setCertificateSerialNumber(BigInteger.valueOf(serialNumber)); //Random serial number

			if (KeyType.RSA == keyType) {
                keyBuilderSpec = keyBuilderSpec.setKeySize(KEY_LENGTH_RSA);
            } else if (KeyType.EC == keyType) {
                keyBuilderSpec = keyBuilderSpec.setKeySize(KEY_LENGTH_ECDSA);
            }

            // PKCS#1 and PSS paddings are only set for RSA signing keys; EC signing needs no
            // padding.
            if (sign && (KeyType.RSA == keyType)) {
				keyBuilderSpec = keyBuilderSpec.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS);
			}

			if (encrypt) {
				if (KeyType.EC == keyType) {
					LOGGER.warn("generateKeyPair with EC and encryption? -> not supported");
					return null;
                }

                // Both PKCS#1 and OAEP are allowed, so the key works with the RSA_ECB_PKCS1PADDING
                // and OAEP transformations defined above.
                keyBuilderSpec = keyBuilderSpec
                        .setRandomizedEncryptionRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC, KeyProperties.BLOCK_MODE_CTR, KeyProperties.BLOCK_MODE_ECB, KeyProperties.BLOCK_MODE_GCM);
			}

			if (internalUserAuth) {
				keyBuilderSpec = addUserAuthFlags(context, internalUserAuthBiometric, internalUserAuthDevicePin, forceTimeBased, keyBuilderSpec);
			} else {
                // These setters exist only from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // needs api28 -> check needed
                    keyBuilderSpec = keyBuilderSpec
                            .setUnlockedDeviceRequired(false)
                            .setUserPresenceRequired(false);
                }
				// needs api 23 -> no check needed
				keyBuilderSpec = keyBuilderSpec.setUserAuthenticationRequired(false);
			}

			// Hint: default ist setIsStrongBoxBacked false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				keyBuilderSpec = keyBuilderSpec
						.setUserConfirmationRequired(false);
			}

			// Any key type other than EC is generated as RSA.
			String keyTypeForKeyGen = (KeyType.EC == keyType)?"EC":"RSA";
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyTypeForKeyGen, KEYSTORE_PROVIDER);
			keyPairGenerator.initialize(keyBuilderSpec.build());
			return keyPairGenerator.generateKeyPair();
		} catch (NoSuchProviderException e) {
			LOGGER.error("generateKeyPair: error", e);
			throw new KeyStoreServiceException(e);
		} catch (InvalidAlgorithmParameterException e) {
			LOGGER.error("generateKeyPair: error", e);
			throw new KeyStoreServiceException(e);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("generateKeyPair: error", e);
			throw new KeyStoreServiceException(e);
		}
	}

	// Picks the validity duration: 10 seconds when forced or when the device needs time-based PIN
	// keys, -1 before R for biometric only, otherwise 0 for authentication on every use.
	private static KeyGenParameterSpec.Builder addUserAuthFlags(Context context, boolean userAuthBiometric, boolean userAuthDevicePin, boolean forceTimeBased, KeyGenParameterSpec.Builder keyBuilderSpec) {
        LOGGER.info(String.format(Locale.GERMAN, "userAuthBiometric=%b; userAuthDevicePin=%b", userAuthBiometric, userAuthDevicePin));

        keyBuilderSpec = keyBuilderSpec.setUserAuthenticationRequired(true);
        // On R and later the duration and the allowed authenticators are set together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            LOGGER.info("generateKeyPair Android vers >= R");
            // setUserAuthenticationParameters() needs api 30

            int authenticationType = 0;
            if (userAuthBiometric) authenticationType = authenticationType | KeyProperties.AUTH_BIOMETRIC_STRONG;
            if (userAuthDevicePin) authenticationType = authenticationType | KeyProperties.AUTH_DEVICE_CREDENTIAL;

            // forceTimeBased takes precedence over every other branch.
            if (forceTimeBased) {
                LOGGER.info("[force] generate key with time-based-authentication");
                keyBuilderSpec = keyBuilderSpec.setUserAuthenticationParameters(AUTH_TIMEOUT_FOR_BUGGY_DEVICES, authenticationType);
            } else if (userAuthDevicePin && DeviceRestrictions.needsTimeBasedKeyAuthWithDevicePin()) {
                LOGGER.info("generate key with time-based-authentication");
                keyBuilderSpec = keyBuilderSpec.setUserAuthenticationParameters(AUTH_TIMEOUT_FOR_BUGGY_DEVICES, authenticationType);
            } else {
                LOGGER.info("generate key with per-use-authentication");
                keyBuilderSpec = keyBuilderSpec.setUserAuthenticationParameters(AUTH_TIMEOUT, authenticationType); // per-use authentication
            }
        } else {
            LOGGER.info("generateKeyPair Android vers < R");
            if (forceTimeBased) {
                LOGGER.info("[force] generate key with time-based-authentication");
                keyBuilderSpec = keyBuilderSpec.setUserAuthenticationValidityDurationSeconds(AUTH_TIMEOUT_FOR_BUGGY_DEVICES);
            } else if (userAuthBiometric && (!userAuthDevicePin)) {
                // only biometric -> authenticate per use
                keyBuilderSpec = keyBuilderSpec.setUserAuthenticationValidityDurationSeconds(AUTH_TIMEOUT_BEFORE_R_BIOEMTRIC_ONLY);
            } else if (userAuthDevicePin && DeviceRestrictions.needsTimeBasedKeyAuthWithDevicePin()) {
                LOGGER.info("generate key with time-based-authentication");
                keyBuilderSpec = keyBuilderSpec.setUserAuthenticationValidityDurationSeconds(AUTH_TIMEOUT_FOR_BUGGY_DEVICES);
            } else {
                // either
                //  a) only devicePin and NO buggy device
                //  b) devicePin with biometric
                LOGGER.info("generate key with per-use-authentication");
                keyBuilderSpec = keyBuilderSpec.setUserAuthenticationValidityDurationSeconds(AUTH_TIMEOUT); // per-use authentication
            }
        }

        // Only biometric-only keys are invalidated when a new biometric is enrolled; keys with a
        // PIN fallback survive enrollment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (userAuthBiometric && !userAuthDevicePin) {
                // only biometrics
                keyBuilderSpec = keyBuilderSpec.setInvalidatedByBiometricEnrollment(true);
            } else {
                // biometrics and fallback (pin, pass, pat) OR only fallback (pin, pass, pat)
                keyBuilderSpec = keyBuilderSpec.setInvalidatedByBiometricEnrollment(false);
            }
        }
		return keyBuilderSpec;
	}

	private static final Random m_Random = new Random();

	// Reports whether the keystore may be used, based only on the app PIN preference and not on
	// whether any key exists.
	public static boolean hasKeyStore(Context context) {
		boolean hasKey;
		if (UserPreferences.isAppPinNeeded(context)) {
			LOGGER.debug("hasKeyStore UserPreferences.isAppPinNeeded()");
			hasKey = false;
		} else {
			hasKey = true;
		}

		LOGGER.debug("hasKeyStore returns " + hasKey);
		return hasKey;
	}

	/**
	 * Generates a signature for given data using a private key with given name in the AndroidKeyStore.
	 *
	 * @param privateKeyAlias Name (alias) of key to use.
	 * @param content Data to sign.
	 * @return Signature on success, null otherwise.
	 */
	public static byte[] signWithKey(String privateKeyAlias, byte[] content) {
		byte[] signature = null;
		try {
			KeyStore mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			mKeyStore.load(null);
			PrivateKey signingKey = (PrivateKey) mKeyStore.getKey(privateKeyAlias, null);
			signature = KeystoreUtil.sign(signingKey, content);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return signature;
	}

	/**
	 * Check if key is in secure hardware (secure element, tee).
	 *
	 * @param alias Name of key to check.
	 * @return True if key is in secure hardware, false otherwise.
	 */
	public static boolean isAliasHardwareBased(String alias) {
		boolean isSecure = false;
		try {
			KeyStore mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			mKeyStore.load(null);
			PrivateKey signingKey = (PrivateKey) mKeyStore.getKey(alias, null);
			KeyFactory factory = KeyFactory.getInstance(signingKey.getAlgorithm(), KEYSTORE_PROVIDER);

			KeyInfo keyInfo = factory.getKeySpec(signingKey, KeyInfo.class);

			isSecure = keyInfo.isInsideSecureHardware();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return isSecure;
	}

	// Returns null when no CSR can be built or PEM writing fails.
	public static String getCsrAsPem(String alias) {
		byte[] csrEncoded = KeystoreUtil.getCsr(alias);
		if (csrEncoded != null) {
			Writer writer = new StringWriter();
			try {
				PemWriter pemWrt = new PemWriter(writer);
				pemWrt.writeObject(new PemObject(CSR_HEADER, csrEncoded));
				pemWrt.flush();
				pemWrt.close();
				return writer.toString();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Check if a secure hardware (eg. secure element) is present and can be used for key material.
	 *
	 * Generates a RSA key and check secure storage state.
	 *
	 * @param context Android context for interaction with the keystore api.
	 * @return True if secure element is present, false otherwise.
	 */
	public static boolean hasSecureHardware(Context context) {
		boolean hasSecureHardware = false;

		try {
			// generate test key with for secure hardware availability detection
			boolean userAuthBiometric = true;
			boolean userAuthDevicePin = true;
			boolean signingKey = true;
			boolean encryptionKey = false;
			// Test mode disables authentication here too, but hardware placement is still
			// reported.
			KeyPair testKeyPair = internal_generateKeyPair(KeystoreUtil.TEST_KEY, context, KeyType.RSA, userAuthBiometric, userAuthDevicePin, signingKey, encryptionKey, false, false);

			if (testKeyPair == null) {
				LOGGER.debug("KeyPair is null");
				hasSecureHardware = false;
			} else {
				PrivateKey privateKey = testKeyPair.getPrivate();
				if (privateKey != null) {
					hasSecureHardware = insideSecureHardWare(privateKey);
				} else {
					LOGGER.debug("private key is null");
					hasSecureHardware = false;
				}
			}

			// remove test key from keystore
			KeystoreUtil.deleteKeyPair(KeystoreUtil.TEST_KEY);
		} catch (Exception e) {
            LOGGER.debug("Exception", e);
		}

		LOGGER.debug("Has secure hardware = " + hasSecureHardware);
		return hasSecureHardware;
	}

	/**
	 * Check if private key is in secure hardware (e.g. secure element, trusted execution environment).
	 *
	 * @param privateKey The key to check.
	 * @return True if hardware based, false otherwise.
	 */
	public static boolean insideSecureHardWare(PrivateKey privateKey) {
		boolean isInSecureHardware = false;
		try {
			KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), KEYSTORE_PROVIDER);

			KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);

			isInSecureHardware = keyInfo.isInsideSecureHardware();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return isInSecureHardware;
	}

	/**
	 * Check if entry with given name present in keystore
	 *
	 * @param alias Name (alias) of key to look for
	 * @return True if entry exists, false otherwise
	 */
	public static boolean hasKeyForAlias(String alias) {
		boolean hasAlias = false;
		try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			keyStore.load(null, null);
			hasAlias = keyStore.containsAlias(alias);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return hasAlias;
	}

	/**
	 * Remove entry with given name from keystore
	 *
	 * @param alias Name of the entry to delete
	 */
	public static void deleteKeyPair(String alias) {
		try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
			ks.load(null, null);
			ks.deleteEntry(alias);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Generates a signature for given data using given private key.
	 * Signature algorithm is derived from key type.
	 *
	 * @param privateKey Private key to be used for data signature.
	 * @param content Data that should be signed.
	 * @return Signature on success, null otherwise.
	 */
	public static byte[] sign(PrivateKey privateKey, byte[] content) {
		byte[] signature = null;
		try {
			final Signature signatureInstance;

			// Returns null for algorithms other than EC and RSA.
			if (privateKey.getAlgorithm().equals("EC")) {
                signatureInstance = Signature.getInstance("SHA256withECDSA");
			} else if (privateKey.getAlgorithm().equals("RSA")) {
                signatureInstance = Signature.getInstance("SHA256withRSA");
			} else {
                LOGGER.error("Unsupported key algorithm" + privateKey.getAlgorithm());
                signatureInstance = null;
            }

            if (signatureInstance != null) {
                signatureInstance.initSign(privateKey);
                signatureInstance.update(content);
                signature = signatureInstance.sign();
            }
        } catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return signature;
	}

	// Returns null if the alias has no certificate or CSR generation fails.
	private static byte[] getCsr(String keyAlias) {
		PrivateKey privateKey = null;
		PublicKey publicKey = null;
		PKCS10CertificationRequest csr = null;
		try {
			KeyStore mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			mKeyStore.load(null);
			privateKey = (PrivateKey) mKeyStore.getKey(keyAlias, null);
			Certificate cert = mKeyStore.getCertificate(keyAlias);
			publicKey = cert.getPublicKey();
			// The empty subject is passed on to CsrUtil unchanged.
			csr = CsrUtil.generateCSR(privateKey, publicKey, "");
			return (csr != null) ? csr.getEncoded() : null;

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	// A missing alias is only logged; lookup continues and ends with null.
	private static PrivateKey loadPrivateKey(String keyAlias) {
		PrivateKey privateKey = null;
		try {
			KeyStore mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			mKeyStore.load(null);
			if (!mKeyStore.containsAlias(keyAlias)) {
				LOGGER.error("alias " + keyAlias + " not found in keystore");
			}
			privateKey = (PrivateKey) mKeyStore.getKey(keyAlias, null);
			// Falls back to reading the full entry when getKey returns null, accepting only
			// PrivateKeyEntry.
			if (privateKey == null) {
				{
					KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
					keyStore.load(null);
					KeyStore.Entry keyEntry = keyStore.getEntry(keyAlias, null);
					if (keyEntry == null) {
						LOGGER.error("loadPrivateKey - " + keyAlias + " - not found");
						return null;
					}

					if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
						LOGGER.error("loadPrivateKey - " + keyAlias + " - Not an instance of a PrivateKeyEntry");
						return null;
					}

					privateKey = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return privateKey;
	}

	public static byte[] decryptWithKeystore(String keyAlias, byte[] encryptedData) {
		return decryptWithKeystore(keyAlias, encryptedData, RSA_ECB_PKCS1PADDING);
	}

	public static byte[] decryptWithKeystore(String keyAlias, byte[] encryptedData, String algorithm) {
        byte[] decryptedData = null;
		try {
			// Null or empty input returns null without touching the keystore.
			if (encryptedData != null && encryptedData.length > 0) {
                PrivateKey privateKey = loadPrivateKey(keyAlias);
                if (privateKey == null) {
                    LOGGER.error("decryptWithKeystore private key is null");
					return null;
				}
				Cipher cipher = Cipher.getInstance(algorithm);
				// On UserNotAuthenticatedException the same init is tried once more; a second
				// failure is caught below and yields null.
				try {
					cipher.init(Cipher.DECRYPT_MODE, privateKey);
				} catch (UserNotAuthenticatedException uae) {
					cipher.init(Cipher.DECRYPT_MODE, privateKey);
				}
				decryptedData = cipher.doFinal(encryptedData);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return decryptedData;
	}

	public static byte[] encryptWithKeystore(String keyAlias, byte[] data) {
        return encryptWithKeystore(keyAlias, data, RSA_ECB_PKCS1PADDING);
	}

	public static byte[] encryptWithKeystore(String keyAlias, byte[] data, String algorithm) {
		byte[] encryptedData = null;
		try {
			// Null or empty input returns null.
			if (data != null && data.length > 0) {
                // Encryption uses only the public key from the certificate, so it needs no user
                // authentication.
                PublicKey publicKeyA = loadCertificate(keyAlias);
				Cipher cipher = Cipher.getInstance(algorithm);
                cipher.init(Cipher.ENCRYPT_MODE, publicKeyA);
				encryptedData = cipher.doFinal(data);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return encryptedData;
	}

	// Falls back to the PrivateKeyEntry certificate when getCertificate returns null; a missing
	// alias is only logged.
	private static PublicKey loadCertificate(String keyAlias) {
        PublicKey publicKey = null;
		try {
			KeyStore mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			mKeyStore.load(null);
            if (!mKeyStore.containsAlias(keyAlias)) {
                LOGGER.error("alias " + keyAlias + " not found in keystore");
            }
            Certificate certificate = mKeyStore.getCertificate(keyAlias);
			if (certificate == null) {
				KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
				keyStore.load(null);
				KeyStore.Entry keyEntry = keyStore.getEntry(keyAlias, null);
				if (keyEntry == null) {
					LOGGER.error("loadCertificate - " + keyAlias + " - not found");
                    return null;
				}

				if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
					LOGGER.error("loadCertificate - " + keyAlias + " - Not an instance of a PrivateKeyEntry");
					return null;
				}

                certificate = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate();
			}
            publicKey = certificate.getPublicKey();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return publicKey;
	}

	/**
	 * Get the private key object for key with given name (alias).
	 *
	 * @param alias Name of the key.
	 * @return PrivateKey object on success, null otherwise.
	 */
	public static PrivateKey getPrivateKey(String alias) {
		PrivateKey privateKey = null;

		try {
			KeyStore mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			mKeyStore.load(null);
			if (!mKeyStore.containsAlias(alias)) {
				LOGGER.error("alias " + alias + " not found in keystore");
				return null;
			}

			privateKey = (PrivateKey) mKeyStore.getKey(alias, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return privateKey;
	}

	/**
	 * Get the public key object for key with given name (alias).
	 *
	 * @param alias Name of the key.
	 * @return PublicKey object on success, null otherwise.
	 */
	public static PublicKey getPublicKey(String alias) {
		PublicKey publicKey = null;
		try {
			KeyStore mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			mKeyStore.load(null);
			if (!mKeyStore.containsAlias(alias)) {
				LOGGER.error("alias " + alias + " not found in keystore");
				return null;
			}

			// the public key of a key pair entry is only available through its certificate
			Certificate certificate = mKeyStore.getCertificate(alias);
			if (certificate != null) {
				publicKey = certificate.getPublicKey();
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return publicKey;
	}

	/**
	 * Get key spec for given alias.
	 *
	 * @param keyAlias Name of key to get specs for.
	 * @return KeyInfo on success, null otherwise.
	 */
	public static KeyInfo getKeySpec(String keyAlias) {
		KeyInfo keyInfo = null;

		try {
			PrivateKey privateKey = getPrivateKey(keyAlias);
			if (privateKey == null) {
				return null;
			}

			keyInfo = getKeySpec(privateKey);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return keyInfo;
	}

	/**
	 * Get key spec for given private key.
	 *
	 * @param privateKey Private key to get specs for.
	 * @return KeyInfo on success, null otherwise.
	 */
	public static KeyInfo getKeySpec(PrivateKey privateKey) {
		if (privateKey == null) {
			return null;
		}

		KeyInfo keyInfo = null;
		try {
			KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), KEYSTORE_PROVIDER);
			keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return keyInfo;
	}
}
