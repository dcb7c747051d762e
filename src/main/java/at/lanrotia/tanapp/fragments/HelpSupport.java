/*
 * Support screen showing contact details and a button that mails log files to support.
 * `onCreateView` inflates the layout into the static `rootView`, linkifies the support text and
 * caches the chooser title. On click, `submit` reads the user's phone number from `rootView`. It
 * notifies the user when the number is empty; otherwise it builds a mail intent with `LoggingUtil`
 * and opens an app chooser.
 */
package at.lanrotia.tanapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.used.LoggingUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains contact information of the support team.
 */
public class HelpSupport extends DefaultFragment {

    private final static Logger LOGGER = LoggerFactory.getLogger(HelpSupport.class);

    /**
     * Static, so `submit` finds the phone number field in the view most recently inflated by any
     * instance.
     */
    private static View rootView;

    private static String chooseMailAppText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        title = getActivity().getString(R.string.title_support);

        rootView =
                inflater.inflate(R.layout.fragment_help_support, container, false);

        TextView support_tel = rootView.findViewById(R.id.support_tel);
        // `Linkify.ALL` turns phone numbers, web addresses and mail addresses in this text into
        // tappable links.
        Linkify.addLinks(support_tel, Linkify.ALL);

        Button submitButton = rootView.findViewById(R.id.submit_logfiles);
        submitButton.setOnClickListener(v -> submit());
        submitButton.setClickable(true);

        // Cached here because `submit` needs it later, at click time.
        chooseMailAppText = getResources().getString(R.string.support_choose_mail_client);

        return rootView;
    }

    private void submit() {

        TextView phoneNumberView = rootView.findViewById(R.id.support_number);
        String phoneNumber = phoneNumberView.getText().toString();

        // Only an empty string is rejected; whitespace alone counts as a number and is passed on.
        if(phoneNumber.isEmpty()) {
            String titleText = fragmentActivity.getString(R.string.support_dialog_number_missing_title);
            String messageText = fragmentActivity.getString(R.string.support_dialog_number_missing_title);
            NotifyUser.notify(fragmentActivity, titleText, messageText);
        }
        else {
            Intent intent = LoggingUtil.createSupportMailIntent(fragmentActivity, phoneNumber);
            // `createChooser` asks the user which mail app to use, titled with the cached text.
            fragmentActivity.startActivity(Intent.createChooser(intent, chooseMailAppText));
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
