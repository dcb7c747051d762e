/*
 * Starts user registration. An already activated user is refused, and a stored eID flag resumes at
 * EIDGetStatusFragment. Otherwise the device security is checked, stored preferences are cleared,
 * and the server and API key are taken from the intent and stored before the first registration
 * step is shown. testMode, helpTextId, hostAppId, deviceFriendlyName and server are not declared
 * here; they are inherited from BaseOegvActivity and filled in by this class.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.RegisterOegvStep1Fragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.DeviceSecurityUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes the necessarry process according the supplied mode.
 * 
 */
public final class RegistrationActivity extends BaseOegvActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationActivity.class);


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        LOGGER.info("Create RegistrationActivity");
        LOGGER.debug(SystemInfo.getInfoOegv(this));

        super.onCreate(savedInstanceState);
        // The session timer starts before any check, so it runs on every path, including the ones
        // that end in an error.
        SessionTimer.Instance().startTime();

        testMode = PreferenceData.getTestMode(this);
        helpTextId = getIntent().getIntExtra(Parameter.HELP_TEXT_ID, 0);

        // Activation is checked first so that an existing registration is never reached by
        // PreferenceData.clear further down.
        if (PreferenceData.isActivated(this)) {
            handleError(ResultCode.ALREADY_REGISTERED);
        } else if (PreferenceData.hasEidFlag(this)) {
            LOGGER.info("RegistrationActivity has Eid Flag");
            FragmentUtil.replaceFragment(this, EIDGetStatusFragment.class);
        } else {
            // Biometrics are preferred. When they are missing, the Oegv theme rejects the device
            // outright, while other themes accept it if the device is at least secured.
            if (!DeviceSecurityUtil.hasBiometrics(this, true)) {
                if (ThemeUtil.isOegv(this)) {
                    handleError(ResultCode.UNSUPPORTED_DEVICE);
                    return;
                } else {
                    // Fall back to deviceSecure
                    if (!(DeviceSecurityUtil.deviceSecure(this))) {
                        handleError(ResultCode.UNSUPPORTED_DEVICE);
                        return;
                    }
                }
            }

            LOGGER.debug("Start initializing");
            // Clearing happens before setServerFromIntent and initParameter write, so only the new
            // server and API key survive from this start.
            PreferenceData.clear(this);

            final boolean serverSuccess = setServerFromIntent();
            if (!serverSuccess) {
                handleError(ResultCode.MISSING_PARAMETER);
            }

            if (!initParameter()) {
                handleError(ResultCode.MISSING_PARAMETER);
            }

            FragmentUtil.replaceFragment(this, new RegisterOegvStep1Fragment());
        }
    }

    /**
     * Initializes all necessarry parameter.
     *
     * @return a boolean indicating if initialization was successful.
     */
    private boolean initParameter() {
        // Only the API key decides success; a missing host app id or friendly name falls back to a
        // replacement value and never fails.
        boolean success = true;

        final String apiKey = getIntent().getStringExtra(Parameter.API_KEY);
        if (apiKey == null || apiKey.isEmpty()) {
            success = false;
            LOGGER.error("Missing API key");
        } else {
            PreferenceData.setApiKey(this, apiKey);
        }

        hostAppId = getIntent().getStringExtra(Parameter.HOST_APP_ID);
        if (hostAppId == null || hostAppId.isEmpty()) {
            // Null and empty ids are both replaced by the same placeholder string.
            hostAppId = "NO_HOST_APP_ID";
        }

        deviceFriendlyName = getIntent().getStringExtra(Parameter.DEVICE_FRIENDLY_NAME);
        if (deviceFriendlyName == null || deviceFriendlyName.isEmpty()) {
            // With no name supplied, the name reported by SystemInfo for this device is used
            // instead.
            deviceFriendlyName = SystemInfo.getDeviceFriendlyName();
        }

        return success;
    }

    /**
     * Detects if an valid server was set. Supported types are automatic,
     * handy-signatur.at, hs-abnahme.a-trust.at or test1.a-trust.at
     *
     * @return a boolean indicating if a valid server was detected.
     */
    private boolean setServerFromIntent() {
        // Stays false unless the extra exactly matches one of the four names in Server, so a null
        // extra also returns false.
        boolean serverSuccess = false;

        final String servertmp = getIntent().getStringExtra(Parameter.SERVER);

        if (servertmp != null) {
            // Matching is exact and case-sensitive. For example, "Automatic" falls to default,
            // returns false and stores nothing.
            switch (servertmp) {
                case "automatic":
                    server = "automatic";
                    serverSuccess = true;
                    break;
                case "handy-signatur.at":
                    server = "handy-signatur.at";
                    serverSuccess = true;
                    break;
                case "hs-abnahme.a-trust.at":
                    server = "hs-abnahme.a-trust.at";
                    serverSuccess = true;
                    break;
                case "test1.a-trust.at":
                    server = "test1.a-trust.at";
                    serverSuccess = true;
                    break;
                default:
                    LOGGER.error("Unknown server");
            }
        }

        // A server is persisted only when it was recognised, so a rejected value leaves the
        // preferences without a server after the earlier clear.
        if (serverSuccess) {
            PreferenceData.setServer(this, server);
        }

        return serverSuccess;
    }

}
