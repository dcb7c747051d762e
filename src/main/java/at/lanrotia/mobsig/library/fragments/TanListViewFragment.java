/*
 * Shows one row per pending TAN and lets the user pick one to continue signing. When a row's time
 * runs out, it falls back to requesting a new TAN. init supplies the session id and the TAN list
 * and has to run before onCreateView, which walks that list to build TanInfo rows for a
 * TanInfoArrayAdapter. The adapter gets this fragment as its ITimeOverHandler, so it is the
 * adapter that calls timeOver. Both a click and timeOver first cancel all adapter timers, then
 * hand control to SLCommand or to RequestTanFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TanInfo;
import at.lanrotia.mobsig.library.used.ITimeOverHandler;
import at.lanrotia.mobsig.library.used.TanInfoArrayAdapter;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TanListViewFragment extends DefaultFragment implements ITimeOverHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TanListViewFragment.class);
    private ListView listView = null;
    /**
     * Set by init. The list order matches the adapter rows, so a click position indexes it
     * directly. It is null until init runs, and onCreateView's loop needs it set.
     */
    private List<TANData> tanData = null;
    private String sessionId = null;


    private View rootView;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        rootView = null;
        // The theme picks the layout and the title. Only the non-Oegv branch disables the back
        // icon.
        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.sign_multi_tan_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_tan_list, container, false);
        } else {
            title = getActivity().getString(R.string.sign_multi_tan_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_tan_list, container, false);
            fragmentActivity.disableBackIcon();
        }

        Button buttonRefresh = rootView.findViewById(R.id.buttonRefresh);
        // Not every layout has a refresh button. When it is present, a click leaves this list and
        // goes to RequestTanFragment.
        if(buttonRefresh != null){
            buttonRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                }
            });
        }


        listView = rootView.findViewById(R.id.tan_list_list);
        final AdapterView.OnItemClickListener listener = createListener();
        listView.setOnItemClickListener(listener);

        List<TanInfo> tanList = new ArrayList<>();

        for (TANData data : tanData) {

            // The shown text is the label, a space and the formatted reference value. When the
            // reference value is hidden, the row gets an empty string instead and the label is not
            // used.
            String refVal = getString(R.string.one_tan_reference_value);
            int numDocs = data.getNumDocs();
            TanInfo info;

            if(!data.isShowReferenceValue()){
                info = new TanInfo("", data.getIdentificationURL(), data.getValidTo(), numDocs);
            }else{
                refVal += " ";
                refVal += AccessibilityUtil.formatReferenceValue(data.getReferenceValue());
                info = new TanInfo(refVal, data.getIdentificationURL(), data.getValidTo(), numDocs);
            }
            tanList.add(info);
        }

        TanInfoArrayAdapter arrayAdapter = new TanInfoArrayAdapter(context, R.id.tan_list_list, tanList, this, fragmentActivity);
        listView.setAdapter(arrayAdapter);
        return rootView;
    }

    AdapterView.OnItemClickListener createListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LOGGER.debug("Click on Pos " + position + " id " + id);

                // position is the adapter row, which equals the index into tanData because the
                // rows were built from it in the same order.
                TANData data = tanData.get(position);
                //When a list item is clicked, all timers must be cancelled to prevent the timeOver method to be called
                if (listView != null && listView.getAdapter() != null) {
                    ((TanInfoArrayAdapter) listView.getAdapter()).cancelAllTimer();
                }
                SLCommand.handleSL1Tan(fragmentActivity, sessionId, data);
            }
        };
    }


    @Override
    public void timeOver() {
        // Cancelling first stops the other row timers from calling timeOver again while the
        // fragment is being replaced.
        if (listView != null && listView.getAdapter() != null) {
            ((TanInfoArrayAdapter) listView.getAdapter()).cancelAllTimer();
        }

        // Remove expired TANs from the list
        List<TANData> newTanData = new ArrayList<>();
        // Keeps only TANs with a positive remaining validity, so a TAN at exactly zero seconds
        // counts as expired and is dropped.
        for(TANData data : this.tanData) {
            if(DateUtil.getValidityInSeconds(data.getValidTo()) > 0) {
                newTanData.add(data);
            }
        }
        this.tanData = newTanData;

        FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
    }

    @Override
    public boolean canChangeOnPushReceived() {
        // Answers true on every call, with no condition.
        return true;
    }

    /**
     * Has to be called before the view is created. The list reference is stored as given.
     */
    public void init(String sessionId, List<TANData> tanData) {
        this.sessionId = sessionId;
        this.tanData = tanData;
    }

}
