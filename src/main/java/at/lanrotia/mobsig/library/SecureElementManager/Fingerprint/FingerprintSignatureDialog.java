/*
 * Shows a non-cancelable dialog that runs a fingerprint scan while it is resumed and reports the
 * outcome to a FingerprintCallback. onCreate obtains the system FingerprintManager. onResume
 * starts authenticate with a fresh CancellationSignal and, for per-use contexts, a CryptoObject
 * around the context's Signature; onPause cancels that scan. FingerprintAuthenticationCallback
 * drives showErrorText and showSuccessText. Success reaches the FingerprintCallback only after the
 * success animation ends, while the cancel button and any setup failure report
 * fingerprintCanceled.
 */
package at.lanrotia.mobsig.library.SecureElementManager.Fingerprint;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.SecureElementManager.SEMContext;
import at.lanrotia.mobsig.library.used.FingerprintCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintSignatureDialog extends DialogFragment
{
    public final static String TAG = "FingerprintDialog";

    private final Context m_context;
    private final FingerprintCallback m_callback;
    private final SEMContext m_seContext;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private FingerprintManager.CryptoObject cryptoObject;
    private boolean m_NeedSignInit;
    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintSignatureDialog.class);
    /**
     * Length in milliseconds of both status animations.
     */
    public static final int ANIMATION_DURATION = 500;

    protected TextView statusText;
    protected ImageView statusImage;
    /**
     * FingerprintSignatureDialog
     * @param context application context
     * @param callback fingerprint callback
     * @param seContext authentication context data
     */
    public FingerprintSignatureDialog(Context context, FingerprintCallback callback, SEMContext seContext)
    {
        m_context = context;
        m_callback = callback;
        m_seContext = seContext;
        m_NeedSignInit = false;
        cryptoObject = null;
    }

    /**
     * onCreate
     * @param savedInstanceState bundle with instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        super.onCreate(savedInstanceState);

        // A null context leaves fingerprintManager null, which onResume turns into a
        // fingerprintCanceled report.
        if (m_context != null) {
            fingerprintManager = (FingerprintManager) m_context.getSystemService(Context.FINGERPRINT_SERVICE);
        }
        else
        {
            LOGGER.error("m_context is null");
        }

        if (fingerprintManager == null) {
            LOGGER.error("fingerprintManager is null");
        }

    }

    /**
     * resume
     */
    @Override
    public void onResume() {
        LOGGER.debug("resume");
        super.onResume();

        // A CancellationSignal stays cancelled once cancelled, so each resume creates a new one to
        // pair with the cancel in onPause.
        cancellationSignal = new CancellationSignal();
        cryptoObject = null;
        m_NeedSignInit = false;
        // Only per-use contexts bind the scan to a Signature. Otherwise cryptoObject stays null
        // and AuthFingerPrintManager initialises the signature after success.
        if (m_seContext.isAuthenticatePerUse()) {
            cryptoObject = new FingerprintManager.CryptoObject(m_seContext.getSignature());
        }

        try {
            FingerprintAuthenticationCallback callback = new FingerprintAuthenticationCallback (m_context, this);

            if (fingerprintManager != null) {
                // Scan events go to FingerprintAuthenticationCallback, which updates this dialog's
                // status view.
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, callback, null);
            } else {
                if (m_callback != null) {
                    m_callback.fingerprintCanceled();
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Setup failures from authenticate are reported as a cancel rather than thrown, so the
            // caller sees CANCELED.
            if (m_callback != null) {
                m_callback.fingerprintCanceled();
            }
        }
    }

    /**
     * pause
     */
    @Override
    public void onPause() {
        LOGGER.debug("pause");

        super.onPause();
        // Because the scan stops on pause, leaving and returning to the screen starts a new
        // authentication in onResume.
        cancellationSignal.cancel();
    }

    /**
     * onCreateView
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState bundle with instance
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.debug("onCreateView");

        final View content = inflater.inflate(R.layout.fragment_fingerprint, container);

        if (content != null) {

            statusImage = content.findViewById(R.id.imageViewFingerprintStatus);
            statusText = content.findViewById(R.id.textViewFingerprintStatus);
            TextView tvtitle = content.findViewById(R.id.fingerprintDialogTitle);
            if (null != tvtitle) {
                tvtitle.setText(m_seContext.title);
            }
            TextView tvdescription = content.findViewById(R.id.textViewFingerprintDescription);
            if (null != tvdescription) {
                tvdescription.setText(m_seContext.description);
            }
            Dialog dlg = getDialog();
            if (null != dlg) {
                dlg.setTitle(m_seContext.title);
            }
            Button btn_cancel = content.findViewById(R.id.buttonFingerprintCancel);
            if (null != btn_cancel) {
                btn_cancel.setText(m_seContext.negativeButtonText);
                // The cancel button is the user's only way out, because setCancelable(false) below
                // blocks back-press and outside-touch dismissal.
                btn_cancel.setOnClickListener(this::onClick);
            }

            setCancelable(false);

        } else {
            LOGGER.error("content is null");
            return null;
        }

        return content;
    }

    /**
     * onClick
     * @param widget triggered UI element
     */
    private void onClick(View widget) {
        // cancel
        LOGGER.debug("onCancelPressed");

        if (m_callback != null) {
            // The cancel is reported before dismissing, so the callback runs even if the dismissal
            // throws.
            m_callback.fingerprintCanceled();
        }

        try {
            // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
            // state; any exception is logged and ignored.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            LOGGER.error("FingerprintSignatureDialog:onCancelPressed dismiss throws exception (ignored) ", e);
        }

    }

    /**
     * show error text
     * @param errString error string
     */
    public void showErrorText(CharSequence errString) {
        LOGGER.debug("showErrorText " + errString);

        if (statusImage != null) {
            statusImage.setImageResource(R.drawable.ic_fingerprint_error);

            // rotationBy adds to the current rotation, so repeated errors keep turning the icon;
            // for example, three errors in a row leave it at 270 degrees.
            statusImage.animate()
                    .rotationBy(90f)
                    .setInterpolator(new OvershootInterpolator(1.4f))
                    .setDuration(ANIMATION_DURATION);
        }

        if (statusText != null) {
            statusText.setText(errString);
        }
    }

    /**
     * show success text
     */
    public void showSuccessText() {
        LOGGER.debug("showSuccessText");

        try {
            if (statusText != null) {
                statusText.setText(getString(R.string.fingerprint_auth_success));
            }
        }
        catch (Exception e)
        {
            LOGGER.error("showSuccessText unable to set status text/color");
        }

        // Success is delivered only from this animation's end listener, so a null statusImage
        // means no success reaches the FingerprintCallback.
        if (statusImage != null) {
            statusImage.setImageResource(R.drawable.ic_fingerprint_done);
            // The done icon starts tilted 60 degrees and turns back to upright over 500 ms.
            statusImage.setRotation(60);
            statusImage.animate()
                    .rotation(0)
                    .setInterpolator(new DecelerateInterpolator(1.4f))
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            if (m_callback != null) {
                                // Passes the CryptoObject that was authenticated, which is null
                                // for non-per-use contexts.
                                m_callback.fingerprintSuccessful(cryptoObject);
                            }

                            try {
                                dismissAllowingStateLoss();
                            } catch (Exception e) {
                                LOGGER.error("onAnimationEnd dismiss throws exception (ignored) ", e);
                            }

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }

    }


}
