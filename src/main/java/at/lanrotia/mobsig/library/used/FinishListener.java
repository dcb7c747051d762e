/*
 * Ends an activity through RoutingUtil when a dialog is clicked or cancelled, so both paths
 * produce the same result. The constructor used fixes the result code and whether a key/value pair
 * goes back with it. run then picks one of three RoutingUtil calls from these fields.
 */
package at.lanrotia.mobsig.library.used;

import android.app.Activity;
import android.content.DialogInterface;

import at.lanrotia.mobsig.library.util.RoutingUtil;

public class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;
    private int resultCode;
    private boolean hasData;
    private String resultKey;
    private String resultValue;


    public FinishListener(Activity activityToFinish) {
        resultCode = Activity.RESULT_OK;
        hasData = false;
        this.activityToFinish = activityToFinish;
    }

    /**
     * hasData stays false, so a non-OK code given here is returned without extras.
     */
    public FinishListener(Activity activityToFinish, int resultCode) {
        hasData = false;
        this.activityToFinish = activityToFinish;
        this.resultCode = resultCode;
    }

    public FinishListener(Activity activityToFinish, int resultCode, String resultKey, String resultValue) {
        this.activityToFinish = activityToFinish;
        this.resultCode = resultCode;
        this.hasData = true;
        this.resultKey = resultKey;
        this.resultValue = resultValue;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        run();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        run();
    }

    /**
     * RESULT_OK is tested first, so an OK result never carries data. For example, (activity,
     * RESULT_OK, "k", "v") calls only returnOK, and the key and value are dropped.
     */
    private void run() {
        if (resultCode == Activity.RESULT_OK) {
            RoutingUtil.returnOK(activityToFinish);
        } else if (hasData) {
            RoutingUtil.returnWithCodeAndData(activityToFinish, resultCode, resultKey, resultValue);
        } else {
            RoutingUtil.returnWithCode(activityToFinish, resultCode);
        }
    }
}
