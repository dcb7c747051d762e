/*
 * Client-side calls to a signature server, all static. Each public method builds a form-encoded
 * message with MessageUtil, picks a URL from SignatureServerConfig by server name, and posts it
 * through the shared LanroTiaClient instance. It then maps the transport flags and the reply onto
 * a status or response object. Most replies are parsed into an EncryptedServerResponse and
 * decrypted with the current AES key. Many of them carry a replacement key that saveNewAesKey
 * writes to PreferenceData, so later calls must use that new stored key. Registration chains step
 * 0, step 1 and one step 2 variant, each feeding the next.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.ActivationCodeResponse;
import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;
import at.lanrotia.mobsig.library.dataClasses.KeyResponse;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.QuerySigningMethodResponse;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.dataClasses.StatisticResponse;
import at.lanrotia.mobsig.library.dataClasses.Step1Data;
import at.lanrotia.mobsig.library.dataClasses.Step2Data;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every member is static and the private constructor prevents instances. Apart from the logger,
 * the state these methods share lives outside the class: in PreferenceData (app token, stored AES
 * key, push and Firebase ids, signing-key flag) and in the LanroTiaClient singleton.
 */
public final class ComUtil {

    private ComUtil() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ComUtil.class);

    /**
     * Reads the app token and stored AES key from preferences and sends both encoded CSRs in one
     * message. Returns true only when the reply is OK, its payload is neither failure nor empty,
     * and the decrypted content yields a new key that saveNewAesKey stores. Invalid signature,
     * network error and an unparsable key all give false, so the return value cannot tell these
     * causes apart.
     */
    public static boolean setMessageKeys(String serverName, String apiKey, Context context,
        String encodedVerifyKeyCSR, String encodedEncKeyCSR) {
        // The key read here is the one the reply is decrypted with, so it must be read before the
        // call replaces it in preferences.
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("addMessageKeys with appToken=" + appToken);
        boolean result = false;

        String data = MessageUtil.generateSetMessageKeys(apiKey, context, appToken, aesKey, encodedVerifyKeyCSR, encodedEncKeyCSR);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, data);
        // Only this branch can change result. The invalid-signature and network-error branches
        // just log, and a response matching none of the three checks falls through; all of these
        // end in false.
        if (serverResponse.isOk()) {
            String responseString = serverResponse.getResponse();

            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(responseString);
            if (esr.hasFailure() || esr.isEmpty()) {
                LOGGER.error("esr.hasFailure() || esr.isEmpty()");
            } else {
                // The variable is reused: first it holds the decrypted XML, then the key parsed
                // from it. If parseAesKey returns null, saveNewAesKey reports FAILURE without
                // writing, and result stays false.
                aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                aesKey = XMLUtil.parseAesKey(aesKey);
                result = saveNewAesKey(context, aesKey) == Status.OK;
                LOGGER.debug("updatePushID parsed data successful");
            }
        } else if (serverResponse.hasInvalidSignature()) {
            LOGGER.error("ServerResponseStatus.INVALID_SIGNATURE");
        } else if (serverResponse.hasNetworkError()) {
            LOGGER.error("ServerResponseStatus.NETWORK_ERROR");
        }
        return result;
    }

    /**
     * The app token and session key come from the arguments, and nothing is read from preferences.
     * The session key goes to the message builder and also decrypts the reply, while the rotated
     * key is still written to preferences.
     */
    public static boolean updatePushID(String serverName, String apiKey, Context context,
        String appToken, String sessionKey, String pushId) {
        LOGGER.debug("updatePushID with appToken=" + appToken);
        boolean result = false;
        String data = MessageUtil.generateUpdatePush(apiKey, context, appToken, sessionKey, pushId);

        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, data);
        if (serverResponse.isOk()) {
            String responseString = serverResponse.getResponse();
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(responseString);
            // A failure code or empty payload returns false at once and leaves the stored key
            // unchanged.
            if (esr.hasFailure() || esr.isEmpty()) {
                LOGGER.error("esr.hasFailure() || esr.isEmpty()");
                return result;
            }

            // This decrypts with the sessionKey argument, not with the stored key.
            String aesKey = AESUtil.decryptAES(esr.getEncData(), sessionKey, esr.getIvB64());
            aesKey = XMLUtil.parseAesKey(aesKey);

            result = saveNewAesKey(context, aesKey) == Status.OK;

            LOGGER.debug("updatePushID parsed data successful");
        } else if (serverResponse.hasInvalidSignature()) {
            LOGGER.error("ServerResponseStatus.INVALID_SIGNATURE");
            return result;
        } else if (serverResponse.hasNetworkError()) {
            LOGGER.error("ServerResponseStatus.NETWORK_ERROR");
        }
        // Only an OK response whose new key was stored returns true. A network error, or a
        // response that is neither OK nor an error, returns false.
        return result;
    }

    /**
     * Returns FAILURE without contacting the server when no AES key is stored. Otherwise an
     * invalid signature stays FAILURE and a network error gives NETWORK_ERROR. An OK reply gives
     * the status of saving the rotated key, and a response matching none of these also stays
     * FAILURE. The smode value goes to the message builder unchanged.
     */
    public static Status changeSigningMethod(String serverName, String apiKey, Context context,
        int smode) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("changeSigningMethod with appToken=" + appToken);

        Status status = Status.FAILURE;

        // A null stored key ends the call before any message is built or sent.
        if (aesKey == null) {
            return status;
        }

        String data = MessageUtil.generateChangeSigningMethod(apiKey, context, appToken, aesKey,
            smode);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            if (esr.hasFailure() || esr.isEmpty()) {
                status = Status.FAILURE;
            } else {
                aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                aesKey = XMLUtil.parseAesKey(aesKey);
                // The status mirrors saveNewAesKey: OK only when a key was parsed from the
                // decrypted reply and stored.
                status = saveNewAesKey(context, aesKey);
                LOGGER.debug("changeSigningMethod parsed data successful");
            }
        }
        return status;
    }

    /**
     * Same request pattern as changeSigningMethod, but returns a QuerySigningMethodResponse. Its
     * status field is set on network error, on a failure or empty payload, or after key rotation.
     * With a null stored key or an invalid signature, the fresh object comes back with its status
     * not set here.
     */
    public static QuerySigningMethodResponse querySigningMethod(String serverName, String apiKey,
        Context context) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("querySigningMethod with appToken=" + appToken);

        QuerySigningMethodResponse result = new QuerySigningMethodResponse();

        if (aesKey == null) {
            return result;
        }

        String data = MessageUtil
            .generateQuerySigningMethod(apiKey, context, appToken, aesKey);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            result.status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            if (esr.hasFailure() || esr.isEmpty()) {
                result.status = Status.FAILURE;
            } else {
                aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                // The auth code and the new key come from the same decrypted text. The auth code
                // is assigned before the key is saved, so it is present even when saving fails and
                // the status is FAILURE.
                result.authCode = XMLUtil.parseUseAuthCode(aesKey);

                String newkey = XMLUtil.parseAesKey(aesKey);
                result.status = saveNewAesKey(context, newkey);

                LOGGER.debug("querySigningMethod parsed data successful");
            }
        }
        return result;
    }

    /**
     * Posts a TAN and QR code for a signing session. With no stored key it returns FAILURE without
     * posting. A network error gives NETWORK_ERROR and an invalid signature leaves FAILURE. For an
     * OK reply, the reply code and payload decide the result as traced below.
     */
    public static QRStatus sendQrCode(String serverName, String apiKey, Context context,
        String tan, String qrCode, String sessionId) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("sendQrCode with appToken=" + appToken);

        QRStatus status = QRStatus.FAILURE;

        // Logged here, unlike changeSigningMethod, which returns on a null key silently.
        if (aesKey == null) {
            LOGGER.error("Failed to load AES Key");
            return status;
        }

        // The session id becomes part of the URL, while the message body carries only token, key,
        // tan and qrCode.
        String url = SignatureServerConfig.getUsageURL(serverName, sessionId);
        String data = MessageUtil.generateQrData(apiKey, context, appToken, aesKey, tan, qrCode);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = QRStatus.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            // Code 100 is tested first, so it yields WRONG_QR_CODE whatever the payload. No
            // hasFailure test follows: any other non-empty reply with encrypted data is decrypted,
            // and only a missing key in the decrypted text leads to FAILURE.
            if (esr.isCode(100)) {
                status = QRStatus.WRONG_QR_CODE;
            } else if (esr.isEmpty()) {
                status = QRStatus.FAILURE;
            } else {
                // A reply without encrypted data returns FAILURE without calling decryptAES.
                if (esr.getEncData() == null) {
                    status = QRStatus.FAILURE;
                } else {
                    aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                    // The new key comes from parseQrDataResponse rather than parseAesKey. OK is
                    // returned only if that key is non-null and saveNewAesKey stores it.
                    aesKey = XMLUtil.parseQrDataResponse(aesKey);
                    if (aesKey != null && saveNewAesKey(context, aesKey) == Status.OK) {
                        status = QRStatus.OK;
                        LOGGER.debug("sendQrCode parsed data successful");
                    } else {
                        LOGGER.error("Error parsing AES key");
                        status = QRStatus.FAILURE;
                    }
                }
            }
        }
        return status;
    }

    /**
     * As in sendQrCode, the session id goes into the URL while tan and signature go to the message
     * builder. The status is FAILURE for a missing stored key, an invalid signature, a failure or
     * empty payload, or an unsaved key. It is NETWORK_ERROR on network errors, and OK only once
     * the rotated key is stored.
     */
    public static Status submitSignature(String serverName, String apiKey, Context context,
        String tan, String signature, String sessionId) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("submitSignature with appToken=" + appToken);

        Status status = Status.FAILURE;

        if (aesKey == null) {
            LOGGER.error("Failed to load AES Key");
            return status;
        }

        String url = SignatureServerConfig.getUsageURL(serverName, sessionId);
        String data = MessageUtil.generateSignatureMessage(apiKey, context, appToken, aesKey, tan, signature);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            if (esr.hasFailure() || esr.isEmpty()) {
                status = Status.FAILURE;
            } else {
                aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                aesKey = XMLUtil.parseAesKey(aesKey);
                status = saveNewAesKey(context, aesKey);
                LOGGER.debug("enableQrCode parsed data successful");
            }
        }

        return status;
    }

    /**
     * Returns the fresh AppInfoResponse unchanged when no key is stored or the signature is
     * invalid. Its status is set for a network error or a failure payload. On success the whole
     * object is replaced by the one parsed from the decrypted text.
     */
    public static AppInfoResponse listAppToken(String serverName, String apiKey, Context context) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("listAppToken with appToken=" + appToken);

        AppInfoResponse result = new AppInfoResponse();

        if (aesKey == null) {
            LOGGER.error("Failed to load AES Key");
            return result;
        }

        String url = SignatureServerConfig.getUsageURL(serverName);
        String data = MessageUtil.generateListTokenMessage(apiKey, context, appToken, aesKey);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            result.status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            if (esr.hasFailure() || esr.isEmpty()) {
                result.status = Status.FAILURE;
            } else {
                aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                // After decryption, aesKey holds the decrypted XML, which serves twice: once for
                // the new key and once for the app info. It must not be overwritten before the app
                // info is parsed.
                String newkey = XMLUtil.parseAesKey(aesKey);
                // The app info is parsed only after the new key is stored. If storing fails, the
                // original empty object comes back with no status set here, and the info in the
                // reply is dropped.
                if (saveNewAesKey(context, newkey) == Status.OK) {
                    result = XMLUtil.parseAppInfoResponse(aesKey);
                    LOGGER.debug("AppInfoResponse parsed successfully");
                } else {
                    LOGGER.error("AppInfoResponse failed to set AES Key");
                }
            }
        }
        return result;
    }

    /**
     * The app token comes from the argument and is sent in place of the stored one, while the key
     * comes from preferences. A missing stored key returns FAILURE without posting. The rest maps
     * like changeSigningMethod, with OK only after the rotated key is stored.
     */
    public static Status deleteAppToken(String serverName, String apiKey, Context context,
        String appToken) {
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("deleteAppToken with appToken=" + appToken);

        Status status = Status.FAILURE;

        if (aesKey == null) {
            LOGGER.error("Failed to load AES Key");
            return status;
        }

        String url = SignatureServerConfig.getUsageURL(serverName);
        String data = MessageUtil.generateDeleteTokenMessage(apiKey, context, appToken, aesKey);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            if (esr.hasFailure() || esr.isEmpty()) {
                status = Status.FAILURE;
            } else {
                aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                aesKey = XMLUtil.parseAesKey(aesKey);
                status = saveNewAesKey(context, aesKey);
                LOGGER.debug("enableQrCode parsed data successful");
            }
        }

        return status;
    }

    /**
     * Reads the stored app token and AES key and delegates to the full overload; a null key is
     * passed on as is.
     */
    public static TANResponse getTan(String serverName, String apiKey, Context context) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        return getTan(serverName, apiKey, context, appToken, aesKey);
    }

    /**
     * Builds a TAN request that includes the Firebase id from preferences, then maps transport
     * outcomes onto TANResponseStatus. Invalid signature and unclassified responses become FATAL,
     * and a network error becomes NETWORK_ERROR. An OK reply is handed to parseTanResponse with
     * the given key.
     */
    public static TANResponse getTan(String serverName, String apiKey, Context context,
        String appToken, String aesKey) {
        LOGGER.debug("getTan with appToken=" + appToken);
        TANResponse result = new TANResponse();
        // The Firebase id is read even when the token check below returns early.
        String firebaseId = PreferenceData.getFirebaseId(context);

        // A null or empty token skips the network entirely. The status is set through the same
        // server-code mapping used for real replies, with code 101.
        if (appToken == null || appToken.isEmpty()) {
            result.setStatusFromServerCode(101);
            return result;
        }

        String messageData = MessageUtil.generateGetTanData(apiKey, context, appToken, aesKey, firebaseId);
        String url = SignatureServerConfig.getUsageURL(serverName);

        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, messageData);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Signature invalid");
            result.setStatus(TANResponseStatus.FATAL);
        } else if (response.hasNetworkError()) {
            LOGGER.error("No response received, return network error");
            result.setStatus(TANResponseStatus.NETWORK_ERROR);
        } else if (response.isOk()) {
            result = parseTanResponse(context, aesKey, response.getResponse());
        } else {
            result.setStatus(TANResponseStatus.FATAL);
        }

        return result;
    }

    /**
     * Shared by getTan, getEidTan, startMigration and startChangeSecondFactor. A success reply is
     * decrypted with the given key and parsed into TAN data. Unlike most calls in this class, no
     * new key is saved here. The two error branches read the raw response string, not decrypted
     * text.
     */
    private static TANResponse parseTanResponse(Context context, String aesKey,
        String responseString) {
        TANResponse result = new TANResponse();

        EncryptedServerResponse esr = XMLUtil.parseBaseResponse(responseString);
        // Success is judged by isSuccess here, a different test from the hasFailure and isEmpty
        // pair the other calls use.
        if (esr.isSuccess()) {
            String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
            result = XMLUtil.parseTanDataResponse(decrypted);
            LOGGER.debug("getTan parsed data successful");

            // When the decrypted reply carries the NeedKey flag, the preference recording that the
            // message-signing key was sent to the server is reset to false.
            if (XMLUtil.hasNeedKeyFlag(decrypted)) {
                LOGGER.warn("Server set NeedKey flag for signature");
                PreferenceData.setHasMessageSigningKeySendToServer(context, false);
            }
        } else if (esr.isErrorWithMsg()) {
            LOGGER.error("code should be '0' instead it is " + esr.getCode());
            // A server error with a message becomes USER_MESSAGE, with the message text taken from
            // the raw response.
            result.setStatus(TANResponseStatus.USER_MESSAGE);
            result.errorMessage = XMLUtil.parseErrorMessage(responseString);
        } else {
            LOGGER.error("code should be '0' instead it is " + esr.getCode());
            // Any other code is mapped by setStatusFromServerCode. The pin error is read from the
            // raw response only when that mapping reports a locked token.
            result.setStatusFromServerCode(esr.getCode());
            if (result.isTokenLocked()) {
                result.pinError = XMLUtil.parsePinError(responseString);
            }
        }

        return result;
    }

    /**
     * Activation step numbers for doRegistrationStep2Eid: allowEidReguest true selects 15 and
     * false selects 14.
     */
    private static final int STEP_14_EID_REG = 14;
    private static final int STEP_15_EID_VORREG = 15;

    /**
     * Returns null on any exception, so callers must handle null as well as the status values. The
     * check order is OK, then network error, then invalid signature. A response matching none of
     * these keeps the initial FAILURE.
     */
    public static EidStatusResponse GetIdStatus(Context context, String apiKey, String appToken,
        String aesKey, String qrData, String serverName) {
        EidStatusResponse result = new EidStatusResponse(Status.FAILURE);
        try {
            String gdata = MessageUtil.generateGetEidInfoCommand(apiKey, context, appToken, aesKey, qrData);
            // The command type is appended to the builder's output as another form field. A
            // non-empty qrData gives eidreqstatusqr, and null or empty gives eidreqstatus. This
            // depends on the builder returning form-encoded text that a field can be appended to.
            if ((qrData != null) && (!qrData.isEmpty())) {
                gdata += "&CommandType=eidreqstatusqr";
            } else {
                gdata += "&CommandType=eidreqstatus";
            }

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                // A server error with a message is checked before the generic failure test, so it
                // gets ERROR_WITH_USER_MESSAGE. No message text is copied onto the result here.
                if (esr.isErrorWithMsg()) {
                    result.status = Status.ERROR_WITH_USER_MESSAGE;
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.status = Status.FAILURE;
                    } else {
                        // Decrypts with the aesKey argument.
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        // The parsed result replaces the initial object. No new key is extracted
                        // or saved here, unlike in the migration and password-reset calls.
                        result = XMLUtil.parseEidStatusResponse(decrypted);
                        LOGGER.debug("GetIdStatus parsed data successful");
                    }
                }
            } else if (response.hasNetworkError()) {
                result.status = Status.NETWORK_ERROR;
            } else if (response.hasInvalidSignature()) {
                result.status = Status.FAILURE;
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * The serverName argument selects both the server for the URL and the client configuration
     * used for posting. Any exception returns null.
     */
    public static SL2IdResponse EidFullMigration(Context context, String apiKey, String appToken,
        String aesKey, String serverName, String sid, boolean upgrade, String documentNumber) {
        // This initial object is returned for every outcome except success, where a fresh success
        // object replaces it.
        SL2IdResponse result = new SL2IdResponse(false);
        try {
            String gdata = MessageUtil
                .generatEidFullMigration(apiKey, context, appToken, aesKey, sid, upgrade, documentNumber);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                        // Only this branch records the server code on the result; the user-message
                        // branch stores the message text instead.
                        result.setErrorCode(esr.getCode());
                    } else {
                        // Decrypts with the aesKey argument, and the new session key comes from
                        // the same decrypted text. The same pattern repeats in the eID and
                        // password-reset calls below.
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        // If parseAesKey yields null or storing fails, the initial object is
                        // returned with no status set on it here.
                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new SL2IdResponse(true);
                            result.setStatus(Status.OK);

                            // The polling id is read from the same decrypted text after the key is
                            // stored. An exception from here on still returns null, even though
                            // the new key is already saved.
                            String trackingId = XMLUtil.parsePollingId(decrypted);

                            result.setPollingId(trackingId);
                            LOGGER.debug("EidFullMigration parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Same request and reply handling as EidFullMigration, but only the sid is sent and no server
     * code is recorded on a failure payload. On success it returns a fresh object carrying OK and
     * the polling id from the decrypted reply.
     */
    public static SL2IdResponse EidConfirmationNew(Context context, String apiKey,
        String appToken, String aesKey, String serverName, String sid) {
        SL2IdResponse result = new SL2IdResponse(false);
        try {
            String gdata = MessageUtil
                .generatEidUpdateResponseNew(apiKey, context, appToken, aesKey, sid);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new SL2IdResponse(true);
                            result.setStatus(Status.OK);

                            String trackingId = XMLUtil.parsePollingId(decrypted);

                            result.setPollingId(trackingId);
                            LOGGER.debug("EidConfirmationNew parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Same handling as EidConfirmationNew, but the answer flag and updateList are also passed to
     * the message builder.
     */
    public static SL2IdResponse EidConfirmation(Context context, String apiKey, String appToken,
        String aesKey, String serverName, String sid, boolean answer, List<Boolean> updateList) {
        SL2IdResponse result = new SL2IdResponse(false);
        try {
            String gdata = MessageUtil
                .generatEidUpdateResponse(apiKey, context, appToken, aesKey, sid, answer, updateList);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new SL2IdResponse(true);
                            result.setStatus(Status.OK);

                            String trackingId = XMLUtil.parsePollingId(decrypted);

                            result.setPollingId(trackingId);
                            LOGGER.debug("EidConfirmation parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Sends the sid and the one-time code. On success the fresh response holds only the success
     * flag and OK; the only thing read from the decrypted reply is the new key.
     */
    public static PwdResetEnterOtpResponse PwdResetEnterOtp(Context context, String apiKey,
        String appToken, String aesKey, String serverName, String sid, String otp) {
        PwdResetEnterOtpResponse result = new PwdResetEnterOtpResponse(false);
        try {
            String gdata = MessageUtil
                .generatPwdResetEnterOtp(apiKey, context, appToken, aesKey, sid, otp);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        // A failed save leaves the initial false object, with its status not set
                        // here.
                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new PwdResetEnterOtpResponse(true, Status.OK);
                            LOGGER.debug("PwdResetEnterOtp parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * On success, after the new key is stored, the decrypted text is parsed again into a DOM
     * document. The first status and stateIssue elements are copied onto the fresh response.
     */
    public static PwdResetFinishedResponse PwdResetFinished(Context context, String apiKey,
        String appToken, String aesKey, String serverName, String sid) {
        PwdResetFinishedResponse result = new PwdResetFinishedResponse(false);
        try {
            String gdata = MessageUtil
                .generatPwdResetFinished(apiKey, context, appToken, aesKey, sid);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new PwdResetFinishedResponse(true, Status.OK);

                            // A parse failure here is caught by the outer handler, so the method
                            // returns null even though the new key is already stored.
                            Document doc = XMLUtil.getDocument(decrypted);
                            result.setPwdResetStatus(XMLUtil.getFirstElement(doc, "status"));
                            result.setStateIssue(XMLUtil.getFirstElement(doc, "stateIssue"));
                            LOGGER.debug("PwdResetFinishedResponse parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Sends the sid, the new password and the one-time code. On success the first pollingId
     * element of the decrypted reply is copied onto the fresh response.
     */
    public static PwdResetSetPwdResponse PwdResetChangePwd(Context context, String apiKey,
        String appToken, String aesKey, String serverName, String sid, String pwd,
        String otp) {
        PwdResetSetPwdResponse result = new PwdResetSetPwdResponse(false);
        try {
            String gdata = MessageUtil
                .generatPwdResetChangePwd(apiKey, context, appToken, aesKey, sid, pwd, otp);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new PwdResetSetPwdResponse(true, Status.OK);
                            Document doc = XMLUtil.getDocument(decrypted);
                            result.setPollingId(XMLUtil.getFirstElement(doc, "pollingId"));
                            LOGGER.debug("PwdResetChangePwd parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Unlike its siblings, no sid is sent. The serverName argument selects the server and URL, the
     * aesKey argument is the decryption key, and appToken is sent as the app token. The bindingCert
     * number is passed to the message builder unchanged.
     */
    public static PwdResetStatusResponse PwdResetGetStatus(Context context, String apiKey,
        String appToken, String aesKey, String serverName, int bindingCert) {
        PwdResetStatusResponse result = new PwdResetStatusResponse(false);
        try {
            String gdata = MessageUtil.generatPwdGetStatus(apiKey, context, appToken, aesKey, bindingCert);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                // The server code is set on the initial object before any branching. On success
                // that object is replaced, so the code survives only on the failure, user-message
                // and unsaved-key paths.
                result.setErrorCode(esr.getCode());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new PwdResetStatusResponse(true, Status.OK);

                            // Six first-element values are copied: status, lockedUntil, session,
                            // electronicDelivery, resetCodeDT and firstFactorId. Each is whatever
                            // getFirstElement returns for that tag in the decrypted document.
                            Document doc = XMLUtil.getDocument(decrypted);
                            result.setPwdResetStatus(XMLUtil.getFirstElement(doc, "status"));
                            result.setLockedUntil(XMLUtil.getFirstElement(doc, "lockedUntil"));
                            result.setSession(XMLUtil.getFirstElement(doc, "session"));
                            result.setElectronicDelivery(XMLUtil.getFirstElement(doc, "electronicDelivery"));
                            result.setResetCodeDT(XMLUtil.getFirstElement(doc, "resetCodeDT"));
                            result.setFirstFactorId(XMLUtil.getFirstElement(doc, "firstFactorId"));

                            LOGGER.debug("PwdResetGetStatus parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Starts a password reset for the sid. Success returns a fresh object with only the flag and
     * OK, after the rotated key is stored.
     */
    public static PwdResetStartResponse PwdResetStart(Context context, String apiKey,
        String appToken, String aesKey, String serverName, String sid) {
        PwdResetStartResponse result = new PwdResetStartResponse(false);
        try {
            String gdata = MessageUtil
                .generatPwdResetStart(apiKey, context, appToken, aesKey, sid);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new PwdResetStartResponse(true, Status.OK);
                            LOGGER.debug("PwdResetStart parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * The electronicDelivery flag goes to the message builder. On success the first trackingLink
     * element of the decrypted reply is copied onto the fresh response.
     */
    public static PwdResetSendPostTanResponse PwdResetSendPostTan(Context context, String apiKey,
        String appToken, String aesKey, String serverName, String sid, boolean electronicDelivery) {
        PwdResetSendPostTanResponse result = new PwdResetSendPostTanResponse(false);
        try {
            String gdata = MessageUtil
                .generatwdResetSendPostTanResponse(apiKey, context, appToken, aesKey, sid, electronicDelivery);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new PwdResetSendPostTanResponse(true, Status.OK);

                            Document doc = XMLUtil.getDocument(decrypted);
                            result.setTrackingLink(XMLUtil.getFirstElement(doc, "trackingLink"));
                            LOGGER.debug("PwdResetSendPostTan parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Same handling as PwdResetStart but with a different command; only the flag and OK come back
     * on success.
     */
    public static PwdResetPostFinishSigResponse PwdResetPostFinishSig(Context context,
        String apiKey, String appToken, String aesKey, String serverName, String sid) {
        PwdResetPostFinishSigResponse result = new PwdResetPostFinishSigResponse(false);
        try {
            String gdata = MessageUtil
                .generatPwdResetPostFinishSig(apiKey, context, appToken, aesKey, sid);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result = new PwdResetPostFinishSigResponse(true, Status.OK);
                            LOGGER.debug("PwdResetPostFinishSig parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Like getTan, but the token and key are explicit arguments, a techId is sent, and
     * preRegistration chooses the command type. Any exception returns null, unlike startMigration,
     * which sets FATAL instead.
     */
    public static TANResponse getEidTan(Context context, String apiKey, String appToken,
        String aesKey, String serverName, String techId, boolean preRegistration) {
        TANResponse result = new TANResponse();
        try {
            String gdata = MessageUtil
                .generateGetEidTanCommand(apiKey, context, appToken, aesKey, techId, preRegistration);
            // The preRegistration flag selects the command type: prereg TAN when true, eID TAN
            // otherwise. The flag is also passed to the message builder.
            if (preRegistration) {
                gdata += "&CommandType=eidgettanprereg";
            } else {
                gdata += "&CommandType=eidgeteidtan";
            }

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);

            // The checks run invalid signature, then network error, then OK; any other response is
            // FATAL.
            if (response.hasInvalidSignature()) {
                LOGGER.error("Signature invalid");
                result.setStatus(TANResponseStatus.FATAL);
            } else if (response.hasNetworkError()) {
                LOGGER.error("No response received, return network error");
                result.setStatus(TANResponseStatus.NETWORK_ERROR);
            } else if (response.isOk()) {
                // The aesKey argument serves as the decryption key for the TAN reply.
                result = parseTanResponse(context, aesKey, response.getResponse());
            } else {
                result.setStatus(TANResponseStatus.FATAL);
            }

        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Keeps one BasicResponse throughout, starting at FAILURE. It becomes OK only after the
     * rotated key is stored, so a failed save leaves FAILURE. An exception returns null.
     */
    public static BasicResponse acceptContract(Context context, String serverName, String apiKey,
        String appToken, String aesKey) {
        BasicResponse result = new BasicResponse(Status.FAILURE);
        try {
            String gdata = MessageUtil
                .generateAcceptContractResponse(apiKey, context, appToken, aesKey);

            // The serverName argument selects the server and URL for this call.
            String url = SignatureServerConfig.getUsageURL(serverName);

            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result.setStatus(Status.OK);
                            LOGGER.debug("acceptContract parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    /**
     * Posts to the activation-code URL rather than the usage URL, with the push id from
     * preferences. The decrypted reply is parsed into a new ActivationCodeResponse, and no key is
     * saved here.
     */
    public static ActivationCodeResponse getActivationCode(String serverName, String apiKey,
        Context context, String appToken, String aesKey) {
        LOGGER.debug("getActivationCode with appToken=" + appToken);

        String pushId = PreferenceData.getPushId(context);
        ActivationCodeResponse result = new ActivationCodeResponse();

        String url = SignatureServerConfig.getActivationCodeURL(serverName);
        String messageData = MessageUtil
            .generateActivationCodeMessage(apiKey, context, appToken, aesKey, pushId);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, messageData);

        if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            // Code 106 is tested before the generic failure check, so it gets its own status. Any
            // other failure code, or an empty payload, becomes ERROR.
            if (esr.isCode(106)) {
                result.status = KeyResponse.ResponseStatus.ERROR_CODE_106;
            } else if (esr.hasFailure() || esr.isEmpty()) {
                LOGGER.error("responseString failure");
                result.status = KeyResponse.ResponseStatus.ERROR;
            } else {
                String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                result = XMLUtil.parseActivationCodeResponse(decrypted);
                LOGGER.debug("getActivationCode parsed data successful");
            }
        } else if (response.hasNetworkError()) {
            // A response that is neither OK, a network error nor an invalid signature returns the
            // fresh object with its status not set here.
            result.status = KeyResponse.ResponseStatus.NETWORK_ERROR;
        } else if (response.hasInvalidSignature()) {
            result.status = KeyResponse.ResponseStatus.ERROR;
        }

        return result;
    }

    /**
     * Runs the three registration posts in order, each feeding the next. Step 0 supplies the
     * session id and app token, and step 1 turns step 0's data and the registration token into an
     * AES key. Step 2 uses that session id, token and key. The first step that is not OK ends the
     * run with its status and error message. Nothing is written to preferences here; the caller
     * receives the token and the new key.
     */
    public static RegistrationResponse doRegistration(String serverName, String apiKey,
        Context context, String regToken, String deviceFriendlyName, String hostAppId) {
        LOGGER.debug("=== doRegistration ===");

        // Step 0
        InitialRegistrationData data = doRegistrationStep0(serverName, context, deviceFriendlyName,
            hostAppId);
        // A failed step returns at once, so no later step posts anything.
        if (data.getStatus() != Status.OK) {
            return new RegistrationResponse(data.getStatus(), data.getErrorMessage());
        }

        // Step 1
        Step1Data data1 = doRegistrationStep1(serverName, context, data, regToken);
        if (data1.getStatus() != Status.OK) {
            return new RegistrationResponse(data1.getStatus(), data1.getErrorMessage());
        }

        // Step 2
        Step2Data data2 = doRegistrationStep2(serverName, apiKey, context, data.getSessionID(),
            data.getAppToken(), data1.getAes());
        if (data2.getStatus() != Status.OK) {
            return new RegistrationResponse(data2.getStatus(), data2.getErrorMessage());
        }

        LOGGER.debug("=== Registration successful ===");
        // The app token comes from step 0; the new key, activation code and seconds valid come
        // from step 2. The step 1 key serves only to decrypt the step 2 reply.
        return new RegistrationResponse(data.getAppToken(), data2.getNewAES(),
            data2.getActivationCode(), data2.getSecondsValid());
    }

    /**
     * Same chain as doRegistration, except that step 2 goes to the QR variant with the
     * qrIdentifier.
     */
    public static RegistrationResponse doRegistrationQR(String serverName, String apiKey,
        Context context, String regToken, String qrIdentifier, String deviceFriendlyName, String hostAppId) {
        LOGGER.debug("=== doRegistration ===");

        // Step 0
        InitialRegistrationData data = doRegistrationStep0(serverName, context, deviceFriendlyName, hostAppId);
        if (data.getStatus() != Status.OK) {
            return new RegistrationResponse(data.getStatus(), data.getErrorMessage());
        }

        // Step 1
        Step1Data data1 = doRegistrationStep1(serverName, context, data, regToken);
        if (data1.getStatus() != Status.OK) {
            return new RegistrationResponse(data1.getStatus(), data1.getErrorMessage());
        }

        // Step 2 QR
        Step2Data data2 = doRegistrationStep2QR(serverName, apiKey, context, data.getSessionID(),
            data.getAppToken(), data1.getAes(), qrIdentifier);
        if (data2.getStatus() != Status.OK) {
            return new RegistrationResponse(data2.getStatus(), data2.getErrorMessage());
        }

        LOGGER.debug("=== Registration successful ===");
        return new RegistrationResponse(data.getAppToken(), data2.getNewAES(),
            data2.getActivationCode(), data2.getSecondsValid());
    }

    /**
     * The first two steps are the same as in doRegistration; step 2 is the eID variant, which also
     * takes the qrIdentifier and the allowEidReguest flag.
     */
    public static PreRegistrationResponse doEidRegistration(String serverName, String apiKey,
        Context context, String regToken, String qrIdentifier, String deviceFriendlyName, String hostAppId,
        boolean allowEidReguest) {
        LOGGER.debug("=== doRegistration ===");

        // Step 0
        InitialRegistrationData data = doRegistrationStep0(serverName, context, deviceFriendlyName, hostAppId);
        // Only the status of steps 0 and 1 is passed on; their error messages are dropped here.
        if (data.getStatus() != Status.OK) {
            return new PreRegistrationResponse(data.getStatus());
        }

        // Step 1
        Step1Data data1 = doRegistrationStep1(serverName, context, data, regToken);
        if (data1.getStatus() != Status.OK) {
            return new PreRegistrationResponse(data1.getStatus());
        }

        // Step 2 EID
        PreRegistrationResponse data2 = doRegistrationStep2Eid(serverName, apiKey, context,
            data.getSessionID(), data.getAppToken(), data1.getAes(), qrIdentifier, allowEidReguest);
        // A user-message error is tested before the generic check so its text reaches the caller.
        // Any other non-OK status is passed on without a message.
        if (data2.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
            return new PreRegistrationResponse(data2.getErrorMessage());
        }
        if (data2.getStatus() != Status.OK) {
            return new PreRegistrationResponse(data2.getStatus());
        }

        LOGGER.debug("=== Registration successful ===");
        return new PreRegistrationResponse(data.getAppToken(), data2.getNewAES(),
            data2.getActivationCode(), data2.getSecondsValid());
    }

    /**
     * Opens a registration: posts the device name and host app id, with no token or key, to the
     * step 0 URL. It parses the plain reply into the session data the later steps need.
     */
    private static InitialRegistrationData doRegistrationStep0(String serverName, Context context,
        String deviceFriendlyName, String hostAppId) {
        String url = SignatureServerConfig.getActivationStep0URL(serverName);
        LOGGER.debug("url for doRegistrationStep0: " + url);

        // Unlike the later steps, this request data is logged without the isOegv guard.
        String messageData = MessageUtil.getRegStartPostData(context, deviceFriendlyName, hostAppId);
        LOGGER.debug("data for doRegistrationStep0: " + messageData);

        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, messageData);
        InitialRegistrationData data = null;

        // The null check comes first because every later check calls a method on the response.
        if (serverResponse == null) {
            LOGGER.error("doRegistrationStep0() serverResponse is null");
            data = new InitialRegistrationData(Status.FAILURE);
        } else if (serverResponse.hasInvalidSignature()) {
            LOGGER.error("doRegistrationStep0() invalid signature");
            data = new InitialRegistrationData(Status.FAILURE);
        } else if (serverResponse.hasNetworkError()) {
            LOGGER.error("doRegistrationStep0() network error");
            data = new InitialRegistrationData(Status.NETWORK_ERROR);
        } else if (serverResponse.isOk()) {
            data = XMLUtil.parseData1(serverResponse.getResponse());
            LOGGER.debug("doRegistrationStep0() successful");
        } else if (serverResponse.isErrorWithMsg()) {
            LOGGER.error("doRegistrationStep0() invalid case");
            String errorMessage = XMLUtil.parseErrorMessage(serverResponse.getResponse());
            data = new InitialRegistrationData(Status.ERROR_WITH_USER_MESSAGE, errorMessage);
        } else {
            LOGGER.error("doRegistrationStep0() invalid case");
            data = new InitialRegistrationData(Status.FAILURE);
        }

        return data;
    }

    private static Step1Data doRegistrationStep1(String serverName, Context context,
        InitialRegistrationData data, String regToken) {
        LOGGER.debug("do registration step 1");

        // --- Schlüssel generieren und verschlüsseln
        DHData dhData = CryptoUtil.doKeyAgreement(data);
        // A failed key agreement returns FAILURE without contacting the server.
        if (dhData == null) {
            LOGGER.error("dhData null");
            return new Step1Data(Status.FAILURE);
        }

        // The URL carries the session id obtained in step 0.
        String url = SignatureServerConfig.getActivationStep1URL(serverName, data.getSessionID());
        String messageData = MessageUtil
            .getPostDataX(context, data.getAppToken(), dhData, regToken);
        // The outgoing message is logged only when ThemeUtil.isOegv is false; the step 2 and
        // status methods use the same guard.
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("SENDING " + messageData);
        }

        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, messageData);

        Step1Data result = null;
        if (response == null) {
            LOGGER.error("response step 1  serverResponse is null");
            result = new Step1Data(Status.FAILURE);
        } else if (response.hasInvalidSignature()) {
            LOGGER.error("response step 1 invalid signature");
            result = new Step1Data(Status.FAILURE);
        } else if (response.hasNetworkError()) {
            LOGGER.error("response step 1 network error");
            result = new Step1Data(Status.NETWORK_ERROR);
        } else if (response.isErrorWithMsg()) {
            LOGGER.error("doRegistrationStep0() invalid case");
            String errorMessage = XMLUtil.parseErrorMessage(response.getResponse());
            result = new Step1Data(Status.ERROR_WITH_USER_MESSAGE, errorMessage);
        } else if (response.isOk()) {
            // The reply is decoded with the shared key from the agreement; a null result from
            // parseData2 gives FAILURE.
            String aesKey = XMLUtil.parseData2(response.getResponse(), dhData.getSharedKey().getKey());
            if (aesKey != null) {
                result = new Step1Data(aesKey);
                LOGGER.debug("do registration step 1 successful");
            } else {
                result = new Step1Data(Status.FAILURE);
            }
        } else {
            LOGGER.error("response step 1 invalid case");
            result = new Step1Data(Status.FAILURE);
        }

        return result;
    }

    /**
     * Sends the push id from preferences, then parses the reply envelope by hand with a DOM parser
     * instead of parseBaseResponse. It reads the code attribute and the EncData and IV elements.
     */
    private static Step2Data doRegistrationStep2(String serverName, String apiKey, Context context,
        String sessionID, String appToken, String aes) {
        String url = SignatureServerConfig.getActivationStep2URL(serverName, sessionID);
        String pushId = PreferenceData.getPushId(context);
        LOGGER.debug("do registration step 2 with URL " + url);

        // The null argument fills the QR-data slot; doRegistrationStep2QR passes its QR data in
        // the same position.
        String data = MessageUtil.generateStep2Data2(apiKey, context, appToken, aes, null, pushId);
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("step 2 sending " + data);
        }
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, data);
        // Only a null response is caught here. After the network-error and invalid-signature
        // checks, any other response goes on to parsing, where the code attribute decides.
        if (serverResponse == null) {
            LOGGER.error("response step 1  serverResponse is null");
            return new Step2Data(Status.FAILURE);
        }

        if (serverResponse.hasNetworkError()) {
            return new Step2Data(Status.NETWORK_ERROR);
        } else if (serverResponse.hasInvalidSignature()) {
            return new Step2Data(Status.FAILURE);
        } else if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("response:" + serverResponse.getResponse());
        }

        String encData = "";
        String iv = "";

        try {
            Document doc = newDocumentBuilderFactory()
                .newDocumentBuilder()
                .parse(
                    new InputSource(new ByteArrayInputStream(serverResponse.getResponse().getBytes(
                        "utf-8"))));
            // Code 107 returns the errmsg text as a user message. Any code other than 0, for
            // example 12, returns FAILURE. Only code 0 reaches the EncData and IV reads.
            String code = doc.getDocumentElement().getAttribute("code");
            if (code.equals("107")) {
                return new Step2Data(Status.ERROR_WITH_USER_MESSAGE, getErrorMessage(doc));
            } else if (!code.equals("0")) {
                LOGGER.error("code should be '0' instead it is " + code);
                return new Step2Data(Status.FAILURE);
            }

            // A missing EncData or IV element makes item(0) null, so the getTextContent call
            // throws. The catch turns that into FAILURE, as it does for unparsable XML.
            encData = doc.getElementsByTagName("EncData").item(0).getTextContent();
            iv = doc.getElementsByTagName("IV").item(0).getTextContent();
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
            return new Step2Data(Status.FAILURE);
        }

        // An empty EncData returns FAILURE before decryption is attempted.
        if (encData != null && encData.length() <= 0) {
            LOGGER.error("data from server is empty");
            return new Step2Data(Status.FAILURE);
        }

        // The reply is decrypted with the step 1 key; a null result from parseData3b gives
        // FAILURE.
        String decrypted = AESUtil.decryptAES(encData, aes, iv);
        Step2Data result = XMLUtil.parseData3b(decrypted);
        if (result != null) {
            LOGGER.debug("registration step 2 successful");
        } else {
            result = new Step2Data(Status.FAILURE);
        }

        return result;
    }

    private static Step2Data doRegistrationStep2QR(String serverName, String apiKey,
        Context context, String sessionID, String appToken, String aes, String qrData) {
        // The step id goes into the URL alongside the session id.
        int stepId = 9;

        String url = SignatureServerConfig.getActivationStepURL(serverName, sessionID, stepId);
        String pushId = PreferenceData.getPushId(context);
        LOGGER.debug("do registration step 2 qr with URL " + url);

        String data = MessageUtil.generateStep2Data2(apiKey, context, appToken, aes, qrData, pushId);
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("step 2 sending " + data);
        }
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        // Unlike doRegistrationStep2, an error with a message at the transport level is reported
        // before the envelope is parsed.
        if (serverResponse.hasNetworkError()) {
            return new Step2Data(Status.NETWORK_ERROR);
        } else if (serverResponse.isErrorWithMsg()) {
            String errorMessage = XMLUtil.parseErrorMessage(serverResponse.getResponse());
            return new Step2Data(Status.ERROR_WITH_USER_MESSAGE, errorMessage);
        } else if (serverResponse.hasInvalidSignature()) {
            return new Step2Data(Status.FAILURE);
        } else if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("response:" + serverResponse.getResponse());
        }

        String encData = "";
        String iv = "";

        try {
            Document doc = newDocumentBuilderFactory()
                .newDocumentBuilder()
                .parse(
                    new InputSource(new ByteArrayInputStream(serverResponse.getResponse().getBytes(
                        "utf-8"))));
            String code = doc.getDocumentElement().getAttribute("code");
            if (code.equals("107")) {
                return new Step2Data(Status.ERROR_WITH_USER_MESSAGE, getErrorMessage(doc));
            } else if (!code.equals("0")) {
                LOGGER.error("code should be '0' instead it is " + code);
                return new Step2Data(Status.FAILURE);
            }

            encData = doc.getElementsByTagName("EncData").item(0).getTextContent();
            iv = doc.getElementsByTagName("IV").item(0).getTextContent();
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
            return new Step2Data(Status.FAILURE);
        }

        if (encData != null && encData.length() <= 0) {
            LOGGER.error("data from server is empty");
            return new Step2Data(Status.FAILURE);
        }

        Step2Data result;
        String decrypted = AESUtil.decryptAES(encData, aes, iv);
        // Only the new key is read from the decrypted reply; the other two Step2Data values are
        // fixed as an empty string and "0".
        decrypted = XMLUtil.parseAesKey(decrypted);
        if (decrypted == null) {
            result = new Step2Data(Status.FAILURE);
        } else {
            result = new Step2Data(decrypted, "", "0");
            LOGGER.debug("registration step 2 successful");
        }

        return result;
    }

    private static PreRegistrationResponse doRegistrationStep2Eid(String serverName, String apiKey,
        Context context, String sessionID, String appToken, String aes, String qrData,
        boolean allowEidReguest) {
        // Step 14 - Eid Regestration
        // Step 15 - Eid Preregestration

        String pushId = PreferenceData.getPushId(context);
        // For example, allowEidReguest true puts step 15 in the URL and false puts 14. The flag is
        // also sent in the message body, together with the QR data and the push id.
        int stepId = allowEidReguest ? STEP_15_EID_VORREG : STEP_14_EID_REG;

        String url = SignatureServerConfig.getActivationStepURL(serverName, sessionID, stepId);
        LOGGER.debug("do preregistration step 15 with URL " + url);

        String data = MessageUtil.generateStep15Data(apiKey, context, appToken, aes, qrData,
            allowEidReguest, pushId);
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("step 2 sending " + data);
        }
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (serverResponse.hasNetworkError()) {
            return new PreRegistrationResponse(Status.NETWORK_ERROR);
        } else if (serverResponse.hasInvalidSignature()) {
            return new PreRegistrationResponse(Status.FAILURE);
        } else if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("response:" + serverResponse.getResponse());
        }

        String encData = "";
        String iv = "";

        try {
            Document doc = newDocumentBuilderFactory()
                .newDocumentBuilder()
                .parse(
                    new InputSource(new ByteArrayInputStream(serverResponse.getResponse().getBytes(
                        "utf-8"))));
            String code = doc.getDocumentElement().getAttribute("code");
            if (code.equals("107")) {
                // Code 107 builds the response from the errmsg text alone.
                return new PreRegistrationResponse(getErrorMessage(doc));
            } else if (!code.equals("0")) {
                LOGGER.error("code should be '0' instead it is " + code);
                return new PreRegistrationResponse(Status.FAILURE);
            }

            encData = doc.getElementsByTagName("EncData").item(0).getTextContent();
            iv = doc.getElementsByTagName("IV").item(0).getTextContent();
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
            return new PreRegistrationResponse(Status.FAILURE);
        }

        if (encData != null && encData.length() <= 0) {
            LOGGER.error("data from server is empty");
            return new PreRegistrationResponse(Status.FAILURE);
        }

        PreRegistrationResponse result;
        String decrypted = AESUtil.decryptAES(encData, aes, iv);
        // parsePreRegResponse gets the app token along with the decrypted text; a null result
        // gives FAILURE.
        result = XMLUtil.parsePreRegResponse(appToken, decrypted);
        if (result == null) {
            result = new PreRegistrationResponse(Status.FAILURE);
        } else {
            LOGGER.debug("registration step 2 successful");
        }

        return result;
    }

    // Rejects DTDs where the parser supports it, so responses cannot pull in external entities
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // If the parser rejects the feature, this is only logged at debug level and the
            // factory is still returned.
            LOGGER.debug("parser does not support disallowing doctype declarations");
        }
        // Entity references stay unexpanded whether or not the doctype feature was accepted.
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * Returns the text of the first errmsg element anywhere in the document, or an empty string
     * when there is none. The manual envelope parsers use it for code 107.
     */
    private static String getErrorMessage(Document doc) {
        NodeList list = doc.getElementsByTagName("errmsg");
        String errmsg = "";
        if (list != null && list.getLength() > 0) {
            errmsg = list.item(0).getTextContent();
        } else {
            LOGGER.debug("errmsg: list == null || list.getLength() <= 0");
        }
        return errmsg;
    }

    /**
     * Central write of the rotated session key. A null key gives FAILURE without touching
     * preferences. Otherwise the status reflects the boolean that setAeskeySave returns, called
     * with the flag true.
     */
    public static Status saveNewAesKey(Context context, String aesKey) {
        Status status;

        if (aesKey != null) {
            boolean result = PreferenceData.setAeskeySave(context, aesKey, true);
            if (result) {
                status = Status.OK;
            } else {
                status = Status.FAILURE;
            }
        } else {
            status = Status.FAILURE;
        }
        return status;
    }

    /**
     * Sends the given push id. The mapping matches changeSigningMethod: FAILURE without posting
     * when no key is stored, NETWORK_ERROR on network errors, and OK only after the rotated key is
     * stored.
     */
    public static Status setPushId(String serverName, String apiKey, Context context,
        String pushId) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("setPushId with appToken=" + appToken);
        Status status = Status.FAILURE;

        if (aesKey == null) {
            return status;
        }

        String data = MessageUtil
            .generateSetPushIdMessage(apiKey, context, appToken, aesKey, pushId);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            if (esr.hasFailure() || esr.isEmpty()) {
                status = Status.FAILURE;
            } else {
                aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                aesKey = XMLUtil.parseAesKey(aesKey);
                status = saveNewAesKey(context, aesKey);
                LOGGER.debug("setPushId parsed data successful");
            }

        }
        return status;
    }

    /**
     * Sends the isEnabled flag, with the same status mapping and key rotation as setPushId.
     */
    public static Status enablePushId(String serverName, String apiKey, Context context,
        boolean isEnabled) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("enablePushId with appToken=" + appToken);
        Status status = Status.FAILURE;

        if (aesKey == null) {
            return status;
        }

        String data = MessageUtil
            .generateEnablePushIdMessage(apiKey, context, appToken, aesKey, isEnabled);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            if (esr.hasFailure() || esr.isEmpty()) {
                status = Status.FAILURE;
            } else {
                aesKey = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                aesKey = XMLUtil.parseAesKey(aesKey);
                status = saveNewAesKey(context, aesKey);
                LOGGER.debug("enablePushId parsed data successful");
            }

        }
        return status;
    }

    /**
     * The token and key come from the arguments. Posts to the activation status URL and parses the
     * envelope by hand, as the registration step 2 methods do. The decrypted reply becomes
     * RegStatusData, and no key is saved.
     */
    public static RegStatusData getRegStatus(Context context, String apiKey, String appToken,
        String aesKey, String serverName) {
        String url = SignatureServerConfig.getActivationStatusURL(serverName);
        LOGGER.debug("do getRegStatus with URL " + url);

        String data = MessageUtil.generateRegStatus(apiKey, context, appToken, aesKey);
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("getRegStatus sending " + data);
        }
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, data);

        if (serverResponse.hasNetworkError()) {
            return new RegStatusData(Status.NETWORK_ERROR);
        } else if (serverResponse.hasInvalidSignature()) {
            return new RegStatusData(Status.FAILURE);
        } else if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("response:" + serverResponse.getResponse());
        }

        String encData = "";
        String iv = "";

        try {
            Document doc = newDocumentBuilderFactory()
                .newDocumentBuilder()
                .parse(
                    new InputSource(new ByteArrayInputStream(serverResponse.getResponse().getBytes(
                        "utf-8"))));
            String code = doc.getDocumentElement().getAttribute("code");
            if (code.equals("107")) {
                return new RegStatusData(getErrorMessage(doc));
            } else if (!code.equals("0")) {
                LOGGER.error("code should be '0' instead it is " + code);
                return new RegStatusData(Status.FAILURE);
            }

            encData = doc.getElementsByTagName("EncData").item(0).getTextContent();
            iv = doc.getElementsByTagName("IV").item(0).getTextContent();
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
            return new RegStatusData(Status.FAILURE);
        }

        if (encData != null && encData.length() <= 0) {
            LOGGER.error("data from server is empty");
            return new RegStatusData(Status.FAILURE);
        }

        // Decryption uses the aesKey argument, not the stored key.
        String decrypted = AESUtil.decryptAES(encData, aesKey, iv);
        RegStatusData result = XMLUtil.parseRegStatusData(decrypted);
        if (result == null) {
            return new RegStatusData(Status.FAILURE);
        } else {
            LOGGER.debug("registration getRegStatus successful");
        }
        return result;
    }

    /**
     * The serverName argument is used as the server name for the URL and the client. Any exception
     * yields a fresh FAILURE response.
     */
    public static BasicResponse upgradeFromQR(Context context, String apiKey, String serverName,
        String sid) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        BasicResponse result = new BasicResponse(Status.FAILURE);

        try {
            String gdata = MessageUtil
                .generatUpgradeFromQR(context, apiKey, appToken, aesKey, sid);

            // The URL and client configuration are selected by the serverName argument.
            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);

            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                // The server code is recorded on the object that is returned, so it survives on
                // every path after an OK transport response, including success.
                result.setErrorCode(esr.getCode());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result.setStatus(Status.OK);
                            LOGGER.debug("PwdResetGetStatus parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return new BasicResponse(Status.FAILURE);
        }

        return result;
    }

    /**
     * Starts a migration for the sid and reuses parseTanResponse, so the reply is decrypted with
     * the stored key and no key is saved. An exception sets FATAL on the existing object instead
     * of returning null. A response that is neither OK, a network error nor an invalid signature
     * returns the fresh object as constructed.
     */
    public static TANResponse startMigration(Context context, String apiKey, String serverName,
        String sid) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        TANResponse result = new TANResponse();
        try {
            String gdata = MessageUtil
                .startMigration(context, apiKey, appToken, aesKey, sid);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                result = parseTanResponse(context, aesKey, response.getResponse());
            } else if (response.hasNetworkError()) {
                result.setStatus(TANResponseStatus.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(TANResponseStatus.FATAL);
            }
        } catch (Exception e) {
            result.setStatus(TANResponseStatus.FATAL);
        }

        return result;
    }

    /**
     * Sends the sid, public key and TAN. On an exception, FAILURE is set on the existing object,
     * so a server code already recorded is kept. changeSecondFactorKey, by contrast, returns a
     * fresh object.
     */
    public static BasicResponse endMigration(Context context, String apiKey, String serverName,
        String sid, String publicKey, String tan) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        BasicResponse result = new BasicResponse(Status.FAILURE);
        try {
            String gdata = MessageUtil
                .endMigration(context, apiKey, appToken, aesKey, sid, publicKey, tan);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);

            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                result.setErrorCode(esr.getCode());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        // A failed save leaves the initial FAILURE status, while the server code
                        // set above remains.
                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result.setStatus(Status.OK);
                            LOGGER.debug("endMigration parsed successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            result.setStatus(Status.FAILURE);
        }

        return result;
    }

    /**
     * Same handling as endMigration with only the sid sent, but an exception returns a brand-new
     * FAILURE response.
     */
    public static BasicResponse changeSecondFactorKey(Context context, String apiKey,
        String serverName, String sid) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        BasicResponse result = new BasicResponse(Status.FAILURE);
        try {
            String gdata = MessageUtil
                .changeSecondFactorKey(context, apiKey, appToken, aesKey, sid);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);

            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                result.setErrorCode(esr.getCode());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result.setStatus(Status.OK);
                            LOGGER.debug("changeSecondFactorKey parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return new BasicResponse(Status.FAILURE);
        }

        return result;
    }

    /**
     * Follows startMigration with a different command: TAN parsing without key rotation, and FATAL
     * on an exception.
     */
    public static TANResponse startChangeSecondFactor(Context context, String apiKey,
        String serverName, String sid) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        TANResponse result = new TANResponse();
        try {
            String gdata = MessageUtil
                .startChangeSecondFactor(context, apiKey, appToken, aesKey, sid);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);
            if (response.isOk()) {
                result = parseTanResponse(context, aesKey, response.getResponse());
            } else if (response.hasNetworkError()) {
                result.setStatus(TANResponseStatus.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(TANResponseStatus.FATAL);
            }
        } catch (Exception e) {
            result.setStatus(TANResponseStatus.FATAL);
        }

        return result;
    }

    /**
     * Sends the TAN data, public key and signature with the sid; the reply handling matches
     * changeSecondFactorKey.
     */
    public static BasicResponse endChangeSecondFactor(Context context, String apiKey,
        String serverName, String sid, TANData tanData, String publicKey, String signature) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        BasicResponse result = new BasicResponse(Status.FAILURE);
        try {
            String gdata = MessageUtil
                .endChangeSecondFactor(context, apiKey, appToken, aesKey, sid, tanData, publicKey, signature);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);

            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                result.setErrorCode(esr.getCode());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result.setStatus(Status.OK);
                            LOGGER.debug("changeSecondFactorKey parsed data successful");
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            return new BasicResponse(Status.FAILURE);
        }

        return result;
    }

    /**
     * The statistics are parsed only after the rotated key is stored and the status is set to OK.
     * If parseStatisticData throws, the catch sets FAILURE on the same object. The status then
     * reads FAILURE while the new key is already saved and the server code is kept.
     */
    public static StatisticResponse loadStatisticData(Context context, String apiKey, String serverName) {
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        StatisticResponse result = new StatisticResponse();

        try {
            String gdata = MessageUtil
                .loadStatisticData(context, apiKey, appToken, aesKey);

            String url = SignatureServerConfig.getUsageURL(serverName);
            ServerResponse response = LanroTiaClient.getInstance().postData(context, serverName, url, gdata);

            if (response.isOk()) {
                EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
                result.setErrorCode(esr.getCode());
                if (esr.isErrorWithMsg()) {
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    result.setErrorMessage(esr.getErrorMessage());
                } else {
                    if (esr.hasFailure() || esr.isEmpty()) {
                        LOGGER.error("responseString failure");
                        result.setStatus(Status.FAILURE);
                    } else {
                        String decrypted = AESUtil.decryptAES(esr.getEncData(), aesKey,
                            esr.getIvB64());
                        String newkey = XMLUtil.parseAesKey(decrypted);

                        if (saveNewAesKey(context, newkey) == Status.OK) {
                            result.setStatus(Status.OK);
                            LOGGER.debug("loadStatisticData parsed data successful");
                            // The statistics come from the same decrypted text the new key was
                            // read from.
                            result.Result = XMLUtil.parseStatisticData(decrypted);
                        }
                    }
                }
            } else if (response.hasNetworkError()) {
                result.setStatus(Status.NETWORK_ERROR);
            } else if (response.hasInvalidSignature()) {
                result.setStatus(Status.FAILURE);
            }
        } catch (Exception e) {
            result.setStatus(Status.FAILURE);
        }

        return result;
    }

}
