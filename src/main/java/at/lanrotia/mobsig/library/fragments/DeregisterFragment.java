/*
 * Shows the deregistration screen and hands over to DeregisterTaskFragment, which does the work.
 * onCreateView picks the layout and title according to ThemeUtil.isOegv. When isOegv is true, the
 * button listener calls doReset directly. Otherwise it first shows a confirmation dialog
 * (doDialog), whose positive button calls doReset. doReset disables the button and then replaces
 * this fragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeregisterFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterFragment.class);

    /**
     * Kept as a field so doReset can disable the same button that onCreateView wired up. It stays
     * null if the inflated layout has no deregisterButton view.
     */
    private Button btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");
        View rootView = null;

        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.deregister_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_deregister, container, false);
        } else {
            title = getActivity().getString(R.string.lanrotia_reset_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_deregister, container, false);
        }

        btn = (Button) rootView.findViewById(R.id.deregisterButton);

        // If the layout lacks this id, the screen still shows but nothing on it can start a reset.
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ThemeUtil.isOegv(context)) {
                        doReset();
                    } else {
                        doDialog();
                    }
                }
            });
            btn.setClickable(true);
        }

        return rootView;
    }

    private void doDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, ThemeUtil.getDialogResId(context));
        // Not cancelable, so the dialog closes only through its two buttons. The cancel button has
        // a null listener and just dismisses the dialog.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.lanrotia_reset_dlg_title));
        builder.setMessage(getString(R.string.lanrotia_reset_dlg_msg));
        builder.setPositiveButton(R.string.lanrotia_reset_dlg_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                doReset();
            }});
        builder.setNegativeButton(R.string.button_cancel, null);
        // Exceptions from show are swallowed. If the dialog cannot be displayed, the screen stays
        // as it was and no reset starts.
        try {
            builder.show();
        } catch (Exception ignore) {
        }
    }

    private void doReset() {

        if (null != btn) {
            ViewUtils.disable(btn);
        }

        // Replaces by class, so a new DeregisterTaskFragment is created, and it starts the server
        // call in its own onCreateView.
        FragmentUtil.replaceFragment(fragmentActivity, DeregisterTaskFragment.class);
    }

    @Override
    public boolean canChangeOnPushReceived() {

        return true;
    }
}
