/*
 * Builds the first registration screen in one of two themed layouts and starts activation when
 * Next is pressed. onCreateView checks the theme. The oegv theme picks one of three layouts by the
 * activity's helpTextId. The other theme builds a layout whose three rows open
 * RegisterInfoFragment. The Next and Back handlers, and the secure-element callbacks this fragment
 * receives, all work through the ActivationHelper that onCreateView creates last. Buttons are
 * disabled while a secure-element confirmation runs. They are enabled again when
 * confirmWithSecureElement returns false or when the error or success callback arrives.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.activity.BaseLanroTiaActivity;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterStep1Fragment extends DefaultFragment implements ATSecureElementManagerCallback {
    private final static Logger LOGGER = LoggerFactory.getLogger(RegisterStep1Fragment.class);

    // UI
    private View rootView = null;
    private Button buttonBack = null;
    private Button buttonNext = null;

    // other stuff
    private ActivationHelper activationHelper = null;


    /**
     * on create view
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState saved instance state
     * @return the created view
     */
    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        // Each theme branch must assign rootView. The null check below is the only guard if a
        // branch inflates nothing.
        if (ThemeUtil.isOegv(context)) {
            onCreateView_oegv(inflater, container);
            fragmentActivity.disableBackIcon();
        } else {
            onCreateView_LanroTia(inflater, container);
            fragmentActivity.disableBackIcon();
            // The server preference is set to "automatic" only for the non-oegv theme. The oegv
            // branch leaves it unchanged.
            PreferenceData.setServer(fragmentActivity, "automatic");
            // The cast throws ClassCastException if the hosting activity is not a
            // BaseLanroTiaActivity, so the null check below only covers a null activity.
            BaseLanroTiaActivity mainActivity = (BaseLanroTiaActivity)fragmentActivity;
            if (mainActivity!=null && mainActivity.pinRequired()) {
                LOGGER.warn("in RegisterStep1Fragment and pin required !!!");
            }


        }
        // On this early return no button listeners are set and activationHelper stays null. This
        // is why onActivityResult checks the helper for null.
        if(rootView==null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        // Both buttons are looked up by id and may be missing from a layout. A missing button
        // simply gets no listener.
        buttonNext = rootView.findViewById(R.id.buttonNext);
        if(buttonNext!=null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // If SystemInfo.sl20possible is true, Next first runs the secure-element
                    // confirmation. Otherwise it moves straight to the next view through the
                    // helper. activationHelper is assigned before the view is returned, so it is
                    // set by the time a click can arrive.
                    if (SystemInfo.sl20possible(context)) {
                        confirmFingerprint(v);
                    } else {
                        activationHelper.gotoNextView();
                    }
                }
            });
        }
        buttonBack = rootView.findViewById(R.id.buttonBack);
        if(buttonBack!=null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancel();
                }
            });
        }
        // The helper receives this fragment as its third argument and is created once per
        // onCreateView call, so a recreated view replaces the previous helper.
        activationHelper = new ActivationHelper(context, fragmentActivity, this);
        return rootView;
    }

    /**
     * initial UI
     *
     * @param inflater inflater
     * @param container container
     */
    private void onCreateView_LanroTia(LayoutInflater inflater, ViewGroup container) {
        title = getActivity().getString(R.string.register_1_lanrotia_title);
        rootView = inflater.inflate(R.layout.fragment_lanrotia_register_1, container, false);
        TextView helpTextHeading = (TextView)rootView.findViewById(R.id.line1);
        TextView helpTextWeb = (TextView)rootView.findViewById(R.id.line2);
        TextView helpTextBehoerde = (TextView)rootView.findViewById(R.id.line3);

        View viewLine1 = (View)rootView.findViewById(R.id.viewLine1);
        View viewLine2 = (View)rootView.findViewById(R.id.viewLine2);
        View viewLine3 = (View)rootView.findViewById(R.id.viewLine3);

        if (helpTextHeading != null) {
            // Auto-linking is turned off and links are not clickable, so links in the HTML text
            // only show. Taps are handled by the row views below.
            helpTextHeading.setAutoLinkMask(0);
            helpTextHeading.setLinksClickable(false);
            helpTextHeading.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_1)));
        }

        if (viewLine1 != null) {
            viewLine1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        if (helpTextWeb != null) {
            helpTextWeb.setAutoLinkMask(0);
            helpTextWeb.setLinksClickable(false);
            helpTextWeb.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_3)));
        }

        // The second and third rows each open a new RegisterInfoFragment, one in web mode and one
        // in authority mode, in place of this fragment.
        if (viewLine2 != null) {
            viewLine2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegisterInfoFragment f = new RegisterInfoFragment();
                    f.showInfoWeb();
                    FragmentUtil.replaceFragment(fragmentActivity, f);
                }
            });
        }


        if (helpTextBehoerde != null) {
            helpTextBehoerde.setAutoLinkMask(0);
            helpTextBehoerde.setLinksClickable(false);
            helpTextBehoerde.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_2)));
        }

        if (viewLine3 != null) {
            viewLine3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegisterInfoFragment f = new RegisterInfoFragment();
                    f.showInfoBehoerde();
                    FragmentUtil.replaceFragment(fragmentActivity, f);
                }
            });
        }
    }

    /**
     * initial UI oegv style
     *
     * @param inflater inflater
     * @param container container
     */
    private void onCreateView_oegv(LayoutInflater inflater, ViewGroup container) {
        // A helpTextId of 1 shows the pre-registration layout and 2 shows the layout with an
        // infobox. Any other value falls through to the default oegv layout. Every branch sets
        // both title and rootView.
        if (1 == fragmentActivity.helpTextId) {
            title = getActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1_vorregistrierung, container, false);
            String helpText = getActivity().getString(R.string.eogv_eid_vorreg_text);
            TextView hText = (TextView)rootView.findViewById(R.id.helpText);
            if (hText != null) {
                hText.setText(Html.fromHtml(helpText));
            }
        } else if (2 == fragmentActivity.helpTextId) {
            title = getActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1_eidregother, container, false);
            String helpText = getActivity().getString(R.string.oegv_eid_reg1_body);
            TextView hText = (TextView)rootView.findViewById(R.id.helpText);
            if (hText != null) {
                hText.setText(Html.fromHtml(helpText));
            }
            TextView infoboxText = (TextView)rootView.findViewById(R.id.tvInfoboxText);
            if (infoboxText != null) {
                // The HTML infobox text is copied into a SpannableStringBuilder so its URL spans
                // can be swapped for custom click handlers.
                CharSequence linkText = Html.fromHtml(getString(R.string.oegv_reg_step1_infobox_body));
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder(linkText);

                // All URLSpans in the whole text are collected. Only the two in-page targets
                // checked below get replaced. Any other URL keeps its plain URLSpan and opens
                // through the link movement method.
                URLSpan[] urls = spanBuilder.getSpans(0, linkText.length(), URLSpan.class);

                for (URLSpan span : urls) {
                    int start = spanBuilder.getSpanStart(span);
                    int end = spanBuilder.getSpanEnd(span);
                    int spanFlags = spanBuilder.getSpanFlags(span);

                    // The "#einfacherUmstieg" target opens a fixed web address with ACTION_VIEW.
                    // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS is set on that intent.
                    if(span.getURL().equals("#einfacherUmstieg")) {
                        spanBuilder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("https://oe.gv.at/u/id-austria-einfach"));
                                i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(i);
                            }
                        }, start, end, spanFlags);

                        // The replacement span is added over the same start, end and flags before
                        // the original URLSpan is removed. Because a URLSpan is itself clickable,
                        // this leaves only the new handler on that range.
                        spanBuilder.removeSpan(span);
                    } else if(span.getURL().equals("#AppAnmelden")) {
                        spanBuilder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                // The "#AppAnmelden" target reports GOTO_HANDYSIGNATUR_LOGIN
                                // through handleError and does not navigate itself.
                                fragmentActivity.handleError(ResultCode.GOTO_HANDYSIGNATUR_LOGIN);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                // updateDrawState is overridden without calling super. This link
                                // therefore gets neither the underline nor the link color that
                                // ClickableSpan applies by default.
                                ds.setUnderlineText(false);
                            }
                        }, start, end, spanFlags);

                        spanBuilder.removeSpan(span);
                    }
                }

                infoboxText.setText(spanBuilder);
                // Without LinkMovementMethod the TextView would not send taps to the clickable
                // spans.
                infoboxText.setMovementMethod(LinkMovementMethod.getInstance());
            }


        } else {
            title = getActivity().getString(R.string.register_1_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1, container, false);
            String helpText = getString(R.string.register_1_oegv_text);
            TextView htxt = (TextView)rootView.findViewById(R.id.helpText);
            if (htxt != null) {
                htxt.setText(Html.fromHtml(helpText));
            }
        }
    }




    /**
     * disable buttons
     */
    private void disableButtons() {
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonBack);
    }

    /**
     * enable buttons
     */
    private void enableButtons() {
        ViewUtils.enable(buttonNext);
        ViewUtils.enable(buttonBack);
    }


    /**
     * Cancel
     */
    public void cancel() {
        // Back does not navigate locally. It reports CANCELED to the hosting activity.
        fragmentActivity.handleError(ResultCode.CANCELED);
    }

    /**
     * confirm fingerprint
     * @param v view
     */
    public void confirmFingerprint(View v) {
        LOGGER.debug("confirm fingerprint");
        // Disabling both buttons first stops a second tap from starting another confirmation. The
        // buttons come back when the call returns false, together with GENERAL_ERROR, or in one of
        // the two callbacks below.
        disableButtons();
        boolean r = activationHelper.confirmWithSecureElement(true, false);
        if (!r) {
            enableButtons();
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    /**
     * callback
     * @param error error
     * @param errorMessage error message
     */
    @Override
    public void onATSecureElementManagerError(@Nullable ATSecureElementError error, @Nullable String errorMessage) {
        // The error is passed to the helper first. Only after that are the buttons enabled again
        // so the user can retry or go back.
        activationHelper.onATSecureElementManagerError(error, errorMessage);
        enableButtons();
    }

    /**
     * callback
     *
     * @param signature signature
     */
    @Override
    public void onATSecureElementManagerSucceeded(Signature signature) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        // The signature from the secure element is handed to the helper, which carries out the
        // activation step that follows.
        activationHelper.onATSecureElementManagerSucceeded(signature);
        enableButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The device-credential prompt reports through the activity result.
        if (activationHelper != null)
            activationHelper.onActivityResult(requestCode, resultCode, data);
    }
}
