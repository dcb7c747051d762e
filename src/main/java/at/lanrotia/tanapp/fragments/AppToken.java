package at.lanrotia.tanapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.AppTokenInfo;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.ListAppTokenTask;
import at.lanrotia.mobsig.library.task.ListAppTokenTaskCallback;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.AppTokenArrayAdapter;
import at.lanrotia.tanapp.helper.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * App Token fragment.<br>
 * Lists the app tokens of the user; a click on an entry opens its {@link AppTokenDetail}.
 */
public class AppToken extends DefaultFragment implements ListAppTokenTaskCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppToken.class);

    private ListView listView;
    private ProgressBar progressBar;

    /**
     * Default fragment creator.
     *
     * @param inflater           layout opener
     * @param container          UX container
     * @param savedInstanceState old istance
     * @return fragment root view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.app_token_title);
        View rootView;
        // Without activation there is nothing to list, so the fragment redirects to the start and
        // returns no view.
        if (MobSigLibraryInfo.isActivated(context)) {
            rootView = inflater.inflate(R.layout.apptoken_list, container, false);
            listView = (ListView) rootView.findViewById(R.id.apptoken_list_list);
            listView.setOnItemClickListener(createListener());

            progressBar = rootView.findViewById(R.id.app_token_progress);
            // Stays visible until appTokenReceived hides it.
            progressBar.setVisibility(ProgressBar.VISIBLE);

            String api_key = PreferenceData.getApiKey(getContext());
            String server = PreferenceData.getServer(getContext());
            ListAppTokenTask listAppTokenTask = new ListAppTokenTask(server, api_key, getContext(), this);
            listAppTokenTask.execute();
        } else {
            fragmentActivity.goToStartFragment();
            rootView = null;
        }

        return rootView;
    }

    /**
     * Define the app token receiver when a list app token task is performed.
     *
     * @param appInfoResponse the response to the list app-token request
     */
    @Override
    public void appTokenReceived(AppInfoResponse appInfoResponse) {
        // The callback can arrive after the fragment is gone; getContext() is checked below before
        // building the adapter.
        progressBar.setVisibility(ProgressBar.GONE);
        if (appInfoResponse.status == Status.NETWORK_ERROR) {
            // 3 is passed to handleError for a network error, 1 for any other non-OK status.
            fragmentActivity.handleError(ResultCode.NO_NETWORK);
        } else if (appInfoResponse.status == Status.OK) {
            Context context = getContext();
            if (context != null) {
                // The adapter is built with R.id.tan_list_list as its resource id.
                AppTokenArrayAdapter arrayAdapter = new AppTokenArrayAdapter(context, R.id.tan_list_list, appInfoResponse.getAppTokenData());
                listView.setAdapter(arrayAdapter);
            } else {
                LOGGER.debug("Received AppInfoResponse but context is null, it seems that the fragment is out of scope");
            }
        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }


    /**
     * Define a new click listener to create a {@link AppTokenDetail} fragment after the click on an app token element.
     *
     * @return a listener to react to the click event over the app token element.
     */
    AdapterView.OnItemClickListener createListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LOGGER.debug("Click on Pos " + position + " id " + id);
                // Items are AppTokenInfo because the adapter is filled from getAppTokenData; the
                // detail fragment is added with back navigation.
                AppTokenInfo item = (AppTokenInfo) parent.getItemAtPosition(position);
                FragmentUtil.switchFragmentWithBack(fragmentActivity, AppTokenDetail.newInstance(item));
            }
        };
    }
}
