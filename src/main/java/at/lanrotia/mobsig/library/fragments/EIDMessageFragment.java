/*
 * Shows a one-screen message with a title, one or two HTML-formatted lines and a button, all read
 * from the fragment arguments. The static showMessage methods pack these values into a Bundle and
 * swap this fragment in. onCreateView unpacks them, picks the oegv or lanrotia layout and title,
 * and wires the button. On click, the oegv theme passes the stored resultCode to the activity's
 * handleError, while the other theme moves on to EIDGetStatusFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDMessageFragment extends DefaultFragment
{

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDMessageFragment.class);

    private View rootView;
    private String viewtitle = null;
    private String line1 = null;
    private String line2 = null;
    private String buttontxt = null;
    /**
     * Stays -1 when there are no arguments or no "resultCode" entry, and is read only on the oegv
     * button path.
     */
    private int resultCode = -1;

    public EIDMessageFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        Bundle arguments = getArguments();
        // Without arguments the four strings stay null and resultCode keeps its default.
        if (arguments != null) {
            viewtitle = arguments.getString("viewtitle");
            line1 = arguments.getString("line1");
            line2 = arguments.getString("line2");
            buttontxt = arguments.getString("buttontxt");
            resultCode = arguments.getInt("resultCode", -1);
        }

        // The message text is logged only outside the oegv theme.
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("Show message '" + line1 + "' and '" + line2 + "'");
        }

        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_eid_message, container, false);
            fragmentActivity.disableBackIcon();

        } else {
            title = getActivity().getString(R.string.lanrotia_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_message, container, false);
        }


        TextView tvTitle = (TextView) rootView.findViewById(R.id.eid_message_title);
        // A null viewtitle falls back to the theme title set above.
        if (viewtitle != null)
            tvTitle.setText(viewtitle);
        else
            tvTitle.setText(title);

        TextView tvMessage1 = (TextView) rootView.findViewById(R.id.eid_message);
        tvMessage1.setText(Html.fromHtml(line1));

        TextView tvMessage2 = (TextView) rootView.findViewById(R.id.eid_message2);
        // Without a second line the view is removed so it takes no space. If main_layout is
        // missing or is not a LinearLayout, the lookup, cast or call throws, and the view is only
        // emptied instead.
        if (line2 != null)
            tvMessage2.setText(Html.fromHtml(line2));
        else {
            try {
                LinearLayout mainlayout = (LinearLayout) rootView.findViewById(R.id.main_layout);
                mainlayout.removeView(tvMessage2);
            } catch (Exception ex) {
                tvMessage2.setText("");
            }
        }

        Button buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
        // When the layout has no buttonNext, neither its text nor its click handling is set.
        if (buttonNext != null) {
            buttonNext.setText(buttontxt);
        }

        if (buttonNext != null) {
            buttonNext.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buttonClick();
                        }
                    }
            );
        }

        return rootView;
    }

    private void buttonClick() {
        // Under the oegv theme the resultCode passed in (default -1) goes straight to handleError;
        // otherwise the flow continues with a status check.
        if (ThemeUtil.isOegv(context)) {
            fragmentActivity.handleError(resultCode);

        } else {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        }
    }

    /**
     * Single-message shortcut that passes resultCode -1, a theme-specific title and button text,
     * and a null line2, so the second text view is dropped.
     */
    public static void showMessage(BaseAppCompatActivity fragmentActivity, String message) {

        if (ThemeUtil.isOegv(fragmentActivity.getApplicationContext()))
            EIDMessageFragment.showMessage(fragmentActivity, -1, fragmentActivity.getString(R.string.oegv_eid_reg_title), message, null, fragmentActivity.getString(R.string.register_3_oegv_button));
        else
            EIDMessageFragment.showMessage(fragmentActivity, -1, fragmentActivity.getString(R.string.lanrotia_eid_reg_title), message, null, fragmentActivity.getString(R.string.register_3_lanrotia_button));
    }

    /**
     * The values go into the new instance's arguments, which onCreateView reads, so a fragment
     * recreated by the system restores them.
     */
    public static void showMessage(BaseAppCompatActivity fragmentActivity, int resultCode, String viewtitle, String line1, String line2, String buttontxt) {
        EIDMessageFragment fragment = new EIDMessageFragment();
        Bundle args = new Bundle();
        args.putString("viewtitle", viewtitle);
        args.putString("line1", line1);
        args.putString("line2", line2);
        args.putString("buttontxt", buttontxt);
        args.putInt("resultCode", resultCode);
        fragment.setArguments(args);
        FragmentUtil.replaceFragment(fragmentActivity, fragment);
    }

}
