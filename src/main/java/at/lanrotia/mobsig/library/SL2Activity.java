/*
 * Entry point for signature requests. It starts the session timer, lets SL2ActivityFunctions
 * validate the intent and fill the activity's state, and only then shows the initial fragment.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.SL2ActivityFunctions;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all signature requests.
 *
 */
public final class SL2Activity extends BaseOegvActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2Activity.class);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
      LOGGER.debug("Create SL2Activity");
      LOGGER.debug(SystemInfo.getInfoOegv(this));
      super.onCreate(savedInstanceState);

      SessionTimer.Instance().startTime();

      // When the intent checks fail, the helper's result stops onCreate here, so no initial
      // fragment is shown.
      if ( !SL2ActivityFunctions.readIntentDataAndChecks(this, getIntent())) return;

      SL2ActivityFunctions.gotoInitialFragment(this);

    }

}
