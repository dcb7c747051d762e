/*
 * Robolectric tests of DeregistrationActivity started with no extras, in three cases. When the app
 * is not activated, it finishes at once with NOT_REGISTERED. When it is activated, it shows
 * DeregisterFragment, and the close menu item finishes it with CANCELED. After a registration at
 * the server from SignatureServerStandIn, pressing deregister clears the token on both sides and
 * returns OK.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.lanrotia.mobsig.library.fragments.DeregisterFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import standin.SignatureServerStandIn;

/** A host app starts the library's deregistration screen. */
@RunWith(RobolectricTestRunner.class)
public class DeregistrationActivityTest {

    /**
     * The same application the activities run in, so flags set through it are the preferences
     * DeregistrationActivity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void notActivatedReturnsNotRegistered() {
        // setup() runs the lifecycle through resume, so a finish during start-up is already
        // visible here.
        DeregistrationActivity activity = Robolectric.buildActivity(DeregistrationActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(ResultCode.NOT_REGISTERED, shadowOf(activity).getResultCode());
    }

    @Test
    public void activatedShowsTheDeregisterScreenAndCloseCancels() {
        // Setting only the activation flag is enough to reach the screen, with no server involved.
        PreferenceData.setActivated(context, true);
        DeregistrationActivity activity = Robolectric.buildActivity(DeregistrationActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(FragmentUtil.getCurrentDefaultFragment(activity) instanceof DeregisterFragment);
        assertNotNull(activity.findViewById(R.id.deregisterButton));

        shadowOf(activity).clickMenuItem(R.id.action_close);
        assertTrue(activity.isFinishing());
        assertEquals(ResultCode.CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void activatedDeregistersAtTheServerAndReturnsOk() {
        // The finally block stops the server even when an assertion fails.
        SignatureServerStandIn server = StandInDevice.setUpHostApp();
        try {
            // Registers the app, so the server holds an app token and the device counts as
            // activated.
            StandInDevice.hostRegistration(server);
            DeregistrationActivity activity = Robolectric.buildActivity(DeregistrationActivity.class).setup().get();
            activity.findViewById(R.id.deregisterButton).performClick();
            StandInDevice.waitUntil("the deregistration", activity::isFinishing);
            assertEquals(ResultCode.OK, shadowOf(activity).getResultCode());
            // The server must no longer hold any app token, and the device's activation flag and
            // stored token must be cleared.
            assertTrue(server.appTokens().isEmpty());
            assertFalse(PreferenceData.isActivated(context));
            assertTrue(PreferenceData.getAppToken(context).isEmpty());
        } finally {
            server.stop();
        }
    }
}
