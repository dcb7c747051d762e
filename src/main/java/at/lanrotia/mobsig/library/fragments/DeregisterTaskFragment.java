/*
 * Runs deregistration against the server while showing a waiting screen, then wipes local state
 * once the server reports success. onCreateView inflates the theme's waiting layout, reads the
 * stored app token and starts a DeleteAppTokenTask with this fragment as callback. The task later
 * calls deleteSuccessful. That method clears preference, signer, keystore and in-memory app data
 * and refreshes the activity's activation state. It then either reports ResultCode.OK to the
 * activity (isOegv) or resets user preferences and shows DeregisterFinishedFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTask;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeregisterTaskFragment extends DefaultFragment implements DeleteAppTokenTaskCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterTaskFragment.class);

    /**
     * Held as a field, although only onCreateView uses it in this class.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        // The same waiting layout is reused elsewhere, so the deregistration wording is set here.
        // If the layout has no waiting_text view, the layout's own text stays.
        TextView text = (TextView) rootView.findViewById(R.id.waiting_text);

        if (null != text) {
            if (ThemeUtil.isOegv(context)) {
                text.setText(R.string.deregister_oegv_waiting);
            } else {
                text.setText(R.string.deregister_lanrotia_waiting);
            }
        }

        // The token is read once, before the task is built, and passed on as returned without any
        // check here.
        String appToken = PreferenceData.getAppToken(context);
        // Execute the delete task
        DeleteAppTokenTask deleteTokenTask = new DeleteAppTokenTask(fragmentActivity.server, fragmentActivity.getApiKey(),
                context, appToken, this);
        // Started before the view is returned. The outcome comes back later through
        // deleteSuccessful on this fragment.
        deleteTokenTask.execute();

        return rootView;
    }

    @Override
    public void deleteSuccessful(int status) {
        // reset user data from preferences
        PreferenceData.clear(context);
        // All four stores are cleared before updateActivationState, so the activity sees the fully
        // deregistered state when it refreshes.
        SignerData.clear(context);
        KeystoreUtil.clear();
        AppData.getInstance().clear();

        fragmentActivity.updateActivationState();

        if (ThemeUtil.isOegv(context)) {
            fragmentActivity.handleError(ResultCode.OK);
        } else {
            // Only this branch resets user preferences. The isOegv branch leaves them and passes
            // control to handleError with OK.
            UserPreferences.reset(context);
            DeregisterFinishedFragment deregisterFinishedFragment = new DeregisterFinishedFragment();
            // A status of -1 counts as success; any other value shows the finished screen as not
            // successful.
            deregisterFinishedFragment.success = (-1 == status) ? true : false;
            FragmentUtil.replaceFragment(fragmentActivity, deregisterFinishedFragment);
        }
    }
}
