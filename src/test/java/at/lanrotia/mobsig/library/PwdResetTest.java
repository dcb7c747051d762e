/*
 * Runs PwdResetActivity on an app that setUp has already activated. The reply to the reset's first
 * request, generic15, is set through setExtras to one of three cases: electronic delivery off,
 * status 10, or a lock date. Each case walks the fragments by name, signs a step with sign() where
 * the flow needs it, and checks the request log and the result code the activity finishes with.
 * The faults set with answerError apply only to the request they name.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServerStandIn;

/**
 * Password reset: a host app starts PwdResetActivity with the binding certificate and
 * the code of the reset letter; the activated app signs each reset step with its second factor.
 */
@RunWith(RobolectricTestRunner.class)
public class PwdResetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;

    @Before
    public void setUp() {
        server = StandInDevice.setUp();
        // Every test starts from an activated app, because the reset steps are signed with the
        // app's second factor.
        StandInDevice.activatedApp(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PwdResetActivity start(int bindingCert, String otp) {
        // otp may be null; then the user types the code. A given code such as 482913 leads to a
        // dialog asking to go on with it.
        Intent intent = new Intent(context, PwdResetActivity.class)
                .putExtra(Parameter.BINDING_CERT, bindingCert).putExtra(Parameter.OTP, otp);
        return Robolectric.buildActivity(PwdResetActivity.class, intent).setup().get();
    }

    /** The reset step signed in the test-mode prompt that stands in for the sensor. */
    private static void sign(PwdResetActivity activity) {
        StandInDevice.waitForFragment(activity, "SignFingerprintFragment");
        activity.findViewById(R.id.buttonNext).performClick();
        // Confirming the dialog completes the signing, which the request log then shows as finger.
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
    }

    private static void assertResult(PwdResetActivity activity, int resultCode) {
        // The activity may finish only after background requests have returned, so the test waits
        // rather than checking at once.
        StandInDevice.waitUntil("the result", activity::isFinishing);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    @Test
    public void statusZeroSendsTheCodeByPost() {
        // electronicDelivery 0 makes the activity offer the choice between delivery by post and
        // the other option first.
        server.setExtras("generic15", "<electronicDelivery>0</electronicDelivery>");
        PwdResetActivity activity = start(1, null);
        StandInDevice.waitForFragment(activity, "ResetPwdChooseElectronicDelivery");
        activity.findViewById(R.id.pwd_reset_start3).performClick(); // by post
        StandInDevice.waitForFragment(activity, "ResetPwdStart");
        activity.findViewById(R.id.pwd_reset_start).performClick();
        sign(activity);

        StandInDevice.waitForFragment(activity, "ResetPwdPostTanSent");
        String sent = ((TextView) activity.findViewById(R.id.pwd_reset_txt6)).getText().toString();
        // The text must contain the tracking link built on the server's base URL; the text itself
        // is the failure message.
        assertTrue(sent, sent.contains(server.baseUrl() + "/doc/tracking"));
        // containsAll checks only that these requests were made, not their order.
        assertTrue(server.requestLog().containsAll(Arrays.asList("generic17", "finger", "generic19", "generic21")));
        activity.findViewById(R.id.pwd_ok).performClick();
        assertResult(activity, ResultCode.OK);
    }

    @Test
    public void statusTenTakesTheCodeAndSetsTheNewPassword() {
        // Status 10 goes straight to entering the code.
        server.setExtras("generic15", "<status>10</status>");
        PwdResetActivity activity = start(1, "482913");
        StandInDevice.waitForFragment(activity, "ResetPwdEnterOtp");
        // the code from the intent: the user is asked to go on with it
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
        sign(activity);

        StandInDevice.waitForFragment(activity, "ResetPwdChangePwd");
        // The username field is filled in with the phone number the server returned, so the user
        // only types the new password twice.
        assertEquals("+4300000000", ((EditText) activity.findViewById(R.id.pwd_reset_username)).getText().toString());
        ((EditText) activity.findViewById(R.id.pwd_reset_pwd1)).setText("neuesPasswort1");
        ((EditText) activity.findViewById(R.id.pwd_reset_pwd2)).setText("neuesPasswort1");
        activity.findViewById(R.id.pwd_reset_change_pwd).performClick();
        StandInDevice.waitForFragment(activity, "ResetPwdFinished");
        // The password change ends with polling and generic27 before the finished screen appears.
        assertTrue(server.requestLog().containsAll(Arrays.asList("generic23", "finger", "generic25", "poll", "generic27")));
        activity.findViewById(R.id.pwd_reset_next).performClick();
        // A completed reset finishes with OK_PWD_RESET, not the OK of the delivery-by-post case.
        assertResult(activity, ResultCode.OK_PWD_RESET);
    }

    @Test
    public void lockedResetAndRefusedCode() {
        server.setExtras("generic15", "<lockedUntil>31.12.2030 12:00</lockedUntil>");
        PwdResetActivity activity = start(1, null);
        StandInDevice.waitForFragment(activity, "ResetPwdLocked");
        String locked = ((TextView) activity.findViewById(R.id.error_message)).getText().toString();
        // The lock date from the server reply must appear verbatim in the message; cancelling then
        // finishes with CANCELED.
        assertTrue(locked, locked.contains("31.12.2030 12:00"));
        activity.findViewById(R.id.btnCancel).performClick();
        assertResult(activity, ResultCode.CANCELED);

        // the server refuses the code with a message (107): shown, the code field emptied
        server.setExtras("generic15", "<status>10</status>");
        server.answerError("generic23", 107, "Der Code ist ungültig.");
        activity = start(1, null);
        StandInDevice.waitForFragment(activity, "ResetPwdEnterOtp");
        EditText code = activity.findViewById(R.id.pwd_reset_otp);
        code.setText("482913");
        activity.findViewById(R.id.pwd_reset_start).performClick();
        AlertDialog dialog = StandInDevice.waitForDialog();
        assertEquals("Der Code ist ungültig.", StandInDevice.message(dialog));
        StandInDevice.clickPositive(dialog);
        // After the server's 107 message is confirmed, the code field is emptied and the start
        // button is enabled again, so the user can enter another code.
        assertEquals("", code.getText().toString());
        assertTrue(activity.findViewById(R.id.pwd_reset_start).isEnabled());
    }
}
