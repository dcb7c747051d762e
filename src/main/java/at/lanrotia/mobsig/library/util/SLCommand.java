/*
 * Reads the command and the return address out of an incoming Intent's URI, builds JSON error
 * replies, and moves the calling activity on to its next screen once a command, redirect URL or
 * TAN data is at hand. parseCommand and parseSlIPCReturnUrl only read the Intent.
 * finishSL2Signature ends the activity, either by returning a result to a calling package or by
 * opening the redirect URL. handleSL1Tan and handleEidTan pick a fragment by the TAN's auth-code
 * type. The skipped and aborted ID-screen flags come from the shared SessionTimer singleton, and
 * failures are reported through the activity's handleError.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegQRCodeFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegTanFragment;
import at.lanrotia.mobsig.library.fragments.SignFingerprintFragment;
import at.lanrotia.mobsig.library.preferences.SessionTimer;

import java.net.URLDecoder;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notation to communicate with the app.
 */
public class SLCommand {
    // protocol specific strings
    private static final String PARAMETER_SL_COMMAND = "slcommand";
    /**
     * Query parameter that carries the address the result is to be sent back to.
     */
    private static final String PARAMETER_SL_IPC_RETURN_URL = "slIPCReturnUrl";
    /**
     * Written as the "v" field of every generated response.
     */
    private static final String PROTOCOL_VERSION = "10";

    private static final Logger LOGGER = LoggerFactory.getLogger(SLCommand.class);

    /**
     * Returns the command text, or null when there is no Intent, no URI, or decoding fails. The
     * prefix checks run on the lower-cased URI, so scheme and host match case-insensitively. For
     * the custom scheme and the three web hosts, only the slcommand query value is returned,
     * already decoded by Uri: a custom-scheme URI whose query is slcommand=abc yields abc. Any
     * other URI is taken as the command itself and URL-decoded as a whole as UTF-8.
     */
    public static String parseCommand(final Intent intent) {
        if (intent == null) {
            LOGGER.error("No intent received");
            return null;
        }
        final Uri data = intent.getData();
        if (data == null) {
            LOGGER.error("Intent has no data");
            return null;
        }
        if (data.toString().toLowerCase().startsWith("vdaapp://")) {
            return data.getQueryParameter(PARAMETER_SL_COMMAND);
        } else if (data.toString().toLowerCase().startsWith("https://www.signer.example")) {
            return data.getQueryParameter(PARAMETER_SL_COMMAND);
        } else if (data.toString().toLowerCase().startsWith("https://test.signer.example")) {
            return data.getQueryParameter(PARAMETER_SL_COMMAND);
        } else if (data.toString().toLowerCase().startsWith("https://staging.signer.example")) {
            return data.getQueryParameter(PARAMETER_SL_COMMAND);
        } else {
            // URLDecoder throws on a malformed percent escape; the error is logged and null is
            // returned, the same result callers get for a missing command.
            try {
                return URLDecoder.decode(data.toString(), "UTF-8");
            } catch (Exception e) {
                LOGGER.error("Exception", e);
                return null;
            }
        }
    }

    /**
     * Same null checks as parseCommand, then returns the slIPCReturnUrl query value with no host
     * check; Uri gives null when the parameter is absent.
     */
    public static String parseSlIPCReturnUrl(final Intent intent) {
        if (intent == null) {
            LOGGER.error("No intent received");
            return null;
        }
        final Uri data = intent.getData();
        if (data == null) {
            LOGGER.error("Intent has no data");
            return null;
        }
        return data.getQueryParameter(PARAMETER_SL_IPC_RETURN_URL);
    }

    /**
     * Error reply with the fixed code 1000; generateErrorMessage builds the layout.
     */
    public static String getUnclassifiedError(final String inResponseTo, final String transactionId) {
        return generateErrorMessage(inResponseTo, transactionId, 1000, "Unklassifizierter Fehler");
    }

    /**
     * Builds the JSON by string concatenation, with a fresh random UUID as respID for each call.
     * inResponseTo and transactionID are written only when non-null and non-empty, and each
     * optional field ends in a comma so that payload stays the last field. Example: inResponseTo
     * "abc" and transactionId null give
     * {"v":10,"respID":"<uuid>","inResponseTo":"abc","payload":{"name":"error","result":{"errorCode":1000,"errorMessage":"Unklassifizierter
     * Fehler"}}}.
     */
    private static String generateErrorMessage(final String inResponseTo, final String transactionId, final int errorCode, final String errorMessage) {
        // outer {"v":10,
        final String respId = UUID.randomUUID().toString();
        // inner {
        final String result = "{\"errorCode\":" + errorCode + ",\"errorMessage\":\"" + errorMessage + "\"}";
        final String payload = "{\"name\":\"error\",\"result\":" + result + "}";

        // all together
        final StringBuilder result2 = new StringBuilder();
        result2.append("{\"v\":").append(PROTOCOL_VERSION).append(",");
        result2.append("\"respID\":\"").append(respId).append("\",");
        if (inResponseTo != null && !inResponseTo.isEmpty()) {
            result2.append("\"inResponseTo\":\"").append(inResponseTo).append("\",");
        }
        if (transactionId != null && !transactionId.isEmpty()) {
            result2.append("\"transactionID\":\"").append(transactionId).append("\",");
        }
        result2.append("\"payload\":").append(payload).append("}");

        return result2.toString();
    }

    /**
     * Ends the activity after a signature: the redirect URL parsed from command is either handed
     * back to the calling package as the activity result or opened with ACTION_VIEW. A null
     * command, a missing redirect URL, or any exception while building and sending the Intent ends
     * in handleError(Status.FAILURE) instead.
     */
    public static void finishSL2Signature(final BaseAppCompatActivity activity,
                                          final String command) {
        if (command == null) {
            LOGGER.error("command in null");
            activity.handleError(Status.FAILURE);
            return;
        }

        // check params
        final String redirectUrl = XMLUtil.parseRedirectUrl(command);
        if (redirectUrl == null) {
            LOGGER.error("redirectUrl in null");
            activity.handleError(Status.FAILURE);
            return;
        }

        try {
            final Uri uri = Uri.parse(redirectUrl);

            int innerResultCode = ResultCode.OK;

            // Skipped is tested before aborted, so when both session flags are set the code is
            // IDSCREEN_SKIPPED; with neither it stays OK.
            if (SessionTimer.Instance().getIdScreenSkipped()) {
                innerResultCode = ResultCode.IDSCREEN_SKIPPED;
            } else if (SessionTimer.Instance().getIdScreenAborted()) {
                innerResultCode = ResultCode.IDSCREEN_ABORTED;
            }

            LOGGER.debug("finishSignature, received URL " + redirectUrl);

            // with a calling package the result goes back to it, otherwise the URL is opened
            if (activity.packageName != null) {
                final Intent intent = new Intent();
                intent.setData(uri);
                intent.putExtra("innerResultCode", innerResultCode);
                intent.putExtra("innerResultHandled", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("innerResultCode", innerResultCode);
                intent.putExtra("innerResultHandled", true);
                // CLEAR_TOP clears the activities above the target if the target is already on
                // this task's stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
            // Returning here keeps the success path away from the handleError call below, which
            // only the catch block falls through to.
            return;
        } catch (Exception e) {
            LOGGER.error("exception in finishSignature", e);
        }

        activity.handleError(Status.FAILURE);
    }

    /**
     * Chooses the screen for an SL1 TAN by auth-code type. tanData must be non-null, because its
     * type is already read in the debug log. In EID registration mode, every type except 5 goes to
     * the status fragment. Outside that mode, types 0 and 1 are refused with GENERAL_ERROR, 2
     * opens fingerprint signing, 5 opens EID registration, and any other type is also an error.
     * Example: type 2 with eidRegMode true goes to EIDGetStatusFragment, not to fingerprint
     * signing.
     */
    public static void handleSL1Tan(final BaseAppCompatActivity activity,
                                    final String sessionId,
                                    final TANData tanData) {
        LOGGER.debug("handle TAN with type " + tanData.getAuthCodeType()
                + " eidREgMode=" + activity.eidRegMode);
        if (activity.eidRegMode && tanData.getAuthCodeType() != 5) {
            FragmentUtil.replaceFragment(activity, EIDGetStatusFragment.class);
        } else if (tanData.getAuthCodeType() == 1) {
            // QR-Sign ------------------------------
            // QR-Sign is not allowed anymore
            LOGGER.error("QR-Sign is not allowed anymore");
            activity.handleError(ResultCode.GENERAL_ERROR);
        } else if (tanData.getAuthCodeType() == 0) {
            // TAN-Sign ------------------------------
            // TAN-Sign is not allowed anymore
            LOGGER.error("TAN-Sign is not allowed anymore");
            activity.handleError(ResultCode.GENERAL_ERROR);
        } else if (tanData.getAuthCodeType() == 2) {
            // Fingerprint-Sign ------------------------------
            final SignFingerprintFragment signFingerprintFragment = new SignFingerprintFragment();
            signFingerprintFragment.init(sessionId, tanData);
            FragmentUtil.replaceFragment(activity, signFingerprintFragment);
        } else if (tanData.getAuthCodeType() == 5) {
            // EID-App-Register  ------------------------------
            final EIDRegTanFragment eidRegTanFragment = new EIDRegTanFragment();
            eidRegTanFragment.init(sessionId, tanData);
            eidRegTanFragment.fromSL1 = true;
            FragmentUtil.replaceFragment(activity, eidRegTanFragment);
        } else {
            activity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    /**
     * Chooses the screen for an EID registration TAN. When ThemeUtil.isOegv holds, the fingerprint
     * fragment is used whatever the type. Otherwise type 2 opens it too, and every other type,
     * including 0 and 1, opens the QR-code fragment. The fingerprint fragment gets its data
     * through public fields, the QR-code fragment through setters.
     */
    public static void handleEidTan(BaseAppCompatActivity activity, String sessionId, TANData tanData) {
        LOGGER.debug("handle EID-TAN with type " + tanData.getAuthCodeType());

        if (ThemeUtil.isOegv(activity.getApplicationContext())) {
            EIDRegFingerprintFragment eidRegFingerprintFragment = new EIDRegFingerprintFragment();
            eidRegFingerprintFragment.tanData = tanData;
            eidRegFingerprintFragment.sessionId = sessionId;
            FragmentUtil.replaceFragment(activity, eidRegFingerprintFragment);
        } else if (tanData.getAuthCodeType() == 2) {
            // Fingerprint ------------------------------
            EIDRegFingerprintFragment eidRegFingerprintFragment = new EIDRegFingerprintFragment();
            eidRegFingerprintFragment.tanData = tanData;
            eidRegFingerprintFragment.sessionId = sessionId;
            FragmentUtil.replaceFragment(activity, eidRegFingerprintFragment);
        } else {
            final EIDRegQRCodeFragment fragment = new EIDRegQRCodeFragment();
            fragment.setTanData(tanData);
            fragment.setSessionId(sessionId);
            FragmentUtil.replaceFragment(activity, fragment);
        }
    }
}
