/*
 * Each test starts MainActivity with the terms already accepted, drives it through its public
 * methods, back presses, buttons and drawer items, and reads the shown screen by fragment name
 * after idling the main looper. The gates for a rooted device, an old SDK and a required update
 * are each checked to survive both back and serverInfoReceived. Static state the app reads (the su
 * path list, SDK_INT and the logging flag) is changed through reflection, and the first two are
 * put back in finally blocks.
 */
package at.lanrotia.tanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.TanAppPreferences;
import at.lanrotia.tanapp.helper.AssetsHelper;
import at.lanrotia.tanapp.helper.FragmentUtil;
import at.lanrotia.tanapp.used.LoggingUtil;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start gates MainActivity puts before the app (terms and incorrect time are tested in
 * MainActivityTest and ProtocolTest, the update screen's trigger in SigningTest), the help screens
 * of the drawer, the error screen of handleError and closing the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGatesAndHelpTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Accepted terms make each start() pass the terms screen; the unaccepted case is left to
        // MainActivityTest.
        TanAppPreferences.setThemeNumber(context, 1);
        PreferenceData.setAgbAccepted(context);
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the transactions setup() queued, so callers see the settled start screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String screen(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so that a click or call just made has switched the fragment before its name
        // is read.
        return FragmentUtil.getCurrentFragmentName(activity);
    }

    private static void drawer(MainActivity activity, int item) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Fires the menu item as a tap in the drawer would, without opening the drawer itself.
        navigation.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rootedDeviceWarnsUntilTheUserAccepts() throws Exception {
        // an su binary where MainActivity looks for one
        File su = File.createTempFile("su-binary", null);
        // The array held in the static field is changed in place, so MainActivity sees the temp
        // file as its first su path; the finally block puts the old entry back for later tests in
        // the same process.
        String[] suPaths = ReflectionHelpers.getStaticField(MainActivity.class, "SU_PATHS");
        String first = suPaths[0];
        suPaths[0] = su.getPath();
        try {
            MainActivity activity = start();
            assertEquals("RootKitDetected", screen(activity));
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            // The gate locks the drawer closed, so the user cannot leave through the menu.
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
            activity.onBackPressed();
            // Neither back nor the server-info callback may replace the gate.
            activity.serverInfoReceived(true); // the gate stays even when the clock is off
            assertEquals("RootKitDetected", screen(activity));

            activity.findViewById(R.id.buttonNext).performClick();
            // Accepting leads on to registration and unlocks the drawer; a second start() then
            // skips the gate although the su file still exists, so the acceptance is kept across
            // starts.
            assertEquals("RegisterLanroTiaStep1Fragment", screen(activity));
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
            assertEquals("RegisterLanroTiaStep1Fragment", screen(start()));
        } finally {
            suPaths[0] = first;
            su.delete();
        }
    }

    @Test
    public void deviceThatCannotRunTheAppKeepsItsScreen() {
        MainActivity activity = start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around goToStartFragment and restored at once, so the checks
        // after the finally block run on the normal level while the screen stays.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M); // below N
        try {
            activity.goToStartFragment();
            assertEquals("AppCannotRunOnThisDevice", screen(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        activity.onBackPressed();
        activity.serverInfoReceived(true);
        assertEquals("AppCannotRunOnThisDevice", screen(activity));
        // getLatestDialog is null because no dialog was shown in this test, which shows that back
        // opened no close dialog.
        assertNull(ShadowDialog.getLatestDialog()); // back is absorbed: no close dialog either
    }

    @Test
    public void updateScreenOpensTheStoreEntry() {
        MainActivity activity = start();
        activity.updateRequired();
        assertEquals("UpdateRequiredFragment", screen(activity));
        activity.onBackPressed();
        activity.serverInfoReceived(true);
        assertEquals("UpdateRequiredFragment", screen(activity));
        // The next-button starts an ACTION_VIEW intent; getNextStartedActivity reads it without
        // anything being launched.
        activity.findViewById(R.id.buttonNext).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()), store.getData());
    }

    @Test
    public void faqAndSupportMailWithTheZippedLogs() throws Exception {
        // logging is set up once per process: here, as in a new one, for this test's files
        ReflectionHelpers.setStaticField(LoggingUtil.class, "logging_is_initialized", false);
        MainActivity activity = start();
        drawer(activity, R.id.nav_faq);
        assertEquals("HelpFaq", screen(activity));

        drawer(activity, R.id.nav_support);
        assertEquals("HelpSupport", screen(activity));
        // without a phone number the user is asked for one
        activity.findViewById(R.id.submit_logfiles).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The log file is written under the files dir's logs folder, from which the zip is built;
        // its entry name keeps the logs/ prefix, as checked below.
        File logs = new File(context.getFilesDir(), "logs");
        logs.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(logs, "log-2026-01-02.txt"))) {
            out.write("Protokoll".getBytes(StandardCharsets.UTF_8));
        }
        ((EditText) activity.findViewById(R.id.support_number)).setText("+43 660 1234567");
        activity.findViewById(R.id.submit_logfiles).performClick();
        // The mail goes out wrapped in a chooser; its EXTRA_INTENT is the ACTION_SEND intent with
        // the number in the subject and the zip as a content URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("+43 660 1234567"));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI names the file provider path logs_to_send, while the file itself is read below
        // from LogToSend/log.zip in the files dir.
        assertEquals("content://at.lanrotia.tanapp.fileprovider/logs_to_send/log.zip", zip.toString());
        boolean found = false;
        try (ZipInputStream entries = new ZipInputStream(new FileInputStream(new File(context.getFilesDir(), "LogToSend/log.zip")))) {
            // Every entry is scanned; found becomes true only if one is named
            // logs/log-2026-01-02.txt and its bytes, read from the current entry, decode to
            // Protokoll, and the && skips reading entries with other names.
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                found |= entry.getName().equals("logs/log-2026-01-02.txt")
                        && new String(entries.readAllBytes(), StandardCharsets.UTF_8).equals("Protokoll");
            }
        }
        assertTrue(found);
    }

    @Test
    public void aboutAppShowsTheVersionsAndEachLicence() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_about);
        assertEquals("HelpAboutApp", screen(activity));
        // Exact strings, so these assertions change with every app or library version.
        assertEquals("Version 5.1.2.0", text(activity, R.id.about_version));
        assertEquals("Bibliotheksversion 2.12.4", text(activity, R.id.about_version2));

        String[] titles = context.getResources().getStringArray(R.array.licenceTitle2);
        String[] texts = context.getResources().getStringArray(R.array.licenceText2);
        ListView list = activity.findViewById(R.id.help_licence_list);
        // One list row per licence title; row i opens the title at index i and loads the text
        // asset named at the same index.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // The click passes no view and uses i as both position and id.
            list.performItemClick(null, i, i);
            assertEquals("HelpAboutLicence", screen(activity));
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
            WebView page = activity.findViewById(R.id.webView);
            // The page must show the asset text as AssetsHelper loads it, compared with the data
            // of the last loadDataWithBaseURL call.
            assertEquals(AssetsHelper.load(context, texts[i]), shadowOf(page).getLastLoadDataWithBaseURL().data);
            activity.onBackPressed();
            assertEquals("HelpAboutApp", screen(activity));
            // Looked up again after back, so the next click goes to the list now on screen.
            list = activity.findViewById(R.id.help_licence_list);
        }
    }

    @Test
    public void handleErrorShowsTheMessageWithItsButtons() {
        MainActivity activity = start();
        // Pairs of error code and expected message; for example, code -4 must show
        // error_certificate_issue_at_work. The order matters: 13 comes last, so the btnCancel
        // checks below run on the key-deleted screen.
        int[][] messages = {{3, R.string.error_network}, {4, R.string.error_not_supported}, {10, R.string.error_no_sl2_key},
                {9, R.string.error_to_report_message_lanrotia}, {-4, R.string.error_certificate_issue_at_work},
                {8, R.string.error_key_invalidated}, {13, R.string.error_key_deleted}};
        for (int[] codeAndMessage : messages) {
            activity.handleError(codeAndMessage[0]);
            assertEquals("ErrorMsgFragment", screen(activity));
            assertEquals(context.getString(codeAndMessage[1]), text(activity, R.id.error_message));
        }
        // key deleted: the button leads to the settings
        assertEquals(context.getString(R.string.button_settings), text(activity, R.id.btnCancel));
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals("Settings", screen(activity));
        // key invalidated: a second button leads to the settings
        activity.handleError(8);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonToSettings).getVisibility());
        activity.findViewById(R.id.buttonToSettings).performClick();
        assertEquals("Settings", screen(activity));
        // otherwise the button returns to the start
        activity.handleError(3);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonToSettings).getVisibility());
        activity.findViewById(R.id.btnCancel).performClick();
        // For other codes btnCancel returns to the start, here registration step one as in these
        // tests' start screen.
        assertEquals("RegisterLanroTiaStep1Fragment", screen(activity));
    }

    @Test
    public void closeDialogEndsTheApp() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_close);
        AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
        // Cancel only hides the dialog; the activity keeps running.
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        drawer(activity, R.id.nav_close);
        ((AppCompatDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
