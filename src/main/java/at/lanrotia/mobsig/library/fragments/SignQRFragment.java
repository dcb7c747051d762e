/*
 * Scans a QR code with the camera and sends its content, with the session TAN, to the server.
 * onCreateView redirects to NeedCameraPermissionsBeforeSignFragment when camera permission is
 * missing and rejects the oegv theme. The camera starts and stops with onResume and onPause. A
 * decoded code pauses the camera, disables the view and starts a SendQrCodeTask, whose QRStatus
 * arrives in handleQrResponse. The two notification ids are passed to NotificationUtil.notify with
 * this fragment as callback, and confirm tells the cases apart by that id. Success moves on to
 * RequestTanFragment, while a wrong code enables the view and restarts the camera.
 */
package at.lanrotia.mobsig.library.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreview;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener;
import at.lanrotia.mobsig.library.task.SendQrCodeTask;
import at.lanrotia.mobsig.library.task.SendQrCodeTaskListener;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignQRFragment extends BaseSignFragment implements QrViewFinderAndPreviewListener, SendQrCodeTaskListener, ConfirmCallbackInterface {
    private final static Logger LOGGER = LoggerFactory.getLogger(SignQRFragment.class);

    /**
     * view
     */
    private QrViewFinderAndPreview qrViewHandler;
    private ProgressBar progressBar;


    /**
     * used when job is done
     */
    public static final int NOTIFICATION_ID_SUCCESS = 1;

    /**
     * used when decoding qr code fails
     */
    public static final int NOTIFICATION_ID_WRONG_QR_CODE = 2;

    public SignQRFragment() {

    }


    /**
     * on create view
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState saved instance state
     * @return the created view
     */
    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        // check if camera permissions are there

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // sessionId and data are copied into the replacement fragment before it takes this
            // one's place. No view is returned here.
            NeedCameraPermissionsBeforeSignFragment f = new NeedCameraPermissionsBeforeSignFragment();
            f.sessionId = sessionId;
            f.data = data;
            FragmentUtil.replaceFragment(fragmentActivity, f);
            return null;
        }

        // rootView is an inherited field. It is reset so a view from an earlier call is not
        // reused.
        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            LOGGER.error("oegv with sign qr not allowed");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        } else {
            title = getActivity().getString(R.string.sign_fingerprint_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_qr, container, false);
            fragmentActivity.disableBackIcon();
        }


        onCommonCreateView();

        // the progress bar for camera handler
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        qrViewHandler = (QrViewFinderAndPreview) rootView.findViewById(R.id.qrViewHandler);
        if (progressBar != null) {
            // The progress bar spins without a fixed end and stays hidden until a scanned code is
            // being sent.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }
        if (qrViewHandler != null) {
            qrViewHandler.setListener(this);
        }

        // The four border views around the scanner get the theme background color. A border is
        // skipped if it is missing from the layout.
        int color = ThemeUtil.getBgColor(fragmentActivity);

        View leftBorder = rootView.findViewById(R.id.border_left);
        if (leftBorder != null) {
            leftBorder.setBackgroundColor(color);
        }

        View rightBorder = rootView.findViewById(R.id.border_right);
        if (rightBorder != null) {
            rightBorder.setBackgroundColor(color);
        }

        View bottomBorder = rootView.findViewById(R.id.border_bottom);
        if (bottomBorder != null) {
            bottomBorder.setBackgroundColor(color);
        }

        View topBorder = rootView.findViewById(R.id.border_top);
        if (topBorder != null) {
            topBorder.setBackgroundColor(color);
        }

        return rootView;
    }


    /**
     * disable buttons and show progress
     */
    private void disableView() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ViewUtils.disable(sendButton);
        ViewUtils.disable(showButton);
    }

    /**
     * enable buttons and hide progress
     */
    private void enableView() {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ViewUtils.enable(sendButton);
        ViewUtils.enable(showButton);
    }

    @Override
    public void onResume() {
        LOGGER.debug("onResume");
        if (qrViewHandler != null) {
            // The camera runs only between onResume and onPause, so it is never active while the
            // fragment is not in the foreground.
            qrViewHandler.initCamera();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        LOGGER.debug("onPause");
        if (qrViewHandler != null) {
            qrViewHandler.pauseCamera();
        }
        super.onPause();
    }

    @Override
    public void onQrViewException(Exception exception) {
        // Both checked and runtime scanner failures end in the same framework-bug message, which
        // takes the place of any retry.
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    @Override
    public void onQrViewRuntimeException(@Nullable RuntimeException exception) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    /**
     * handle qr code
     * @param result qr content
     */
    @Override
    public void onQrViewResult(String result) {
        handleDecode(result);
    }

    /**
     * handle qr code
     * @param rawResult qr code
     */
    public void handleDecode(@NonNull String rawResult) {
        // If the layout has no scanner view, a decode result is ignored.
        if (qrViewHandler == null) {
            return;
        }
        disableView();

        LOGGER.debug("Received qr code " + rawResult);

        // Pausing the camera stops further decodes while the task runs. It restarts only through
        // the wrong-code path in confirm or a later onResume.
        qrViewHandler.pauseCamera();

        String srv = PreferenceData.getServer(context);
        String apiKey = PreferenceData.getApiKey(context);
        // The task uses the stored server and API key, the TAN from data, the scanned text and
        // sessionId. Its outcome arrives through handleQrResponse.
        SendQrCodeTask sendQrCodeTask = new SendQrCodeTask(srv, apiKey,
                context, this, data.getTan(),
                rawResult, sessionId);
        sendQrCodeTask.execute();
    }

    /**
     * handle qr code response
     * @param status status
     */
    @Override
    public void handleQrResponse(@NonNull QRStatus status) {
        LOGGER.debug("handleQrResponse with status " + status);

        if(status == QRStatus.OK) {
            // On OK the user may first be asked to acknowledge a success notification. Otherwise
            // confirm is called directly with the same id, so both paths finish in the same place.
            if (UserPreferences.isConfirmationNeeded(context)) {
                String title = getString(R.string.qr_tan_success_title);
                String message = getString(R.string.qr_tan_success_message);
                NotificationUtil.notify(fragmentActivity, title, message, this, NOTIFICATION_ID_SUCCESS);
            } else {
                confirm(NOTIFICATION_ID_SUCCESS);
            }
        } else if (status == QRStatus.NETWORK_ERROR) {
            // NETWORK_ERROR maps to NO_NETWORK and any unlisted status maps to GENERAL_ERROR. In
            // both cases the view stays disabled and the camera stays paused.
            fragmentActivity.handleError(ResultCode.NO_NETWORK);
        }else if (status == QRStatus.WRONG_QR_CODE) {
            String title = getString(R.string.qr_tan_error_title);
            String message = getString(R.string.qr_tan_error_message_wrong_tan);
            NotificationUtil.notify(fragmentActivity, title, message, this, NOTIFICATION_ID_WRONG_QR_CODE);
        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }


    /**
     * on confirm or error
     * @param requestCode request code
     */
    @Override
    public void confirm(int requestCode) {
        if (requestCode == NOTIFICATION_ID_SUCCESS) {
            // signature was successful
            fragmentActivity.successfulSignature();
            FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
        } else if (requestCode == NOTIFICATION_ID_WRONG_QR_CODE) {
            // decoding qr code was not possible

            enableView();
            // After a wrong code the buttons come back and scanning resumes, so the user can try
            // another code.
            if (qrViewHandler != null) {
                qrViewHandler.initCamera();
            }
        } else {
            // Any other request code is treated as a general error.
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

}
