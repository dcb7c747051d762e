/*
 * Checks the screen MainActivity settles on at start: with fresh preferences the terms come first
 * and accepting them leads to registration step one, while preferences marked accepted, tokened
 * and activated lead straight to the pending signatures.
 */
package at.lanrotia.tanapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.TanAppPreferences;
import at.lanrotia.tanapp.helper.FragmentUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsTermsThenRegistration() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the fragment transactions queued during setup, so the name
        // read next is the one on screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AGB", FragmentUtil.getCurrentFragmentName(activity));

        activity.findViewById(R.id.button_accept_agb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RegisterLanroTiaStep1Fragment", FragmentUtil.getCurrentFragmentName(activity));
    }

    @Test
    public void activatedAppOpensPendingSignatures() {
        Context context = RuntimeEnvironment.getApplication();
        // the app's theme number first: PreferenceData keeps the OeGV theme's data in another file
        TanAppPreferences.setThemeNumber(context, 1);
        PreferenceData.setAgbAccepted(context);
        PreferenceData.setAppToken(context, "0a1b2c3d");
        PreferenceData.setActivated(context, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The name is read right after setup(), without idling the main looper as the first test
        // does.
        assertEquals("SignNoTanFragment", FragmentUtil.getCurrentFragmentName(activity));
    }
}
