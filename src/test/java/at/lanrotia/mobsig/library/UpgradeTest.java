package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import at.lanrotia.mobsig.library.fragments.Upgrade1Fragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.tanapp.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServerStandIn;

/**
 * The upgrade flows on the activated app: signing method 2 (Upgrade1) and the key
 * migration that MainActivity's start opens while a key upgrade is due (Upgrade2).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;
    /**
     * Replaced by startUpgrade2 with a freshly started MainActivity, so every later view lookup
     * goes to the new activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        server = StandInDevice.setUp();
        activity = StandInDevice.activatedApp(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The start with a key upgrade due, up to the password of step 2. */
    private void startUpgrade2() {
        // Set before the new activity starts, because its start decides from this flag whether to
        // open the migration.
        PreferenceData.setNeedKeyUpgrade(context, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInDevice.waitForFragment(activity, "Upgrade2Step1Fragment");
        // the switches preset as the device allows them (test mode: biometrics)
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch1)).isChecked());
        activity.findViewById(R.id.buttonNext).performClick();
        StandInDevice.waitForFragment(activity, "Upgrade2Step2Fragment");
        // Step 2 must show this phone number already filled in.
        assertEquals("+4300000000", ((EditText) activity.findViewById(R.id.sl2_tel)).getText().toString());
        ((EditText) activity.findViewById(R.id.sl2_pwd)).setText("geheim123");
        // Returns right after the click; callers wait for either the next fragment or an error
        // dialog.
        activity.findViewById(R.id.buttonNext).performClick();
    }

    @Test
    public void upgrade1SwitchesToSigningMethodTwo() {
        // Both preferences are set to the opposite of what the upgrade should leave, so the
        // assertions below prove that it changed them.
        UserPreferences.setConfirmationNeeded(context, true);
        PreferenceData.setSecondFactorSigningKeyBiometric(context, false);
        // Counted relative to the current log, which already holds the activation's requests;
        // exactly one more is expected.
        int before = Collections.frequency(server.requestLog(), "changesigningmethod");
        FragmentUtil.replaceFragment(activity, Upgrade1Fragment.class);
        StandInDevice.waitForFragment(activity, "Upgrade1Fragment");
        activity.findViewById(R.id.buttonNext).performClick();

        StandInDevice.waitForFragment(activity, "SignNoTanFragment");
        assertEquals(before + 1, Collections.frequency(server.requestLog(), "changesigningmethod"));
        assertFalse(UserPreferences.isConfirmationNeeded(context));
        assertTrue(PreferenceData.getSecondFactorSigningKeyBiometric(context));
        assertFalse(PreferenceData.getSecondFactorSigningKeyDevicePin(context));
    }

    @Test
    public void upgrade2MigratesToANewKey() {
        // Read before the migration; the new key must come with a different CSR.
        String oldCsr = PreferenceData.getSecondFactorSigningKeyCSR(context);
        startUpgrade2();
        StandInDevice.waitForFragment(activity, "Upgrade2NewKeyFragment");
        assertTrue(server.requestLog().containsAll(Arrays.asList("sl2firstfactor", "generic29", "migrateStart")));
        activity.findViewById(R.id.buttonNext).performClick();
        StandInDevice.clickPositive(StandInDevice.waitForDialog()); // the new key, confirmed in the test-mode prompt

        StandInDevice.waitForFragment(activity, "Upgrade2SuccessFragment");
        assertTrue(server.requestLog().contains("migrateEnd"));
        assertFalse(PreferenceData.getNeedKeyUpgrade(context));
        assertFalse(oldCsr.equals(PreferenceData.getSecondFactorSigningKeyCSR(context)));
        activity.findViewById(R.id.buttonNext).performClick();
        StandInDevice.waitForFragment(activity, "SignNoTanFragment");
    }

    @Test
    public void refusedUpgradeStepsShowTheirMessage() {
        // Upgrade1: the server refuses the signing method, the screen stays
        server.answerError("changesigningmethod", 1, null);
        FragmentUtil.replaceFragment(activity, Upgrade1Fragment.class);
        StandInDevice.waitForFragment(activity, "Upgrade1Fragment");
        activity.findViewById(R.id.buttonNext).performClick();
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
        // After the error dialog the screen is still Upgrade1, with Next enabled again for another
        // try.
        assertEquals("Upgrade1Fragment", FragmentUtil.getCurrentFragmentName(activity));
        assertTrue(activity.findViewById(R.id.buttonNext).isEnabled());

        // Upgrade2: the migration start answered with 107 and a message: shown, the password
        // emptied for another try
        server.answerError("migrateStart", 107, "Die Umstellung ist derzeit nicht möglich.");
        // Starts another MainActivity; the refusal comes from migrateStart once the password has
        // been sent.
        startUpgrade2();
        AlertDialog dialog = StandInDevice.waitForDialog();
        assertEquals("Die Umstellung ist derzeit nicht möglich.", StandInDevice.message(dialog));
        StandInDevice.clickPositive(dialog);
        assertEquals("Upgrade2Step2Fragment", FragmentUtil.getCurrentFragmentName(activity));
        assertEquals("", ((EditText) activity.findViewById(R.id.sl2_pwd)).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonNext).isEnabled());
        // The flag stays set after the refusal, so the migration is still due.
        assertTrue(PreferenceData.getNeedKeyUpgrade(context));
    }
}
