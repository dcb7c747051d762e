package at.lanrotia.tanapp.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.FragmentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the licence of this application and its libraries.
 */
public class HelpAboutApp extends DefaultFragment {

    /**
     * Constant for the text of a licence.
     */
    private static final String ITEM_TEXT = "itemText";

    /**
     * Constant for the title of a licence.
     */
    private static final String ITEM_TITLE = "itemTitle";

    /**
     * Map keys of the list items shown in the list.
     */
    private static final String[] from = {ITEM_TITLE, ITEM_TEXT};

    /**
     * Views to wich the resources are assigned.
     */
    private static final int[] to = {R.id.username, R.id.usertext};

    /**
     * This method is automatically called when the {@link HelpAboutApp} is created.
     *
     * @param savedInstanceState Bundle containing data from a previous save state of this GUI, may be null
     * @return the corresponding GUI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity != null)
            title = activity.getString(R.string.a_trust_handy_signatur);

        View v = inflater.inflate(R.layout.fragment_help_licence, container, false);
        ListView listView = (ListView) v.findViewById(R.id.help_licence_list);

        if (listView != null) {
            List<Map<String, String>> listData = getLicenceData();
            ListAdapter adapter = new SimpleAdapter(context, listData, R.layout.help_licence_item, from, to);
            listView.setAdapter(adapter);
            // Each list row is an entry of licenceTitle2 paired with licenceDescription2 at the
            // same index.
            for (int i = 0, isize = listView.getAdapter().getCount(); i < isize; i++) {
                Object item = listView.getAdapter().getItem(i);
            }
            listView.setOnItemClickListener(this::listViewClick);
        }

        TextView aboutText = (TextView) v.findViewById(R.id.about_version);
        // The app version shown is this fixed string, not read from the package.
        String versionName = "5.1.2.0";
        if (aboutText != null)
            aboutText.setText(String.format(getString(R.string.versionWithPlaceholder), versionName));

        TextView aboutText2 = (TextView) v.findViewById(R.id.about_version2);
        if (aboutText2 != null) {
            String libVersionName = MobSigLibraryInfo.getVersionName();
            aboutText2.setText(String.format(getString(R.string.libversion), libVersionName));
        }

        return v;
    }

    /**
     * Starts the given fragment.
     *
     * @param parent the parent list
     * @param view the view in the parent
     * @param position the position of the item
     * @param id the id of the item
     */
    private void listViewClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row position is used as the licence index, so it only matches while the list
        // order matches the licenceTitle2 array.
        DefaultFragment licence = HelpAboutLicence.newInstance(position);
        FragmentUtil.switchFragmentWithBack(fragmentActivity, licence);
    }

    /**
     * Returns the {@link ArrayList} of all data about the licences (titles and descriptions).
     *
     * @return the list of data about the licence
     */
    private List<Map<String, String>> getLicenceData() {
        // Reads licenceDescription2 at the same index as licenceTitle2, so the description array
        // must be at least as long or this throws.
        ArrayList<Map<String, String>> returnArray = new ArrayList<>(10);
        Resources resources = getResources();
        String[] licenceHead = resources.getStringArray(R.array.licenceTitle2);
        String[] licenceDescription = resources.getStringArray(R.array.licenceDescription2);

        for (int i = 0; i < licenceHead.length; i++) {
            Map<String, String> item = new HashMap<>(2);
            item.put(ITEM_TITLE, licenceHead[i]);
            item.put(ITEM_TEXT, licenceDescription[i]);
            returnArray.add(item);
        }
        return returnArray;
    }

    /**
     * Allows the change of the fragment when push is received.
     *
     * @return true
     */
    @Override
    public boolean canChangeOnPushReceived() {
        return true;
    }
}
