/*
 * Shows the first of two screens, using only the Oegv layout, and passes a session id and command
 * on to EIDFullMigrationFragmentStep2. The caller sets SessionId, and the command through
 * setCommand, before the view is created. onCreateView parses the TermsOfUse value from the
 * command for the terms row, wires three info rows to open ViewData, and picks the intro text from
 * fragmentActivity.helpTextId. okButtonPressed requires the second checkbox, then builds step 2
 * and shows it.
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
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDFullMigrationFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDFullMigrationFragment.class);

    /**
     * Public so the caller can set it. okButtonPressed copies it unchanged into step 2.
     */
    public String SessionId = null;

    /**
     * Raw command text from setCommand. It is parsed only in onCreateView and forwarded to step 2
     * as given.
     */
    private String command = null;

    private CheckBox c1 = null;
    private CheckBox c2 = null;
    /**
     * Stays null when no command was set, in which case the terms row opens ViewData with a null
     * URL.
     */
    private String TermsOfUse = null;
    private String TermsOfUseEn = null;

    private Button buttonNext = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        title =  getActivity().getString(R.string.eid_full_migration_dialog_title);

        View rootView = inflater.inflate(R.layout.fragment_oegv_eid_full_migration, container, false);

        fragmentActivity.disableBackIcon();

        if (null != command) {
            TermsOfUse = XMLUtil.parseValue(command, "TermsOfUse", 0);
            TermsOfUseEn = XMLUtil.parseValue(command, "TermsOfUseEn", 1);
        }

        c1 = (CheckBox) rootView.findViewById(R.id.upgrade_question1);
        c2 = (CheckBox) rootView.findViewById(R.id.upgrade_question2);

        buttonNext = (Button) rootView.findViewById(R.id.upgrade_ok);

        if (null != buttonNext) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okButtonPressed();
                }
            });
        }

        TextView t = null;

        t = (TextView)rootView.findViewById(R.id.textViewWhatIsPilot);
        if (null != t) {
            t.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_WhatIsPilot) + "</u>"));
        }

        t = (TextView)rootView.findViewById(R.id.textViewAgbLink);
        if (null != t) {
            t.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_AGB_Link) + "</u>"));
        }

        // helpTextId 5 selects the htid5 text and relabels upgrade_later as cancel. Any other
        // value shows the tagX text and keeps that button's label from the layout.
        if (5 == fragmentActivity.helpTextId) {
            t = (TextView)rootView.findViewById(R.id.upgrade_text);
            if (null != t) {
                t.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_htid5)));
            }

            Button b = (Button) rootView.findViewById(R.id.upgrade_later);
            if (null != b) {
                b.setText(R.string.button_cancel);
            }
        } else {
            t = (TextView)rootView.findViewById(R.id.upgrade_text);
            if (null != t) {
                t.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_tagX)));
            }
        }

        t = (TextView)rootView.findViewById(R.id.textDatenverarbeitung);
        if (null != t) {
            t.setText(Html.fromHtml("<u>" + getString(R.string.informationen_zur_datenverarbeitung) + "</u>"));
        }

        LinearLayout ll = null;

        ll = (LinearLayout) rootView.findViewById(R.id.llShowAgb);
        if (null != ll) {
            // The terms URL comes from the parsed command. The viewer shows its external button,
            // but links inside the page are not opened externally.
            ll.setOnClickListener(v -> showContract(TermsOfUse, getString(R.string.oegv_upgrade_AGB_Link), true, false));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llShowWhatIsPilot);
        if (null != ll) {
            // For this row both flags are true, so the viewer shows the external button and opens
            // links externally.
            ll.setOnClickListener(v -> showContract("https://oe.gv.at/u/id-austria", getString(R.string.oegv_upgrade_WhatIsPilot), true, true));
        }

        ll = (LinearLayout) rootView.findViewById(R.id.llDatenverarbeitung);
        if (null != ll) {
            // A page bundled in the app's assets, shown without the external button or external
            // links.
            ll.setOnClickListener(v -> showContract("file:///android_asset/Datenverarbeitung.html", getString(R.string.informationen_zur_datenverarbeitung), false, false));
        }

        return rootView;
    }

    /**
     * Same extras as EIDContractFragment.showContract, except that the caller chooses
     * ShowExternButton and OpenLinksExternal.
     */
    public void showContract(String url, String name, boolean showExternButton, boolean openLinksExternal) {
        LOGGER.debug("showContract " + url);
        Intent intent = new Intent(fragmentActivity, ViewData.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("WebDataUrl", url);
        intent.putExtra("ShowPreviewText", false);
        intent.putExtra("ShowExternButton", showExternButton);
        intent.putExtra("OpenLinksExternal", openLinksExternal);
        if (ThemeUtil.isOegv(context)) {
            intent.putExtra("EidContractDesign", true);
        }
        intent.putExtra("title", name);
        startActivity(intent);

    }




    /**
     * Disables the button first and re-enables it only when the check fails, so a successful press
     * leaves it disabled while step 2 replaces the screen. Only c2 gates the next step here.
     */
    public void okButtonPressed() {

        ViewUtils.disable(buttonNext);

        if (!c2.isChecked()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            builder.setMessage(getString(R.string.oegv_upgrade_err_1));
            builder.setPositiveButton(R.string.button_ok, null);
            try {
                builder.show();
            } catch (Exception ignore) {
            }

            ViewUtils.enable(buttonNext);
            return;
        }

        // Passed as an instance rather than a class, so the SessionId and command set on it reach
        // the new fragment.
        EIDFullMigrationFragmentStep2 step2 = new EIDFullMigrationFragmentStep2();
        step2.SessionId = SessionId;
        step2.setCommand(command);
        FragmentUtil.replaceFragment(fragmentActivity, step2);

    }

    /**
     * Must be called before the view is created, since onCreateView is the only place the command
     * is parsed.
     */
    public void setCommand(String command) {
        this.command = command;
    }


}
