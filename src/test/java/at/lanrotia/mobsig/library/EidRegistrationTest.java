package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.TanAppPreferences;
import at.lanrotia.tanapp.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SignatureServerStandIn;

/**
 * eID registration against the stand-in, which answers the eID status the test queues:
 * from a registration QR code in the app, from the registration status of an activation code, and
 * from a host app's RegistrationActivity; each ends activated. Also the document number checks of
 * the eID full migration (errors 111 and 112).
 */
@RunWith(RobolectricTestRunner.class)
public class EidRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;

    @Before
    public void setUp() {
        server = StandInDevice.setUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns "" for a view that is not in the current layout, so a wait on a screen not yet shown
     * keeps polling instead of throwing a NullPointerException.
     */
    private static String text(AppCompatActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * The end of every eID path: the signing screen is shown, the app is activated, and the eID
     * flag set during the registration has been cleared again.
     */
    private void assertActivated(AppCompatActivity activity) {
        StandInDevice.waitForFragment(activity, "SignNoTanFragment");
        assertTrue(PreferenceData.isActivated(context));
        assertFalse(PreferenceData.hasEidFlag(context));
    }

    @Test
    public void qrCodeOfType2RegistersWithEid() {
        // The server answers these eID statuses in turn, and the steps below follow them in the
        // same order. A new step needs its status queued here at the matching place.
        server.queueEidStatuses(1, 9, 14, 11);
        MainActivity activity = StandInDevice.startInAppRegistration(true);
        StandInDevice.scan(server.issueRegistrationQrCode(2));

        // 1: the pre-registration TAN, signed with the second factor
        StandInDevice.waitForFragment(activity, "EIDRegFingerprintFragment");
        // The eID flag is already set on the first eID screen and stays set until activation.
        assertTrue(PreferenceData.hasEidFlag(context));
        // This is set before the click, because the click requests the TAN whose auth code decides
        // which screen comes next.
        server.setEidTanAuthCode(1); // the next eID TAN asks for a QR code
        activity.findViewById(R.id.buttonNext).performClick();
        // The dialog is the test-mode prompt that takes the place of the sensor; confirming it
        // signs the TAN.
        StandInDevice.clickPositive(StandInDevice.waitForDialog());

        // 9: the waiting eID TAN, confirmed with the QR code of the authority
        StandInDevice.waitForFragment(activity, "EIDRegQRCodeFragment");
        // This is handed over as raw scanned text. Its system is test1, the same system as the
        // codes the server issues.
        StandInDevice.scan("{\"system\":\"test1\",\"type\":\"4\",\"qridentifier\":\"7A3F\"}");

        // 14: the contract, its documents shown by ViewData
        StandInDevice.waitForFragment(activity, "EIDContractFragment");
        // Opening a contract document starts ViewData, not a browser, with the URL under the extra
        // "WebDataUrl" built from the server's base URL.
        activity.findViewById(R.id.llSignaturvertrag).performClick();
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewData.class.getName(), document.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/doc/Signaturvertrag.pdf", document.getStringExtra("WebDataUrl"));
        ((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBox2)).setChecked(true);
        // Next is clicked only after both contract boxes are ticked.
        activity.findViewById(R.id.buttonNext).performClick();

        // 11: the activation finishes (polling), then 5: activated
        assertActivated(activity);
        // containsAll checks presence only, not order or count, so any number of "poll" requests
        // passes.
        assertTrue(server.requestLog().containsAll(Arrays.asList("step2eid", "eidgettanprereg", "finger", "tan", "qr",
                "acceptContract", "poll")));
    }

    @Test
    public void eidStatusRoutesFromTheRegistrationStatus() {
        MainActivity activity = StandInDevice.startInAppRegistration(false);
        activity.findViewById(R.id.buttonActivationCode).performClick();
        StandInDevice.waitForFragment(activity, "RegistrationStep3TanFragment");
        // at the browser the user goes on with the eID instead of confirming the code
        assertTrue(server.startEidRegistration(text(activity, R.id.register_4_tan)));
        server.queueEidStatuses(2, 3, 6, 10);
        server.setEidTanAuthCode(0);
        activity.findViewById(R.id.buttonNext).performClick();

        // 2: the registration TAN, shown to the user
        StandInDevice.waitForFragment(activity, "EIDRegTanFragment");
        assertFalse(text(activity, R.id.tan).isEmpty());
        // The registration status leads on to the eID status request and then to the TAN fetch.
        assertTrue(server.requestLog().containsAll(Arrays.asList("regstatus", "eidreqstatus", "eidgeteidtan")));
        activity.findViewById(R.id.buttonNext).performClick();

        // 3, 6 and 10: messages, each going on to the status
        String[] messages = {context.getString(R.string.lanrotia_prozess_finished), context.getString(R.string.lanrotia_eid_reg_title),
                context.getString(R.string.lanrotia_eid_vorreg_finished)};
        // The same EIDMessageFragment shows all three statuses. Waiting for the fragment name
        // alone would pass on the previous message, so the title is awaited too.
        for (String title : messages) {
            StandInDevice.waitUntil(title, () -> "EIDMessageFragment".equals(FragmentUtil.getCurrentFragmentName(activity))
                    && title.equals(text(activity, R.id.eid_message_title)));
            if (title.equals(messages[1])) {
                // Only the second message has its body checked. It is compared with the rendered
                // text of the HTML resource, not the raw string.
                assertEquals(Html.fromHtml(context.getString(R.string.eid_reg_post)).toString(), text(activity, R.id.eid_message));
            }
            activity.findViewById(R.id.buttonNext).performClick();
        }
        assertActivated(activity);
    }

    @Test
    public void hostAppRegistersWithEid() {
        // the host app's library, in its own (OeGV) theme and data
        TanAppPreferences.setThemeNumber(context, 0);
        PreferenceData.setTestMode(context, true);
        // Only status 10 is queued; the second start below still ends activated.
        server.queueEidStatuses(10);
        RegistrationActivity activity = StandInDevice.startHostRegistration();
        StandInDevice.scan(server.issueRegistrationQrCode(3));

        // 10: pre-registered, no TAN yet; the user closes, the registration waits
        StandInDevice.waitForFragment(activity, "EIDRegNoTanFragment");
        assertTrue(server.requestLog().contains("eidreqstatusqr"));
        // Closing cancels but keeps the eID flag. That flag is what sends the next start to the
        // status instead of a new registration.
        shadowOf(activity).clickMenuItem(R.id.action_close);
        assertEquals(ResultCode.CANCELED, shadowOf(activity).getResultCode());
        assertTrue(PreferenceData.hasEidFlag(context));
        assertFalse(PreferenceData.isActivated(context));

        // the host starts the registration again: the eID flag leads to the status, 5: activated
        activity = Robolectric.buildActivity(RegistrationActivity.class, new Intent(context, RegistrationActivity.class)).setup().get();
        // The activity finishes by itself, so its result code is read once it is finishing.
        StandInDevice.waitUntil("the result", activity::isFinishing);
        assertEquals(ResultCode.OK, shadowOf(activity).getResultCode());
        assertTrue(PreferenceData.isActivated(context));
        assertFalse(PreferenceData.hasEidFlag(context));
    }

    @Test
    public void refusedEidRegistrationShowsTheServerMessage() {
        // The server's message for the refusal is shown in the dialog word for word.
        server.answerError("step2eid", 107, "Der QR-Code ist bereits verwendet.");
        MainActivity activity = StandInDevice.startInAppRegistration(true);
        StandInDevice.scan(server.issueRegistrationQrCode(3));
        AlertDialog dialog = StandInDevice.waitForDialog();
        assertEquals("Der QR-Code ist bereits verwendet.", StandInDevice.message(dialog));
        StandInDevice.clickPositive(dialog);
        StandInDevice.waitForFragment(activity, "ErrorMsgFragment");
        // A refused start leaves neither an eID flag nor an activation.
        assertFalse(PreferenceData.hasEidFlag(context));
        assertFalse(PreferenceData.isActivated(context));
    }

    @Test
    public void fullMigrationRefusesTheDocumentNumber() {
        // the eID full migration screen of an SL2 login (generic command 13), on the activated app
        StandInDevice.activatedApp(server);
        server.setExtras("sl2requestaction", "<RespData type=\"13\"><GenericCommandType>13</GenericCommandType>"
                + "<IsEidBasic>yes</IsEidBasic><Title>Upgrade</Title></RespData>");
        // slcommand carries the request and transaction IDs as Base64 of UTF-8 JSON.
        String command = Base64.getEncoder().encodeToString("{\"reqID\":\"r1\",\"transactionID\":\"t1\"}".getBytes(StandardCharsets.UTF_8));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vdaapp://sign?slcommand=" + command));
        ActivityController<SL2Activity> controller = Robolectric.buildActivity(SL2Activity.class, link);
        // The caller is set on the shadow before setup, so SL2Activity already sees a calling host
        // app when it starts.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.example.host", "com.example.host.MainActivity"));
        SL2Activity sl2 = controller.setup().get();
        StandInDevice.waitForFragment(sl2, "SL2PasswordFragment");
        ((TextView) sl2.findViewById(R.id.sl2_pwd)).setText("geheim");
        sl2.findViewById(R.id.buttonNext).performClick();
        StandInDevice.waitForFragment(sl2, "EIDFullMigrationFragmentStep2");

        // 111: not found, worded by the kind of number entered; 112: refused by the local check
        String[][] cases = {{"111", "P12345678", context.getString(R.string.oegv_full_migration_invalid_document_reis)},
                {"111", "12345678", context.getString(R.string.oegv_full_migration_invalid_document_pers)},
                {"112", "P12345678", context.getString(R.string.oegv_full_migration_invalid_document_local_check)}};
        for (String[] c : cases) {
            // With no server message, the wording comes from resources. For 111 it depends on the
            // form of the number entered (P12345678 or 12345678); 112 has its own text.
            server.answerError("generic14", Integer.parseInt(c[0]), null);
            ((TextView) sl2.findViewById(R.id.textView14)).setText(c[1]);
            ((TextView) sl2.findViewById(R.id.textViewError)).setText("");
            sl2.findViewById(R.id.upgrade_ok).performClick();
            StandInDevice.waitUntil(c[0] + " " + c[1], () -> c[2].equals(text(sl2, R.id.textViewError)));
            // After a refusal the button is enabled again, so the user can correct the number.
            assertTrue(sl2.findViewById(R.id.upgrade_ok).isEnabled());
        }
        // a number the server takes: the login goes on (and the screen's abort timer stops)
        server.clearFaults();
        server.setExtras("sl2requestaction", "");
        sl2.findViewById(R.id.upgrade_ok).performClick();
        StandInDevice.waitForFragment(sl2, "SL2SignViewFragment");
    }
}
