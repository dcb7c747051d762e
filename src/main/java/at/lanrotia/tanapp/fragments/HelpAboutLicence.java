package at.lanrotia.tanapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.AssetsHelper;

/**
 * Displays the licence of a library used by this application.
 */
public class HelpAboutLicence extends DefaultFragment {
    
    /**
     * Key to access the licence id, which is an int.
     */
    private static final String LICENCE_ID = "licenceId";

    /**
     * Webview to show the corresponding licence (HTML formatted).
     */
    private WebView myWebView;
    
    /**
     * Id of the licence.
     */
    private int licenceId;

    /**
     * Runs after onCreateView, so myWebView already exists when the dark-mode user agent is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        syncDarkMode();
    }

    /**
     * Creates a new instance of {@link HelpAboutLicence}, storing the given licence id
     * (key {@link HelpAboutLicence#LICENCE_ID}) in its arguments.
     *
     * @param licenceId the id of the licence to display in this fragment
     * @return a new instance of {@link HelpAboutLicence}
     */
    public static HelpAboutLicence newInstance(int licenceId) {
        Bundle args = new Bundle();
        args.putInt(LICENCE_ID, licenceId);
        HelpAboutLicence fragment = new HelpAboutLicence();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This method is automatically called when the {@link HelpAboutLicence} is created.
     *
     * @param savedInstanceState Bundle containing data from a previous save state of this GUI, may be null
     * @return the corresponding GUI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        readBundle(getArguments());

        View view = inflater.inflate(R.layout.web_view, container, false);
        myWebView = (WebView) view.findViewById(R.id.webView);
        WebSettings settings = myWebView.getSettings();
        settings.setLoadsImagesAutomatically(false);
        // Every link followed in the page opens in an external viewer instead of inside this
        // WebView.
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return handleUri(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            private boolean handleUri(Uri uri)
            {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                HelpAboutLicence.this.startActivity(webIntent);
                return true;
            }
        });


        myWebView.setPadding(40, 60, 0, 0);
        
        Resources resources = getResources();
        String[] licenceHead = resources.getStringArray(R.array.licenceTitle2);
        String[] licenceText = resources.getStringArray(R.array.licenceText2);

        // licenceId indexes licenceTitle2 and licenceText2 directly; an id past either array
        // throws ArrayIndexOutOfBoundsException.
        title = licenceHead[licenceId];
        String text = licenceText[licenceId];
        
        if (text.startsWith("https://"))
            myWebView.loadUrl(text);
        else if (text.endsWith(".html")) {
            String licenceDecl = AssetsHelper.load(context, text);
            myWebView.loadDataWithBaseURL("https://127.0.0.1", licenceDecl, "text/html", "UTF-8", "");

        } else
            myWebView.loadDataWithBaseURL("https://127.0.0.1", text, "text/html", "UTF-8", "");


        return view;
    }

    /**
     * Enables or disables dark mode, depending on the current night mode of the device.
     */
    private void syncDarkMode() {
        // The marker is appended or removed only once, so repeated onStart calls never stack "
        // AndroidDarkMode" in the user agent.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final WebSettings settings = myWebView.getSettings();
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            String userAgent = settings.getUserAgentString();
            if(!userAgent.contains(" AndroidDarkMode"))
                settings.setUserAgentString(userAgent + " AndroidDarkMode");
        }
        else {
            String userAgent = settings.getUserAgentString();
            if (userAgent.contains(" AndroidDarkMode"))
                settings.setUserAgentString(userAgent.replace(" AndroidDarkMode", ""));
        }
    }


    /**
     * Method is called if this fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause, which hides the back icon again when leaving this screen.
        fragmentActivity.enableBackIcon();

        Resources resources = getResources();
        String[] licenceHead = resources.getStringArray(R.array.licenceTitle2);

        String text = licenceHead[licenceId];
        Activity activity = getActivity();
        if (activity != null)
            activity.setTitle(text);
    }

    /**
     * Method is called if this fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        fragmentActivity.disableBackIcon();
    }

    /**
     * Reads the data of the given bundle.
     *
     * @param bundle the bundle as input
     */
    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            licenceId = bundle.getInt(LICENCE_ID);
        }
    }

    /**
     * Allows the change of the fragment when push is received.
     *
     * @return true
     */
    @Override
    public boolean canChangeOnPushReceived() {
        return true;
    }
}
