package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.lanrotia.mobsig.library.constants.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility-Class, which helps to route / close Activities / Fragments / ... correct
 */
public class RoutingUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(RoutingUtil.class);

    /**
     * Private Constructor to prevent initialization
     */
    private RoutingUtil() {
    }


    /**
     * Exits given activity with resultcode OK
     *
     * @param activity The activity to exit from
     */
    public static void returnOK(Activity activity) {
        // The code passed to returnWithCode is the platform constant Activity.RESULT_OK, so the
        // caller's onActivityResult sees the standard success value.
        returnWithCode(activity, Activity.RESULT_OK);
    }

    /**
     * Exits given activity
     *
     * @param activity The activity to exit from
     */
    public static void returnExit(Activity activity) {
        // EXIT (2) and RESET (3) sit above RESULT_OK (-1) and RESULT_CANCELED (0), so the parent
        // can tell exit, reset and the platform codes apart.
        returnWithCode(activity, ResultCode.EXIT);
    }

    /**
     * Exits given activity
     *
     * @param activity The activity to exit from
     */
    public static void returnReset(Activity activity) {
        returnWithCode(activity, ResultCode.RESET);
    }

    /**
     * Exits given activity with given resultcode
     *
     * @param activity   The activity to exit from
     * @param resultCode Status code to be returned to parent
     */
    public static void returnWithCode(Activity activity, int resultCode) {
        LOGGER.debug("return with code " + resultCode);
        Intent intent = new Intent();

        // Inside an activity group the parent receives the result, so it is set there; a
        // standalone activity sets its own result.
        if (activity.getParent() == null) {
            activity.setResult(resultCode, intent);
        } else {
            activity.getParent().setResult(resultCode, intent);
        }

        // finish() comes after setResult, because a result set after finishing is no longer
        // delivered to the caller.
        activity.finish();
    }

    /**
     * Exits given activity with received originResultCode
     *
     * @param activity         The activity to exit from
     * @param originResultCode Received Status code which will be returned to parent
     * @param originData       Received Intent data which will be returned to parent
     */
    public static void returnReceivedResult(Activity activity, int originResultCode, Intent originData) {
        // Code and intent are passed on unchanged, so the result of a child activity reaches this
        // activity's caller as-is, including a null intent.
        LOGGER.debug("returnReceivedResult");

        if (activity.getParent() == null) {
            activity.setResult(originResultCode, originData);
        } else {
            activity.getParent().setResult(originResultCode, originData);
        }

        activity.finish();
    }

    /**
     * Exits given activity with given resultcode and puts given data-object to parent
     *
     * @param activity   The activity to exit from
     * @param resultCode Status code to be returned to parent
     * @param resultKey  key under which the data should be encoded
     * @param data       data to return to parent
     */
    public static void returnWithCodeAndData(Activity activity, int resultCode, String resultKey, String data) {
        // The log line includes the returned value itself in the debug output.
        LOGGER.debug("returnWithCodeAndData with resultCode " + resultCode + " resultKey " + resultKey + " resultValue " + data);
        Bundle intentData = new Bundle();
        // A null key or value is stored as given; the caller reads the value back under the same
        // key.
        intentData.putString(resultKey, data);

        Intent intent = new Intent();
        intent.putExtras(intentData);

        if (activity.getParent() == null) {
            activity.setResult(resultCode, intent);
        } else {
            activity.getParent().setResult(resultCode, intent);
        }

        activity.finish();
    }

    /**
     * Exits given activity with given resultcode and puts given data-objects to parent
     *
     * @param activity   The activity to exit from
     * @param resultCode Status code to be returned to parent
     * @param resultKey  key under which the data should be encoded
     * @param data       data to return to parent
     * @param resultKey2 key under which the second data should be encoded
     * @param data2      second data to return to parent
     */
    public static void returnWithCodeAndData(Activity activity, int resultCode, String resultKey, String data, String resultKey2, String data2) {
        // Only the first key and value are logged; the second pair does not appear in the debug
        // output.
        LOGGER.debug("returnWithCodeAndData with resultCode " + resultCode + " resultKey " + resultKey + " resultValue " + data);
        Bundle intentData = new Bundle();
        intentData.putString(resultKey, data);
        // If both keys are equal, the second putString overwrites the first value, so only data2
        // is returned.
        intentData.putString(resultKey2, data2);

        Intent intent = new Intent();
        intent.putExtras(intentData);

        if (activity.getParent() == null) {
            activity.setResult(resultCode, intent);
        } else {
            activity.getParent().setResult(resultCode, intent);
        }

        activity.finish();
    }
}
