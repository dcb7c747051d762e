/*
 * Shows a consent screen for the upgrade with two checkboxes, a Next button and three link rows,
 * and takes only the TermsOfUse value from its XML command. Next requires the second checkbox to
 * be checked; otherwise a dialog explains this. When it is checked, a progress bar is shown and
 * SubmitEidUpgradeConfirmationNewTask sends the session id. Its answer in pollingIdReceived either
 * replaces this screen with an SL2PollingFragment or reports the error. The link rows open the
 * ViewData activity through showContract. A helpTextId of 5 switches the intro text, the pilot
 * label and the pilot link target.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidUpgradeConfirmationNewTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDUpgradeConfirmationFragmentNew extends DefaultFragment implements SL2PollingIdListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDUpgradeConfirmationFragmentNew.class);

    /**
     * Must be assigned by the caller before Next is pressed; unlike the older confirmation
     * fragment, this one never parses it from the command.
     */
    public String SessionId = null;
    /**
     * Only its first TermsOfUse element is read, and only in onCreateView.
     */
    private String command = null;

    private CheckBox c1 = null;
    private CheckBox c2 = null;

    /**
     * Passed as the page address to ViewData when the terms row is tapped; it stays null when no
     * command was set.
     */
    private String TermsOfUse = null;

    /**
     * Disabled while a request is pending so repeated taps cannot start several submissions, and
     * re-enabled when the dialog appears or when a result arrives.
     */
    private Button buttonNext = null;
    /**
     * Hidden when the view is created, shown on submit, and hidden again only when the server
     * returns an error message.
     */
    private ProgressBar progressBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        View rootView = null;

        title = getActivity().getString(R.string.eid_ugpgrade_dialog_title);
        rootView = inflater.inflate(R.layout.fragment_oegv_eid_upgrade_confirmation_new, container, false);
        fragmentActivity.disableBackIcon();

        if (command != null) {
            this.TermsOfUse = XMLUtil.parseValue(command, "TermsOfUse", 0);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar5);

        c1 = (CheckBox) rootView.findViewById(R.id.upgrade_question1);
        c2 = (CheckBox) rootView.findViewById(R.id.upgrade_question2);
        buttonNext = (Button) rootView.findViewById(R.id.upgrade_ok);

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okButtonPressed();
                }
            });
        }

        TextView t = (TextView) rootView.findViewById(R.id.textViewWhatIsPilot);
        if (t != null) {
            // Html.fromHtml with a u tag underlines the label so the row reads as a link.
            t.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_WhatIsPilot) + "</u>"));
        }
        t = (TextView) rootView.findViewById(R.id.textViewAgbLink);
        if (t != null) {
            t.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_AGB_Link) + "</u>"));
        }

        // In helpTextId mode 5 the intro text and pilot label differ, and the pilot row opens a
        // different page.
        if (5 == fragmentActivity.helpTextId) {
            t = (TextView) rootView.findViewById(R.id.upgrade_text);
            if (t != null) {
                t.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_htid5)));
            }

            t = (TextView) rootView.findViewById(R.id.textViewWhatIsPilot);
            if (t != null) {
                t.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_WhatIsPilot_htid5_nb) + "</u>"));
            }
        }

        t = (TextView) rootView.findViewById(R.id.textDatenverarbeitung);
        if (t != null) {
            t.setText(Html.fromHtml("<u>" + getString(R.string.informationen_zur_datenverarbeitung) + "</u>"));
        }

        // This runs after the helpTextId 5 branch and sets the default upgrade_text only outside
        // that mode, so the htid5 intro text set above remains visible.
        t = (TextView) rootView.findViewById(R.id.upgrade_text);
        // This check keeps the default intro from overwriting the mode 5 text set further up.
        if (t != null && 5 != fragmentActivity.helpTextId) {
            t.setText(Html.fromHtml(getString(R.string.oegv_upgrade_text_tagX)));
        }

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.llShowAgb);
        if (ll != null) {
            ll.setOnClickListener(clickedView -> {
                // The terms open with the external button shown, and links inside them stay in the
                // viewer.
                showContract(TermsOfUse, getString(R.string.oegv_upgrade_AGB_Link), true, false);
            });
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llShowWhatIsPilot);
        if (ll != null) {
            ll.setOnClickListener(clickedView -> {
                // The pilot page gets both the external button and external link handling, and its
                // target depends on helpTextId.
                showContract(5 == fragmentActivity.helpTextId ? "https://oe.gv.at/u/id-austria-basis" : "https://oe.gv.at/u/id-austria", getString(R.string.oegv_upgrade_WhatIsPilot), true, true);
            });
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llDatenverarbeitung);
        if (ll != null) {
            ll.setOnClickListener(clickedView -> {
                // A bundled asset page, shown without the external button and with links kept
                // inside the viewer.
                showContract("file:///android_asset/Datenverarbeitung.html",getString(R.string.informationen_zur_datenverarbeitung), false, false);
            });
        }

        return rootView;
    }

    /**
     * Packs the arguments into Intent extras that ViewData reads by key; the EidContractDesign
     * extra is added only under the ThemeUtil.isOegv theme.
     */
    public void showContract(String url, String title, boolean ShowExternButton, boolean openLinksExternal) {
        LOGGER.debug("showContract " + url);
        // open new Activity to show URL
        Intent i = new Intent(fragmentActivity, ViewData.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        i.putExtra("WebDataUrl", url);
        i.putExtra("ShowPreviewText", false);
        i.putExtra("ShowExternButton", ShowExternButton);
        i.putExtra("OpenLinksExternal", openLinksExternal);

        if (ThemeUtil.isOegv(context)) {
            i.putExtra("EidContractDesign", true);
        }

        i.putExtra("title", title);

        startActivity(i);
    }

    public void okButtonPressed() {
        // The button is disabled first; the dialog path re-enables it at once, and the submit path
        // re-enables it in pollingIdReceived.
        ViewUtils.disable(buttonNext);

        // Only c2 is required; the state of c1 is never read, so it does not block or change the
        // submission.
        if (!c2.isChecked()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            builder.setMessage(getString(R.string.oegv_upgrade_err_1));
            builder.setPositiveButton(R.string.button_ok, null);
            // A failure to show the dialog is swallowed, and the button is still re-enabled so the
            // user can retry.
            try {
                builder.show();
            } catch (Exception e) {
                // ignorieren
            }
            ViewUtils.enable(buttonNext);
            return;
        }

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        new SubmitEidUpgradeConfirmationNewTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId).execute();
    }

    @Override
    public void pollingIdReceived(SL2IdResponse response) {
        LOGGER.debug("pollingIdReceived");
        // Re-enabled for every outcome, so a failed submission can be retried from this screen.
        ViewUtils.enable(buttonNext);

        if (response.wasSuccessful()) {
            SL2PollingFragment sl2PollingFragment = new SL2PollingFragment();
            sl2PollingFragment.PollingId = response.getPollingId();
            sl2PollingFragment.SessionId = SessionId;
            FragmentUtil.replaceFragment(fragmentActivity, sl2PollingFragment);

        } else {
            // error message is expected here
            if (response.getStatus() == Status.NETWORK_ERROR) {
                fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
            } else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
                NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
                // The progress bar is hidden on the UI thread only in this branch; the network and
                // status branches leave it as it is.
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                LOGGER.error("pollingIdReceived erroneous");
                fragmentActivity.handleError(response.getStatus(), true);
            }
        }
    }
    public void setCommand(String command) {
        this.command = command;
    }
}
