/*
 * Shows a confirmation screen whose title, question, button labels, up to three checkbox labels
 * and session id are parsed from an XML command string, which must be set before the view is
 * created. The OK button sends acceptance plus the states of the visible checkboxes, and the deny
 * button sends a refusal, both through SubmitEidConfirmationTask with this fragment as listener.
 * The task's answer arrives in pollingIdReceived. On success this screen is replaced by an
 * SL2PollingFragment carrying the polling id and the session id; otherwise the failure is routed
 * to the activity or shown to the user.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidConfirmationTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDUpgradeConfirmationFragment extends DefaultFragment implements SL2PollingIdListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDUpgradeConfirmationFragment.class);

    public String PollingId = null;
    /**
     * Filled from the command's SessionId element in onCreateView, then passed to the submit task
     * and to the polling fragment; it stays null when no command was set.
     */
    public String SessionId = null;

    /**
     * XML text that drives the whole screen; setCommand or a direct assignment must happen before
     * onCreateView, because the command is only read there.
     */
    public String command = null;
    /**
     * The checkboxes are kept as fields so okButtonPressed can read their visibility and checked
     * state after onCreateView has returned.
     */
    private CheckBox c1 = null;
    private CheckBox c2 = null;
    private CheckBox c3 = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        View rootView = null;

        title = getActivity().getString(R.string.e_id_registrierung);

        // The layout depends on the theme, and only the ThemeUtil.isOegv variant also disables the
        // back icon.
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_eid_upgrade_confirmation, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_upgrade_confirmation, container, false);
        }

        // Without a command the layout keeps its own texts, no click listeners are set and
        // SessionId stays null, so the buttons do nothing.
        if (command != null) {
            String title = XMLUtil.parseFirstValue(command, "Title");
            String question = XMLUtil.parseFirstValue(command, "Question");
            String yesBtn = XMLUtil.parseFirstValue(command, "YesBtn");
            String noBtn = XMLUtil.parseFirstValue(command, "NoBtn");
            String mustAcceptAllCheckboxes = XMLUtil.parseFirstValue(command, "MustAcceptAllCheckboxes");
            // parseValue picks the n-th Checkbox element by zero-based index; a command with two
            // Checkbox elements fills c1 and c2, and a third label that comes back null or empty
            // hides c3.
            String checkbox1 = XMLUtil.parseValue(command, "Checkbox", 0);
            String checkbox2 = XMLUtil.parseValue(command, "Checkbox", 1);
            String checkbox3 = XMLUtil.parseValue(command, "Checkbox", 2);
            SessionId = XMLUtil.parseFirstValue(command, "SessionId");

            TextView upgradeTitle = (TextView) rootView.findViewById(R.id.upgrade_title);
            TextView upgradeText = (TextView) rootView.findViewById(R.id.upgrade_text);
            Button upgradeOk = (Button) rootView.findViewById(R.id.upgrade_ok);
            Button upgradeDeny = (Button) rootView.findViewById(R.id.upgrade_deny);
            c1 = (CheckBox) rootView.findViewById(R.id.upgrade_question1);
            c2 = (CheckBox) rootView.findViewById(R.id.upgrade_question2);
            c3 = (CheckBox) rootView.findViewById(R.id.upgrade_question3);

            // Each view is looked up by id in whichever layout was inflated and is only touched
            // when it was found.
            if (upgradeTitle != null)
                upgradeTitle.setText(title);

            if (upgradeText != null)
                upgradeText.setText(question);

            if (upgradeOk != null)
                upgradeOk.setText(yesBtn);

            if (upgradeDeny != null)
                upgradeDeny.setText(noBtn);

            if (c1 != null) {
                if (checkbox1 == null || checkbox1.isEmpty()) {
                    // GONE rather than merely unchecked, because okButtonPressed uses visibility
                    // to decide which boxes to report.
                    c1.setVisibility(View.GONE);
                } else {
                    c1.setText(checkbox1);
                    c1.setVisibility(View.VISIBLE);
                }
            }

            if (c2 != null) {
                if (checkbox2 == null || checkbox2.isEmpty()) {
                    c2.setVisibility(View.GONE);
                } else {
                    c2.setText(checkbox2);
                    c2.setVisibility(View.VISIBLE);
                }
            }

            if (c3 != null) {
                if (checkbox3 == null || checkbox3.isEmpty()) {
                    c3.setVisibility(View.GONE);
                } else {
                    c3.setText(checkbox3);
                    c3.setVisibility(View.VISIBLE);
                }
            }

            if (upgradeOk != null) {
                upgradeOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okButtonPressed(v);
                    }
                });
            }
            if (upgradeDeny != null) {
                upgradeDeny.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        denyButtonPressed(v);
                    }
                });
            }
        }

        return rootView;
    }
    /**
     * Collects checked states in c1, c2, c3 order, skipping hidden boxes; with labels only for the
     * first and third box the list has two entries, so a position in the list does not always
     * match the checkbox number.
     */
    public void okButtonPressed(View v) {
        List<Boolean> c = new ArrayList<Boolean>();

        if (c1 != null && c1.getVisibility() == View.VISIBLE)
            c.add(c1.isChecked());
        if (c2 != null && c2.getVisibility() == View.VISIBLE)
            c.add(c2.isChecked());
        if (c3 != null && c3.getVisibility() == View.VISIBLE)
            c.add(c3.isChecked());

        // The true flag marks acceptance; this fragment receives the result in pollingIdReceived.
        new SubmitEidConfirmationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, true, c).execute();
    }
    public void denyButtonPressed(View v) {
        // A refusal sends false and no checkbox list, yet it still goes through pollingIdReceived
        // like an acceptance.
        new SubmitEidConfirmationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, false, null).execute();

    }

    @Override
    public void pollingIdReceived(SL2IdResponse response) {
        LOGGER.debug("pollingIdReceived");

        // On success the polling fragment needs both the polling id returned by the server and the
        // session id parsed from the command.
        if (response.wasSuccessful()) {
            SL2PollingFragment sl2PollingFragment = new SL2PollingFragment();
            sl2PollingFragment.PollingId = response.getPollingId();
            sl2PollingFragment.SessionId = SessionId;
            FragmentUtil.replaceFragment(fragmentActivity, sl2PollingFragment);

        } else {
            // error message is expected here
            if (response.getStatus() == Status.NETWORK_ERROR) {
                // A network failure maps to ResultCode.NO_NETWORK, a server message is shown as it
                // is, and any other failure passes the raw status to handleError.
                fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
            } else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
                NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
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
