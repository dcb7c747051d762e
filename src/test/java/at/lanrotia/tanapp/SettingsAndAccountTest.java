package at.lanrotia.tanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.lanrotia.mobsig.library.StandInDevice;
import at.lanrotia.mobsig.library.dataClasses.AppTokenInfo;
import at.lanrotia.mobsig.library.dataClasses.StatisticYearConfig;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.util.SecondFactorKey;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.tanapp.fragments.Settings;
import at.lanrotia.tanapp.helper.FragmentUtil;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServerStandIn;

/**
 * The settings and account functions, each started from MainActivity's drawer on an
 * app activated against the signature server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAccountTest {

    /**
     * The application context the stored preferences are read through, the same one the app writes
     * to.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureServerStandIn server;
    private MainActivity app;

    @Before
    public void setUp() {
        server = StandInDevice.setUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fires the drawer item's action as a tap would, then idles the main looper so the resulting
     * fragment change has run before the caller checks anything.
     */
    static void openFromDrawer(MainActivity activity, int item) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Settings openSettings() {
        openFromDrawer(app, R.id.nav_settings);
        StandInDevice.waitForFragment(app, "Settings");
        // The cast relies on the wait above having made Settings the current fragment.
        return (Settings) FragmentUtil.getCurrentFragment(app);
    }

    private void clickSetting(String key) {
        // findPreference gives null for an entry the screen does not offer, so this works only for
        // entries that are present, as the first test shows depends on activation.
        openSettings().findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private List<String> listedAppTokens(int count) {
        StandInDevice.waitForFragment(app, "AppToken");
        // Waits for an exact count, not just a filled list, so a list still showing its old size
        // does not pass; for example after deleting one of two tokens, listedAppTokens(1) waits
        // until the adapter has shrunk from 2 to 1.
        StandInDevice.waitUntil(count + " app tokens listed", () -> {
            ListView list = app.findViewById(R.id.apptoken_list_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
        });
        // Looked up again because the view the condition saw is local to the lambda.
        ListView list = app.findViewById(R.id.apptoken_list_list);
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Items are read in adapter order, so the returned tokens keep the order on screen.
            tokens.add(((AppTokenInfo) list.getAdapter().getItem(i)).appToken);
        }
        return tokens;
    }

    private void deleteListedAppToken(String token, int listed) {
        // The position is found by token, so no order of the listed tokens is assumed.
        int position = listedAppTokens(listed).indexOf(token);
        ListView list = app.findViewById(R.id.apptoken_list_list);
        list.performItemClick(list.getChildAt(position), position, position);
        StandInDevice.waitForFragment(app, "AppTokenDetail");
        // The detail screen prefixes the token with "App token: ".
        assertEquals("App token: " + token, text(R.id.activity_view_apptoken_field_1));
        // Returns right after the tap; callers check the outcome of the deletion themselves.
        app.findViewById(R.id.button_delete_token).performClick();
    }

    /**
     * Walks reset, the deregister button and its confirmation dialog, then checks that every local
     * trace is gone: activation flag, app token, stored AES key, surname and second-factor key.
     * Both the successful and the failing-server case use it, so the wipe must happen in either
     * case.
     */
    private void deregister() {
        clickSetting(Settings.KEY_PREFERENCE_RESET);
        StandInDevice.waitForFragment(app, "DeregisterFragment");
        app.findViewById(R.id.deregisterButton).performClick();
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
        StandInDevice.waitForFragment(app, "DeregisterFinishedFragment");
        assertFalse(PreferenceData.isActivated(context));
        assertEquals("", PreferenceData.getAppToken(context));
        assertNull(PreferenceData.getAeskeySave(context));
        assertEquals("", SignerData.getSurname(context));
        assertFalse(SecondFactorKey.hasKey());
    }

    /** Before activation only the reset entry is offered. */
    @Test
    public void settingsOfferTheAccountEntriesOnceActivated() {
        // A fresh activity with no activation, to see which entries settings offers before
        // registration.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings settings = openSettings();
        assertNotNull(settings.findPreference(Settings.KEY_PREFERENCE_RESET));
        assertNull(settings.findPreference(Settings.KEY_PREFERENCE_RELOAD_SIGANTORY_DATA));
        assertNull(settings.findPreference(Settings.KEY_PREFERENCE_SIGNING_METHOD));
        assertNull(settings.findPreference(Settings.KEY_PREFERENCE_CONFIRMATION));

        // The same checks repeated on an activated app, where all four entries must be present.
        app = StandInDevice.activatedApp(server);
        settings = openSettings();
        for (String key : Arrays.asList(Settings.KEY_PREFERENCE_RESET, Settings.KEY_PREFERENCE_RELOAD_SIGANTORY_DATA,
                Settings.KEY_PREFERENCE_SIGNING_METHOD, Settings.KEY_PREFERENCE_CONFIRMATION)) {
            assertNotNull(key, settings.findPreference(key));
        }
    }

    /** The app token is deleted on the server, every local trace wiped, registration starts anew. */
    @Test
    public void deregistrationWipesTheAppAndStartsRegistration() {
        app = StandInDevice.activatedApp(server);
        String token = PreferenceData.getAppToken(context);
        deregister();
        assertFalse(server.appTokens().contains(token));
        assertEquals(context.getString(R.string.deregister_finished_msg_ok), text(R.id.deregisterFinishedMsg));
        // The finished screen reuses the deregisterButton id; tapping it must lead to step 1 of
        // registration.
        app.findViewById(R.id.deregisterButton).performClick();
        StandInDevice.waitForFragment(app, "RegisterLanroTiaStep1Fragment");
    }

    /** The signer data are loaded again and the user is back in the settings. */
    @Test
    public void signatoryDataAreReloaded() {
        app = StandInDevice.activatedApp(server);
        // Cleared first so that the surname seen afterwards can only come from the reload.
        SignerData.clear(context);
        clickSetting(Settings.KEY_PREFERENCE_RELOAD_SIGANTORY_DATA);
        AlertDialog done = StandInDevice.waitForDialog();
        assertEquals(context.getString(R.string.reload_signatorydata_message_success), StandInDevice.message(done));
        assertEquals("Settings", FragmentUtil.getCurrentFragmentName(app));
        assertEquals("Muster", SignerData.getSurname(context));
    }

    /** A new second-factor key replaces the current one, and the server takes signatures made with it. */
    @Test
    public void secondFactorKeyIsChanged() {
        app = StandInDevice.activatedApp(server);
        String oldCsr = PreferenceData.getSecondFactorSigningKeyCSR(context);
        // The new key goes into the other slot: if the old one was in slot 1, afterwards hasKey1
        // is false and hasKey2 true, and the reverse when it was in slot 2.
        boolean inSlot1 = SecondFactorKey.hasKey1();
        clickSetting(Settings.KEY_PREFERENCE_SIGNING_METHOD);
        StandInDevice.waitForFragment(app, "ChangeSigAuth1Fragment");
        app.findViewById(R.id.buttonNext).performClick();
        StandInDevice.waitForFragment(app, "ChangeSigAuth3Fragment");
        // confirmed with the current key, then the new one is made and confirmed
        app.findViewById(R.id.buttonNext).performClick();
        // First dialog: the change is confirmed with the current key.
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
        StandInDevice.waitForFragment(app, "ChangeSigAuth4Fragment");
        app.findViewById(R.id.buttonNext).performClick();
        // Second dialog: the newly made key is confirmed.
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
        StandInDevice.waitForFragment(app, "ChangeSigAuthFinFragment");
        assertNotEquals(oldCsr, PreferenceData.getSecondFactorSigningKeyCSR(context));
        assertEquals(!inSlot1, SecondFactorKey.hasKey1());
        assertEquals(inSlot1, SecondFactorKey.hasKey2());
        app.findViewById(R.id.buttonNext).performClick();
        StandInDevice.waitForFragment(app, "Settings");

        // A signature after the change proves the server accepts the new key.
        server.addPendingSignature("Vertrag 11");
        openFromDrawer(app, R.id.nav_pending_signatures);
        StandInDevice.waitForFragment(app, "SignFingerprintFragment");
        app.findViewById(R.id.buttonNext).performClick();
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
        StandInDevice.waitForFragment(app, "SignNoTanFragment");
        // Exactly one finger request must have been made, that is, the signature went through on
        // the first try.
        assertEquals(1, server.requestLog().stream().filter("finger"::equals).count());
    }

    /** The switch in the settings turns on the dialog that confirms a signature. */
    @Test
    public void signatureConfirmationIsSwitchedOn() {
        app = StandInDevice.activatedApp(server);
        clickSetting(Settings.KEY_PREFERENCE_CONFIRMATION);
        StandInDevice.waitForFragment(app, "ChangeConfirmationDialogFragment");
        // The confirmation is off before the switch, and the button offers to turn it on.
        assertEquals(context.getString(R.string.lanrotia_inactive), text(R.id.textView24));
        Button toggle = app.findViewById(R.id.buttonNext);
        assertEquals(context.getString(R.string.confirmation_dlg_turnon), toggle.getText().toString());
        toggle.performClick();
        assertTrue(UserPreferences.isConfirmationNeeded(context));
        assertEquals(context.getString(R.string.lanrotia_active), text(R.id.textView24));
        assertEquals(context.getString(R.string.confirmation_dlg_turnoff), toggle.getText().toString());

        server.addPendingSignature("Vertrag 12");
        openFromDrawer(app, R.id.nav_pending_signatures);
        StandInDevice.waitForFragment(app, "SignFingerprintFragment");
        app.findViewById(R.id.buttonNext).performClick();
        StandInDevice.clickPositive(StandInDevice.waitForDialog());
        // With confirmation on, a second dialog follows the signing dialog and carries the success
        // message.
        AlertDialog confirmation = StandInDevice.waitForDialog();
        assertEquals(context.getString(R.string.message_signature_ok_body), StandInDevice.message(confirmation));
    }

    /** Another device's app token is listed, shown and deleted. */
    @Test
    public void appTokenOfAnotherDeviceIsDeleted() {
        app = StandInDevice.activatedApp(server);
        String own = PreferenceData.getAppToken(context);
        String other = server.addActivatedApp();
        openFromDrawer(app, R.id.nav_app_token);
        deleteListedAppToken(other, 2);
        // Only the own token remains, both on screen and on the server.
        assertEquals(Arrays.asList(own), listedAppTokens(1));
        assertEquals(Arrays.asList(own), server.appTokens());
    }

    /** Leaving the token's screen before the server answers the deletion. */
    @Test
    public void appTokenScreenLeftBeforeTheDeletionIsAnswered() {
        app = StandInDevice.activatedApp(server);
        String other = server.addActivatedApp();
        openFromDrawer(app, R.id.nav_app_token);
        deleteListedAppToken(other, 2);
        // Back is pressed right after the delete tap, before its answer is handled.
        app.onBackPressed();
        StandInDevice.waitForBackgroundTasks();
        // The deletion still reaches the server after the screen is left, leaving only the own
        // token there.
        assertEquals(Arrays.asList(PreferenceData.getAppToken(context)), server.appTokens());
    }

    /** The statistics of the latest year, shared as text and explained on the web. */
    @Test
    public void signatureStatisticsOfTheYear() {
        app = StandInDevice.activatedApp(server);
        int year = StatisticYearConfig.getLatestYear();
        // The count set for the latest year is what the screen must show, with the year appended
        // to the title.
        server.setSignatureCount(year, 12);
        openFromDrawer(app, R.id.nav_statistics);
        StandInDevice.waitForFragment(app, "SignatureStatistics");
        assertEquals(context.getString(R.string.signaturestatistics) + " " + year, text(R.id.viewtitle));
        assertEquals("12", text(R.id.mydocumentcount));

        app.findViewById(R.id.buttonNext).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent with subject and text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.signaturestatistics_share_title) + " " + year,
                share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(share.getStringExtra(Intent.EXTRA_TEXT).isEmpty());

        // The clickable view opens an https page in the browser.
        app.findViewById(R.id.clickable).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
    }

    /** Server calls of these functions that fail: what each one checks and shows. */
    @Test
    public void failingServerCalls() {
        app = StandInDevice.activatedApp(server);

        // reload refused: the stored signer data stay
        server.answerError("signatorinfo", 1, null);
        clickSetting(Settings.KEY_PREFERENCE_RELOAD_SIGANTORY_DATA);
        AlertDialog failed = StandInDevice.waitForDialog();
        assertEquals(context.getString(R.string.reload_signatorydata_message_error), StandInDevice.message(failed));
        StandInDevice.clickPositive(failed);
        assertEquals("Muster", SignerData.getSurname(context));

        // statistics refused: the general error screen
        server.answerError("generic33", 1, null);
        openFromDrawer(app, R.id.nav_statistics);
        StandInDevice.waitForFragment(app, "ErrorMsgFragment");

        // deleting an app token refused: it stays listed
        String other = server.addActivatedApp();
        server.answerError("unlinkapp", 1, null);
        openFromDrawer(app, R.id.nav_app_token);
        deleteListedAppToken(other, 2);
        assertTrue(listedAppTokens(2).contains(other));
        assertTrue(server.appTokens().contains(other));

        // deregistration without the server: wiped all the same, and the user is told
        server.answerHttpStatus("unlinkapp", 500);
        deregister();
        assertEquals(context.getString(R.string.lanrotia_reset_fin_msg_err), text(R.id.deregisterFinishedMsg));
    }
}
