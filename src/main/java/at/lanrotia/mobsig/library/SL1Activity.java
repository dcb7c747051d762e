/*
 * Starts the SL1 flow. It starts the session timer and rejects users that are not activated with
 * NOT_REGISTERED. It then copies the button label and help text resource ids from the intent into
 * inherited fields, flags the activity as SL1 and shows RequestTanFragment.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.RequestTanFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SL1Activity extends BaseOegvActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL1Activity.class);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        LOGGER.debug("Create SL1Activity");
        LOGGER.debug(SystemInfo.getInfoOegv(this));
        super.onCreate(savedInstanceState);

        // Started before the activation check, so the timer is already running even when the user
        // is rejected.
        SessionTimer.Instance().startTime();

        if (!PreferenceData.isActivated(this)) {
            handleError(ResultCode.NOT_REGISTERED);
            return;
        }

        // Both ids default to 0 when the caller omits them.
        buttonLabelId = getIntent().getIntExtra(Parameter.BUTTON_LABEL_ID, 0);
        helpTextId = getIntent().getIntExtra(Parameter.HELP_TEXT_ID, 0);
        isSL1Activity = true;

        FragmentUtil.replaceFragment(this, RequestTanFragment.class);
    }
}
