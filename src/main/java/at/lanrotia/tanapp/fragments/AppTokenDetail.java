/*
 * Shows the details of one app token and lets the user delete it on the server. `newInstance`
 * packs the token into the fragment arguments. `onCreateView` reads it into the static `ati`,
 * fills eight text views and stores the server, API key, context and this fragment in static
 * fields. The listener from `getDeleteHandler` reads those fields on click to start a
 * `DeleteAppTokenTask`. When the task reports success through `deleteSuccessful`, the screen pops
 * the back stack if it is still attached and its state is not saved.
 */
package at.lanrotia.tanapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import at.lanrotia.mobsig.library.dataClasses.AppTokenInfo;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTask;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTaskCallback;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppTokenDetail extends DefaultFragment implements DeleteAppTokenTaskCallback {

    private final static Logger LOGGER = LoggerFactory.getLogger(AppTokenDetail.class);

    /**
     * Static, set by `readBundle` and read by the delete listener, which has no instance
     * reference; the last instance to create its view decides which token is sent.
     */
    private static AppTokenInfo ati;

    private View rootView;

    /**
     * These static fields are filled in `onCreateView` because the static click listener can only
     * reach static state.
     */
    private static DeleteAppTokenTaskCallback cb;
    private static String server;
    private static String apiKey;
    static FragmentManager fragmentManager;
    private static Context context;

    public static AppTokenDetail newInstance(AppTokenInfo appTokenInfo) {
        Bundle args = new Bundle();
        args.putParcelable("AppTokenInfo", appTokenInfo);
        AppTokenDetail fragment = new AppTokenDetail();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        // Must run before `ati` is dereferenced below; with null arguments `ati` keeps whatever
        // value it last held.
        readBundle(getArguments());

        rootView =
                inflater.inflate(R.layout.activity_view_apptoken, container, false);
        title = ati.deviceFriendlyName;
        // A null or empty device name falls back to "UNNAMED DEVICE" as the screen title.
        if (title == null || "".equals(title))
            title = "UNNAMED DEVICE";
        showAppTokenInfo(ati, rootView);
        Button deleteButton = rootView.findViewById(R.id.button_delete_token);
        server = PreferenceData.getServer(getContext());
        apiKey = PreferenceData.getApiKey(getContext());
        // The listener reads `server`, `apiKey`, `context`, `ati` and `cb` only at click time, so
        // assigning some of them after this line still works.
        deleteButton.setOnClickListener(AppTokenDetail.getDeleteHandler());
        deleteButton.setClickable(true);
        context = getContext();
        cb = AppTokenDetail.this;
        fragmentManager = getFragmentManager();
        return rootView;
    }

    protected static View.OnClickListener getDeleteHandler() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The task sends `ati.appToken` and reports back through `cb`, which is this
                // fragment's `deleteSuccessful`.
                new DeleteAppTokenTask(server, apiKey, context, ati.appToken, cb, true).execute();
            }
        };
    }


    private void showAppTokenInfo(AppTokenInfo ati, View av) {
        TextView vati1 = av.findViewById(R.id.activity_view_apptoken_field_1);
        vati1.setText("App token: " + ati.appToken);
        TextView vati2 = av.findViewById(R.id.activity_view_apptoken_field_2);
        vati2.setText("Auth code: " + ati.authCode);
        TextView vati3 = av.findViewById(R.id.activity_view_apptoken_field_3);
        vati3.setText("Client version: " + ati.clientVersion);
        TextView vati4 = av.findViewById(R.id.activity_view_apptoken_field_4);
        vati4.setText("Push ID: " + ati.pushId);
        TextView vati5 = av.findViewById(R.id.activity_view_apptoken_field_5);
        // OS and API level share one field, e.g. "Smartphone OS: Android (API level 30)".
        vati5.setText("Smartphone OS: " + ati.smartphoneOS + " (API level " + ati.smartphoneOSVersion + ")");
        TextView vati6 = av.findViewById(R.id.activity_view_apptoken_field_6);
        vati6.setText("TanAppType : " + ati.tanAppType);
        TextView vati7 = av.findViewById(R.id.activity_view_apptoken_field_7);
        vati7.setText("Activated: " + ati.activated);
        TextView vati8 = av.findViewById(R.id.activity_view_apptoken_field_8);
        vati8.setText("Last used: " + ati.lastUsed);
    }


    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            // The key must match the one used in `newInstance`.
            ati = bundle.getParcelable("AppTokenInfo");
        }
    }

    @Override
    public void deleteSuccessful(int response) {
        // The user may have left this screen, or the app, before the server answered.
        if (isAdded() && !isStateSaved()) {
            // Popping after the state is saved would throw `IllegalStateException`, hence the
            // guard.
            getFragmentManager().popBackStackImmediate();
        }
    }
}
