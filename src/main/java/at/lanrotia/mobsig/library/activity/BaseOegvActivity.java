/*
 * Activity base that ends by finishing and returning to whoever started it, instead of moving on
 * to another screen. The close item and the up button first let the current DefaultFragment handle
 * the cancel. If it does not, they send a CANCELED result; the back key always does. The int
 * handleError returns the codes through setResult on this activity or its parent. The Status
 * handleError chooses between three outcomes: a result with an optional SL command, opening
 * slIPCReturnUrl, or just finishing. Both overrides end with finish(), and goToSettings and
 * goToStartFragment route into the Status path.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SLCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseOegvActivity  extends BaseAppCompatActivity {

    private final static Logger LOGGER = LoggerFactory.getLogger(BaseOegvActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logging is configured first, before this class or the base onCreate writes any log line.
        LoggingOegv.configureLogging(getApplicationContext());
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);
        // The layout is set after super.onCreate, so the theme chosen in the base class is already
        // applied.
        setContentView(R.layout.activity_oegv_main);
        super.enableBackIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close and up both ask the fragment's handleCancel first and otherwise send CANCELED,
        // which finishes the activity; either way the click counts as consumed.
        if (item.getItemId() == R.id.action_close) {
            if (false == handleCancel()) {
                handleError(ResultCode.CANCELED);
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            if (false == handleCancel()) {
                handleError(ResultCode.CANCELED);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An exception from the fragment is logged and treated as not handled, so the activity still
     * cancels.
     */
    private boolean handleCancel() {
        try {
            DefaultFragment fragment = FragmentUtil.getCurrentDefaultFragment(this);
            if (null != fragment) {
                return fragment.handleCancel();
            }
        } catch (Exception e) {
            LOGGER.error("excpetion handleCancel", e);
        }
        return false;
    }

    /**
     * Back does not consult handleCancel, unlike the menu items, and always cancels the whole
     * activity.
     */
    @Override
    public void onBackPressed() {
        LOGGER.debug("onBackPressed");
        handleError(ResultCode.CANCELED);
    }

    /**
     * The innerResultCode and innerResultHandled extras travel with the code, and the result is
     * set on the parent when one exists. Example: handleError(ResultCode.CANCELED) with
     * ThemeUtil.isOegv true arrives here as (CANCELED, 0, true, false).
     */
    @Override
    public void handleError(int resultCode,
                            int innerResultCode,
                            boolean handled,
                            boolean isSL2Command) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("innerResultCode", innerResultCode);
        returnIntent.putExtra("innerResultHandled", handled);
        if (null == getParent()) {
            setResult(resultCode, returnIntent);
        } else {
            LOGGER.debug("getParent().setResult");
            getParent().setResult(resultCode, returnIntent);
        }
        LOGGER.info("finish()");
        finish();
    }

    /**
     * With packageName set, it returns NO_NETWORK or GENERAL_ERROR, adding an unclassified-error
     * SL command under "slcommand" when addSLCommand is true. Otherwise, with slIPCReturnUrl set,
     * it opens that URI, or returns GENERAL_ERROR if launching throws. Otherwise it simply
     * finishes.
     */
    @Override
    public void handleError(Status status, boolean addSLCommand) {
        try {
            if (null != packageName) {
                Intent resultIntent = new Intent();
                if (addSLCommand) {
                    resultIntent.putExtra("slcommand",
                            SLCommand.getUnclassifiedError(reqID, transactionID));
                }
                if (status == Status.NETWORK_ERROR) {
                    setResult(ResultCode.NO_NETWORK, resultIntent);
                } else {
                    setResult(ResultCode.GENERAL_ERROR, resultIntent);
                }
                LOGGER.info("finish()");
                finish();
            } else if (null != slIPCReturnUrl) {
                try {
                    Uri uriUrl = Uri.parse(slIPCReturnUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                    // If the activity that handles the URI already runs in this task,
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    LOGGER.info("finish()");
                    finish();
                } catch (Exception e) {
                    LOGGER.error("exception in startActivity - set result", e);
                    setResult(ResultCode.GENERAL_ERROR, new Intent());
                    LOGGER.info("finish()");
                    finish();
                }
            } else {
                LOGGER.info("finish()");
                finish();
            }
        } catch (Exception e) {
            LOGGER.error("exception in handleError", e);
            LOGGER.info("finish()");
            finish();
        }
    }

    /**
     * Both navigation hooks end the activity through the Status path with Status.OK.
     */
    @Override
    public void goToSettings() {
        handleError(Status.OK);
    }

    @Override
    public void goToStartFragment() {
        handleError(Status.OK);
    }

}
