/*
 * Drives the library's host-facing API against a SignatureServerStandIn that each test gets from
 * StandInDevice.setUpHostApp and stops afterwards. It checks both what a host sees and what
 * reached the server's request log. Activities are built with Robolectric. Tasks are started with
 * a listener that fills an AtomicReference, and answer() polls that reference so assertions run
 * only after the task has reported. Most tests first register through
 * StandInDevice.hostRegistration, so the stored preferences, the app token and the server's token
 * list carry state from one step of a test to the next. The tests on an unregistered library check
 * that no request is sent at all.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.SignerData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServerStandIn;

/**
 * The library's API for host apps against the signature server stand-in: RegistrationActivity,
 * MobSigLibraryInfo and the public tasks, in the library's own (OeGV) theme.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApiTest {

    /**
     * The Robolectric application context; every PreferenceData and MobSigLibraryInfo check here
     * reads through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;

    @Before
    public void setUp() {
        server = StandInDevice.setUpHostApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the one answer a task gives its listener. */
    private static <T> T answer(AtomicReference<T> answer) {
        // A null reference can't be told from a missing answer, so this helper only fits listeners
        // that report a non-null value; for callbacks without a value the tests set a Boolean
        // themselves, as the silent deregistration does with true.
        StandInDevice.waitUntil("the task's answer", () -> answer.get() != null);
        return answer.get();
    }

    private Intent registration(String server, String apiKey) {
        // Null values are put in as extras unchanged, so the refusal test can hand over a missing
        // API key exactly as a host would.
        return new Intent(context, RegistrationActivity.class).putExtra(Parameter.SERVER, server).putExtra(Parameter.API_KEY, apiKey);
    }

    private static int result(Intent intent) {
        // setup() runs create, start and resume at once, so a parameter refusal has to finish the
        // activity during that call; that is why isFinishing is asserted right away with no wait,
        // and the result code is read from the shadow.
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void registrationActivityRegistersWithTheHostsParameters() {
        // with a named server, a QR code of another system is refused and nothing is sent
        RegistrationActivity refused = StandInDevice.startHostRegistration();
        // Replacing the system name test1 with abnahme makes the QR code name another system than
        // the host's server, which must be refused before any step2qr request, as the next lines
        // check.
        StandInDevice.scan(server.issueRegistrationQrCode(1).replace("test1", "abnahme"));
        assertEquals(context.getString(R.string.register_2_oegv_error_wrong_qr_code),
                StandInDevice.message(StandInDevice.waitForDialog()));
        assertFalse(server.requestLog().contains("step2qr"));
        // The refused screen is closed, so the full registration below starts from a new activity.
        refused.finish();

        RegistrationActivity activity = StandInDevice.hostRegistration(server);
        // StandInDevice.hostRegistration returns the activity after a completed registration, so
        // its result code is already set.
        assertEquals(ResultCode.OK, shadowOf(activity).getResultCode());
        assertEquals(Server.TEST, PreferenceData.getServer(context));
        assertEquals("at.example.host", activity.hostAppId);
        assertEquals("Testgerät", activity.deviceFriendlyName);
        assertTrue(MobSigLibraryInfo.isActivated(context));
        assertEquals("host-api-key", PreferenceData.getApiKey(context));
        // get(0) holds because this is the only registration in the test that reached the server;
        // the refused one sent nothing.
        assertEquals(server.appTokens().get(0), PreferenceData.getAppToken(context));
        assertTrue(server.requestLog().contains("step2qr"));
    }

    @Test
    public void registrationActivityRefusesMissingParametersAndASecondRegistration() {
        // Three refusals: no API key, a server name the library does not know, and an intent with
        // no extras at all; none may contact the server, as the empty request log then shows.
        assertEquals(ResultCode.MISSING_PARAMETER, result(registration(Server.AUTOMATIC, null)));
        assertEquals(ResultCode.MISSING_PARAMETER, result(registration("unknown.example", "host-api-key")));
        assertEquals(ResultCode.MISSING_PARAMETER, result(new Intent(context, RegistrationActivity.class)));
        assertTrue(server.requestLog().isEmpty());

        // Only the local activation flag is set, with no server registration behind it; a complete
        // intent is then refused with ALREADY_REGISTERED.
        PreferenceData.setActivated(context, true);
        assertEquals(ResultCode.ALREADY_REGISTERED, result(registration(Server.AUTOMATIC, "host-api-key")));
    }

    @Test
    public void libraryInfoOnARegisteredLibrary() {
        assertFalse(MobSigLibraryInfo.isActivated(context));
        StandInDevice.hostRegistration(server);
        assertTrue(MobSigLibraryInfo.isActivated(context));
        assertEquals(PreferenceData.getServer(context), MobSigLibraryInfo.getServer(context));
        // SL2 support follows the device's lock state: once the keyguard reports the device as not
        // secure, the same call answers false.
        assertTrue(MobSigLibraryInfo.isSL2Supported(context));
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        assertFalse(MobSigLibraryInfo.isSL2Supported(context));

        MobSigLibraryInfo.setPushId(context, "push-4711");
        // The push id goes to the server in the background, so the test waits for the pushid
        // request before checking the stored value.
        StandInDevice.waitUntil("the push id at the server", () -> server.requestLog().contains("pushid"));
        assertEquals("push-4711", PreferenceData.getPushId(context));

        // out of test mode already (a host's every start): turning it off again keeps the activation
        PreferenceData.setTestMode(context, false);
        // The library is already out of test mode here, so this call changes nothing: the
        // activation and the single app token stay. waitForBackgroundTasks lets any work the call
        // started finish first, so a late wipe would still fail the asserts.
        MobSigLibraryInfo.setTestMode(context, false);
        StandInDevice.waitForBackgroundTasks();
        assertTrue(MobSigLibraryInfo.isActivated(context));
        assertEquals(1, server.appTokens().size());
        // Test mode is switched back on so that the next setTestMode(false) is a real change.
        PreferenceData.setTestMode(context, true);

        // leaving test mode wipes the library's data here and at the server
        assertTrue(MobSigLibraryInfo.isTestModeEnabled(context));
        MobSigLibraryInfo.setTestMode(context, false);
        assertFalse(MobSigLibraryInfo.isTestModeEnabled(context));
        // The flag changes at once, but the wipe runs in the background; the wait ends only when
        // both the server's tokens and the local activation are gone.
        StandInDevice.waitUntil("the wipe", () -> server.appTokens().isEmpty() && !MobSigLibraryInfo.isActivated(context));
        // The cleared app token reads as an empty string, not null, or isEmpty would throw.
        assertTrue(PreferenceData.getAppToken(context).isEmpty());
    }

    @Test
    public void deleteAllLibraryDataAndSessionTimers() {
        StandInDevice.hostRegistration(server);
        MobSigLibraryInfo.deleteAllLibraryDataWithoutConfirmation(context);
        // Deleting without confirmation clears both the server side and the local activation,
        // which the wait checks together.
        StandInDevice.waitUntil("the wipe", () -> server.appTokens().isEmpty() && !MobSigLibraryInfo.isActivated(context));

        // the ID screen of an SL2 session is skipped when less time is left than the host allows
        SessionTimer timer = SessionTimer.Instance();
        // SessionTimer is a process-wide instance; startTime begins the session whose remaining
        // time the skip rule measures.
        timer.startTime();
        MobSigLibraryInfo.setSessionTimeout(100);
        // With a 100 second timeout just started, about 100 seconds are left, which is below the
        // 120 second default, so the ID page is skipped.
        assertTrue(timer.shouldSkipIdPage()); // default: skip below 120 seconds left
        MobSigLibraryInfo.setRemainingTimeToSkipIdScreen(30);
        MobSigLibraryInfo.setRemainingTimeToAbortIdScreen(10);
        // With the threshold lowered to 30 seconds, the same 100 seconds left are enough, so the
        // page is no longer skipped.
        assertFalse(timer.shouldSkipIdPage());
        // These settings are set statically on MobSigLibraryInfo, so they are put back to 300, 120
        // and 45; later tests in the process would otherwise inherit 30 and 10.
        MobSigLibraryInfo.setSessionTimeout(300);
        MobSigLibraryInfo.setRemainingTimeToSkipIdScreen(120);
        MobSigLibraryInfo.setRemainingTimeToAbortIdScreen(45);
    }

    @Test
    public void certificateAndVdaStatusTasks() {
        StandInDevice.hostRegistration(server);
        AtomicReference<Integer> cert = new AtomicReference<>();
        new GetCertificateStatusTask(context, cert::set).execute();
        assertEquals(eCertificateStatus.CERTSTATUS_VALID, (int) answer(cert));

        AtomicReference<Integer> vda = new AtomicReference<>();
        new StatusVDACompOnlineTask(context, vda::set).execute();
        assertEquals(eVdaCompStatus.VDACOMPSTATUS_VALID, (int) answer(vda));
        // Each of the two tasks made its own signatorinfo request; a count of 2 shows that neither
        // reused the other's answer.
        assertEquals(2, server.requestLog().stream().filter("signatorinfo"::equals).count());
    }

    @Test
    public void contractDataTaskAnswersEachListenerVersion() {
        StandInDevice.hostRegistration(server);
        List<Object> v4 = new ArrayList<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The cast picks which listener version the task answers. V4 gets all twelve fields, the
        // most of any version.
        new GetContractDataTask(context, (GetContractDataTaskListenerV4) (state, type, cert, given, surname, phone, validTo,
                upgrade, firstFactor, serialDec, serialHex, renewable) -> {
            v4.add(state);
            v4.add(given + " " + surname);
            // The two serial forms must describe the same number: for example, a decimal 255
            // becomes ff, which must equal the hex field.
            v4.add(new BigInteger(serialDec).toString(16).equals(serialHex));
            v4.add(validTo.after(new Date()));
            done.set(true);
        }).execute();
        answer(done);
        // Expected: state -1, the full name, matching serials, and a validity date in the future.
        assertEquals(List.of(-1, "Erika Muster", true, true), v4);

        AtomicReference<String> v3 = new AtomicReference<>();
        // V3 has no renewable field; only the state and the first factor are checked.
        new GetContractDataTask(context, (GetContractDataTaskListenerV3) (state, type, cert, given, surname, phone, validTo,
                upgrade, firstFactor, serialDec, serialHex) -> v3.set(state + " " + firstFactor)).execute();
        assertEquals("-1 +4300000000", answer(v3));
        AtomicReference<String> v2 = new AtomicReference<>();
        new GetContractDataTask(context, (GetContractDataTaskListenerV2) (type, cert, given, surname, phone, validTo, upgrade)
                -> v2.set(type + " " + phone + " " + upgrade)).execute();
        // The V2 answer joins the type, the phone and the upgrade values, which here are 1, true
        // and false.
        assertEquals("1 true false", answer(v2));
        AtomicReference<String> v1 = new AtomicReference<>();
        new GetContractDataTask(context, (GetContractDataTaskListener) (type, cert, given, surname, phone, validTo)
                -> v1.set(surname)).execute();
        assertEquals("Muster", answer(v1));
        assertTrue(SignerData.getSurname(context).isEmpty()); // the tasks only report, they store nothing
    }

    @Test
    public void eidStatusPushAndSilentDeregistrationTasks() {
        StandInDevice.hostRegistration(server);
        AtomicReference<Integer> eid = new AtomicReference<>();
        new GetEidRegStatusTask(context, (status, validUntil) -> eid.set(status)).execute();
        // 5 is the eID status of an activated registration.
        assertEquals(5, (int) answer(eid));

        AtomicReference<Integer> push = new AtomicReference<>();
        new PushActivityTask(context, push::set, false).execute();
        assertEquals(ResultCode.OK, (int) answer(push));
        // The push task reports OK and has sent the enablepush request.
        assertTrue(server.requestLog().contains("enablepush"));

        AtomicReference<Boolean> deregistered = new AtomicReference<>();
        // The deregistration callback carries no value, so it sets true. Afterwards the server has
        // no token left and the library is no longer activated.
        new DeregisterSilentTask(context, () -> deregistered.set(true)).execute();
        answer(deregistered);
        assertTrue(server.appTokens().isEmpty());
        assertFalse(MobSigLibraryInfo.isActivated(context));
    }

    @Test
    public void tasksOnALibraryNotActivated() {
        // On an unregistered library each task reports its own not-registered value: the
        // certificate status is unknown, the VDA status is NOTREGISTERED, the contract state is 1,
        // the eID status is -1 and the push result is NOT_REGISTERED.
        AtomicReference<Integer> cert = new AtomicReference<>();
        new GetCertificateStatusTask(context, cert::set).execute();
        assertEquals(eCertificateStatus.CERTSTATUS_UNKNOWN, (int) answer(cert));
        AtomicReference<Integer> vda = new AtomicReference<>();
        new StatusVDACompOnlineTask(context, vda::set).execute();
        assertEquals(eVdaCompStatus.VDACOMPSTATUS_NOTREGISTERED, (int) answer(vda));
        AtomicReference<Integer> contract = new AtomicReference<>();
        new GetContractDataTask(context, (GetContractDataTaskListenerV3) (state, type, cert2, given, surname, phone, validTo,
                upgrade, firstFactor, serialDec, serialHex) -> contract.set(state)).execute();
        assertEquals(1, (int) answer(contract));
        AtomicReference<Integer> eid = new AtomicReference<>();
        new GetEidRegStatusTask(context, (status, validUntil) -> eid.set(status)).execute();
        assertEquals(-1, (int) answer(eid));
        AtomicReference<Integer> push = new AtomicReference<>();
        new PushActivityTask(context, push::set, true).execute();
        assertEquals(ResultCode.NOT_REGISTERED, (int) answer(push));
        // The empty request log shows that all five answers came without a single server request.
        assertTrue(server.requestLog().isEmpty());
    }
}
