package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.TanAppPreferences;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AndroidKeyStoreStandIn;
import standin.SignatureServerStandIn;

/**
 * The device and server a registration test runs on: the app in test mode (dialogs stand in for
 * the sensor and the camera), terms accepted, a secured device, the AndroidKeyStore stand-in and
 * the signature server stand-in, plus waits for the app's background tasks.
 */
public final class StandInDevice {

    /**
     * Only static helpers; not instantiated.
     */
    private StandInDevice() {
    }

    /** Prepares the device and starts a stand-in server the app trusts; stop it after the test. */
    public static SignatureServerStandIn setUp() {
        // tasks an earlier test left running end first, so that none reaches into this one
        waitForBackgroundTasks();
        Context context = RuntimeEnvironment.getApplication();
        // the app's theme number first: PreferenceData keeps the OeGV theme's data in another file
        TanAppPreferences.setThemeNumber(context, 1);
        // directly, not through MobSigLibraryInfo.setTestMode: switching the mode starts a wipe in
        // the background (DeleteAppTokenTask) that would land somewhere in the middle of the test
        PreferenceData.setTestMode(context, true);
        PreferenceData.setAgbAccepted(context);
        // Reports a device with a secure lock screen through KeyguardManager.isDeviceSecure.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AndroidKeyStoreStandIn.install();
        SignatureServerStandIn server = SignatureServerStandIn.start();
        // Started first, then installed so the app uses it; the caller must stop it.
        server.install();
        return server;
    }

    /** Runs the main looper until the condition holds (background tasks run meanwhile). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(() -> what, condition);
    }

    private static void waitUntil(Supplier<String> what, BooleanSupplier condition) {
        // counted, not timed: Robolectric keeps its own clock for System.nanoTime() in test code
        for (int i = 0; i < 3000; i++) {
            // Delivers the results that background tasks posted to the main thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives background threads real time to make progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without failing, whether or not the
                // condition held.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A dialog still showing on timeout usually explains why the flow stopped, so its text
        // goes into the failure message.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        fail("timed out waiting for " + what.get() + (message != null ? ", dialog: " + message.getText() : ""));
    }

    public static void waitForFragment(AppCompatActivity activity, String name) {
        // The description is built only on failure and names the fragment actually current.
        waitUntil(() -> name + " (now " + FragmentUtil.getCurrentFragmentName(activity) + ")",
                () -> name.equals(FragmentUtil.getCurrentFragmentName(activity)));
    }

    /**
     * Waits until the background tasks started so far (AsyncTask's serial executor, which the app's
     * tasks run on) have finished and their results have reached the main thread.
     */
    public static void waitForBackgroundTasks() {
        AtomicBoolean reached = new AtomicBoolean();
        // The serial executor runs tasks in submission order, so this marker runs only after every
        // task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
        waitUntil("the background tasks", reached::get);
        // One more idle, for the results those tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen (the one shown last, once it shows). */
    public static AlertDialog waitForDialog() {
        // The latest dialog may already be dismissed, so it must also be showing.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        // A dialog without a message view fails here with an assertion instead of a
        // NullPointerException.
        assertNotNull(text);
        return text.getText().toString();
    }

    public static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * MainActivity on the pending signatures of an app activated by the QR path of in-app
     * registration (as RegistrationTest.qrPath), its first TAN request answered.
     */
    public static MainActivity activatedApp(SignatureServerStandIn server) {
        MainActivity activity = startInAppRegistration(true);
        scan(server.issueRegistrationQrCode(1));
        waitForFragment(activity, "SignNoTanFragment");
        // Waits for both the logged request and the refresh button enabled again, so no TAN
        // request is still running.
        waitUntil("the first TAN request", () -> server.requestLog().contains("tan")
                && activity.findViewById(R.id.button_refresh).isEnabled());
        return activity;
    }

    /** As setUp, for a host app: the library in its own (OeGV) theme, whose preferences hold test mode. */
    public static SignatureServerStandIn setUpHostApp() {
        SignatureServerStandIn server = setUp();
        Context context = RuntimeEnvironment.getApplication();
        // Switching the theme switches the preference file, so test mode is set again in the OeGV
        // theme's file.
        TanAppPreferences.setThemeNumber(context, -1);
        PreferenceData.setTestMode(context, true);
        return server;
    }

    /**
     * RegistrationActivity started by a host app with its parameters for the test system, up to
     * test mode's QR prompt; after setUpHostApp.
     */
    public static RegistrationActivity startHostRegistration() {
        Context context = RuntimeEnvironment.getApplication();
        // Granted so the registration offers the QR prompt and not the activation code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(context, RegistrationActivity.class).putExtra(Parameter.SERVER, Server.TEST)
                .putExtra(Parameter.API_KEY, "host-api-key").putExtra(Parameter.HOST_APP_ID, "at.example.host")
                .putExtra(Parameter.DEVICE_FRIENDLY_NAME, "Testgerät");
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        waitForFragment(activity, "RegisterOegvStep1Fragment");
        activity.findViewById(R.id.buttonNext).performClick();
        // Confirms the dialog shown after next, before the QR step is reached.
        clickPositive(waitForDialog());
        waitForFragment(activity, "RegisterStep3Fragment");
        return activity;
    }

    /** startHostRegistration, then the test system's QR code until the activity finishes. */
    public static RegistrationActivity hostRegistration(SignatureServerStandIn server) {
        RegistrationActivity activity = startHostRegistration();
        scan(server.issueRegistrationQrCode(1));
        waitUntil("the end of the registration", activity::isFinishing);
        return activity;
    }

    /**
     * In-app registration from the start screen, the second-factor key confirmed in the test-mode
     * dialog, up to the QR prompt (camera) or the activation code screen (none).
     */
    public static MainActivity startInAppRegistration(boolean camera) {
        // Without the permission, the flow ends on RegisterStep2Fragment, the activation code
        // screen.
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForFragment(activity, "RegisterLanroTiaStep1Fragment");
        activity.findViewById(R.id.buttonQR).performClick();
        waitForFragment(activity, "RegisterLanroTiaStep2Fragment");
        activity.findViewById(R.id.buttonNext).performClick();
        clickPositive(waitForDialog());
        waitForFragment(activity, camera ? "RegisterStep3Fragment" : "RegisterStep2Fragment");
        return activity;
    }

    /** Test mode's prompt in place of the camera, answered with this QR code. */
    public static void scan(String qrCode) {
        AlertDialog prompt = waitForDialog();
        findEditText(prompt).setText(qrCode);
        clickPositive(prompt);
    }

    /** The text field of a dialog, e.g. test mode's QR prompt. */
    public static EditText findEditText(AlertDialog dialog) {
        // Searches the whole decor view, depth first.
        return findEditText(dialog.getWindow().getDecorView());
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when the tree holds no EditText. Otherwise the first one found in child order wins.
        return null;
    }
}
