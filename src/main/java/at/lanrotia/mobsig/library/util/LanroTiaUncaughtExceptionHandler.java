/*
 * Logs every uncaught exception, swallows those whose class simple name is
 * CannotDeliverBroadcastException in any letter case, and passes all others to the handler that
 * was the default when this instance was constructed. The stored activity is not read by the shown
 * code.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanroTiaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanroTiaUncaughtExceptionHandler.class);

    private BaseAppCompatActivity activity;
    private Thread.UncaughtExceptionHandler defaultUEH;

    public LanroTiaUncaughtExceptionHandler(BaseAppCompatActivity activity) {
        this.activity = activity;
        // Captured at construction, so the exceptions passed on go to whichever handler was
        // default at that moment.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        LOGGER.error("exception:", e);

        if (shouldAbsorb(e)) {
            return;
        }

        // re-throw critical exception further to the os (important)
        defaultUEH.uncaughtException(t, e);

    }

    /**
     * return true to absorb this exception
     */
    private boolean shouldAbsorb(Throwable e) {
        // Matched by simple name only, so a class with this name in any package is absorbed
        // without needing an import.
        if (e.getClass().getSimpleName().equalsIgnoreCase("CannotDeliverBroadcastException")) {
            return true;
        }
        return false;
    }

    /**
     * set the current activity
     *
     * @param activity
     */
    public void setActivity(BaseAppCompatActivity activity) {
        this.activity = activity;
    }
}
