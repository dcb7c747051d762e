/*
 * A dialog fragment that runs fingerprint authentication for a CryptoObject passed to init and
 * reports the result to a FingerprintCallback. The texts given to the setters are copied into the
 * inflated layout in onCreateView. onResume starts authentication with a new CancellationSignal
 * whenever a crypto object is present, and onPause cancels that signal. Failure, error and help
 * events show their message next to a rotating error icon. Success shows the done icon, and when
 * that animation ends the callback receives the crypto object and the dialog dismisses itself; the
 * cancel button notifies the callback and dismisses as well.
 */
package at.lanrotia.mobsig.library.fragments;

import android.animation.Animator;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.FingerprintManager.CryptoObject;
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
import at.lanrotia.mobsig.library.used.FingerprintCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for fingerprint login.
 */
public class FingerprintSignatureDialog extends DialogFragment {

  public static final String TAG = "FingerprintDialog";
  /**
   * Duration in milliseconds, shared by the error and success icon animations.
   */
  public static final int ANIMATION_DURATION = 500;
  private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintSignatureDialog.class);
  protected ImageView statusImage;
  protected TextView statusText;
  /**
   * Created in each onResume and cancelled in onPause, so onPause depends on the fragment
   * lifecycle having run onResume first.
   */
  private CancellationSignal cancellationSignal;
  private Context m_context;
  private FingerprintCallback m_callback;
  private FingerprintManager fingerprintManager;

  /**
   * Set by init. While it is null, onResume starts no authentication and only the cancel button
   * can end the dialog.
   */
  private CryptoObject cryptoObject;

  private String m_title;
  private String m_subtitle;
  private String m_description;
  private String m_negativeButtonText;

  /**
   * Used when the framework recreates the fragment. Context and callback are then null; onCreate
   * replaces the context, and the cancel path checks the callback for null.
   */
  public FingerprintSignatureDialog() {
    this(null, null);
  }

  /**
   * Title, description and button text start as empty strings so the setText calls in onCreateView
   * always receive a value.
   */
  public FingerprintSignatureDialog(Context context, FingerprintCallback callback) {
    m_context = context;
    m_callback = callback;
    m_title = "";
    m_subtitle = null;
    m_description = "";
    m_negativeButtonText = "";
  }

  /**
   * Values are read only in onCreateView, so the setters have to be called before the view is
   * created.
   */
  public void setTile(String title) {
    m_title = title;
  }

  public void setSubtile(String title) {
    m_subtitle = title;
  }

  public void setDescription(String title) {
    m_description = title;
  }

  public void setNegativeButtonText(String text) {
    m_negativeButtonText = text;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LOGGER.info("onCreateView");
    super.onCreate(savedInstanceState);
    // Keeps this instance, with its callback and crypto object, across configuration changes
    // instead of rebuilding it through the no-argument constructor.
    setRetainInstance(true);
    // Replaces any constructor context with the application context, which requires the fragment
    // to be attached to an activity.
    m_context = getActivity()
        .getApplicationContext();
    fingerprintManager = (FingerprintManager) m_context.getSystemService(
        Context.FINGERPRINT_SERVICE);
  }

  /**
   * called if resumed.
   */
  @Override
  public void onResume() {
    LOGGER.debug("resume");
    super.onResume();
    // A new signal is needed on every resume because the one cancelled in onPause stays cancelled.
    cancellationSignal = new CancellationSignal();
    if (null != cryptoObject) {
      // If authenticate throws one of these, no status is shown and the dialog stays open until
      // cancel is pressed.
      try {
        fingerprintManager
            .authenticate(cryptoObject, cancellationSignal, 0, new AuthenticationCallback(), null);
      } catch (IllegalArgumentException | IllegalStateException | SecurityException exception) {

      }
    }
  }

  /**
   * called if paused.
   */
  @Override
  public void onPause() {
    LOGGER.debug("pause");
    super.onPause();
    // Stops the sensor from listening while the dialog is not visible; the next onResume starts it
    // again.
    cancellationSignal.cancel();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    LOGGER.debug("onCreateView");
    View view = inflater.inflate(R.layout.fragment_fingerprint, container);
    statusImage = view.findViewById(R.id.imageViewFingerprintStatus);
    statusText = view.findViewById(R.id.textViewFingerprintStatus);
    Button cancel = view.findViewById(R.id.buttonFingerprintCancel);
    cancel.setText(m_negativeButtonText);

    TextView txtTitle = view.findViewById(R.id.fingerprintDialogTitle);
    txtTitle.setText(m_title);

    TextView txtDescription = view.findViewById(R.id.textViewFingerprintDescription);
    txtDescription.setText(m_description);


    // Also sets the title of the dialog window itself, not only the title view inside the layout.
    getDialog().setTitle(m_title);

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LOGGER.debug("onCancelPressed");
        // The callback is null when the dialog was built through the no-argument constructor.
        if (m_callback != null) {
          m_callback.fingerprintCanceled();
        }
        try {
          // dismissAllowingStateLoss still dismisses after the activity state has been saved; any
          // other exception is only logged.
          dismissAllowingStateLoss();
        } catch (Exception ex) {
          LOGGER.error("FingerprintSignatureDialog:onCancelPressed dismiss throws exception (ignored) ", ex);
        }
      }
    });
    // Back presses and outside touches no longer close the dialog, so only the cancel button or a
    // successful scan ends it.
    setCancelable(false);
    return view;
  }

  /**
   * Init.
   */
  public void init(final CryptoObject cryptoObject) {
    this.cryptoObject = cryptoObject;
  }

  private void showErrorText(CharSequence text) {
    LOGGER.debug("showErrorText " + text);
    statusImage.setImageResource(R.drawable.ic_fingerprint_error);
    statusText.setText(text);
    // rotationBy adds to the current angle, so each error turns the icon a further 90 degrees;
    // after three errors it sits at 270.
    statusImage.animate()
        .rotationBy(90f)
        .setInterpolator(new OvershootInterpolator(1.4f))
        .setDuration(ANIMATION_DURATION);

  }

  private void showSuccessText() {

    LOGGER.debug("showSuccessText");
    try {
      // getString throws when the fragment is detached; the catch keeps the icon change and the
      // callback below running.
      statusText.setText(getString(R.string.fingerprint_auth_success));
    } catch (Exception ex) {
      LOGGER.error("showSuccessText unable to set status text/color");
    }
    statusImage.setImageResource(R.drawable.ic_fingerprint_done);
    // Starts tilted at 60 degrees and animates back to 0, so the done icon settles upright.
    statusImage.setRotation(60f);
    statusImage.animate()
        .rotation(0)
        .setInterpolator(new DecelerateInterpolator(1.4f))
        .setDuration(ANIMATION_DURATION)
        .setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {

          }

          @Override
          public void onAnimationCancel(Animator animation) {

          }

          @Override
          public void onAnimationRepeat(Animator animation) {

          }

          @Override
          public void onAnimationEnd(Animator animation) {
            // Runs only after the animation has finished, so the user sees the success state
            // before the dialog closes.
            m_callback.fingerprintSuccessful(cryptoObject);
            try {
              dismissAllowingStateLoss();
            } catch (Exception ex) {
              LOGGER.error("onAnimationEnd dismiss throws exception (ignored) ", ex);
            }
          }
        });

  }

  private class AuthenticationCallback extends FingerprintManager.AuthenticationCallback {

    @Override
    public void onAuthenticationFailed() {
      LOGGER.debug("AuthenticationCallback onAuthenticationFailed");
      super.onAuthenticationFailed();
      // Called when a finger was read but not recognized; the sensor keeps listening, so another
      // attempt is possible.
      showErrorText(getString(R.string.fingerprint_auth_failed));
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
      LOGGER.debug("AuthenticationCallback onAuthenticationError " + errorCode);
      super.onAuthenticationError(errorCode, errString);
      // An error ends this authentication run; the message stays visible until the user cancels or
      // the dialog is resumed again.
      showErrorText(errString);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
      LOGGER.debug("AuthenticationCallback onAuthenticationHelp" + helpCode + " / " + helpString);
      super.onAuthenticationHelp(helpCode, helpString);
      // Help hints get the same error icon and rotation as real failures.
      showErrorText(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
      LOGGER.debug("AuthenticationCallback onAuthenticationSucceeded");
      super.onAuthenticationSucceeded(result);
      showSuccessText();
    }
  }
}
