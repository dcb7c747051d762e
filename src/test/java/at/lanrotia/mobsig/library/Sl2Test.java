package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.tanapp.R;

import java.net.URLEncoder;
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
 * SL2 signatures: SL2Activity started from a deep link of a host app, on an app
 * activated against the signature server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Sl2Test {

    /**
     * Package name given as the calling activity, so SL2Activity runs as if a host app had started
     * it for a result.
     */
    private static final String HOST = "com.example.host";
    /**
     * Base64 of a JSON command; the tests expect SL2Activity to read reqID "req-1" back out of it,
     * whichever link form carries it.
     */
    private static final String COMMAND = Base64.getEncoder().encodeToString(
            "{\"reqID\":\"req-1\",\"transactionID\":\"tx-1\"}".getBytes(StandardCharsets.UTF_8));

    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;

    @Before
    public void setUp() {
        // setUp prepares the preferences, key store and server before activatedApp registers
        // against that server; the returned MainActivity isn't kept, since these tests start
        // SL2Activity themselves.
        server = StandInDevice.setUp();
        StandInDevice.activatedApp(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String query() {
        // Base64 output can hold '+', '/' and '=', which a query string would misread (a '+' turns
        // into a space), so the command is URL-encoded.
        return "slcommand=" + URLEncoder.encode(COMMAND, StandardCharsets.UTF_8);
    }

    /** SL2Activity for this link, started by the host app for a result. */
    private static SL2Activity start(String link) {
        ActivityController<SL2Activity> controller = Robolectric.buildActivity(SL2Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Set on the controller's instance before setup(), so the calling activity is already in
        // place while the activity is created.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(HOST, HOST + ".MainActivity"));
        return controller.setup().get();
    }

    private static void enterPassword(SL2Activity sl2, String password) {
        StandInDevice.waitForFragment(sl2, "SL2PasswordFragment");
        ((EditText) sl2.findViewById(R.id.sl2_pwd)).setText(password);
        sl2.findViewById(R.id.buttonNext).performClick();
    }

    @Test
    public void deepLinkSignatureReturnsTheRedirect() {
        String link = "vdaapp://sign?" + query() + "&slIPCReturnUrl=" + URLEncoder.encode("https://host.example/back", StandardCharsets.UTF_8);
        assertEquals(SL2Activity.class.getName(), context.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).activityInfo.name);
        SL2Activity sl2 = start(link);
        StandInDevice.waitForFragment(sl2, "GetSignerInfoFragment");
        enterPassword(sl2, "geheim");
        // Both come from the link: reqID from the decoded command, the return URL from its own
        // URL-encoded parameter.
        assertEquals("req-1", sl2.reqID);
        assertEquals("https://host.example/back", sl2.slIPCReturnUrl);

        // command 23: the document, then the signature with test mode's prompt
        StandInDevice.waitForFragment(sl2, "SL2SignViewFragment");
        sl2.findViewById(R.id.buttonShow).performClick();
        // Robolectric records the started intent instead of launching it, so the ViewData viewer
        // is built from that intent by hand.
        Intent show = shadowOf(sl2).getNextStartedActivity();
        assertEquals(ViewData.class.getName(), show.getComponent().getClassName());
        ViewData viewer = Robolectric.buildActivity(ViewData.class, show).setup().get();
        assertTrue(shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(server.baseUrl() + "/doc/"));
        sl2.findViewById(R.id.buttonNext).performClick();
        StandInDevice.clickPositive(StandInDevice.waitForDialog());

        // command 24: the redirect goes back to the host app
        StandInDevice.waitUntil("SL2Activity finishing", sl2::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sl2).getResultCode());
        Intent result = shadowOf(sl2).getResultIntent();
        assertEquals(server.baseUrl() + "/done", result.getDataString());
        assertEquals(ResultCode.OK, result.getIntExtra("innerResultCode", 0));
        assertTrue(server.requestLog().containsAll(Arrays.asList("sl2verifycommand", "sl2firstfactor", "sl2secondfactor", "poll")));
    }

    @Test
    public void otherLinkFormsAndAWrongPassword() {
        // Three https hosts and a bare encoded command with neither scheme nor parameter name;
        // each must reach the password screen with reqID parsed, and the link serves as the
        // assertion's message.
        for (String link : new String[]{"https://www.signer.example/sl2?" + query(), "https://test.signer.example/sl2?" + query(),
                "https://staging.signer.example/sl2?" + query(), Uri.encode(COMMAND)}) {
            SL2Activity sl2 = start(link);
            StandInDevice.waitForFragment(sl2, "SL2PasswordFragment");
            assertEquals(link, "req-1", sl2.reqID);
        }

        // the server refuses the password: its message, and the password screen for another try
        server.answerError("sl2firstfactor", 107, "Das Signatur-Passwort ist falsch.");
        // The refusal is set before this activity starts, so its first sl2firstfactor request gets
        // error 107 with the server's text.
        SL2Activity sl2 = start("vdaapp://sign?" + query());
        enterPassword(sl2, "falsch");
        AlertDialog error = StandInDevice.waitForDialog();
        assertEquals("Das Signatur-Passwort ist falsch.", StandInDevice.message(error));
        StandInDevice.clickPositive(error);
        assertEquals("", ((EditText) sl2.findViewById(R.id.sl2_pwd)).getText().toString());
        // Removes the refusal, so the second password gets through to the sign screen.
        server.clearFaults();
        enterPassword(sl2, "geheim");
        StandInDevice.waitForFragment(sl2, "SL2SignViewFragment");
    }

    @Test
    public void genericCommandsOpenTheirScreens() {
        // Each row holds GenericCommandType, IsEidBasic and the fragment that answer should open;
        // for type 13 the IsEidBasic value alone picks the screen.
        String[][] commands = {{"6", "", "EIDUpgradeConfirmationFragment"}, {"11", "", "EIDUpgradeConfirmationFragmentNew"},
                {"13", "no", "EIDFullMigrationFragment"}, {"13", "yes", "EIDFullMigrationFragmentStep2"}};
        // Declared outside the loop so that the last activity, left on
        // EIDFullMigrationFragmentStep2, gets the "later" click below.
        SL2Activity sl2 = null;
        for (String[] command : commands) {
            server.setExtras("sl2requestaction", "<RespData type=\"13\"><GenericCommandType>" + command[0]
                    + "</GenericCommandType><IsEidBasic>" + command[1] + "</IsEidBasic><Title>Upgrade</Title></RespData>");
            sl2 = start("vdaapp://sign?" + query());
            enterPassword(sl2, "geheim");
            StandInDevice.waitForFragment(sl2, command[2]);
        }
        // "later" on the ID screen stops its abort timer (real time) before another test runs
        server.setExtras("sl2requestaction", "");
        // The extras were cleared first, so any further sl2requestaction reply no longer carries
        // the generic command and the sign screen can follow.
        sl2.findViewById(R.id.upgrade_later).performClick();
        StandInDevice.waitForFragment(sl2, "SL2SignViewFragment");
    }
}
