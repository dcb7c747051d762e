/*
 * Shows the first TAN entry parsed from the command string (its identification URL and document
 * count) and lets the user either open the documents or sign them. Signing joins the command's
 * reference value and nonce into the bytes to be signed and hands the second-factor private key to
 * an ATSecureElementManager, which prompts the user and reports back through the two callback
 * methods. On success the returned Signature is completed over those stored bytes, Base64-encoded
 * and passed with the TAN and SessionId to SL2SubmitSignatureFragment. The buttons stay disabled
 * while an attempt runs, and the sign and callback error paths re-enable them so the user can
 * retry.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManager;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.SecureElementManager.SEMResultCode;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.ButtonLabel;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.SecondFactorKey;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Locale;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2SignViewFragment extends DefaultFragment implements ATSecureElementManagerCallback{


    private static final Logger LOGGER = LoggerFactory.getLogger(SL2SignViewFragment.class);
    /**
     * Session id set by whoever creates this fragment; finishSignature passes it on unchanged to
     * the submit fragment.
     */
    public String SessionId = null;
    /**
     * Raw command string from setCommand; onCreateView, sign, getBiometricDialogMsg and
     * finishSignature each parse it again.
     */
    private String command = null;

    private Button sendButton = null;
    private Button showButton = null;
    /**
     * Bytes to be signed, filled by sign and read later by onATSecureElementManagerSucceeded, so
     * the success callback depends on sign having run first.
     */
    private byte[] tbsb = null;

    /**
     * Taken from the first TAN entry; it stays null when no command was set or its status was not
     * OK, and show passes it to ViewData as it is.
     */
    private String webDataUrl = null;

    /**
     * A new manager is created on each sign call, and onActivityResult forwards results to the
     * latest one.
     */
    private ATSecureElementManager secureElementManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");

        View root;
        // The theme decides both the layout and the title, and each layout must contain the view
        // ids looked up below, which are null-checked because not every layout may contain them.
        if(ThemeUtil.isOegv(context)) {
            root = inflater.inflate(R.layout.fragment_oegv_sign_fingerprint, container, false);
            title = fragmentActivity.getString(R.string.sign_fingerprint_oegv_title_bar);
        } else {
            root = inflater.inflate(R.layout.fragment_lanrotia_sl2_fingerprint, container, false);
            title = fragmentActivity.getString(R.string.sign_fingerprint_lanrotia_title);
        }

        sendButton = (Button)root.findViewById(R.id.buttonNext);
        showButton = (Button)root.findViewById(R.id.buttonShow);

        // Without a command the screen shows no TAN details, but the buttons are still wired and
        // the key check below still runs.
        if(command != null) {

            final TANResponse tanResponse = XMLUtil.parseTanDataResponse(command);

            if (tanResponse.hasStatusOk()) {

                if(ThemeUtil.isOegv(context)) {
                    //if configured overwrite default buttonText - null is set in initialization of FragmentActivity
                    if(sendButton!=null) {
                        // The label comes from the activity's configured buttonLabelId and
                        // replaces the layout's default text only in this theme.
                        sendButton.setText(ButtonLabel.getLabel(fragmentActivity, fragmentActivity.buttonLabelId));
                    }
                }

                // Only the first TAN entry is used, so an OK response is expected to hold at least
                // one entry.
                webDataUrl = tanResponse.getTanData().get(0).getWebDataUrl();
                String idUrl = tanResponse.getTanData().get(0).getIdentificationURL();

                TextView sl2_TanServer = (TextView) root.findViewById(R.id.sl2_tan_server);

                if(sl2_TanServer != null) {
                    sl2_TanServer.setText(idUrl);
                }

                String documents = getString(R.string.one_tan_number_of_documents);

                int numDocs = tanResponse.getTanData().get(0).getNumDocs();

                TextView sl2_TanDocuments = (TextView) root.findViewById(R.id.sl2_tan_documents);

                if(sl2_TanDocuments != null) {
                    // Joins the label and the count with one space, for example "<label> 3" when
                    // numDocs is 3.
                    sl2_TanDocuments.setText(String.format(Locale.GERMAN, "%s %d", documents, numDocs));
                }

                if(ThemeUtil.isOegv(context)) {
                    if(showButton!=null) {
                        // Chooses the plural button text for more than one document and the
                        // singular text for 0 or 1.
                        if(numDocs > 1)
                        {
                            showButton.setText(getString(R.string.sign_fingerprint_oegv_button_show_documents));
                        } else {
                            showButton.setText(getString(R.string.sign_fingerprint_oegv_button_show_document));
                        }
                    }
                }

            } else {
                // Both the status and the server response code are logged before the status picks
                // which result is reported.
                LOGGER.error("Received command with bad status " + tanResponse.getStatus() + '/' + tanResponse.getServerResponseCode().toString());

                // A network error is reported as NO_NETWORK; any other bad status is reported as
                // GENERAL_ERROR.
                if (tanResponse.getStatus() == TANResponseStatus.NETWORK_ERROR) {
                    fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
                } else {
                    fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
                }
            }
        }

        if(sendButton!=null){
            sendButton.setOnClickListener(v -> sign());
        }

        if(showButton!=null){
            showButton.setOnClickListener(v -> show());
        }

        // Signing needs a stored second-factor key; without one the Oegv theme reports
        // NOT_REGISTERED at once, while the other theme first shows a dialog whose button reports
        // FAILURE.
        if(!SecondFactorKey.hasKey()){
            if(ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.NOT_REGISTERED, true);
            } else {
                String title = context.getString(R.string.message_error_head);
                String message = context.getString(R.string.error_sl2_not_activated);
                NotifyUser.showDialog(fragmentActivity, title, message,
                        (dialog, which) -> fragmentActivity.handleError(Status.FAILURE), null);
            }
        }

        return root;
    }



    /**
     * Called at the start of sign so that neither button can start a second action while the
     * prompt is open.
     */
    private void disableButtons()
    {
        ViewUtils.disable(showButton);
        ViewUtils.disable(sendButton);
    }

    private void enableButtons()
    {
        ViewUtils.enable(showButton);
        ViewUtils.enable(sendButton);
    }

    public void show() {
        LOGGER.debug("show pressed");
        // ViewData receives the document URL under the "WebDataUrl" extra; this does not change
        // the signing state.
        Intent myIntent = new Intent(fragmentActivity, ViewData.class);
        myIntent.putExtra("WebDataUrl", webDataUrl);
        startActivity(myIntent);
    }

    public void sign() {

        // Buttons are disabled before any parsing so that a double tap cannot start two managers.
        disableButtons();

        /* Referenzwert + Nonce */
        String referenceValue = XMLUtil.parseReferenceValue(command);
        String nonce = XMLUtil.parseNonce(command);
        // The reference value comes first and the nonce is appended, for example "abc" + "123"
        // gives "abc123"; its UTF-8 bytes are what the success callback signs.
        String str = referenceValue + nonce;

        tbsb = str.getBytes(StandardCharsets.UTF_8);

        // Built before the manager exists, so it only reads the command and resources.
        String text = getBiometricDialogMsg();

        // Use SecureElementManager
        secureElementManager = new ATSecureElementManager(context, fragmentActivity, this, false);

        if(ThemeUtil.isOegv(context)) {
            secureElementManager.setTile(getString(R.string.oegv_biometric_sign_dialog_title));
            secureElementManager.setDescription(getString(R.string.oegv_biometric_sign_dialog_description));
        } else {
            secureElementManager.setTile(getString(R.string.biometric_sign_dialog_title));
            secureElementManager.setDescription(getString(R.string.biometric_sign_dialog_description));
        }
        // cancel-button
        secureElementManager.setNegativeButtonText(getString(R.string.button_cancel));

        // When non-empty, the per-document message replaces the themed description set just above.
        if (text != null && text.length() > 0) {
            secureElementManager.setDescription(text);
        }

        try {

            PrivateKey privateKey = SecondFactorKey.getPrivateKey();

            // A result other than OK means the prompt did not start and no callback will follow,
            // so the error is shown here and the buttons are re-enabled.
            SEMResultCode result = secureElementManager.execute(privateKey);
            if(SEMResultCode.OK != result)
            {
                // some error in executing biometric-manager
                LOGGER.error("error execute biometric-manager");
                NotifyUser.displaySecureElementErrorOther(fragmentActivity,null);
                enableButtons();
            }
        } catch (KeyPermanentlyInvalidatedException kpie) {
            // key invalidated
            onErrorInvalidatedKey();
        } catch (Exception e) {
            // some error
            LOGGER.error("Exception" , e);
            // Any other failure while loading the key or starting the manager is handled the same
            // way as a non-OK result.
            NotifyUser.displaySecureElementErrorOther(fragmentActivity,null);
            enableButtons();
        }
    }

    /**
     * Builds the prompt text from the first TAN entry, or returns only the themed text when there
     * is no command or its status is not OK.
     */
    private String getBiometricDialogMsg() {
        TANData tanData = null;
        if(null != command) {
            final TANResponse tanResponse = XMLUtil.parseTanDataResponse(command);
            if (tanResponse.hasStatusOk()) {
                tanData = tanResponse.getTanData().get(0);
            }
        }
        if(null==tanData) {
            if(ThemeUtil.isOegv(context)) {
                return getString(R.string.oegv_biometric_sign_dialog_description);
            } else {
                return getString(R.string.biometric_sign_dialog_title);
            }
        }
        // The identification URL is quoted on the first line; for example, URL u with 2 documents
        // gives "\"u\"\n2" + documents text + "\n" + themed text.
        String msg = "\"" + tanData.getIdentificationURL() + "\"\n";
        // Exactly one document uses "1 " plus the singular text; any other count, including 0, is
        // followed directly by the plural text.
        if(1 == tanData.getNumDocs()) {
            msg += "1 " + getString(R.string.one_tan_document) + '\n';
        } else {
            msg += tanData.getNumDocs() + getString(R.string.one_tan_documents) + '\n';
        }
        if(ThemeUtil.isOegv(context)) {
            msg += getString(R.string.oegv_biometric_sign_dialog_description);
        } else {
            msg += getString(R.string.biometric_sign_dialog_title);
        }
        return msg;
    }

    /**
     * Shared by sign's KeyPermanentlyInvalidatedException path and the manager's KEY_INVALIDATED
     * error; Oegv reports KEY_INVALIDATED directly, while the other theme shows a dialog whose
     * button reports FAILURE.
     */
    private void onErrorInvalidatedKey() {
        if(ThemeUtil.isOegv(context)) {
            fragmentActivity.handleError(ResultCode.KEY_INVALIDATED, true);
        } else {
            // error dialog
            String title = context.getString(R.string.message_error_head);
            String message = context.getString(R.string.error_second_factor_key_invalidated);
            NotifyUser.showDialog(fragmentActivity, title, message,
                    (dialog, which) -> fragmentActivity.handleError(Status.FAILURE, true), null);
        }
        // Buttons are re-enabled in both branches.
        enableButtons();
    }

    private void finishSignature(String sigB64) {
        try {

            // The TAN is parsed from the same command whose reference value and nonce were signed.
            String tan = XMLUtil.parseTan(command);

            SL2SubmitSignatureFragment f = new SL2SubmitSignatureFragment();
            f.init(sigB64, tan, SessionId);

            // The submit fragment replaces this one, and init must have run first because the
            // submit fragment reads those fields when its view is created.
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: " , e);
            // A failure here goes straight to GENERAL_ERROR and leaves the buttons disabled.
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
        }
    }

    @Override
    public void onATSecureElementManagerError(ATSecureElementError error, String message) {
        LOGGER.warn("onATSecureElementManagerError");
        // Password complexity errors end the flow in the Oegv theme and only show a notice in the
        // other theme.
        if (ATSecureElementError.PASSWORD_COMPLEXITY == error) {
            if(ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
            } else {
                NotifyUser.displaySecureElementErrorPwdComplexity(fragmentActivity);
            }
        } else if (ATSecureElementError.CANCELED == error || ATSecureElementError.NEGATIVE_BUTTON == error || ATSecureElementError.USER_CANCELED == error) {
            LOGGER.debug("onATBiometricManagerError: canceled");
            NotifyUser.displaySecureElementErrorOther(fragmentActivity,null);
        } else if (ATSecureElementError.TIMEOUT == error) {
            LOGGER.debug("onATBiometricManagerError: timeout");
            NotifyUser.displaySecureElementErrorOther(fragmentActivity,null);
        } else if (ATSecureElementError.FAILED == error) {
            LOGGER.debug("onATBiometricManagerError: failed");
            NotifyUser.displaySecureElementErrorOther(fragmentActivity,null);
        } else if (ATSecureElementError.KEY_INVALIDATED == error) {
            LOGGER.debug("onATBiometricManagerError: KEY_INVALIDATED");
            // onErrorInvalidatedKey re-enables the buttons itself, and the line after the chain
            // does so again.
            onErrorInvalidatedKey();
        } else {
            // some unknown problem
            if(ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
            } else {
                // Only unknown errors pass the manager's message text on to the user.
                NotifyUser.displaySecureElementErrorOther(fragmentActivity, message);
            }
        }
        // Runs after every branch, so the user can start sign again.
        enableButtons();
    }

    @Override
    public void onATSecureElementManagerSucceeded(Signature signature) {
        LOGGER.info("onATBiometricManagerSucceeded");
        try {
            // tbsb must be the bytes stored by the sign call that started this attempt.
            signature.update(tbsb);
            byte[] signatureBytes = signature.sign();
            // BouncyCastle's Base64 produces the text form that the submit fragment sends on.
            String sigB64 = Base64.toBase64String(signatureBytes);
            finishSignature(sigB64);
        } catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: " , e);
            NotifyUser.displaySecureElementErrorOther(fragmentActivity,null);
            // Failures in update, sign or encoding re-enable the buttons, while failures inside
            // finishSignature are handled there.
            enableButtons();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager may start its own activities, so their results are forwarded to it here.
        secureElementManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must be called before the view is created for the TAN details and button labels to be shown.
     */
    public void setCommand(String command) {
        this.command = command;
    }
}
