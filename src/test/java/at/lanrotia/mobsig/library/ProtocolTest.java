/*
 * Corrupts one kind of reply at a time with the server's per-request fault switches
 * (answerBadSignature, answerWrongNonce, answerError, all reset by clearFaults) and checks how
 * LanroTiaClient and ComUtil report each one. register() and getTan() repeat the library's
 * registration and TAN steps through ComUtil and store the AES key and app token in
 * PreferenceData. Later requests in the same test therefore run in that session. The clock test
 * builds MainActivity twice and clears ServerInfoUtil's static timer before each build, because
 * the server-info request is made only when that timer allows it.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;
import at.lanrotia.mobsig.library.util.LanroTiaClient;
import at.lanrotia.mobsig.library.util.ServerInfoUtil;
import at.lanrotia.tanapp.MainActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServerStandIn;

/**
 * The rules the client checks on every signed reply (signature over the inner message, echoed
 * nonce), and the server-info clock check, against the signature server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Every call in this class goes to the automatic server setting.
     */
    private static final String SERVER = Server.AUTOMATIC;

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

    /** Registers as RegisterTask does (activation code), and the user confirms the code. */
    private void register() {
        KeystoreUtil.generateMessageKey(context);
        RegistrationResponse response = ComUtil.doRegistration(SERVER, PreferenceData.getApiKey(context), context, null, "Testgerät", "NO_HOST_APP_ID");
        assertEquals(Status.OK, response.getStatus());
        // setAeskeySave reports whether the key was stored, which is asserted; the new AES key is
        // the one the next encrypted request uses.
        assertTrue(PreferenceData.setAeskeySave(context, response.getNewAES(), true));
        PreferenceData.setAppToken(context, response.getAppToken());
        // The server marks the activation code as confirmed, which completes the activation so TAN
        // requests are accepted.
        assertTrue(server.confirmActivationCode(response.getActivationCode()));
    }

    /** A TAN request as GetTanTask makes it, keeping the new session key. */
    private TANResponse getTan() {
        TANResponse response = ComUtil.getTan(SERVER, PreferenceData.getApiKey(context), context);
        // Only an OK reply replaces the stored key; a refused one leaves the previous key in
        // place, which the test below relies on.
        if (response.isStatusOk()) {
            assertTrue(PreferenceData.setAeskeySave(context, response.newAES, true));
        }
        return response;
    }

    @Test
    public void replyWithBadSignatureOrWrongNonceIsRefused() {
        String step0 = SignatureServerConfig.getActivationStep0URL(SERVER);
        server.answerBadSignature("step0");
        // A wrong nonce is reported the same way as a bad signature, through hasInvalidSignature.
        assertTrue(LanroTiaClient.getInstance().postData(context, SERVER, step0, "command=x").hasInvalidSignature());
        server.answerWrongNonce("step0");
        assertTrue(LanroTiaClient.getInstance().postData(context, SERVER, step0, "command=x").hasInvalidSignature());
        server.clearFaults();
        // After clearFaults the same request succeeds, so the refusals came from the faults alone.
        assertTrue(LanroTiaClient.getInstance().postData(context, SERVER, step0, "command=x").isOk());

        // a refused registration step ends the registration
        server.answerWrongNonce("step1");
        // A fault in either step1 or step2 makes the whole doRegistration return FAILURE.
        assertEquals(Status.FAILURE, ComUtil.doRegistration(SERVER, PreferenceData.getApiKey(context), context, null, "Testgerät", "NO_HOST_APP_ID").getStatus());
        server.answerBadSignature("step2");
        assertEquals(Status.FAILURE, ComUtil.doRegistration(SERVER, PreferenceData.getApiKey(context), context, null, "Testgerät", "NO_HOST_APP_ID").getStatus());
        server.clearFaults();

        // a refused encrypted reply leaves the session key as it was, so the next request works
        register();
        assertEquals(TANResponseStatus.OK, getTan().getStatus());
        // The key is taken after a good TAN, so the two refused replies can be shown to leave it
        // unchanged.
        String key = PreferenceData.getAeskeySave(context);
        server.answerBadSignature("tan");
        assertEquals(TANResponseStatus.FATAL, getTan().getStatus());
        server.answerWrongNonce("tan");
        assertEquals(TANResponseStatus.FATAL, getTan().getStatus());
        assertEquals(key, PreferenceData.getAeskeySave(context));
        server.clearFaults();
        // Two OK TANs in a row: the first is sent with the unchanged key and stores a new one, and
        // the second is sent with that new key.
        assertEquals(TANResponseStatus.OK, getTan().getStatus());
        assertEquals(TANResponseStatus.OK, getTan().getStatus());
    }

    @Test
    public void serverClockFarOffShowsIncorrectTime() throws Exception {
        // An offset of 30 seconds is accepted and registration starts; the -3600 below, a server
        // clock one hour behind, leads to IncorrectTimeFragment.
        server.setClockOffsetSeconds(30); // within the allowed offset
        // Without this reset the second MainActivity would find the timer already set and skip the
        // serverinfo request, so the clock check would not run again.
        resetServerInfoTimer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInDevice.waitUntil("server info", () -> server.requestLog().contains("serverinfo"));
        StandInDevice.waitForFragment(activity, "RegisterLanroTiaStep1Fragment");

        server.setClockOffsetSeconds(-3600);
        resetServerInfoTimer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInDevice.waitForFragment(activity, "IncorrectTimeFragment");
    }

    /** The app asks for server info at most every 12 hours (per process). */
    private static void resetServerInfoTimer() throws ReflectiveOperationException {
        Field lastStarted = ServerInfoUtil.class.getDeclaredField("lastStarted");
        lastStarted.setAccessible(true);
        // Clearing the static field lets the next start ask for server info again.
        lastStarted.set(null, null);
    }
}
