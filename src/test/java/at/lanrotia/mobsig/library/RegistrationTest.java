package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServerStandIn;

/**
 * In-app registration from MainActivity against the signature server stand-in:
 * the activation-code path, the QR path, and a registration step answered with an error message.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The application context that PreferenceData and SignerData read, so the assertions see what
     * the app under test stored.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = StandInDevice.setUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** StandInDevice.startInAppRegistration, with the second-factor key's CSR stored. */
    private void startAndCreateSecondFactorKey(boolean camera) {
        // With camera false the screen offers the activation-code button, and with true the QR
        // scan is used, as the tests below rely on.
        activity = StandInDevice.startInAppRegistration(camera);
        // The registration requests need this CSR, so an empty value means the key step failed
        // before any server call.
        assertFalse(PreferenceData.getSecondFactorSigningKeyCSR(context).isEmpty());
    }

    private void assertActivatedWithSignerData() {
        StandInDevice.waitForFragment(activity, "SignNoTanFragment");
        assertTrue(PreferenceData.isActivated(context));
        assertEquals(1, server.appTokens().size());
        assertEquals(server.appTokens().get(0), PreferenceData.getAppToken(context));
        assertEquals("Muster", SignerData.getSurname(context));
        assertTrue(server.requestLog().contains("changesigningmethod"));
    }

    @Test
    public void activationCodePath() {
        startAndCreateSecondFactorKey(false);
        // no camera permission: the screen offers the activation code
        activity.findViewById(R.id.buttonActivationCode).performClick();
        StandInDevice.waitForFragment(activity, "RegistrationStep3TanFragment");
        assertEquals(server.baseUrl() + "/activate", ((TextView) activity.findViewById(R.id.register_4_url)).getText().toString());
        String code = ((TextView) activity.findViewById(R.id.register_4_tan)).getText().toString();
        List<String> served = server.requestLog();
        // serverinfo is left out so that only the registration steps are compared in order; remove
        // takes out just its first occurrence.
        served.remove("serverinfo");
        assertEquals(Arrays.asList("step0", "step1", "step2"), served);

        // "next" before the user entered the code at the browser URL: still in activation
        activity.findViewById(R.id.buttonNext).performClick();
        StandInDevice.waitForFragment(activity, "RegistrationStep3TanFragment");
        // Pressing next before confirmation brings up a dialog; accepting it leaves the app on the
        // same step.
        StandInDevice.clickPositive(StandInDevice.waitForDialog());

        // Plays the user entering the shown code at the browser URL; only after this can next
        // finish the activation.
        assertTrue(server.confirmActivationCode(code));
        activity.findViewById(R.id.buttonNext).performClick();
        assertActivatedWithSignerData();
        assertTrue(server.requestLog().contains("tan"));
    }

    @Test
    public void qrPath() {
        startAndCreateSecondFactorKey(true);
        // a refused signing method after the activation does not hold the app on its waiting screen
        server.answerError("changesigningmethod", 1, null);

        // test mode: the QR code's text is typed into a dialog instead of scanned
        StandInDevice.scan(server.issueRegistrationQrCode(1));

        assertActivatedWithSignerData();
        assertEquals(Server.TEST, PreferenceData.getServer(context));
        assertTrue(server.requestLog().contains("step2qr"));
    }

    @Test
    public void failedStatusRequestDuringActivationShowsTheError() {
        startAndCreateSecondFactorKey(false);
        activity.findViewById(R.id.buttonActivationCode).performClick();
        StandInDevice.waitForFragment(activity, "RegistrationStep3TanFragment");
        // Armed only after step 3 is shown, so the earlier registration steps succeed and just the
        // status request fails.
        server.answerError("regstatus", 1, null);
        activity.findViewById(R.id.buttonNext).performClick();
        StandInDevice.waitForFragment(activity, "ErrorMsgFragment");
        // After every background task has finished the error screen must still be the current one,
        // so no later step replaces it.
        StandInDevice.waitForBackgroundTasks();
        assertEquals("ErrorMsgFragment", FragmentUtil.getCurrentFragmentName(activity));
    }

    @Test
    public void failedSignerDataLoadAfterActivationShowsTheError() {
        startAndCreateSecondFactorKey(true);
        server.answerError("signatorinfo", 1, null);
        StandInDevice.scan(server.issueRegistrationQrCode(1));
        StandInDevice.waitForFragment(activity, "ErrorMsgFragment");
        // Activation is stored before the signer data are loaded, so it survives their failure.
        assertTrue(PreferenceData.isActivated(context));
    }

    @Test
    public void registrationStepAnsweredWith107ShowsItsMessage() {
        String message = "Die Registrierung ist zurzeit nicht möglich.";
        // Armed before registration starts, so step1 is answered with code 107 and the server's
        // message, which the dialog must show word for word.
        server.answerError("step1", 107, message);
        startAndCreateSecondFactorKey(false);
        activity.findViewById(R.id.buttonActivationCode).performClick();
        AlertDialog dialog = StandInDevice.waitForDialog();
        assertEquals(message, StandInDevice.message(dialog));
        assertFalse(PreferenceData.isActivated(context));
        assertTrue(PreferenceData.getAppToken(context).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
