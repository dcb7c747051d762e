package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common part of the SL1 signing screens (fingerprint, QR code, TAN): the TAN and session to sign,
 * the send and show buttons and the details of the TAN, as SL2SignViewFragment shows them.
 */
public abstract class BaseSignFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseSignFragment.class);

    /** set by the subclass before onCommonCreateView; null when no view was made */
    protected View rootView;
    protected Button sendButton;
    protected Button showButton;
    protected TANData data;
    protected String sessionId;

    /**
     * OEGV: when the screen comes back after a pause, the TANs are loaded again. Flows that must
     * stay on this screen (password reset) switch it off.
     */
    public boolean OegvRefreshOnOnResume = true;

    private boolean paused = false;
    /** buttons disabled while a signature runs; no refresh then */
    private boolean busy = false;

    public void init(String sessionId, TANData data) {
        this.sessionId = sessionId;
        this.data = data;
    }

    /**
     * Finds the buttons in rootView and shows the TAN details: identification URL, number of
     * documents and, in OEGV, the label of the show button; show opens the document(s).
     */
    protected void onCommonCreateView() {
        // Without a view the whole setup is skipped, and the buttons stay null; ViewUtils ignores
        // null buttons.
        if (rootView == null) {
            return;
        }
        sendButton = (Button) rootView.findViewById(R.id.buttonNext);
        showButton = (Button) rootView.findViewById(R.id.buttonShow);
        // The buttons are found even without data, so enableButtons and disableButtons still work;
        // show gets no listener then.
        if (data == null) {
            LOGGER.error("no TAN data");
            return;
        }

        TextView tanServer = (TextView) rootView.findViewById(R.id.sl2_tan_server);
        if (tanServer != null) {
            tanServer.setText(data.getIdentificationURL());
        }
        TextView tanDocuments = (TextView) rootView.findViewById(R.id.sl2_tan_documents);
        if (tanDocuments != null) {
            // A fixed locale formats the count the same on every device, e.g. "<label> 3".
            tanDocuments.setText(String.format(Locale.GERMAN, "%s %d",
                    getString(R.string.one_tan_number_of_documents), data.getNumDocs()));
        }
        if (showButton != null) {
            // The label is singular or plural by document count. Other themes keep the layout's
            // text.
            if (ThemeUtil.isOegv(context)) {
                showButton.setText(getString(data.getNumDocs() > 1
                        ? R.string.sign_fingerprint_oegv_button_show_documents
                        : R.string.sign_fingerprint_oegv_button_show_document));
            }
            // Set only when data is present, which show() relies on.
            showButton.setOnClickListener(v -> show());
        }
    }

    private void show() {
        LOGGER.debug("show pressed");
        Intent intent = new Intent(fragmentActivity, ViewData.class);
        intent.putExtra("WebDataUrl", data.getWebDataUrl());
        startActivity(intent);
    }

    protected void enableButtons() {
        busy = false;
        ViewUtils.enable(sendButton);
        ViewUtils.enable(showButton);
    }

    protected void disableButtons() {
        // Set together with the disabling, so a resume during a running signature does not reload
        // the screen.
        busy = true;
        ViewUtils.disable(sendButton);
        ViewUtils.disable(showButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // paused is set only in onPause, so the first resume after creation never reloads.
        if (paused && OegvRefreshOnOnResume && !busy && ThemeUtil.isOegv(context)) {
            LOGGER.debug("onResume: reload TANs");
            // Replacing the fragment reloads the TANs and leaves this screen.
            FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
        }
        paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }
}
