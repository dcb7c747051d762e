/*
 * Checks the camera permission before QR signing and hands over to SignQRFragment, with the stored
 * session id and TAN data, as soon as the permission is granted. If the permission is missing, a
 * page is shown whose next button asks for it at runtime. After the first denial, onceWrong
 * switches that button to the system app details settings, and onResume or onActivityResult
 * continue once the permission turns up. When ThemeUtil.isOegv reports true, an error is raised
 * and no view is shown.
 */
package at.lanrotia.mobsig.library.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks for the camera permission before signing with a QR code.
 */
public class NeedCameraPermissionsBeforeSignFragment extends DefaultFragment {

  /**
   * Set by the caller before the fragment is shown and passed on unchanged to SignQRFragment,
   * together with sessionId.
   */
  public TANData data;
  public String sessionId;
  /**
   * Matched only in onActivityResult to recognize the return from the system settings screen.
   */
  private static final int REQUEST_APP_SETTINGS = 42;
  private View rootView;
  private static final Logger LOGGER = LoggerFactory.getLogger(NeedCameraPermissionsBeforeSignFragment.class);
  /**
   * Stays false until one denial; after that the next button opens the system settings instead of
   * asking again at runtime.
   */
  private boolean onceWrong = false;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LOGGER.info("onCreateView");
    rootView = null;
    // Returns no view, so for this theme nothing of this page is displayed.
    if (ThemeUtil.isOegv(context)) {
      LOGGER.error("oegv with sign qr not allowed");
      fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
      return null;
    }

    // check if we already have permissions
    if (hasPermissions()) {
      // The fragment is replaced at once, so no layout is inflated.
      continueWithQrSign();
      return null;
    }

    LOGGER.debug("CAMERA permission has been denied");

    title = this.getActivity().getString(R.string.need_camera_permissions_title);
    rootView = inflater.inflate(R.layout.fragment_lanrotia_need_camera_permissions_before_sign, container, false);
    Button buttonChange = rootView.findViewById(R.id.buttonChangeSigMethod);
    Button buttonNext = rootView.findViewById(R.id.buttonNext);
    if (buttonChange != null) {
      buttonChange.setOnClickListener( new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Leaves this page through the activity's settings screen instead of granting the
          // camera.
          fragmentActivity.goToSettings();
        }
      });
    }
    if (buttonNext != null) {
      buttonNext.setOnClickListener( new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (onceWrong) {
            goToAndroidAppPermissionSettings();
          } else {
            doRequestPermissions();
          }

        }
      });
    }

    return rootView;
  }

  /**
   * Checks only the camera permission against the fragment's context.
   */
  private boolean hasPermissions() {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED) {
      return true;
    }
    return false;
  }


  private void goToAndroidAppPermissionSettings() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + fragmentActivity.getPackageName()));
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // A result is requested; onResume checks the permission again when the user comes back.
    startActivityForResult(intent, REQUEST_APP_SETTINGS);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checks again only after a denial, so coming back from the system settings with the
    // permission now granted continues to QR signing.
    if (onceWrong && hasPermissions()) {
      continueWithQrSign();
    }
  }


  /**
   * called when returning from settings.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode,
                               final Intent data) {
    // Any other request code is passed to the superclass only.
    if (requestCode == REQUEST_APP_SETTINGS) {
      if (hasPermissions()) {
        continueWithQrSign();
      } else {
        // Returning without the permission keeps the next button pointing at the settings screen.
        onceWrong = true;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void continueWithQrSign() {
    SignQRFragment fragment = new SignQRFragment();
    fragment.init(sessionId, data);
    // Swaps this page for the QR signing page in the activity.
    FragmentUtil.replaceFragment(fragmentActivity, fragment);
  }


  /**
   * The request code must match the case in onRequestPermissionsResult.
   */
  private void doRequestPermissions () {
    //callback onRequestPermissionsResult will be called
    ActivityCompat.requestPermissions(fragmentActivity,
        new String[]{Manifest.permission.CAMERA},
        BaseAppCompatActivity.REQUEST_CAMERA);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // The code must match the one used in doRequestPermissions; results for other codes are
    // ignored.
    switch (requestCode) {
      case BaseAppCompatActivity.REQUEST_CAMERA: {
        // if request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // granted
          continueWithQrSign();
        } else {
          // An empty grant array, as on a cancelled request, also counts as a denial here.
          onceWrong = true;
          // permission denied
        }
        return;
      }
    }
  }
}
