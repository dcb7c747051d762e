package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class handles the communication with the mobile signature server for SL2 messages.
 */
public final class SL2Communicator {

    /**
     * Application logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SL2Communicator.class);
    /**
     * A single shared unsuccessful response is returned for early failures, so callers must not
     * change it.
     */
    private final static SL2CommandResponse SL2CommandResponseUnsuccessful = new SL2CommandResponse(false);

    /**
     * Private Constructor to prevent initialization
     */
    private SL2Communicator() {
    }

    /**
     * Send a SL2VerifyCommandRequest to the signature server.
     *
     * @param serverName     The server name which provides the aes key.
     * @param keyName        Name of the key
     * @param context        Context for getting and setting the new aes key in the preferences.
     * @param command        SL2-command
     * @param slIPCReturnUrl Return URL for communication between calling application and QSCD, used for handling
     *                       "out of QSCD" errors
     * @param packageName    Calling package Fully Qualified Name (FQN)
     * @param packagePubKey  The public key of the signing certificate of the APK with the calling package FQN
     * @return SL2Response containing whether the application token was created successfully or not. And the error code
     * from the signature server.
     */
    public static SL2Response submitToken(String serverName,
                                          String keyName,
                                          Context context,
                                          String command,
                                          String slIPCReturnUrl,
                                          String packageName,
                                          String packagePubKey) {

        // A code of -1 marks "no server code received", for example on an invalid signature or a
        // network error.
        Integer code = -1;
        SL2Response result = new SL2Response(false, code, Status.FAILURE);
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        String errorMessage = null;
        String sessionId = null;

        LOGGER.debug("sl2verifycommand");
        Status status = Status.FAILURE;
        // Without a stored session key no request can be encrypted, so the method returns a
        // failure without contacting the server.
        if (aesKey == null) {
            LOGGER.error("sl2verifycommand AES key is null");
            return result;
        }

        // If message generation fails this is null and is still posted; the response branches
        // below decide the outcome.
        String uploadVerifyData = SL2MessageUtil.generateSl2VerifyCommand(keyName, context, appToken, aesKey, command, slIPCReturnUrl, packageName, packagePubKey);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, uploadVerifyData);
        // An invalid server signature leaves the status at FAILURE; only the log line sets it
        // apart.
        if (serverResponse.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (serverResponse.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (serverResponse.isOk()) {
            EncryptedServerResponse outerResponse = XMLUtil.parseBaseResponse(serverResponse.getResponse());
            code = outerResponse.getCode();
            // A server error with a message is checked before other failures, so the message takes
            // priority over the status in the final result.
            if (outerResponse.isErrorWithMsg()) {
                errorMessage = XMLUtil.parseErrorMessage(serverResponse.getResponse());
            } else if (outerResponse.hasFailure() || outerResponse.isEmpty()) {
                status = Status.FAILURE;
            } else {
                // Let's try to decrypt the data
                // Replace the saved aes key with the new one
                String unencryptedResponse = AESUtil.decryptAES(outerResponse.getEncData(), aesKey, outerResponse.getIvB64());
                String nextAesKey = XMLUtil.parseAesKey(unencryptedResponse);
                sessionId = XMLUtil.parseSessionId(unencryptedResponse);
                // The save result becomes the status, so a failed key save turns a valid server
                // reply into a failure.
                status = ComUtil.saveNewAesKey(context, nextAesKey);
                LOGGER.debug("enableQrCode parsed data successful");
            }
        }

        // The result is built in priority order: server error message, then success with the
        // session ID, then failure with the status.
        if (errorMessage != null) {
            result = new SL2Response(errorMessage, code);
        } else if (status == Status.OK) {
            result = new SL2Response(true, code);
            result.setSessionId(sessionId);
        } else {
            result = new SL2Response(false, code, status);
        }

        return result;
    }

    /**
     * Send a SL2UserPasswordRequest to the signature server.
     *
     * @param serverName  The server name which provides the aes key.
     * @param keyName     Name of the key
     * @param context     Context for getting and setting the new aes key in the preferences.
     * @param number      the user's phone number
     * @param password    the user's password to authenticate with the server
     * @param sessionId   the sessionId provided by the web branch
     * @param supportSL12 does the app support SL1 and SL2?
     * @return SL2IdResponse containing whether the second factor key was created successfully or not. And the
     * ID the signature server provides for polling.
     */
    public static SL2IdResponse submitUserPass(String serverName,
                                               String keyName,
                                               Context context,
                                               String number,
                                               String password,
                                               String sessionId,
                                               boolean supportSL12) {

        // For submitUserPass, the result starts as unsuccessful, so an early return needs no other
        // handling.
        SL2IdResponse result = new SL2IdResponse(false);
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        String taskHash = null;

        LOGGER.debug("submitUserPass");
        Status status = Status.FAILURE;
        if (aesKey == null) {
            LOGGER.error("submitUserPass AES key is null");
            return result;
        }

        String uploadVerifyData = SL2MessageUtil.generateSl2FirstFactor(keyName, context, appToken, aesKey, number, password, sessionId, supportSL12);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, uploadVerifyData);
        if (serverResponse.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (serverResponse.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (serverResponse.isOk()) {
            EncryptedServerResponse outerResponse = XMLUtil.parseBaseResponse(serverResponse.getResponse());
            // An error message is only checked when the response signals failure or is empty; in
            // that case it returns right away, without a status.
            if (outerResponse.hasFailure() || outerResponse.isEmpty()) {
                if (outerResponse.isErrorWithMsg()) {
                    result.setErrorMessage(XMLUtil.parseErrorMessage(serverResponse.getResponse()));
                    return result;
                }
                status = Status.FAILURE;
            } else {
                // Let's try to decrypt the data
                // Replace the saved aes key with the new one
                String unencryptedResponse = AESUtil.decryptAES(outerResponse.getEncData(), aesKey, outerResponse.getIvB64());
                String nextAesKey = XMLUtil.parseAesKey(unencryptedResponse);
                // A polling ID is only expected when SL1/SL2 support was requested; otherwise the
                // result's polling ID stays null.
                if (supportSL12) {
                    taskHash = XMLUtil.parsePollingId(unencryptedResponse);
                }
                // The sessionId parameter is overwritten here, so the result carries the server's
                // session ID, not the caller's.
                sessionId = XMLUtil.parseSessionId(unencryptedResponse);
                status = ComUtil.saveNewAesKey(context, nextAesKey);
                LOGGER.debug("enableQrCode parsed data successful");
            }
        }

        if (status == Status.OK) {
            result = new SL2IdResponse(true);
            result.setPollingId(taskHash);
            result.setSessionId(sessionId);
        } else {
            result = new SL2IdResponse(false, status);
        }

        return result;
    }

    /**
     * Send a SL2PinRequest to the signature server.
     *
     * @param serverName              The server name which provides the aes key.
     * @param keyName                 Name of the key
     * @param context                 Context for getting and setting the new aes key in the preferences.
     * @param authenticationSignature the signed second Factor Key
     * @param pinSms                  the sms sent to the user's phone
     * @param sessionId               SessionId to be used for this request
     * @return SL2IdResponse containing whether the second factor key was created successfully or not.
     */
    public static SL2IdResponse submitSignature(String serverName, String keyName, Context context, String authenticationSignature, String
            pinSms, String sessionId) {
        SL2IdResponse result = new SL2IdResponse(false);
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        String taskHash = null;

        LOGGER.debug("submitSignature");
        Status status = Status.FAILURE;
        if (aesKey == null) {
            LOGGER.error("submitSignature AES key is null");
            return result;
        }

        String uploadVerifyData = SL2MessageUtil.generateSl2sl2secondfactor(keyName, context, appToken, aesKey, sessionId, authenticationSignature, pinSms);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, uploadVerifyData);
        if (serverResponse.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (serverResponse.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (serverResponse.isOk()) {
            EncryptedServerResponse outerResponse = XMLUtil.parseBaseResponse(serverResponse.getResponse());
            // For submitSignature, failure replies are not checked for an error message, unlike
            // submitUserPass.
            if (outerResponse.hasFailure() || outerResponse.isEmpty()) {
                status = Status.FAILURE;
            } else {
                // Let's try to decrypt the data
                // Replace the saved aes key with the new one
                String unencryptedResponse = AESUtil.decryptAES(outerResponse.getEncData(), aesKey, outerResponse.getIvB64());
                String nextAesKey = XMLUtil.parseAesKey(unencryptedResponse);
                // The polling ID from this reply is used as the task hash for poll.
                taskHash = XMLUtil.parsePollingId(unencryptedResponse);
                status = ComUtil.saveNewAesKey(context, nextAesKey);
                LOGGER.debug("submitSignature parsed data successful");
            }
        }

        if (status == Status.OK) {
            result = new SL2IdResponse(true);
            result.setPollingId(taskHash);
        } else {
            result = new SL2IdResponse(false, status);
        }

        return result;
    }

    /**
     * Polling URL to fetch the response from phone verify which is then returned to RA
     *
     * @param context   The Fragment/Activity context. Needed to provide SSL certificate pinning
     * @param serverUrl base URL of the Polling Server.
     * @param taskHash  hash of the task provided by Polling / Phone Verify Server to identify the request
     * @return SL2PollingResponse object with success, waiting and signature
     */
    public static SL2PollingResponse poll(Context context, String serverUrl, String taskHash) {
        // An error flag in the payload marks the poll as unsuccessful, and finished and wait are
        // not set. Without one, finished and wait mirror the matching result flags.
        String url = SignatureServerConfig.getPollingURL(serverUrl, taskHash);

        String innerPayload = LanroTiaClient.getInstance().getData(context, url);
        SL2PollingResponse response;

        // A null payload, such as from a failed request, counts as unsuccessful.
        if (null != innerPayload) {
            if (XMLUtil.parseResultBool("error", innerPayload)) {
                response = new SL2PollingResponse(false);
            } else {
                response = new SL2PollingResponse(true);

                if (XMLUtil.parseResultBool("finished", innerPayload)) {
                    response.setFinished(true);
                } else {
                    response.setFinished(false);
                }

                if (XMLUtil.parseResultBool("wait", innerPayload)) {
                    response.setWaiting(true);
                } else {
                    response.setWaiting(false);
                }
            }
        } else {
            response = new SL2PollingResponse(false);
        }

        return response;
    }

    /**
     * Polling URL to fetch the response from phone verify which is then returned to RA
     *
     * @param context       The Fragment/Activity context. Needed to provide SSL certificate pinning
     * @param connectionURL the HttpsURLConnection to be used to poll.
     * @return SL2PollingResponse object with success, waiting and signature
     */
    public static SL2PollingResponse poll(Context context, HttpsURLConnection connectionURL) {
        // Unlike the URL variant, this one does not check for a null payload before parsing.
        String innerPayload = LanroTiaClient.getInstance().getData(context, connectionURL);
        SL2PollingResponse response;

        if (XMLUtil.parseResultBool("error", innerPayload)) {
            response = new SL2PollingResponse(false);
        } else {
            response = new SL2PollingResponse(true);

            if (XMLUtil.parseResultBool("finished", innerPayload)) {
                response.setFinished(true);
            } else {
                response.setFinished(false);
            }

            if (XMLUtil.parseResultBool("wait", innerPayload)) {
                response.setWaiting(true);
            } else {
                response.setWaiting(false);
            }
        }

        return response;
    }

    /**
     * Send a SL2GetNextCommandRequest to the signature server.
     *
     * @param serverName The server name which provides the aes key.
     * @param keyName    Name of the key
     * @param context    Context for getting and setting the new aes key in the preferences.
     * @param sessionId  SessionId to be used for this command
     * @return SL2CommandResponse containing whether the second factor key was created successfully or not.
     */
    public static SL2CommandResponse getNextCommand(String serverName, String keyName, Context context, String sessionId) {
        SL2CommandResponse response;

        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);
        LOGGER.debug("getNextCommand");

        Status status = Status.FAILURE;
        if (aesKey == null) {
            LOGGER.error("getNextCommand AES key is null");
            return SL2CommandResponseUnsuccessful;
        }

        String uploadVerifyData = SL2MessageUtil.generateSl2GetNextCommand(keyName, context, appToken, aesKey, sessionId);
        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, uploadVerifyData);
        // A null server response is handled explicitly here and in getSignerInfo; the other submit
        // methods assume a non-null response.
        if (null == serverResponse) {
            LOGGER.error("response is null");
            return SL2CommandResponseUnsuccessful;
        }
        String outerPayload = null;

        if (serverResponse.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (serverResponse.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (serverResponse.isOk()) {
            EncryptedServerResponse outerResponse = XMLUtil.parseBaseResponse(serverResponse.getResponse());
            if (outerResponse.hasFailure() || outerResponse.isEmpty()) {
                status = Status.FAILURE;
            } else {
                // Let's try to decrypt the data
                // Replace the saved aes key with the new one
                String unencryptedResponse = AESUtil.decryptAES(outerResponse.getEncData(), aesKey, outerResponse.getIvB64());
                // The whole decrypted reply is returned as the command; the caller reads the
                // command from it.
                outerPayload = unencryptedResponse;
                String nextAesKey = XMLUtil.parseAesKey(unencryptedResponse);
                status = ComUtil.saveNewAesKey(context, nextAesKey);
                LOGGER.debug("getNextCommand parsed data successful");
            }
        }

        if (status == Status.OK) {
            response = new SL2CommandResponse(true);
            response.setCommand(outerPayload);
        } else {
            // On failure the status is set so callers can tell network errors from other failures.
            response = new SL2CommandResponse(false);
            response.setStatus(status);
        }

        return response;
    }

    /**
     * Send a SignatorInfoRequest to the signature server.
     *
     * @param serverName The server name which provides the aes key.
     * @param keyName    Name of the key
     * @param context    Context for getting and setting the new aes key in the preferences.
     * @return SL2SignerInfoResponse containing data from the Signator-Info-Request
     */
    public static SL2SignerInfoResponse getSignerInfo(String serverName, String keyName, Context context) {
        SL2SignerInfoResponse result = new SL2SignerInfoResponse();
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);

        LOGGER.debug("getSignerInfo");
        // For getSignerInfo, FAILURE is the default status; only a fully parsed reply sets OK.
        result.setStatus(Status.FAILURE);
        if (aesKey == null) {
            LOGGER.error("getSignerInfo AES key is null");
            return result;
        }

        String uploadVerifyData = SL2MessageUtil.generateSl2SignerInfo(keyName, context, appToken, aesKey);

        String url = SignatureServerConfig.getUsageURL(serverName);
        ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, serverName, url, uploadVerifyData);
        if (null == serverResponse) {
            LOGGER.error("response is null");
            result.setStatus(Status.FAILURE);
        } else if (serverResponse.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
            result.setStatus(Status.FAILURE);
        } else if (serverResponse.hasNetworkError()) {
            result.setStatus(Status.NETWORK_ERROR);
        } else if (serverResponse.isOk()) {
            EncryptedServerResponse outerResponse = XMLUtil.parseBaseResponse(serverResponse.getResponse());
            if (outerResponse.hasFailure() || outerResponse.isEmpty()) {
                if(outerResponse.isErrorWithMsg()){
                    result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
                    String errorMessage = XMLUtil.parseErrorMessage(serverResponse.getResponse());
                    result.setErrorMessage(errorMessage);
                } else {
                    result.setStatus(Status.FAILURE);
                }
                // The server's error code is kept on both failure paths so the caller can act on
                // it.
                result.setErrorCode(outerResponse.getCode());
            } else {
                // Let's try to decrypt the data
                String unencryptedResponse = AESUtil.decryptAES(outerResponse.getEncData(), aesKey, outerResponse.getIvB64());
                String nextAesKey = XMLUtil.parseAesKey(unencryptedResponse);
                // Unlike the other requests, the result of saving the new key is ignored and the
                // status becomes OK anyway.
                ComUtil.saveNewAesKey(context, nextAesKey);
                result.setSignatorData(XMLUtil.parseSignatorData(unencryptedResponse));
                result.setStatus(Status.OK);
                // An error code of 0 marks success.
                result.setErrorCode(0);
                LOGGER.debug("getSignerInfo parsed data successful");
            }
        }
        return result;
    }
}
