/*
 * Shows messages to the user either as a toast or as a modal dialog with a single OK button. The
 * notify overloads choose between the two from the confirmation preference or an explicit flag,
 * while the error and secure-element helpers always use a dialog. Every dialog goes through
 * showDialog, which picks a builder by ThemeUtil.isOegv. In the shown code both builders set up
 * the dialog the same way: not cancelable, with an optional title, an OK listener and an optional
 * cancel listener.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import at.lanrotia.mobsig.library.constants.ResultCode;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.used.ConfirmCallbackListener;
import at.lanrotia.mobsig.library.used.FinishListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class NotifyUser {

	private NotifyUser() {
	}

	/**
	 * Uses the stored confirmation setting: true gives a dialog, false a long toast.
	 */
	public static void notify(final Activity activity, final String title, final String message) {
		notify(activity, TanAppPreferences.isConfirmationRequired(activity.getApplicationContext()), title, message,
				Toast.LENGTH_LONG, null, 0);
	}

	public static void notify(final Activity activity, final String title, final String message, final ConfirmCallbackInterface customCallback, final int callbackId) {
		notify(activity, TanAppPreferences.isConfirmationRequired(activity.getApplicationContext()), title, message,
				Toast.LENGTH_LONG, customCallback, callbackId);
	}

	public static void notify(final Activity activity, final boolean isConfirmed, final String title, final String message,
			final int duration) {
		notify(activity, isConfirmed, title, message, duration, null, 0);
	}

	/**
	 * In the toast branch only the message and duration are used; the title and callback are
	 * ignored.
	 */
	public static void notify(final Activity activity, final boolean isConfirmed, final String title, final String message,
			final int duration, final ConfirmCallbackInterface customCallback, final int callbackId) {

		if (isConfirmed) {
			final ConfirmCallbackListener confirmCallbackListener;
			// Without a custom callback the OK button gets a null listener and simply closes the
			// dialog.
			if (customCallback != null) {
				confirmCallbackListener = new ConfirmCallbackListener(customCallback, callbackId);
			} else {
				confirmCallbackListener = null;
			}

			showDialog(activity, title, message, confirmCallbackListener, null);
		} else {
			Toast.makeText(activity.getApplicationContext(), message, duration).show();
		}
	}

	public static void notifyError(final Activity activity, final String message) {
		final String title = activity.getString(R.string.message_error_head);
		notifyError(activity, message, title);
	}

	/**
	 * A null or empty custom title falls back to the standard error heading.
	 */
	public static void notifyError(final Activity activity, final String message, final String customTitle) {
		final String title = (customTitle != null && customTitle.length() > 0) ? customTitle : activity.getString(R.string.message_error_head);
		showDialog(activity, title, message, null, null);
	}

	/**
	 * Unlike the other error variants, this one uses a FinishListener for the activity as the
	 * cancel listener. The callback and id are wrapped in a ConfirmCallbackListener for the OK
	 * button.
	 */
	public static void notifyError(final Activity activity, final String message, final ConfirmCallbackInterface customCallback, final int callbackId) {
		final String title = activity.getString(R.string.message_error_head);

		final ConfirmCallbackListener confirmCallbackListener = new ConfirmCallbackListener(customCallback, callbackId);
		showDialog(activity, title, message, confirmCallbackListener, new FinishListener(activity));
	}

	/**
	 * A null title makes the dialog builders skip setTitle, so the dialog shows only the message.
	 */
	public static void notifyErrorNoTitle(final Activity activity, final String message) {
		final String title = null;
		showDialog(activity, title, message, null, null);
	}

	/**
	 * The OK listener is a FinishListener carrying ResultCode.EXIT; the cancel listener is a
	 * FinishListener given only the activity.
	 */
	public static void displayFrameworkBugMessageAndExit(final Activity activity) {
		alert(activity.getText(R.string.message_camera_failure_head).toString(), activity
				.getText(R.string.message_camera_failure_body).toString(), activity,
				ResultCode.EXIT);
	}

	/**
	 * Same as the four-argument alert, but also hands a finish title and body to the OK-side
	 * FinishListener.
	 */
	private static void alert(final String alertContentTitle, final String alertContentBody, final Activity activity,
			final int returnValue, final String finishTitle, final String finishBody) {
		showDialog(activity, alertContentTitle, alertContentBody, new FinishListener(activity, returnValue,
				finishTitle, finishBody), new FinishListener(activity));
	}

	private static void alert(final String alertContentTitle, final String alertContentBody, final Activity activity,
			final int returnValue) {
		showDialog(activity, alertContentTitle, alertContentBody, new FinishListener(activity, returnValue), new FinishListener(activity));
	}

	public static void displaySecureElementErrorPwdComplexity(final Activity activity) {
		showDialog(activity, activity.getString(R.string.pwdcomplexity_error_title), activity.getString(R.string.pwdcomplexity_error_message),
				null, null);
	}

	public static void displaySecureElementErrorOther(final Activity activity, final String exceptionMsg) {
		final String title = activity.getString(R.string.biometric_error_title);
		// The message is built first and replaced with the generic text when exceptionMsg is null,
		// so the word null never reaches the dialog. Otherwise the exception text follows the
		// standard message after a blank line.
		String errMsg = activity.getString(R.string.biometric_error_message) + "\n\n" + exceptionMsg;
		if (exceptionMsg == null) {
			errMsg = activity.getString(R.string.biometric_error_message_any);
		}
		showDialog(activity, title, errMsg, null, null);
	}

	public static void showDialog(Activity activity, String title, String message,
			                      DialogInterface.OnClickListener okListener,
								  DialogInterface.OnCancelListener cancelListener) {

		if (ThemeUtil.isOegv(activity)) {
			showDialogOegv(activity, title, message, okListener, cancelListener);
		} else  {
			showDialogMaterial3(activity, title, message, okListener, cancelListener);
		}
	}

	private static void showDialogMaterial3(Activity activity, String title, String message,
											DialogInterface.OnClickListener okListener,
											DialogInterface.OnCancelListener cancelListener) {
		MaterialAlertDialogBuilder dlgBuilderLogin = new MaterialAlertDialogBuilder(activity, ThemeUtil.getDialogResId(activity));
		// Not cancelable, so back presses and outside touches leave the dialog open and the OK
		// button is the way to close it.
		dlgBuilderLogin.setCancelable(false);
		if (title != null) {
			dlgBuilderLogin.setTitle(title);
		}
		dlgBuilderLogin.setMessage(message);
		dlgBuilderLogin.setPositiveButton(R.string.button_ok, okListener);
		if (cancelListener != null) {
			dlgBuilderLogin.setOnCancelListener(cancelListener);
		}
		// Any exception from show, for example when the activity's window is no longer valid, is
		// dropped and no dialog appears.
		try {
			dlgBuilderLogin.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the dialog the same way as showDialogMaterial3, with the dialog style that ThemeUtil
	 * returns for the activity.
	 */
	private static void showDialogOegv(Activity activity, String title, String message,
									   DialogInterface.OnClickListener okListener,
									   DialogInterface.OnCancelListener cancelListener) {
		MaterialAlertDialogBuilder dlgBuilderLogin = new MaterialAlertDialogBuilder(activity, ThemeUtil.getDialogResId(activity));
		dlgBuilderLogin.setCancelable(false);
		if (title != null) {
			dlgBuilderLogin.setTitle(title);
		}
		dlgBuilderLogin.setMessage(message);
		dlgBuilderLogin.setPositiveButton(R.string.button_ok, okListener);
		if (cancelListener != null) {
			dlgBuilderLogin.setOnCancelListener(cancelListener);
		}
		// Exceptions from show are dropped here too, leaving no dialog on screen.
		try {
			dlgBuilderLogin.show();
		} catch (Exception e) {
		}
	}
}
