/*
 * Common base for the library's activities. It applies a theme chosen by ThemeUtil.isOegv and
 * keeps a NetworkReceiver registered for connectivity broadcasts from create to destroy. It keeps
 * the configured server so the action bar subtitle can mark non-default systems. Back navigation,
 * permission results and activity results are passed on to the current DefaultFragment. The
 * handleError overloads all funnel into two overridable methods that only log here, so subclasses
 * decide what an error does; the same holds for hooks such as goToSettings and goToStartFragment.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.tls.NetworkReceiver;
import at.lanrotia.mobsig.library.util.DeviceRestrictions;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAppCompatActivity  extends AppCompatActivity {

    private final static Logger LOGGER = LoggerFactory.getLogger(BaseAppCompatActivity.class);

    /**
     * Tracks whether the up arrow currently means back: onCreate resets it, and enableBackIcon and
     * disableBackIcon set it.
     */
    protected boolean backButtonEnabled = false;

    /**
     * Inner result used by handleError(int, boolean) when ThemeUtil.isOegv is true: code 0, marked
     * as handled.
     */
    private static final int DEFAULT_INNER_RESULT_CODE = 0;
    private static final boolean DEFAULT_INNER_RESULT_HANDLED = true;

    /**
     * Read from PreferenceData in onCreate and again in updateActivationState; updateSubTitle
     * decides the subtitle from it.
     */
    public String server;
    public String packageName = null;
    public String slIPCReturnUrl = null;
    public String reqID = null;
    public String transactionID = null;
    public String appName = null;
    public String appSignature = null;
    public String referrerUri = null;
    public int helpTextId = 0;
    public int buttonLabelId = 0;

    public boolean eidRegMode = false;
    public boolean testMode = false;
    public String deviceFriendlyName = null;

    public String hostAppId = null;

    public boolean isSL1Activity = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
     * activity's lifetime.
     */
    private final BroadcastReceiver broadcastReceiver = new NetworkReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backButtonEnabled = false;

        DeviceRestrictions.initialize(this);

        // The theme is applied before super.onCreate, as Android requires for it to affect the
        // views created afterwards; the non-isOegv branch uses getThemeWithInvisibleActionBar.
        if (ThemeUtil.isOegv(this))
            setTheme(ThemeUtil.getTheme(this));
        else
            setTheme(ThemeUtil.getThemeWithInvisibleActionBar(this));

        // A failed registration is only logged, so the activity still starts.
        try {
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(broadcastReceiver, filter);
        } catch (Exception e) {
            LOGGER.error("registerReceiver exception", e);
        }

        // server is read before super.onCreate, so any title update made during creation already
        // sees the configured value.
        server = PreferenceData.getServer(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    public void setThemeWithActionBar() {
        setTheme(ThemeUtil.getTheme(this));
    }

    /**
     * Only the language of the default locale is compared, so any German locale counts regardless
     * of its country.
     */
    public boolean isGerman() {
        String lang = Locale.getDefault().getLanguage();
        if (null != lang && lang.equalsIgnoreCase("de")) {
            return true;
        }
        return false;
    }

    public String getApiKey() {
        return PreferenceData.getApiKey(this);
    }

    /**
     * Both theme branches show the up button; outside isOegv the back-arrow drawable is set
     * explicitly. With no action bar nothing changes, including backButtonEnabled.
     */
    public void enableBackIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (ThemeUtil.isOegv(this)) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                backButtonEnabled = true;
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24);
                backButtonEnabled = true;
            }
        }
    }

    /**
     * Outside isOegv the up button stays visible but shows a menu icon, so only the isOegv branch
     * actually hides it; either way backButtonEnabled becomes false.
     */
    public void disableBackIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (ThemeUtil.isOegv(this)) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                backButtonEnabled = false;
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.baseline_menu_24);
                backButtonEnabled = false;
            }
        }
    }

    /**
     * Both setTitle overloads write only to the support action bar and then refresh the subtitle;
     * without an action bar the call does nothing.
     */
    @Override
    public void setTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(titleId);
            updateSubTitle(actionBar);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(title);
            updateSubTitle(actionBar);
        }
    }

    /**
     * server that is null, empty, "automatic" or one listed host gives an empty subtitle. The
     * other listed host gives the acceptance-system text, and any other value gives the
     * test-system text. The text is wrapped in an HTML paragraph whose colors depend on
     * ThemeUtil.isOegv.
     */
    private void updateSubTitle(ActionBar actionBar) {
        if (null == actionBar) {
            return;
        }
        if(null == server || server.isEmpty() || server.equals("automatic") || server.equals("handy-signatur.at")) {
            actionBar.setSubtitle("");
            return;
        }
        CharSequence subtitleText = getText(R.string.subtitle_testsystem);
        if (null != server) {
            if (server.equals("hs-abnahme.a-trust.at")) {
                subtitleText = getText(R.string.subtitle_acceptancesystem);
            }
        }
        if (ThemeUtil.isOegv(this)) {
            actionBar.setSubtitle(Html.fromHtml("<p style='color: #ffffff; background-color: #ff0000'>" + subtitleText + "</p>"));
        } else {
            actionBar.setSubtitle(Html.fromHtml("<p style='color: #000000; background-color: #ffcc00'>" + subtitleText + "</p>"));
        }
    }

    public final void handleError(int resultCode) {
        handleError(resultCode, false);
    }

    /**
     * Negative codes are logged as info and all others as errors. With isOegv the inner result is
     * fixed to 0 and handled; otherwise the code is reused as the inner code and handled is false.
     * Example: resultCode 3 without isOegv becomes handleError(3, 3, false, addSLCommand).
     */
    public final void handleError(int resultCode, boolean addSLCommand) {
        if (resultCode < 0) {
            LOGGER.info("handleError return OK with resultCode=" + resultCode);
        } else {
            LOGGER.error("handleError with resultCode=" + resultCode);
        }
        if (ThemeUtil.isOegv(this)) {
            handleError(resultCode,
                    DEFAULT_INNER_RESULT_CODE,
                    DEFAULT_INNER_RESULT_HANDLED,
                    addSLCommand);
        } else {
            handleError(resultCode,
                    resultCode,
                    false,
                    addSLCommand);
        }
    }

    public final void handleError(int resultCode,
                                  int innerResultCode,
                                  boolean handled) {
        handleError(resultCode, innerResultCode, handled, false);
    }

    /**
     * Every int-based handleError overload ends here; subclasses override it, and the base version
     * only logs.
     */
    public void handleError(int resultCode,
                            int innerResultCode,
                            boolean handled,
                            boolean isSL2Command) {
        LOGGER.error("not implemented");
    }

    public final void handleError(Status status) {
        handleError(status, false);
    }

    /**
     * Both Status overloads end here; subclasses override it, and the base version only logs.
     */
    public void handleError(Status status, boolean addSLCommand) {
        LOGGER.error("not implemented");
    }

    /**
     * Returns the fragment's own decision; false, also when there is no DefaultFragment, tells the
     * caller the back press was not consumed.
     */
    public boolean navigateBack() {
        DefaultFragment fragment = FragmentUtil.getCurrentDefaultFragment(this);
        if (null != fragment) {
            return fragment.onBackPressed();
        }
        return false;
    }

    /**
     * The framework result is processed first, then the current DefaultFragment gets the same
     * arrays.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DefaultFragment fragment = FragmentUtil.getCurrentDefaultFragment(this);
        if (null != fragment) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Re-reads server and sets the current title again, so updateSubTitle reflects a changed
     * server setting.
     */
    public void updateActivationState() {
        LOGGER.info("updateActivationState");
        server = PreferenceData.getServer(this);
        setTitle(getTitle());
    }

    public void goToSettings() {
        LOGGER.error("goToSettings not implemented");
    }

    public void goToStartFragment() {
        LOGGER.error("goToStartFragment not implemented");
    }

    /**
     * When nothing has focus, a new View is used so the call can still be made with its window
     * token; any exception is logged and swallowed.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (null == view)
                view = new View(this);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            LOGGER.error("exception in hideKeyboard", e);
        }
    }

    public void removePin() {
        LOGGER.error("removePin not implemented");
    }

    /**
     * Empty hooks for subclasses, like successfulSignature and updateRequired below.
     */
    public void showMenuButton(boolean show) {
        // do nothing
    }

    public void successfulSignature() {
        // do nothing
    }

    /**
     * After the framework's own handling, the result is also passed to the current
     * DefaultFragment, if any.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DefaultFragment fragment = FragmentUtil.getCurrentDefaultFragment(this);
        if (null != fragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void updateRequired() {
        // do nothing
    }

    /**
     * Public request code for callers; permission results come back through
     * onRequestPermissionsResult, which passes them to the current DefaultFragment.
     */
    public static final int REQUEST_CAMERA = 1;

}
