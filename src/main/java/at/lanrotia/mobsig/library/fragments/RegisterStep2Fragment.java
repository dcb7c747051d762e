/*
 * Handles the camera-permission step of registration. If CAMERA is already granted, it moves
 * straight on to RegisterStep3Fragment for QR scanning. Otherwise it shows a no-permission layout
 * and asks for the permission: at once in the Lanrotia theme, or in OEGV only after the user
 * confirms a snackbar. The answer arrives in onRequestPermissionsResult, which again chooses
 * between the QR view and the activation-code path through RegisterTaskFragment. The inflated
 * rootView is shared with requestCameraPermission, which needs it to anchor its snackbar.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterStep2Fragment  extends DefaultFragment {

	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterStep2Fragment.class);

	private View rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		
		// Reset because the granted path inflates nothing; in that case onCreateView returns null
		// after asking for the fragment switch.
		this.rootView = null;
	
		if ( ThemeUtil.isOegv(context)) {
			title = getActivity().getString(R.string.register_2_oegv_title);

			// Es handelt sich um einen eID Startvorgang
			if ( 1 == this.fragmentActivity.helpTextId || 2 == this.fragmentActivity.helpTextId) {
				title = getActivity().getString(R.string.oegv_eid_reg_title);
			}
			
		} else {
			title = getActivity().getString(R.string.register_2_lanrotia_title);
		}
		
		// Kamera Berechtigung pruefen
		int permissionCheck = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA);
	
		if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
			LOGGER.debug("CAMERA permission has been denied - request permission");
			if ( ThemeUtil.isOegv(context)) {
			// The layout must be inflated before requestCameraPermission runs, because the
			// snackbar is anchored to a view found inside rootView.
			rootView = inflater.inflate(R.layout.fragment_oegv_register_2_no_permission, container, false);
			
			this.fragmentActivity.disableBackIcon();
			requestCameraPermission();
			} else {
				// Lanrotia asks the system for the permission directly, without the explaining
				// snackbar.
				rootView = inflater.inflate(R.layout.fragment_lanrotia_register_2_no_permission, container, false);
				doRequestPermissions();
			}
		} else {
			LOGGER.debug("CAMERA permission has been granted");
			createQRView();
		}
		
		// rootView is null on the granted path, so the buttons are only wired for the
		// no-permission layouts, and each button is skipped if the layout lacks its id.
		if ( this.rootView != null) {
			Button buttonActivationCode = (Button)this.rootView.findViewById(R.id.buttonActivationCode);
			Button buttonNext = (Button)this.rootView.findViewById(R.id.buttonNext);
			
			if ( buttonActivationCode != null) {
				// Lets the user skip the camera and register with an activation code instead.
				buttonActivationCode.setOnClickListener(w ->  {
						continueActivationCode();	
				});
			}
			
			if ( buttonNext != null) {
				buttonNext.setOnClickListener(w ->  {
					// Asks for the permission again; the answer comes back through
					// onRequestPermissionsResult.
					doRequestPermissions();
				});
			}
		}
		
		getActivity().setTitle(title);
		return this.rootView;
	}
	
	
	@Override
	public boolean onBackPressed() {
		
		// Zurueck zur Startansicht kann in OeGV nicht verwendet werden
		if ( ThemeUtil.isOegv(context)) {
			// In OEGV the press is not handled here and false is returned; otherwise it goes back
			// to the first Lanrotia registration step and is reported as handled.
			return false;
		}
		
		RegisterLanroTiaStep1Fragment fragment = new RegisterLanroTiaStep1Fragment();
		FragmentUtil.replaceFragment(fragmentActivity, fragment);
		return true;
	}

	/**
	 * Starts registration without a QR code. RegisterTaskFragment reads qrIdentifier and
	 * activationCodeRequested in its onCreateView, so both must be set before the replace call.
	 */
	private void continueActivationCode() {
		RegisterTaskFragment fragment = new RegisterTaskFragment();		
		fragment.qrIdentifier = null;
		fragment.activationCodeRequested = true;
		FragmentUtil.replaceFragment(fragmentActivity, fragment);	
	}
	
	private void createQRView() {
		FragmentUtil.replaceFragment(fragmentActivity, RegisterStep3Fragment.class);			
	}

	/*
	 * Zugriff auf die Kamera anfragen.
	 */
	private void requestCameraPermission() {
		LOGGER.debug("CAMERA permission has NOT been granted. Requesting permission.");
		String snackbarText = "";
		
		if ( ThemeUtil.isOegv(context)) {
			snackbarText = 	this.fragmentActivity.getString(R.string.register_2_no_permission_oegv_snackbar_text);
		} else {
			snackbarText = 	this.fragmentActivity.getString(R.string.register_2_no_permission_lanrotia_snackbar_text);		
		}
		
		// Hinweis dauerhaft anzeigen (-2)
		Snackbar.make(rootView.findViewById(R.id.no_camera_permission), snackbarText, -2)
		        .setAction(R.string.button_ok, view -> doRequestPermissions()).show();
	}

	private void doRequestPermissions() {		
		// The request code has to match the check in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this.fragmentActivity, new String[] { android.Manifest.permission.CAMERA }, BaseAppCompatActivity.REQUEST_CAMERA);
	}
	
	@Override
	public void onRequestPermissionsResult(int result, String[] permissions, int[] permissionsResult) {
		LOGGER.info("onRequestPermissionsResult result=" + result);

		// Empty permission or result arrays fall back to the activation-code path, so the user is
		// not left on this screen.
		if ( permissions == null || permissions.length <= 0) {
			continueActivationCode();
			return;
		}
		if ( permissionsResult == null || permissionsResult.length <= 0) {
			continueActivationCode();
			return;			
		}
		   
		if ( result == BaseAppCompatActivity.REQUEST_CAMERA) {
			// Only the first entry is read because doRequestPermissions asks for CAMERA alone, and
			// a denial leads to the activation-code path. Other request codes are ignored.
			if ( permissionsResult[0] == PackageManager.PERMISSION_GRANTED ) {
				LOGGER.debug("createQRView");
				createQRView();		
			} else {
				continueActivationCode();
			}
			return;
		}
	}
}
