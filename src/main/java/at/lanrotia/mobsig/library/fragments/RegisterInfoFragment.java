/*
 * Shows the first registration info page and starts the activation from it. The server preference
 * is set to "automatic", and a localized HTML asset is loaded into a WebView, chosen by the
 * showInfoBehoerde and showInfoWeb flags. Next runs a secure element confirmation through
 * ActivationHelper when SystemInfo.sl20possible is true, and otherwise asks the helper for the
 * next view directly. Both buttons stay disabled while the confirmation runs. The secure element
 * callbacks and the activity result are handed to the helper before the buttons are enabled again,
 * and back goes to RegisterStep1Fragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.constants.ResultCode;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the registration info page and continues with the activation.
 */
public class RegisterInfoFragment extends DefaultFragment implements ATSecureElementManagerCallback {

  private static final Logger LOGGER = LoggerFactory.getLogger(RegisterInfoFragment.class);
  /**
   * Created near the end of onCreateView; the click listeners use it only on click, and by then it
   * is set.
   */
  private ActivationHelper activationHelper;
  private View rootView;
  /**
   * Both buttons are kept in fields so that disableButtons and enableButtons can toggle them
   * during the confirmation.
   */
  private Button buttonBack = null;
  private Button buttonNext = null;
  /**
   * Both flags are read only in onCreateView. If both are set, the Behoerde page wins.
   */
  private boolean showRegInfoBehoerde = false;
  private boolean showRegInfoWeb = false;

  /**
   * called on create.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LOGGER.info("onCreateView");
    fragmentActivity.enableBackIcon();

    title = this.getActivity().getString(R.string.register_1_lanrotia_title);

    rootView = inflater.inflate(R.layout.fragment_lanrotia_register_info, container, false);
    if (rootView == null) {
      LOGGER.error("rootView is null????");
      fragmentActivity.handleError(1);
      return null;
    }
    // Stored every time the page is created, before any button can start the activation.
    PreferenceData.setServer(fragmentActivity, "automatic");
    WebView webView = rootView.findViewById(R.id.idWebView);
    buttonNext = rootView.findViewById(R.id.buttonNext);
    if (buttonNext != null) {
      buttonNext.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (SystemInfo.sl20possible(context)) {
            confirmFingerprint(v);
          } else {
            activationHelper.gotoNextView();
          }
        }
      });
    }
    buttonBack = rootView.findViewById(R.id.buttonBack);
    if (buttonBack != null) {
      buttonBack.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          RegisterStep1Fragment fragment = new RegisterStep1Fragment();
          FragmentUtil.replaceFragment(fragmentActivity, fragment);
        }
      });
    }
    // Passes this fragment as the secure element callback, so the results come back through the
    // two callback methods below.
    activationHelper = new ActivationHelper(context, fragmentActivity, this);

    if (webView != null) {

      // The default is the Behoerde page, the same as the showRegInfoBehoerde branch, so only
      // showRegInfoWeb changes the result; for example, a German user with only the web flag set
      // gets RegInfoWeb_DE.html.
      String htmlAsset = "file:///android_asset/RegInfoBehoerde_EN.html";
      if (fragmentActivity.isGerman()) {
        htmlAsset = "file:///android_asset/RegInfoBehoerde_DE.html";
      }

      if (showRegInfoBehoerde) {
        htmlAsset = "file:///android_asset/RegInfoBehoerde_EN.html";
        if (fragmentActivity.isGerman()) {
          htmlAsset = "file:///android_asset/RegInfoBehoerde_DE.html";
        }
      } else if (showRegInfoWeb) {
        htmlAsset = "file:///android_asset/RegInfoWeb_EN.html";
        if (fragmentActivity.isGerman()) {
          htmlAsset = "file:///android_asset/RegInfoWeb_DE.html";
        }
      }
      webView.getSettings().setLoadsImagesAutomatically(true);
      webView.loadUrl(htmlAsset);
      webView.getSettings().setSupportZoom(true);
      // A fully transparent background lets the fragment's background show behind the HTML page.
      webView.setBackgroundColor(0x00000000);
    }

    return rootView;
  }

  /**
   * shows page RegInfoBehoerde.
   */
  public void showInfoBehoerde () {
    showRegInfoBehoerde = true;
  }

  /**
   * shows page RegInfoWeb.
   */
  public void showInfoWeb () {
    showRegInfoWeb = true;
  }

  private void disableButtons() {
    ViewUtils.disable(buttonNext);
    ViewUtils.disable(buttonBack);
  }

  private void enableButtons() {
    ViewUtils.enable(buttonNext);
    ViewUtils.enable(buttonBack);
  }

  /**
   * cancel.
   */
  public void cancel() {
    // Reports GET_TAN_FAILED to the activity's error handling.
    fragmentActivity.handleError(ResultCode.GET_TAN_FAILED);
  }

  @Override
  public boolean onBackPressed() {
    RegisterStep1Fragment fragment = new RegisterStep1Fragment();
    FragmentUtil.replaceFragment(fragmentActivity, fragment);
    // Returning true marks the back press as handled, so the activity does not handle it as well.
    return true;
  }

  /**
   * confirm fingerprint.
   */
  public void confirmFingerprint(View view) {
    LOGGER.debug("confirm fingerprint");
    disableButtons();
    // False means the confirmation did not start: the buttons are enabled again and an error is
    // raised. On true, they stay disabled until a callback arrives.
    if (!activationHelper.confirmWithSecureElement(true, false)) {
      enableButtons();
      fragmentActivity.handleError(1);
    }
  }

  @Override
  public void onATSecureElementManagerError(ATSecureElementError error, String message) {
    // The helper handles the error first; after that the buttons become usable again for another
    // try.
    activationHelper.onATSecureElementManagerError(error, message);
    enableButtons();
  }

  @Override
  public void onATSecureElementManagerSucceeded(Signature signature) {
    LOGGER.debug("onATBiometricManagerSucceeded");
    activationHelper.onATSecureElementManagerSucceeded(signature);
    enableButtons();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // activationHelper is still null if onCreateView never ran, so the helper is only called when
    // it exists.
    super.onActivityResult(requestCode, resultCode, data);
    // The device-credential prompt reports through the activity result.
    if (activationHelper != null)
      activationHelper.onActivityResult(requestCode, resultCode, data);
  }
}
