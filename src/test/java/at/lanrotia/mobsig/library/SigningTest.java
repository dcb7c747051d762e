package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import at.lanrotia.mobsig.library.dataClasses.TanInfo;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServerStandIn;

/**
 * Pending signatures signed in the app and through SL1Activity for a host app, on an app activated against the signature server stand-in, with test mode's prompt standing in
 * for the biometric sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;
    private MainActivity app;

    @Before
    public void setUp() {
        server = StandInDevice.setUp();
        app = StandInDevice.activatedApp(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Presses sign and confirms test mode's prompt. */
    private static void sign(AppCompatActivity activity) {
        StandInDevice.waitForFragment(activity, "SignFingerprintFragment");
        activity.findViewById(R.id.buttonNext).performClick();
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
    }

    private long served(String kind) {
        // Counts every occurrence of this kind in the server's request log, e.g. 2 after two
        // signatures.
        return server.requestLog().stream().filter(kind::equals).count();
    }

    private void refresh() {
        app.findViewById(R.id.button_refresh).performClick();
    }

    private List<String> listedReferenceValues() {
        StandInDevice.waitForFragment(app, "TanListViewFragment");
        ListView list = app.findViewById(R.id.tan_list_list);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Spaces are removed before comparing, e.g. "Vertrag 4711" becomes "Vertrag4711".
            values.add(((TanInfo) list.getAdapter().getItem(i)).getReferenceValue().replace(" ", ""));
        }
        return values;
    }

    /** A TAN object the stand-in adds to its TAN replies, valid for that many seconds from now. */
    private static String tanValidFor(int seconds) {
        // GMT and Locale.ROOT keep ValidTo independent of the JVM's time zone and locale. The
        // pattern has no zone suffix.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "<InnerTanObject><TAN>0000</TAN><IdentificationUrl></IdentificationUrl><SMSText></SMSText><ValidTo>"
                + gmt.format(new Date(System.currentTimeMillis() + seconds * 1000L)) + "</ValidTo><WebDataUrl></WebDataUrl>"
                + "<ReferenceValue>Ablauf</ReferenceValue><NumDocs>1</NumDocs><AuthCode>2</AuthCode></InnerTanObject>";
    }

    @Test
    public void pendingSignaturesAreSignedInTheApp() {
        // With confirmation needed, a dialog follows the signature and must be dismissed.
        UserPreferences.setConfirmationNeeded(context, true);
        server.addPendingSignature("Vertrag 4711");
        refresh();
        sign(app);
        AlertDialog confirmation = StandInDevice.waitForDialog();
        assertEquals(context.getString(R.string.message_signature_ok_body), StandInDevice.message(confirmation));
        StandInDevice.clickPositive(confirmation);
        StandInDevice.waitForFragment(app, "SignNoTanFragment");
        // its own TAN request first
        StandInDevice.waitUntil("the TAN request", () -> app.findViewById(R.id.button_refresh).isEnabled());

        // several: the list, and the chosen one is signed (without the confirmation dialog now)
        UserPreferences.setConfirmationNeeded(context, false);
        server.addPendingSignature("A1");
        server.addPendingSignature("B2");
        server.addPendingSignature("C3");
        refresh();
        List<String> listed = listedReferenceValues();
        ListView list = app.findViewById(R.id.tan_list_list);
        // The list order is not assumed, so this finds B2's position. If B2 is missing, get()
        // throws.
        int chosen = 0;
        while (!listed.get(chosen).endsWith("B2")) {
            chosen++;
        }
        // getChildAt counts visible rows, so this matches the adapter position only while the list
        // shows its first item at the top.
        list.performItemClick(list.getChildAt(chosen), chosen, chosen);
        sign(app);
        List<String> left = listedReferenceValues();
        assertEquals(2, left.size());
        // A1 and C3 remain, in their original order.
        assertTrue(left.get(0).endsWith("A1") && left.get(1).endsWith("C3"));
        // One signature from the first part and one from this part.
        assertEquals(2, served("finger"));
    }

    @Test
    public void serverCodesOfTheTanRequestRouteThePendingSignatures() {
        // the codes TANResponse names: 109 update required, 110 key deleted, 101 not activated,
        // 102/103 activation not finished
        server.answerError("tan", 109, null);
        // Going to the start screen sends a fresh TAN request, which gets the error just set.
        app.goToStartFragment();
        StandInDevice.waitForFragment(app, "UpdateRequiredFragment");

        server.answerError("tan", 110, null);
        app.goToStartFragment();
        StandInDevice.waitForFragment(app, "ErrorMsgFragment");
        assertEquals(context.getString(R.string.error_key_deleted),
                ((TextView) app.findViewById(R.id.error_message)).getText().toString());

        for (int code : new int[]{102, 103, 101}) {
            server.answerError("tan", code, null);
            // Baseline, so the check below sees exactly one new TAN request for this visit.
            long requests = served("tan");
            app.goToStartFragment();
            StandInDevice.waitForFragment(app, "NotActivatedFragment");
            StandInDevice.waitForBackgroundTasks();
            // The screen must not keep polling: background work has settled and only one request
            // was added.
            assertEquals(requests + 1, served("tan")); // one request, then the screen stays
            assertEquals(context.getString(code == 101 ? R.string.lanrotia_not_activated_title : R.string.lanrotia_err_in_activation_title),
                    ((TextView) app.findViewById(R.id.error_title)).getText().toString());
        }
        // not activated: the app's data is wiped and registration starts again
        app.findViewById(R.id.btnCancel).performClick();
        StandInDevice.waitForFragment(app, "RegisterLanroTiaStep1Fragment");
        assertFalse(PreferenceData.isActivated(context));
    }

    @Test
    public void expiringTanRefusedSignatureAndExpiredTan() {
        // a TAN running out while the list shows: the TANs are loaded again (the server's one is left)
        long requests = served("tan");
        server.addPendingSignature("Vertrag 1");
        server.setExtras("tan", tanValidFor(60));
        refresh();
        // Two entries: the pending signature and the injected TAN.
        assertEquals(2, listedReferenceValues().size());
        // Cleared, so the reload after expiry returns only the pending signature.
        server.setExtras("tan", "");
        // Moves the main looper's clock one second past the 60 seconds the TAN was given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        // the server refuses the signature: the user is told, the TAN stays pending
        server.answerError("finger", 1, null);
        sign(app);
        AlertDialog failed = StandInDevice.waitForDialog();
        assertEquals(context.getString(R.string.message_signature_failed_body), StandInDevice.message(failed));
        StandInDevice.clickPositive(failed);
        StandInDevice.waitForFragment(app, "SignFingerprintFragment");
        // Three TAN requests since the baseline, the refresh and the reload on expiry among them.
        assertEquals(requests + 3, served("tan"));

        // a TAN that arrives expired in the list is an error
        server.setExtras("tan", tanValidFor(-1));
        app.goToStartFragment();
        StandInDevice.waitForFragment(app, "ErrorMsgFragment");
        assertEquals(context.getString(R.string.error_to_report_message_lanrotia),
                ((TextView) app.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void hostAppSignsThroughSL1Activity() {
        server.addPendingSignature("Auftrag 17");
        // setup() runs the activity through create, start and resume.
        SL1Activity sl1 = Robolectric.buildActivity(SL1Activity.class, new Intent(context, SL1Activity.class)).setup().get();
        sign(sl1);
        // signed: back on the pending signatures, which the host's user closes
        StandInDevice.waitForFragment(sl1, "SignNoTanFragment");
        assertEquals(1, served("finger"));
        shadowOf(sl1).clickMenuItem(R.id.action_close);
        assertTrue(sl1.isFinishing());
        // Closing after a signature is reported to the host as canceled, both as the result code
        // and as innerResultCode.
        assertEquals(ResultCode.CANCELED, shadowOf(sl1).getResultCode());
        assertEquals(ResultCode.CANCELED, shadowOf(sl1).getResultIntent().getIntExtra("innerResultCode", 0));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(shadowOf(sl1).getResultIntent().getBooleanExtra("innerResultHandled", true));

        // a TAN of a signing kind no longer allowed (AuthCode 0): general error back to the host
        server.setExtras("tan", tanValidFor(600).replace("<AuthCode>2", "<AuthCode>0"));
        SL1Activity refused = Robolectric.buildActivity(SL1Activity.class, new Intent(context, SL1Activity.class)).setup().get();
        // No user input: the activity finishes on its own once it sees the refused TAN.
        StandInDevice.waitUntil("SL1Activity finishing", refused::isFinishing);
        assertEquals(ResultCode.GENERAL_ERROR, shadowOf(refused).getResultCode());
        assertEquals(ResultCode.GENERAL_ERROR, shadowOf(refused).getResultIntent().getIntExtra("innerResultCode", 0));
    }
}
