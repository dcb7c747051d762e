/*
 * Presents the eID signature contract for acceptance and sends the acceptance to the server.
 * onCreateView first marks the app as not activated and sets the eID flag, then requires the
 * caller to have set eidStatusData. Without it, the activity gets GENERAL_ERROR and no view is
 * created. The two theme variants build the same screen from different layouts and strings: four
 * document rows open contract URLs from eidStatusData in ViewData, and two checkboxes gate the
 * next button. eidAcceptContract checks both boxes, disables the button and starts
 * AcceptContractTask. Its contractAccepted callback moves on to EIDGetStatusFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.AcceptContractTask;
import at.lanrotia.mobsig.library.task.AcceptContractTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDContractFragment extends DefaultFragment
implements AcceptContractTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDContractFragment.class);

    /**
     * Public so the creating code can assign it before the fragment is shown. onCreateView stops
     * when it is still null, and each document row reads its URL from it at click time.
     */
    public EidStatusData eidStatusData = null;

    /**
     * Set by whichever of onCreateOegv and onCreateLanroTia runs, then returned by onCreateView.
     */
    private View rootView;

    /**
     * Both boxes must be checked before eidAcceptContract sends anything. cb1 is tested first, so
     * its message is the one shown when both are unchecked.
     */
    private CheckBox cb1 = null;
    private CheckBox cb2 = null;

    /**
     * The next button. It is disabled once the acceptance is sent, and nothing in this class
     * enables it again.
     */
    private Button button = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.e_id_registrierung);

        // These writes and updateActivationState run before the null check. Even the error path
        // therefore leaves the app marked not activated, with the eID flag set.
        PreferenceData.setActivated(context, false);
        PreferenceData.setEidFlag(context, true);

        fragmentActivity.updateActivationState();


        if (null == eidStatusData) {
            LOGGER.error("showContractView but no eidStatusData");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            // No view is created in this case, and handling the error is left to the activity.
            return null;
        }

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            onCreateOegv(inflater, container);
        } else {
            onCreateLanroTia(inflater, container);
        }

        return rootView;
    }

    /**
     * Builds the non-Oegv screen. It differs from onCreateOegv only in the layout and string
     * resources it uses.
     */
    private void onCreateLanroTia(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_contract, container, false);

        // tv and ll are reused for each of the four document rows. Each row pairs a label built
        // from HTML resource text with a clickable layout that opens one document.
        TextView tv = null;
        LinearLayout ll = null;

        tv = (TextView) rootView.findViewById(R.id.textViewAgbLink);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.lanrotia_eid_sigcontract)));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llSignaturvertrag);
        if (null != ll) {
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The URL is read from eidStatusData when the row is tapped, not when the
                    // listener is built. The file name becomes the viewer title.
                    EIDContractFragment.this.showContract(eidStatusData.getSigContractUrl(), "Signaturvertrag.pdf");
                }
            });
        }

        tv = (TextView) rootView.findViewById(R.id.tvAGB);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.lanrotia_eid_agb)));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llAGB);
        if (null != ll) {
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EIDContractFragment.this.showContract(eidStatusData.getAgbUrl(), "AGB.pdf");
                }
            });
        }

        tv = (TextView) rootView.findViewById(R.id.tvDatenschutzmitteilung);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.lanrotia_eid_privacypolicy)));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llDatenschutzmitteilung);
        if (null != ll) {
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EIDContractFragment.this.showContract(eidStatusData.getPrivacyPolicyUrl(), "Datenschutzmitteilung.pdf");
                }
            });
        }

        tv = (TextView) rootView.findViewById(R.id.tvUnterrichtung);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.lanrotia_eid_eidasinfo)));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llUnterrichtung);
        if (null != ll) {
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EIDContractFragment.this.showContract(eidStatusData.getEIDASInfoUrl(), "Unterrichtung.pdf");
                }
            });
        }

        cb1 = (CheckBox) rootView.findViewById(R.id.checkBox1);
        if (null != tv) {
            cb1.setText(Html.fromHtml(getString(R.string.lanrotia_eid_accept_contract_cb1)));
        }

        cb2 = (CheckBox) rootView.findViewById(R.id.checkBox2);
        if (null != tv) {
            cb2.setText(Html.fromHtml(getString(R.string.lanrotia_eid_accept_contract_cb2)));
        }

        // If the layout has no buttonNext, no listener is set and eidAcceptContract cannot be
        // reached from this screen.
        button = (Button) rootView.findViewById(R.id.buttonNext);

        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eidAcceptContract();
                }
            });
        }
    }

    /**
     * Builds the Oegv screen with the same rows, checkboxes and button as onCreateLanroTia, using
     * the oegv_ layout and strings.
     */
    private void onCreateOegv(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_oegv_eid_contract, container, false);

        TextView tv = null;
        LinearLayout ll = null;

        tv = (TextView) rootView.findViewById(R.id.textViewAgbLink);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_eid_sigcontract)));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llSignaturvertrag);
        if (null != ll) {
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EIDContractFragment.this.showContract(eidStatusData.getSigContractUrl(), "Signaturvertrag.pdf");
                }
            });
        }

        tv = (TextView) rootView.findViewById(R.id.tvAGB);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_eid_agb)));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llAGB);
        if (null != ll) {
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EIDContractFragment.this.showContract(eidStatusData.getAgbUrl(), "AGB.pdf");
                }
            });
        }

        tv = (TextView) rootView.findViewById(R.id.tvDatenschutzmitteilung);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_eid_privacypolicy)));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llDatenschutzmitteilung);
        if (null != ll) {
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EIDContractFragment.this.showContract(eidStatusData.getPrivacyPolicyUrl(), "Datenschutzmitteilung.pdf");
                }
            });
        }

        tv = (TextView) rootView.findViewById(R.id.tvUnterrichtung);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_eid_eidasinfo)));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llUnterrichtung);
        if (null != ll) {
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EIDContractFragment.this.showContract(eidStatusData.getEIDASInfoUrl(), "Unterrichtung.pdf");
                }
            });
        }

        // Same guard as in onCreateLanroTia: it checks tv, not the checkbox.
        cb1 = (CheckBox) rootView.findViewById(R.id.checkBox1);
        if (null != tv) {
            cb1.setText(Html.fromHtml(getString(R.string.oegv_eid_accept_contract_cb1)));
        }

        cb2 = (CheckBox) rootView.findViewById(R.id.checkBox2);
        if (null != tv) {
            cb2.setText(Html.fromHtml(getString(R.string.oegv_eid_accept_contract_cb2)));
        }

        button = (Button) rootView.findViewById(R.id.buttonNext);

        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eidAcceptContract();
                }
            });
        }

    }

    /**
     * Single place where the acceptance flow disables the next button.
     */
    private void disableButtons() {
        ViewUtils.disable(button);
    }

    /**
     * Checks cb1 and then cb2. For the first unchecked box it shows one non-cancelable dialog with
     * that box's message and returns. Only when both are checked is the button disabled and the
     * task started. Example: cb1 checked and cb2 unchecked shows errmsg_2, and nothing is sent.
     */
    public void eidAcceptContract() {

        if (!cb1.isChecked()) {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            if (ThemeUtil.isOegv(context)) {
                builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
                builder.setMessage(getString(R.string.oegv_eid_accept_contract_errmsg_1));
            } else {
                builder.setTitle(getString(R.string.lanrotia_eid_accept_contract_title));
                builder.setMessage(getString(R.string.lanrotia_eid_accept_contract_errmsg_1));
            }
            builder.setPositiveButton(R.string.button_ok, null);
            // Exceptions from show are swallowed. The method returns either way, so an unchecked
            // box never leads to a request.
            try {
                builder.show();
            } catch (Exception ignore) {
            }

            return;
        }

        if (!cb2.isChecked()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            if (ThemeUtil.isOegv(context)) {
                builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
                builder.setMessage(getString(R.string.oegv_eid_accept_contract_errmsg_2));
            } else {
                builder.setTitle(getString(R.string.lanrotia_eid_accept_contract_title));
                builder.setMessage(getString(R.string.lanrotia_eid_accept_contract_errmsg_2));
            }
            builder.setPositiveButton(R.string.button_ok, null);
            try {
                builder.show();
            } catch (Exception ignore) {
            }

            return;
        }

        // Disabled before the task starts. The button stays disabled while the request runs and
        // after contractAccepted replaces the screen.
        disableButtons();


        PreferenceData.getAppToken(context);

        // Send the contract acceptance to the server
        AcceptContractTask acceptContractTask = new AcceptContractTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        acceptContractTask.execute();
    }

    /**
     * Opens ViewData for one document. The URL goes under WebDataUrl, with no preview text, the
     * external button shown, and the given file name (for example "AGB.pdf") as title. The Oegv
     * theme also sets EidContractDesign.
     */
    public void showContract(String url, String name) {
        LOGGER.debug("showContract " + url);
        Intent intent = new Intent(fragmentActivity, ViewData.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("WebDataUrl", url);
        intent.putExtra("ShowPreviewText", false);
        intent.putExtra("ShowExternButton", true);
        if (ThemeUtil.isOegv(context)) {
            intent.putExtra("EidContractDesign", true);
        }
        intent.putExtra("title", name);
        startActivity(intent);

    }



    /**
     * Callback from AcceptContractTask. A response without OK status reports
     * CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED to the activity. After that check, both cases
     * replace this screen with a new EIDGetStatusFragment.
     */
    @Override
    public void contractAccepted(BasicResponse response) {
        if (false == response.hasStatusOk()) {
            fragmentActivity.handleError(ResultCode.CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED);
        }

        FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
    }
}
