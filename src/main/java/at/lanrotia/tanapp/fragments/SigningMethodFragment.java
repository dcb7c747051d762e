/*
 * Lets the user view and change the signing method. The list offers up to three options: biometric
 * (type 2) only when SL20 is possible and a second factor key exists, then QR code (type 1) and
 * TAN (type 0). On creation the view is disabled and QuerySigningMethodTask fetches the current
 * method; its response checks the matching row and enables the view again. Next sends the checked
 * type through ChangeSigningMethodTask, and that response shows a notification and returns to
 * Settings. While a task runs, isTaskRunning blocks back navigation and makes
 * canChangeOnPushReceived return false.
 */
package at.lanrotia.tanapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.mobsig.library.util.SecondFactorKey;
import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.FragmentUtil;
import at.lanrotia.tanapp.helper.SigningMethodAdapter;
import at.lanrotia.tanapp.helper.SigningMethodInfo;
import at.lanrotia.tanapp.task.ChangeSigningMethodTask;
import at.lanrotia.tanapp.task.ChangeSigningMethodTaskListener;
import at.lanrotia.tanapp.task.QuerySigningMethodTask;
import at.lanrotia.tanapp.task.QuerySigningMethodTaskListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigningMethodFragment extends DefaultFragment implements QuerySigningMethodTaskListener, ChangeSigningMethodTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SigningMethodFragment.class);

    private static final String ITEM_TITLE = "itemtext";

    private SigningMethodAdapter adapter;
    private Button buttonNext = null;
    private ListView listView = null;
    private ProgressBar pb = null;

    /**
     * disableView sets it to true and only enableView sets it back to false.
     */
    private boolean isTaskRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.settings_signing_method_title);
        View view = inflater.inflate(R.layout.fragment_signing_method, container, false);

        listView = (ListView) view.findViewById(R.id.list_signing_method);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);
        pb = (ProgressBar) view.findViewById(R.id.progressBar4);
        if (pb != null) {
            pb.setIndeterminate(true);
            pb.setVisibility(View.GONE);
        }

        // The list is built once here; the click handler and the query response change its items'
        // checked flags in place, and refreshListView then asks the adapter to redraw.
        adapter = new SigningMethodAdapter(context, R.id.list_signing_method, getSigningMethodData(), fragmentActivity);
        listView.setAdapter(adapter);
        // Blocks row child views from taking focus, so row taps reach onItemClick.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // uncheck ALL items
                int cntChoice = listView.getAdapter().getCount();
                for (int i = 0; i < cntChoice; i++) {
                    SigningMethodInfo itemInfo = (SigningMethodInfo) listView.getAdapter().getItem(i);

                    if (itemInfo != null) {
                        itemInfo.checked = false;
                    }
                }

                // check only selected item
                SigningMethodInfo itemInfo = (SigningMethodInfo) listView.getAdapter().getItem(position);
                if (itemInfo != null)
                    itemInfo.checked = true;

                refreshListView();
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick();
            }
        });
        // The view stays disabled until the query answers; if the query fails, handleError is
        // called without enableView, so it stays disabled.
        disableView();

        QuerySigningMethodTask querySigningMethodTask = new QuerySigningMethodTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        querySigningMethodTask.execute();
        return view;
    }

    private void onButtonClick() {
        disableView();
        isTaskRunning = true;

        // find the checked signing method
        int cntChoice = listView.getAdapter().getCount();
        int selectedAuthCodeType = -1;
        // The loop does not stop at the first match, so if several rows were checked, the last one
        // wins.
        for(int i = 0; i < cntChoice; i++) {
            SigningMethodInfo itemInfo = (SigningMethodInfo) listView.getAdapter().getItem(i);

            if (itemInfo != null && itemInfo.checked) {
                selectedAuthCodeType = itemInfo.authCodeType;
            }
        }

        // no item checked, must not happen
        if (selectedAuthCodeType < 0 ) {
            LOGGER.error("no signing method selected");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return;
        }

        ChangeSigningMethodTask changeSigningMethodTask = new ChangeSigningMethodTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, selectedAuthCodeType);
        changeSigningMethodTask.execute();
    }

    private void disableView() {
        isTaskRunning = true;
        ViewUtils.disable(buttonNext);

        if (listView != null) {
            listView.setClickable(false);
            listView.setEnabled(false);
        }

        if (pb != null)
            pb.setVisibility(View.VISIBLE);
    }

    private void enableView() {
        ViewUtils.enable(buttonNext);

        if (listView != null) {
            listView.setClickable(true);
            listView.setEnabled(true);
        }

        if (pb != null)
            pb.setVisibility(View.GONE);

        isTaskRunning = false;
    }

    private List<SigningMethodInfo> getSigningMethodData() {
        // A capacity of 3 matches the largest possible number of options.
        List<SigningMethodInfo> signMethodList = new ArrayList<>(3);
        boolean showBiometric = SystemInfo.sl20possible(context) && SecondFactorKey.hasKey();

        // "biometric" only if SL20 is possible and a second factor key exists
        if (showBiometric) {
            SigningMethodInfo itemInfo = new SigningMethodInfo(getString(R.string.signing_method_biometric), 2);
            signMethodList.add(itemInfo);
        }
        // "QR-code"
        SigningMethodInfo itemInfo = new SigningMethodInfo(getString(R.string.signing_method_qr), 1);
        signMethodList.add(itemInfo);

        // "TAN"
        itemInfo = new SigningMethodInfo(getString(R.string.signing_method_tan), 0);
        signMethodList.add(itemInfo);

        return signMethodList;
    }

    // RESPONSE CHANGE SIGNING METHOD
    @Override
    public void receivedChangeSigningMethodResponse(Status changeStatusCode, int queriedAuthCodeType) {
        // Controls are re-enabled and isTaskRunning is cleared whatever status came back.
        enableView();

        String contentTitle = getString(R.string.settings_signing_method_title);
        String msg = getString(R.string.settings_signing_method_msg_success);

        // ERROR
        if (Status.OK != changeStatusCode) {
            // The title stays the same and only the message switches to the error text.
            contentTitle = getString(R.string.settings_signing_method_title);
            msg = getString(R.string.settings_signing_method_msg_error);
        }

        // notify success OR error
        NotificationUtil.notify(fragmentActivity, contentTitle, msg);

        // back to the settings
        FragmentUtil.replaceFragment(fragmentActivity, Settings.class);
    }

    // RESPONSE QUERY SIGNING METHOD
    @Override
    public void receivedQuerySigningMethodResponse(Status queryStatusCode, Integer queriedAuthCodeType) {
        // ERROR CASE GetAuthCodeType FAILED, cannot handle user input for signing method!
        if (queryStatusCode != Status.OK) {
            // On a failed query the status goes to handleError and the list stays disabled.
            fragmentActivity.handleError(queryStatusCode);
            return;
        }

        // A missing type is treated as 0, so the TAN row gets checked.
        if (queriedAuthCodeType == null)
            queriedAuthCodeType = 0;
        final Integer finalAuthCodeType = queriedAuthCodeType;

        // The list update and re-enabling are posted to the UI thread with runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateListView(finalAuthCodeType);
                enableView();
            }
        });
    }

    private void updateListView(Integer queriedAuthCodeType) {
        int cntChoice = listView.getAdapter().getCount();
        for(int i = 0; i < cntChoice; i++) {
            try {
                SigningMethodInfo itemInfo = (SigningMethodInfo) listView.getAdapter().getItem(i);

                if (itemInfo != null) {
                    itemInfo.checked = false;

                    // A row is checked exactly when its type equals the queried one; if none
                    // matches, no row is checked.
                    if (queriedAuthCodeType == itemInfo.authCodeType) {
                        itemInfo.checked = true;
                    }
                }
            }
            catch(Exception ex) {
                // A failure on one row is logged and the loop goes on with the next rows.
                LOGGER.error("error update signature method list", ex);
            }
        }

        refreshListView();
    }

    private void refreshListView() {
        // Guards the case where the list has not been set up yet.
        if (listView == null)
            return;

        SigningMethodAdapter adapter = (SigningMethodAdapter) listView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public boolean canChangeOnPushReceived() {
        // A push may change the screen only while no query or change task is running.
        return !isTaskRunning;
    }

    @Override
    public boolean onBackPressed() {
        // While a task runs, back does nothing, yet the press is still reported as handled.
        if (!isTaskRunning)
            FragmentUtil.replaceFragment(fragmentActivity, Settings.class);

        return true;
    }
}
