/*
 * Tells the user that the reset code was sent, using one of two text sets chosen by the activity's
 * electronic delivery flag. The electronic set fills the ed_sent strings, hides txt7 and txt8, and
 * keeps the highlight box. The other set fills the post_sent strings, puts the tracking link into
 * the ##link## placeholder, and hides txt9 and the highlight box. The link comes through
 * setTrackingLink, which ResetPwdPostFinishSig calls before the view exists and which also updates
 * a view that is already shown.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdPostTanSent extends DefaultFragment {
    private final static Logger LOGGER = LoggerFactory.getLogger(ResetPwdPostTanSent.class);

    private View rootView;

    /**
     * Starts empty, so when setTrackingLink is never called the placeholder is replaced by
     * nothing.
     */
    private String m_TrackingLink = "";

    public ResetPwdPostTanSent() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.oegv_pwd_reset_title);

        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_post_tan_sent, container, false);

        // The flag is read only at view creation, so a later change on the activity does not
        // redraw these texts.
        boolean electronicDelivery = ((PwdResetActivity) fragmentActivity).getElectronicDelivery();
        if (electronicDelivery) {

            TextView textView = rootView.findViewById(R.id.pwd_reset_txt);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt1)));
            }

            textView = rootView.findViewById(R.id.pwd_reset_txt6);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt2)));
            }

            textView = rootView.findViewById(R.id.pwd_reset_txt7);
            if (textView != null) {
                // The text is cleared and the view set to GONE, so it shows nothing and takes no
                // room in the layout.
                textView.setText("");
                textView.setVisibility(View.GONE);
            }
            textView = rootView.findViewById(R.id.pwd_reset_txt8);
            if (textView != null) {
                textView.setText("");
                textView.setVisibility(View.GONE);
            }

            textView = rootView.findViewById(R.id.pwd_reset_title_post_tan);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_title)));
            }

            textView = rootView.findViewById(R.id.pwd_reset_txt9);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt3)));
            }

        } else {
            TextView textView = rootView.findViewById(R.id.pwd_reset_txt);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt1)));
            }

            textView = rootView.findViewById(R.id.pwd_reset_txt6);
            if (textView != null) {
                // the tracking link is usually set before the view exists
                String text = getString(R.string.oegv_pwd_reset_post_sent_txt2);
                // When the link is null, the ##link## placeholder is left in the text as written
                // instead of being replaced.
                if (m_TrackingLink != null) {
                    text = text.replace("##link##", m_TrackingLink);
                }
                textView.setText(Html.fromHtml(text));
            }

            textView = rootView.findViewById(R.id.pwd_reset_txt7);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt3)));
            }

            textView = rootView.findViewById(R.id.pwd_reset_txt8);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt4)));
            }

            textView = rootView.findViewById(R.id.pwd_reset_title_post_tan);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_title)));
            }

            textView = rootView.findViewById(R.id.pwd_reset_txt9);
            if (textView != null) {
                textView.setText("");
                textView.setVisibility(View.GONE);
            }

            // The highlight box is hidden only in the non-electronic case; the electronic case
            // leaves it as laid out.
            View layout = rootView.findViewById(R.id.highlightBox);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }

        // The ok button is connected in both cases, after the text set has been chosen.
        Button button = rootView.findViewById(R.id.pwd_ok);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }

        return rootView;
    }

    public void setTrackingLink(String trackingLink) {
        m_TrackingLink = trackingLink;

        // A shown view is updated at once; before onCreateView only the field is stored. This
        // update always uses the post_sent text, whatever the delivery flag.
        if (rootView != null) {
            TextView textView = rootView.findViewById(R.id.pwd_reset_txt6);
            if (textView != null) {
                textView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt2).replaceAll("##link##", m_TrackingLink)));
            }
        }
    }

    private void next() {
        fragmentActivity.handleError(ResultCode.OK);
    }

    /**
     * Cancel and the ok button both end the flow with handleError(ResultCode.OK).
     */
    @Override
    public boolean handleCancel() {
        fragmentActivity.handleError(ResultCode.OK);
        return true;
    }
}
