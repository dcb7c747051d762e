/*
 * Shows a waiting screen while the year statistics are fetched, then hands control back to
 * SignatureStatistics, which switches here when the latest year has no stored count. onCreateView
 * starts a StatisticDataTask with this fragment as its listener. The task's result reaches
 * statisticDataLoaded, which merges it into StatisticsData, saves it, and replaces this fragment
 * with SignatureStatistics; if the response status is not OK, it reports GENERAL_ERROR instead.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.StatisticResponse;
import at.lanrotia.mobsig.library.dataClasses.StatisticsData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.StatisticDataTask;
import at.lanrotia.mobsig.library.task.StatisticDataTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureStatisticsLoad extends DefaultFragment implements StatisticDataTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureStatisticsLoad.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.waiting_head);
        title = fragmentActivity.getString(R.string.signaturestatistics_viewtitle);

        View rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        TextView waitingTextView = (TextView) rootView.findViewById(R.id.waiting_text);
        if (waitingTextView != null) {
            waitingTextView.setText(R.string.signaturestatistics_load);
        }

        PreferenceData.getAppToken(context);
        // A new task starts each time the view is created, using the activity's API key and
        // server; its result arrives in statisticDataLoaded.
        new StatisticDataTask(context, fragmentActivity.getApiKey(), fragmentActivity.server, this).execute();
        return rootView;
    }

    @Override
    public void statisticDataLoaded(StatisticResponse response) {
        LOGGER.debug("data loaded with status " + response.getStatus());
        if(!response.hasStatusOk()) {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return;
        }
        // Reloads the stored data before applying the response, so the update and save work on the
        // current persisted state. A failed save is only logged, and navigation back still
        // happens.
        StatisticsData.load(context);
        StatisticsData.updateData(response.Result);
        if(!StatisticsData.save(context)) {
            LOGGER.error("error save statistic data");
        }
        FragmentUtil.replaceFragment(fragmentActivity, SignatureStatistics.class);
    }

}
