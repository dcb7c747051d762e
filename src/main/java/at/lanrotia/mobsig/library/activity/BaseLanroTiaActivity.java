/*
 * Activity base that handles results and errors inside the app by changing the visible screen.
 * onCreate keeps a single static uncaught-exception handler pointed at the newest activity,
 * follows the system night mode, and calls ServerInfoUtil.loadServerInfo. The two handleError
 * overrides map a ResultCode or a Status to one of three actions through FragmentUtil and
 * ErrorMsgFragment: a fragment swap, a user message, or the goToStartFragment hook. updateRequired
 * shows UpdateRequiredFragment. serverInfoReceived shows IncorrectTimeFragment when told the clock
 * is wrong, except on certain screens.
 */
package at.lanrotia.mobsig.library.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.ErrorMsgFragment;
import at.lanrotia.mobsig.library.fragments.IncorrectTimeFragment;
import at.lanrotia.mobsig.library.fragments.LoadSignerDataFragment;
import at.lanrotia.mobsig.library.fragments.SignNoTanFragment;
import at.lanrotia.mobsig.library.fragments.UpdateRequiredFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LanroTiaUncaughtExceptionHandler;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ServerInfoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseLanroTiaActivity  extends BaseAppCompatActivity {

    private final static Logger LOGGER = LoggerFactory.getLogger(BaseLanroTiaActivity.class);

    /**
     * Static, so one handler outlives individual activity instances.
     */
    private static LanroTiaUncaughtExceptionHandler unCaughtExceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);
        // The first activity creates the handler; later ones only call setActivity with
        // themselves.
        if (null == unCaughtExceptionHandler)
            unCaughtExceptionHandler = new LanroTiaUncaughtExceptionHandler(this);
        else
            unCaughtExceptionHandler.setActivity(this);

        // Set only when a different handler is installed, so repeated onCreate calls leave the
        // default handler as is.
        if (Thread.getDefaultUncaughtExceptionHandler() != unCaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(unCaughtExceptionHandler);
        }
        // Night mode is reset to follow the system setting on every create.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ServerInfoUtil.loadServerInfo(this);
    }

    /**
     * Whether the user has to enter the app PIN before going on: true while a PIN is set.
     */
    public boolean pinRequired() {
        return PreferenceData.isPinSet(this);
    }

    /**
     * handled sends the user to SignNoTanFragment before the switch, whatever the code. Otherwise
     * the switch picks the target, and any code not listed falls to the generic error message.
     */
    @Override
    public void handleError(int resultCode,
                            int innerResultCode,
                            boolean handled,
                            boolean isSL2Command) {
        // Only exactly OK is logged as info here, whereas the base class logs every negative code
        // that way.
        if (ResultCode.OK == resultCode) {
            LOGGER.info("handleError with resultCode=OK, innerResultCode=" + innerResultCode
                    + ", handled=" + handled
                    + ", isSL2Command=" + isSL2Command);
        } else {
            LOGGER.error("handleError with resultCode=" + resultCode
                    + ", innerResultCode=" + innerResultCode
                    + ", handled=" + handled
                    + ", isSL2Command=" + isSL2Command);
        }
        if (handled) {
            FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
            return;
        }

        switch (resultCode) {
            // The success codes, ALREADY_REGISTERED, NO_OPEN_SIGNATURE and CANCELED all lead to
            // SignNoTanFragment; only their logging differs.
            case ResultCode.OK_CONTINUE_AT_AUTHORITY:
            case ResultCode.OK_CONTINUE_AT_HOME:
            case ResultCode.OK:
                FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                break;
            case ResultCode.ALREADY_REGISTERED:
            case ResultCode.NO_OPEN_SIGNATURE:
                FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                break;
            case ResultCode.CANCELED:
                LOGGER.error("CANCELED - go to start hell/no tan");
                FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                break;
            case ResultCode.NO_NETWORK:
                LOGGER.error("NO_NETWORK");
                ErrorMsgFragment.showUserMessage(this, R.string.error_network);
                break;
            case ResultCode.UNSUPPORTED_DEVICE:
                LOGGER.error("UNSUPPORTED_DEVICE");
                ErrorMsgFragment.showUserMessage(this, R.string.error_not_supported);
                break;
            // NOT_REGISTERED and ACTIVATION_CODE_EXPIRED both defer to the goToStartFragment hook,
            // which this class leaves to subclasses.
            case ResultCode.NOT_REGISTERED:
                LOGGER.error("NOT_REGISTERED");
                goToStartFragment();
                break;
            case ResultCode.UNKNOWN_SERVER:
                LOGGER.error("UNKNOWN_SERVER");
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
            case ResultCode.NO_SL20_KEY:
                LOGGER.error("NO_SL20_KEY");
                ErrorMsgFragment.showUserMessage(this, R.string.error_no_sl2_key);
                break;
            case ResultCode.MISSING_PARAMETER:
                LOGGER.error("NOT_REGISTERED");
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
            case ResultCode.ACTIVATION_CODE_EXPIRED:
                LOGGER.info("ACTIVATION_CODE_EXPIRED - register step 1");
                goToStartFragment();
                break;
            case ResultCode.SERVER_MESSAGE:
                LOGGER.error("SERVER_MESSAGE");
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
            // Only the two key cases build their own ErrorMsgFragment: KEY_DELETED sets
            // setNextToSettings and KEY_INVALIDATED sets setButtonToSettings before the swap.
            case ResultCode.KEY_DELETED: {
                LOGGER.error("KEY_DELETED");
                ErrorMsgFragment fragment = new ErrorMsgFragment();
                fragment.setMessage(R.string.error_key_deleted);
                fragment.setNextToSettings(true);
                FragmentUtil.replaceFragment(this, fragment);
                break;
            }
            case ResultCode.KEY_INVALIDATED:{
                LOGGER.error("KEY_INVALIDATED");
                ErrorMsgFragment fragment = new ErrorMsgFragment();
                fragment.setMessage(R.string.error_key_invalidated);
                fragment.setButtonToSettings(true);
                FragmentUtil.replaceFragment(this, fragment);
                break;
            }
            // An upgrade to EID continues with LoadSignerDataFragment rather than the signing
            // screen.
            case ResultCode.OK_UPGRADED_TO_EID: {
                LOGGER.info("OK_UPGRADED_TO_EID");
                FragmentUtil.replaceFragment(this, LoadSignerDataFragment.class);
                break;
            }
            case ResultCode.OK_CERTIFICATE_ISSUE_AT_WORK:
                ErrorMsgFragment.showUserMessage(this, R.string.error_certificate_issue_at_work);
                break;
            case ResultCode.CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED: {
                LOGGER.error("CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED");
                FragmentUtil.replaceFragment(this, EIDGetStatusFragment.class);
                break;
            }
            default:
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
        }
    }

    /**
     * OK goes to SignNoTanFragment, NETWORK_ERROR gets the network message, and PIN_REQUIRED uses
     * the goToStartFragment hook. Everything else, ERROR_WITH_USER_MESSAGE included, shows the
     * generic message; addSLCommand is only logged.
     */
    @Override
    public void handleError(Status status, boolean addSLCommand) {
        LOGGER.error("handleError with status=" + status
                + ", addSLCommand=" + addSLCommand);
        switch (status) {
            case OK:
                FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                break;
            case NETWORK_ERROR:
                ErrorMsgFragment.showUserMessage(this, R.string.error_network);
                break;
            case ERROR_WITH_USER_MESSAGE:
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
            case PIN_REQUIRED:
                goToStartFragment();
                break;
            default:
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
        }
    }

    /**
     * Adds nothing to the base behavior, which reloads server and refreshes the title.
     */
    @Override
    public void updateActivationState() {
        super.updateActivationState();
    }

    @Override
    public void updateRequired() {
        FragmentUtil.replaceFragment(this, UpdateRequiredFragment.class);
    }

    /**
     * Acts only when clientTimeIncorrect is true. Screens that the clock warning must not replace
     * are matched by name, ignoring case; IncorrectTimeFragment itself is among them so it is not
     * shown twice. A null current name skips these checks and shows the warning.
     */
    public void serverInfoReceived(boolean clientTimeIncorrect) {
        final FragmentActivity activity = this;
        final String currentFragmentName = FragmentUtil.getCurrentFragmentName(this);
        if (clientTimeIncorrect) {
            LOGGER.error("client time is not correct");
            if (null != currentFragmentName) {
                if (currentFragmentName.equalsIgnoreCase(UpdateRequiredFragment.getName())) {
                    LOGGER.warn("update required screen - ignore incorrect time");
                    return;
                }
                if (currentFragmentName.equalsIgnoreCase(IncorrectTimeFragment.getName())) {
                    LOGGER.warn("already showing incorrect time screen");
                    return;
                }
                if (currentFragmentName.equalsIgnoreCase("AGB")) {
                    LOGGER.warn("AGB screen - ignore incorrect time");
                    return;
                }
                if (currentFragmentName.equalsIgnoreCase("AppCannotRunOnThisDevice")) {
                    LOGGER.warn("AppCannotRunOnThisDevice screen - ignore incorrect time");
                    return;
                }
                if (currentFragmentName.equalsIgnoreCase("RootKitDetected")) {
                    LOGGER.warn("AGB screen - ignore incorrect time");
                    return;
                }
            }
            // The swap goes through runOnUiThread so it can be triggered from any thread; activity
            // is captured because this inside the Runnable refers to the Runnable.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentUtil.replaceFragment(activity, IncorrectTimeFragment.class);
                }
            });
        }
    }

}
