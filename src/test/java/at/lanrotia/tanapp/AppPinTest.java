package at.lanrotia.tanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import at.lanrotia.mobsig.library.StandInDevice;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.SignatureServerStandIn;

/**
 * Device protection and the app PIN from MainActivity's drawer: the PIN is checked
 * by a TAN request under the key it unlocks, answered by the signature server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPinTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;
    private MainActivity app;

    @Before
    public void setUp() {
        server = StandInDevice.setUp();
    }

    @After
    public void tearDown() {
        // the entered PIN's secret lives in the process: dropped as when the app is closed
        if (app != null) {
            // This runs only if the test got as far as building an activity.
            app.closeApp();
        }
        server.stop();
    }

    private void typeOnKeypad(String pin) {
        // The array is indexed by the digit's value: '7' - '0' = 7 selects button7. Only the
        // characters 0 to 9 are allowed.
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : pin.toCharArray()) {
            app.findViewById(digits[c - '0']).performClick();
        }
        // OK submits the digits typed since the last submit.
        app.findViewById(R.id.buttonOk).performClick();
    }

    /** Types the new PIN and its repetition on a set-PIN screen. */
    private void setPin(String screen, String pin) {
        StandInDevice.waitForFragment(app, screen);
        typeOnKeypad(pin);
        // The second entry is the repetition that the set-PIN screen compares against the first.
        typeOnKeypad(pin);
    }

    private void enterPin(String screen, String pin, String next) {
        StandInDevice.waitForFragment(app, screen);
        typeOnKeypad(pin);
        // Callers go on only after the PIN was accepted or refused and the next screen is up.
        StandInDevice.waitForFragment(app, next);
    }

    /** The device lock is set in the system screen; coming back leads to the start. */
    @Test
    public void deviceLockIsSetInTheSystemScreen() {
        // The flag is set so the test can show that choosing the device lock clears it.
        UserPreferences.setAppPinNeeded(context, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        SettingsAndAccountTest.openFromDrawer(app, R.id.nav_device_protection);
        StandInDevice.waitForFragment(app, "DeviceProtection");
        app.findViewById(R.id.button_device_pin).performClick();
        // Robolectric only records the intent. The system screen itself never runs.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(UserPreferences.isAppPinNeeded(context));
        // Pausing and resuming stands in for the user coming back from the system screen.
        controller.pause().resume();
        // This app was never activated, so the start leads to registration.
        StandInDevice.waitForFragment(app, "RegisterLanroTiaStep1Fragment");
    }

    /** Set, asked at the next start (a wrong PIN first), changed, and removed where the app asks for it. */
    @Test
    public void appPinIsSetAskedChangedAndRemoved() {
        app = StandInDevice.activatedApp(server);
        SettingsAndAccountTest.openFromDrawer(app, R.id.nav_device_protection);
        StandInDevice.waitForFragment(app, "DeviceProtection");
        app.findViewById(R.id.button_app_pin).performClick();
        setPin("SetPinInitial", "1357");
        assertTrue(PreferenceData.isPinSet(context));
        assertTrue(UserPreferences.isAppPinNeeded(context));
        // the pending signatures ask at once to remove a set PIN; their TAN requests, still running
        // behind it, end before the app is closed (a reply after closing would store the rolled key
        // without the PIN's secret, which closing drops)
        StandInDevice.waitForFragment(app, "RemovePinFragment");
        StandInDevice.waitForBackgroundTasks();

        // next start: closed from the drawer, started again
        SettingsAndAccountTest.openFromDrawer(app, R.id.nav_close);
        // The close dialog's own button finishes the activity. Backing out would leave it open.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
        assertTrue(app.isFinishing());
        // A new activity stands for the next start, which asks for the PIN before anything else.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        enterPin("AuthenticationInitial", "2468", "AuthenticationError");
        // This leaves the error screen and returns to PIN entry for the right PIN.
        app.findViewById(R.id.buttonNext).performClick();
        enterPin("AuthenticationInitial", "1357", "RemovePinFragment");

        // changed: the current PIN first, then the new one
        NavigationView drawer = app.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_change_pin).isVisible());
        SettingsAndAccountTest.openFromDrawer(app, R.id.nav_change_pin);
        // The current PIN 1357 must be confirmed before the new one can be set.
        enterPin("AuthenticationSettings", "1357", "SetPin2");
        setPin("SetPin2", "8642");
        StandInDevice.waitForFragment(app, "Settings");

        // removed with the new PIN where the pending signatures ask for it; they load again
        SettingsAndAccountTest.openFromDrawer(app, R.id.nav_pending_signatures);
        // The new PIN is used, since the change replaced 1357.
        enterPin("RemovePinFragment", "8642", "SignNoTanFragment");
        assertFalse(PreferenceData.isPinSet(context));
        assertFalse(UserPreferences.isAppPinNeeded(context));
        // The signature is added only after the TAN request that followed removal has ended. That
        // way the refresh, not that request, is what loads it.
        StandInDevice.waitUntil("the TAN request", () -> app.findViewById(R.id.button_refresh).isEnabled());
        server.addPendingSignature("Vertrag 2");
        app.findViewById(R.id.button_refresh).performClick();
        StandInDevice.waitForFragment(app, "SignFingerprintFragment");
    }
}
