/*
 * Configures a device-security status box and two capability switches from checks on the lock
 * screen, PIN support, password complexity and biometric state. initBoxView first makes the box
 * and its action row visible, then walks an ordered chain of checks. The first matching condition
 * colors the box as a warning or an info, sets its title, optionally wires the action row to open
 * a system settings screen, and returns. If no condition matches, the box is hidden. initSwitches
 * starts both switches off and disabled, turns each on only for a secure device with the matching
 * capability, then locks the biometric switch where it may not be turned off.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.DeviceRestrictions;
import at.lanrotia.mobsig.library.util.DeviceSecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FragmentHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(FragmentHelper.class);

    /**
     * The order of checks decides which message wins. An insecure device comes before everything.
     * With biometrics, the order is PIN unsupported, weak password, restriction, then API level.
     * Without biometrics, the canAuthenticate codes come before the password checks. Example:
     * secure device, biometrics present, PIN supported, complex password, API 33, no restriction;
     * every check passes and the box ends up GONE.
     */
    public static void initBoxView(final Context context, final View boxView, final TextView titleText, final View actionLayout, final TextView actionText) {
        if (boxView == null || titleText == null || actionLayout == null || actionText == null || context == null) {
            return;
        }
        // start with all views visible
        boxView.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.VISIBLE);

        // The action row hidden here is never made visible again below. Branches that set action
        // text and a listener still leave the row hidden on restricted devices.
        if (DeviceRestrictions.doesNotSupportCallToDeviceSettings()) {
            // overwrite here all settings
            LOGGER.warn("disable button to open device settings - device restrictions");
            actionText.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
        }

        // The three capability values are read once, so every branch below tests the same
        // snapshot.
        final boolean SupportsPinEntry = DeviceSecurityUtil.SupportsPinEntry();
        final boolean hasBiometrics = DeviceSecurityUtil.hasBiometrics(context, false);
        final boolean isPasswordComplexEnough = DeviceSecurityUtil.isPasswordComplexEnough(context);

        // This code is compared against BiometricManager error constants only in the no-biometrics
        // branch.
        final int canAuthenticate = DeviceSecurityUtil.canAuthenticate(context);
        DeviceSecurityUtil.hardwareSupportsBiometric(context);

        // An insecure device returns here, before any biometric or password check is made.
        if (!DeviceSecurityUtil.deviceSecure(context)) {
            // give a warning once the device is not properly secured..
            boxView.setBackgroundColor(context.getResources().getColor(R.color.WarningBox));
            titleText.setTextColor(context.getResources().getColor(R.color.WarningBoxText));

            actionLayout.setBackgroundColor(context.getResources().getColor(R.color.WarningBox));
            actionText.setTextColor(context.getResources().getColor(R.color.WarningBoxText));

            titleText.setText(R.string.nopwd);
            // Wrapping the label in <u> and parsing it with Html.fromHtml renders it underlined,
            // so it looks like a link.
            actionText.setText(Html.fromHtml("<u>" + context.getString(R.string.set_device_pin) + "</u>"));

            actionLayout.setOnClickListener(view -> DeviceSecurityUtil.letUserSetNewPassword(context));
            return;
        }


        // In this branch each failing check returns. Passing all four falls through to hiding the
        // box.
        if (hasBiometrics) {
            if (!SupportsPinEntry) {
                // in case pin is not supported an info box is displayed
                boxView.setBackgroundColor(context.getResources().getColor(R.color.InfoBox));
                titleText.setTextColor(context.getResources().getColor(R.color.InfoBoxText));

                titleText.setText(R.string.pinNotSupported);
                actionText.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                return;
            }
            // Warning styling here also recolors the action row, because the row stays visible
            // with a call to action.
            if (!isPasswordComplexEnough) {
                // in case of a device that supports biometrics but is not pin secure
                // a warning is displayed -> the password needs to be complexer as well
                boxView.setBackgroundColor(context.getResources().getColor(R.color.WarningBox));
                titleText.setTextColor(context.getResources().getColor(R.color.WarningBoxText));

                actionLayout.setBackgroundColor(context.getResources().getColor(R.color.WarningBox));
                actionText.setTextColor(context.getResources().getColor(R.color.WarningBoxText));

                titleText.setText(R.string.pwdNotComplex);
                actionText.setText(Html.fromHtml("<u>" + context.getString(R.string.change_device_pin) + "</u>"));

                actionLayout.setOnClickListener(view -> DeviceSecurityUtil.letUserSetNewPassword(context));
                return;
            }
            if (DeviceRestrictions.doesNotSupportDisablingOfBiometrics()) {
                // do not allow disabling of biometrics in case the device is restricted
                boxView.setBackgroundColor(context.getResources().getColor(R.color.InfoBox));
                titleText.setTextColor(context.getResources().getColor(R.color.InfoBoxText));
                titleText.setText(R.string.biometricMustBeEnabled);
                actionText.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                return;
            }
            // API level 30 is Android 11. Below it the box shows the same info as the restriction
            // case, and there is no action.
            if (Build.VERSION.SDK_INT < 30) {
                // do not allow disabling of biometrics in case the version is < 30
                boxView.setBackgroundColor(context.getResources().getColor(R.color.InfoBox));
                titleText.setTextColor(context.getResources().getColor(R.color.InfoBoxText));
                titleText.setText(R.string.biometricMustBeEnabled);
                actionText.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                return;
            }

            // fall into fine / okay part
        } else {
            // in case this is a neutral message - no biometrics but secured device..
            if (BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED == canAuthenticate) {
                boxView.setBackgroundColor(context.getResources().getColor(R.color.InfoBox));
                titleText.setTextColor(context.getResources().getColor(R.color.InfoBoxText));

                actionLayout.setBackgroundColor(context.getResources().getColor(R.color.InfoBox));
                actionText.setTextColor(context.getResources().getColor(R.color.InfoBoxText));

                titleText.setText(R.string.nobiometric);
                actionText.setText(Html.fromHtml("<u>" + context.getString(R.string.add_biometric) + "</u>"));

                actionLayout.setOnClickListener(view -> DeviceSecurityUtil.letUserSetBiometricFeatures(context));
                return;
            }
            if (BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED == canAuthenticate) {
                // biometrics can only be used after a security update
                boxView.setBackgroundColor(context.getResources().getColor(R.color.WarningBox));
                titleText.setTextColor(context.getResources().getColor(R.color.WarningBoxText));

                titleText.setText(R.string.bioNeedsSecurityUpdate);
                actionText.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                return;
            }
            if (BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE == canAuthenticate) {
                boxView.setBackgroundColor(context.getResources().getColor(R.color.WarningBox));
                titleText.setTextColor(context.getResources().getColor(R.color.WarningBoxText));

                titleText.setText(R.string.bioHWUnavailable);
                actionText.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                return;
            }

            // device might support biometrics, but just isn't there yet
            if (!isPasswordComplexEnough && SupportsPinEntry) {
                boxView.setBackgroundColor(context.getResources().getColor(R.color.WarningBox));
                titleText.setTextColor(context.getResources().getColor(R.color.WarningBoxText));

                titleText.setText(R.string.pwdNotComplex);
                actionText.setText(Html.fromHtml("<u>" + context.getString(R.string.change_device_pin) + "</u>"));
                actionLayout.setOnClickListener(view -> DeviceSecurityUtil.letUserSetNewPassword(context));
                return;
            }
            // Example: no biometrics, none of the three error codes, and no PIN entry. The warning
            // asks the user to add biometrics instead.
            if (!SupportsPinEntry) {
                boxView.setBackgroundColor(context.getResources().getColor(R.color.WarningBox));
                titleText.setTextColor(context.getResources().getColor(R.color.WarningBoxText));

                titleText.setText(R.string.pinNotSupportedButBiometric);
                actionText.setText(Html.fromHtml("<u>" + context.getString(R.string.add_biometric) + "</u>"));
                actionLayout.setOnClickListener(view -> DeviceSecurityUtil.letUserSetBiometricFeatures(context));
                return;
            }
        }

        // all is fine - hide the box
        boxView.setVisibility(View.GONE);
    }

    /**
     * Final state: switchBio is checked only if the device is secure and has biometrics. switchPin
     * is checked only if the device is secure, supports PIN entry and has a complex enough
     * password. The biometric switch may then be disabled while it stays checked. Example: secure
     * device, biometrics present, API 29; switchBio is checked but disabled.
     */
    public static void initSwitches(final Context context, final SwitchCompat switchBio, final SwitchCompat switchPin) {
        if (switchBio == null || switchPin == null || context == null) {
            return;
        }
        // Both switches start off and disabled, so any path that never enables them leaves them
        // that way.
        switchBio.setChecked(false);
        switchBio.setEnabled(false);

        switchPin.setChecked(false);
        switchPin.setEnabled(false);

        if (DeviceSecurityUtil.deviceSecure(context)) {
            LOGGER.info("device is secure");

            if (DeviceSecurityUtil.hasBiometrics(context, false)) {
                LOGGER.info("device has biometrics");
                switchBio.setChecked(true);
                switchBio.setEnabled(true);
            } else {
                LOGGER.info("device has NO biometrics");
            }

            if (DeviceSecurityUtil.SupportsPinEntry() && DeviceSecurityUtil.isPasswordComplexEnough(context)) {
                LOGGER.info("device supports pin entry");
                switchPin.setChecked(true);
                switchPin.setEnabled(true);
            } else {
                LOGGER.info("device does NOT support pin entry");
            }
        } else {
            LOGGER.info("device is NOT secure");
        }


        // Only a checked switch needs locking here; an unchecked one is already disabled from the
        // reset above.
        if (Build.VERSION.SDK_INT < 30) {
            if (switchBio.isChecked()) {
                switchBio.setEnabled(false);
            }
        }

        // hasBiometrics is queried again here. On a restricted device the biometric switch keeps
        // its checked state but cannot be toggled.
        if (DeviceSecurityUtil.hasBiometrics(context, false)) {
            if (DeviceRestrictions.doesNotSupportDisablingOfBiometrics()) {
                switchBio.setEnabled(false);
            }
        }
    }
}
