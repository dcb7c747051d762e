package at.lanrotia.tanapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import at.lanrotia.mobsig.library.activity.BaseLanroTiaActivity;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.fragments.RegisterLanroTiaStep1Fragment;
import at.lanrotia.mobsig.library.fragments.RequestTanFragment;
import at.lanrotia.mobsig.library.fragments.SignNoTanFragment;
import at.lanrotia.mobsig.library.fragments.SignatureStatisticsLoad;
import at.lanrotia.mobsig.library.fragments.Upgrade2Step1Fragment;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.DeviceSecurityUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.mobsig.library.util.TanAppPreferences;
import at.lanrotia.tanapp.firebase.FirebaseUtil;
import at.lanrotia.tanapp.fragments.AGB;
import at.lanrotia.tanapp.fragments.AppCannotRunOnThisDevice;
import at.lanrotia.tanapp.fragments.AppToken;
import at.lanrotia.tanapp.fragments.AuthenticationInitial;
import at.lanrotia.tanapp.fragments.AuthenticationSettings;
import at.lanrotia.tanapp.fragments.DeviceProtection;
import at.lanrotia.tanapp.fragments.HelpAboutApp;
import at.lanrotia.tanapp.fragments.HelpFaq;
import at.lanrotia.tanapp.fragments.HelpSupport;
import at.lanrotia.tanapp.fragments.RemovePinFragment;
import at.lanrotia.tanapp.fragments.RootKitDetected;
import at.lanrotia.tanapp.fragments.SetPinInitial;
import at.lanrotia.tanapp.fragments.Settings;
import at.lanrotia.tanapp.helper.AppCloseDialog;
import at.lanrotia.tanapp.helper.AppRatingDialog;
import at.lanrotia.tanapp.helper.FragmentUtil;
import at.lanrotia.tanapp.used.LoggingUtil;

import com.google.android.material.navigation.NavigationView;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's only activity: hosts every screen in R.id.flContent, decides the start screen from the
 * start gates and offers the app's own screens in a navigation drawer.
 */
public class MainActivity extends BaseLanroTiaActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainActivity.class);

    /**
     * The first theme number that is not the OeGV theme (ThemeUtil.isOegv is true below 1).
     */
    private static final int THEME_NUMBER_APP = 1;

    /**
     * Fallback host app id, as RegistrationActivity uses when the host gives none.
     */
    private static final String NO_HOST_APP_ID = "NO_HOST_APP_ID";

    /**
     * The usual places of an su binary; one of them existing counts as a rooted device.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    /**
     * After this many successful signatures the user is asked once to rate the app.
     */
    private static final int SIGNATURES_BEFORE_RATING = 10;
    /**
     * Kept in this activity's own preferences file from getPreferences, not through
     * PreferenceData.
     */
    private static final String KEY_SUCCESSFUL_SIGNATURES = "successfulSignatures";

    /**
     * True between onResume and onPause (FirebaseUtil).
     */
    public static boolean isVisible = false;

    /**
     * Whether the app PIN was entered in this process. Static like the secret in AppData it stands
     * for; closeApp resets it.
     */
    private static boolean pinEntered = false;

    private DrawerLayout drawerLayout = null;
    private NavigationView navigationView = null;
    private AppCloseDialog closeDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate picks the theme from this number, so it is stored first.
        if (TanAppPreferences.getThemeNumber(this) < THEME_NUMBER_APP) {
            TanAppPreferences.setThemeNumber(this, THEME_NUMBER_APP);
        }
        // Set up before the first log line and before super.onCreate, so the base class already
        // logs through this configuration.
        LoggingUtil.configureLogging(this);
        LOGGER.info("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        FragmentUtil.setNavMenuItemThemeColors(navigationView);
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Visibility is refreshed whenever the drawer starts to move, so the entries
                // follow activation and PIN changes made since the last update.
                if (newState != DrawerLayout.STATE_IDLE) {
                    updateMenu();
                }
            }
        });
        disableBackIcon();

        // onDestroy clears this only while it still points here, so destroying an older instance
        // never clears a newer one.
        FirebaseUtil.activity = this;
        testMode = PreferenceData.getTestMode(this);
        initRegistrationParameters();

        // The salt is needed for deriving the app PIN key.
        if (PreferenceData.isFirstRun(this)) {
            LOGGER.info("first run - init salt");
            PreferenceData.initSalt(this);
            PreferenceData.setFirstRun(this, false);
        }

        // Only on a fresh start. After recreation the fragment manager restores the screen that
        // was shown.
        if (savedInstanceState == null) {
            goToStartFragment();
        }
    }

    /**
     * The values in-app registration passes to the server. The app is its own host, started with
     * no parameters: the API key defaults to its package, the rest as RegistrationActivity
     * defaults them when the host gives none.
     */
    private void initRegistrationParameters() {
        // Set only once; an API key that is already stored is kept.
        if (PreferenceData.getApiKey(this).isEmpty()) {
            PreferenceData.setApiKey(this, getPackageName());
        }
        hostAppId = NO_HOST_APP_ID;
        deviceFriendlyName = SystemInfo.getDeviceFriendlyName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (FirebaseUtil.activity == this) {
            FirebaseUtil.activity = null;
        }
        // Dismissed so the dialog window does not outlive the activity.
        if (closeDialog != null) {
            closeDialog.dismiss();
            closeDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the first start gate that applies, each of which returns here when passed, with an
     * empty back stack.
     */
    @Override
    public void goToStartFragment() {
        // AuthenticationInitial and SetPinInitial come back here only after the PIN was entered.
        final String current = FragmentUtil.getCurrentFragmentName(this);
        if (AuthenticationInitial.class.getSimpleName().equals(current)
                || SetPinInitial.class.getSimpleName().equals(current)) {
            // pinEntered stays true until closeApp, so every later call skips
            // AuthenticationInitial.
            pinEntered = true;
        }

        Fragment next;
        // The order is the priority. Device checks come first, then the terms, the PIN, activation
        // and the key upgrade, and a gate is reached only when every earlier one passed. A rooted
        // device passes once the user has accepted the warning.
        if (isDeviceRooted() && !PreferenceData.GetRootKitDetectionAccepted(this)) {
            next = new RootKitDetected();
        } else if (!DeviceSecurityUtil.canAppRunOnThisDevice(this)) {
            next = new AppCannotRunOnThisDevice();
        } else if (!PreferenceData.hasAgbAccepted(this)) {
            next = new AGB();
        } else if (PreferenceData.isPinSet(this) && !pinEntered) {
            next = new AuthenticationInitial();
        } else if (!isActivated()) {
            next = new RegisterLanroTiaStep1Fragment();
        } else if (PreferenceData.getNeedKeyUpgrade(this)) {
            next = new Upgrade2Step1Fragment();
        } else {
            next = new SignNoTanFragment();
        }
        LOGGER.info("goToStartFragment: " + next.getClass().getSimpleName());
        updateMenu();
        FragmentUtil.clearBackstackAndSetNewTopActivity(this, next);
    }

    /**
     * Only the listed paths are checked. A device without any of them counts as not rooted.
     */
    private static boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                LOGGER.warn("su found: " + path);
                return true;
            }
        }
        return false;
    }

    public boolean isActivated() {
        return PreferenceData.isActivated(this);
    }

    @Override
    public void goToSettings() {
        FragmentUtil.clearBackstackAndSetNewTopActivity(this, new Settings());
    }

    @Override
    public void removePin() {
        FragmentUtil.clearBackstackAndSetNewTopActivity(this, new RemovePinFragment());
    }

    /**
     * Counts successful signatures and asks for a rating once the count is reached.
     */
    @Override
    public void successfulSignature() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int count = prefs.getInt(KEY_SUCCESSFUL_SIGNATURES, 0) + 1;
        prefs.edit().putInt(KEY_SUCCESSFUL_SIGNATURES, count).apply();
        LOGGER.debug("successfulSignature " + count);
        // Equality, not at least, so the dialog shows exactly once, at the tenth signature. Later
        // counts go past it.
        if (count == SIGNATURES_BEFORE_RATING) {
            new AppRatingDialog(this).show();
        }
    }

    @Override
    public void updateActivationState() {
        super.updateActivationState();
        updateMenu();
    }

    /**
     * Entries that need an activated app are shown only when it is, as Settings does for its own;
     * changing the app PIN only while one is set.
     */
    private void updateMenu() {
        // Can be called before onCreate has found the drawer views. Then nothing changes.
        if (navigationView == null) {
            return;
        }
        final boolean activated = isActivated();
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_pending_signatures).setVisible(activated);
        menu.findItem(R.id.nav_app_token).setVisible(activated);
        menu.findItem(R.id.nav_statistics).setVisible(activated);
        menu.findItem(R.id.nav_change_pin).setVisible(PreferenceData.isPinSet(this));
    }

    /**
     * Gate screens hide the menu button and lock the drawer; showing it brings back the menu icon.
     */
    @Override
    public void showMenuButton(boolean show) {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(show ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (show) {
            disableBackIcon();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            // The home button then takes the drawer branch in onOptionsItemSelected, which a
            // locked drawer ignores.
            backButtonEnabled = false;
        }
    }

    private boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes for every item, including ones that open no screen.
        drawerLayout.closeDrawer(GravityCompat.START);
        final int id = item.getItemId();
        Fragment fragment = null;
        if (id == R.id.nav_pending_signatures) {
            fragment = new SignNoTanFragment();
        } else if (id == R.id.nav_settings) {
            fragment = new Settings();
        } else if (id == R.id.nav_device_protection) {
            fragment = new DeviceProtection();
        } else if (id == R.id.nav_change_pin) {
            fragment = new AuthenticationSettings();
        } else if (id == R.id.nav_app_token) {
            fragment = new AppToken();
        } else if (id == R.id.nav_statistics) {
            fragment = new SignatureStatisticsLoad();
        } else if (id == R.id.nav_faq) {
            fragment = new HelpFaq();
        } else if (id == R.id.nav_support) {
            fragment = new HelpSupport();
        } else if (id == R.id.nav_about) {
            fragment = new HelpAboutApp();
        } else if (id == R.id.nav_close) {
            // false leaves the item unselected, since the close dialog is not a screen.
            showCloseDialog();
            return false;
        }
        // An unknown id keeps the current screen.
        if (fragment == null) {
            return false;
        }
        // Each drawer screen starts a fresh back stack. Unless that screen handles back itself,
        // back from it leads to the close dialog.
        FragmentUtil.clearBackstackAndSetNewTopActivity(this, fragment);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button is back or the menu icon; backButtonEnabled tells them apart.
            if (backButtonEnabled) {
                onBackPressed();
            } else if (drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The open drawer closes first, then the current screen may handle back, then the back stack;
     * on a root screen the close dialog is shown.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (navigateBack()) {
            return;
        }
        if (FragmentUtil.popFragment(this)) {
            return;
        }
        showCloseDialog();
    }

    private void showCloseDialog() {
        // One dialog is reused, so repeated back presses show the same dialog again instead of a
        // new one each time.
        if (closeDialog == null) {
            closeDialog = new AppCloseDialog(this);
        }
        closeDialog.show();
    }

    /**
     * Ends the app: the entered PIN secret is dropped and the task's activities finish.
     */
    public void closeApp() {
        LOGGER.info("closeApp");
        if (closeDialog != null) {
            closeDialog.dismiss();
            closeDialog = null;
        }
        // With the secret gone and pinEntered false, the next start asks for the PIN again.
        AppData.getInstance().deleteUserSecret();
        pinEntered = false;
        // Finishes this and every activity below it in the task. The process may live on, so the
        // static state above is reset here.
        finishAffinity();
    }

    /**
     * Called from the push service thread: on the UI thread, the pending TANs are loaded again when
     * the current screen allows leaving it on a push.
     */
    public void onPushReceived() {
        LOGGER.debug("onPushReceived");
        // Fragment changes have to run on the main thread.
        runOnUiThread(() -> {
            DefaultFragment fragment = FragmentUtil.getCurrentDefaultFragment(this);
            // With no current screen, or one that refuses, the current screen stays.
            if (fragment != null && fragment.canChangeOnPushReceived()) {
                FragmentUtil.replaceFragment(this, RequestTanFragment.class);
            }
        });
    }
}
