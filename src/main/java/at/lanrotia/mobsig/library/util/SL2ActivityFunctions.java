/*
 * Reads the extras an SL2 request activity was started with, checks that the device may handle it,
 * and picks the first screen. readIntentDataAndChecks writes the intent values and caller details
 * into fields of the given activity and returns false after reporting the first failed check
 * through handleError. gotoInitialFragment chooses between asking for signer info and starting
 * step one, based on the stored phone number.
 */
package at.lanrotia.mobsig.library.util;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.fragments.GetSignerInfoFragment;
import at.lanrotia.mobsig.library.fragments.SL2Step1Task;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function-Class, which contains some repeatedly used SL2 activity functions.
 */
public class SL2ActivityFunctions {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2ActivityFunctions.class);

    /**
     * Intent values are copied before any check runs, so they are set even when false is returned.
     * A missing extra gives null for the strings and 0 for the two ids.
     */
    public static boolean readIntentDataAndChecks(BaseAppCompatActivity activity, Intent intent) {
        activity.slIPCReturnUrl = SLCommand.parseSlIPCReturnUrl(intent);

        activity.appName = intent.getStringExtra("appName");
        activity.appSignature = intent.getStringExtra("appSignaturePubKey");

        activity.helpTextId = intent.getIntExtra("HelpTextId", 0);
        activity.buttonLabelId = intent.getIntExtra("ButtonLabelId", 0);

        // Checks run in this order and stop at the first failure. A missing second factor key
        // reports NOT_REGISTERED, the same code as a device that is not activated.
        if (!PreferenceData.isActivated(activity)) {
            activity.handleError(ResultCode.NOT_REGISTERED);
            return false;
        }

        if (!MobSigLibraryInfo.isSL2Supported(activity)) {
            activity.handleError(ResultCode.NO_SL20_KEY);
            return false;
        }

        if (!SecondFactorKey.hasKey()) {
            activity.handleError(ResultCode.NOT_REGISTERED);
            return false;
        }

        // getCallingActivity is null when the activity was not started for a result, and then
        // packageName keeps its earlier value.
        ComponentName componentName = activity.getCallingActivity();

        if (componentName != null) {
            activity.packageName = componentName.getPackageName();
            LOGGER.debug("Got calling activity: " + activity.packageName);
        }

        Uri referrer = activity.getReferrer();

        // A null referrer leaves referrerUri unchanged and does not fail the checks.
        if (referrer != null) {
            activity.referrerUri = referrer.toString();
            LOGGER.debug("Got referrer: " + activity.referrerUri);
        }

        return true;
    }

    public static void gotoInitialFragment(BaseAppCompatActivity activity) {
        // When no phone number is stored, get it first.
        if (PreferenceData.getLastPhoneNumber(activity).isEmpty()) {
            FragmentUtil.replaceFragment(activity, GetSignerInfoFragment.class);
        } else {
            FragmentUtil.replaceFragment(activity, SL2Step1Task.class);
        }
    }
}
