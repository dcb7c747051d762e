/*
 * Builds the settings screen from the preferences XML and turns four entries into links that
 * replace the current fragment. Reset opens deregistration; the other three open the reload
 * signatory data, signing method and confirmation method screens. When the host activity is not
 * activated, those three entries are removed before listeners are attached, so the later null
 * checks skip them. reload restarts the host activity with its own intent and no transition
 * animation.
 */
package at.lanrotia.tanapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import at.lanrotia.mobsig.library.fragments.ChangeSigAuth1Fragment;
import at.lanrotia.mobsig.library.fragments.DeregisterFragment;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference screen to modify user preferences
 */
public class Settings extends PreferenceFragmentCompat {

    // logger
    private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

    /**
     * These values must match the keys declared in R.xml.preferences, because findPreference
     * returns null for any key that is not there.
     */
    public static final String KEY_PREFERENCE_RESET = "reset";
    public static final String KEY_PREFERENCE_RELOAD_SIGANTORY_DATA = "reloadSignatoryData";
    public static final String KEY_PREFERENCE_SIGNING_METHOD = "preference_sigmethod";
    public static final String KEY_PREFERENCE_CONFIRMATION = "preference_confirmation";

    private MainActivity parent = null;
    private Context context = null;

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        LOGGER.info("onCreatePreferences");

        // load preferences from xml
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Assumes the host is a MainActivity; any other host makes this cast throw a
        // ClassCastException.
        parent = (MainActivity) getActivity();
        context = getContext();

        // disablePreferenceWithKey removes each entry from its group, so a user whose activity is
        // not activated does not see these three items at all.
        if (!parent.isActivated()) {
            // disable some settings when not yet activated
            disablePreferenceWithKey(KEY_PREFERENCE_CONFIRMATION);
            disablePreferenceWithKey(KEY_PREFERENCE_RELOAD_SIGANTORY_DATA);
            disablePreferenceWithKey(KEY_PREFERENCE_SIGNING_METHOD);
        }

        // reset btn
        Preference p = findPreference(KEY_PREFERENCE_RESET);
        if (p != null) {
            // Each listener returns true to tell the preference framework the click was handled,
            // so no default click handling runs for the entry.
            p.setOnPreferenceClickListener(clicked -> {
                // go to deregister fragment
                FragmentUtil.replaceFragment(getActivity(), DeregisterFragment.class);
                return true;
            });
        }

        // reload signatory data btn
        p = findPreference(KEY_PREFERENCE_RELOAD_SIGANTORY_DATA);
        if (p != null) {
            p.setOnPreferenceClickListener(clicked -> {
                // go to reload signatory data fragment
                FragmentUtil.replaceFragment(getActivity(), ReloadSignatoryData.class);
                return true;
            });
        }

        // change signing method
        p = findPreference(KEY_PREFERENCE_SIGNING_METHOD);
        if (p != null) {
            p.setOnPreferenceClickListener(clicked -> {
                FragmentUtil.replaceFragment(getActivity(), ChangeSigAuth1Fragment.class);
                return true;
            });
        }

        // change confirmation method
        p = findPreference(KEY_PREFERENCE_CONFIRMATION);
        if (p != null) {
            p.setOnPreferenceClickListener(clicked -> {
                FragmentUtil.replaceFragment(getActivity(), ChangeConfirmationDialogFragment.class);
                return true;
            });
        }
    }

    /**
     * Removes the preference from its parent group. A null key, an unknown key or a preference
     * without a parent leaves the screen unchanged.
     */
    private void disablePreferenceWithKey(final String key) {
        if (key == null) return;

        Preference p = findPreference(key);
        PreferenceGroup pg = (p != null) ? p.getParent() : null;
        if (p != null && pg != null) {
            pg.removePreference(p);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // set title
        FragmentActivity activity = getActivity();
        // Setting the title in onResume restores it every time this screen comes back to the
        // foreground.
        if (activity != null) activity.setTitle(getActivity().getString(R.string.title_settings));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Restart the activity without animation
     */
    public void reload() {
        // Reuses the same intent with FLAG_ACTIVITY_NO_ANIMATION. overridePendingTransition(0, 0)
        // is called both before and after finish, so neither the closing nor the opening
        // transition is animated.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            getActivity().overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            startActivity(intent);
        }
    }

}
