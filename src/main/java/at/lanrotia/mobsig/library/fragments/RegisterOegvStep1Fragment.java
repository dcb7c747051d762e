/*
 * First registration step under the Oegv theme. It picks one of three layouts and texts from the
 * activity's helpTextId, wires Next to a secure element confirmation and Back to cancellation. An
 * ActivationHelper is created with the view, with this fragment as its callback. Secure element
 * errors, successes and activity results are forwarded to the helper, and both secure element
 * callbacks then re-enable the buttons. Under any other theme no view is built.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementError;
import at.lanrotia.mobsig.library.SecureElementManager.ATSecureElementManagerCallback;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterOegvStep1Fragment extends DefaultFragment implements ATSecureElementManagerCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterOegvStep1Fragment.class);

    private Button buttonBack = null;
    private Button buttonNext = null;
    private ProgressBar progressBar;
    /**
     * Set by onCreateView_oegv, which chooses the layout; onCreateView reads it after that call.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        //inflate view
        if (ThemeUtil.isOegv(context)) {
            onCreateView_oegv(inflater, container);
        } else {
            LOGGER.error("you should not get here for a-trust fragements");
            return null;
        }

        // The back icon is disabled before the null check, so it is off even when inflation
        // failed.
        fragmentActivity.disableBackIcon();

        if (rootView ==null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        progressBar = rootView.findViewById(R.id.progressBar4);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickStart(v);
                }
            });
        }

        buttonBack = rootView.findViewById(R.id.buttonBack);
        if (buttonBack !=null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { cancel(); }
            });
        }

        // The helper is created once per view, before any tap can happen. confirmFingerprint uses
        // it without a null check and relies on this line having run.
        activationHelper = new ActivationHelper(context, fragmentActivity, this);

        return rootView;
    }

    private void onClickStart (View view) {
        // The buttons are disabled first; the failure path in confirmFingerprint and the callbacks
        // re-enable them.
        disableButtons();
        confirmFingerprint(view);
    }

    private void onCreateView_oegv(LayoutInflater inflater, ViewGroup container) {
        //inflate view
        if (1 == fragmentActivity.helpTextId) {
            title = getActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1_vorregistrierung, container, false);

            String text = getActivity().getString(R.string.eogv_eid_vorreg_text);
            TextView helpText = rootView.findViewById(R.id.helpText);
            if (helpText != null) {
                helpText.setText(Html.fromHtml(text));
            }

        } else if (2 == fragmentActivity.helpTextId) {
            title = getActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1_eidregother, container, false);

            String text = getActivity().getString(R.string.oegv_eid_reg1_body);
            TextView helpText = rootView.findViewById(R.id.helpText);
            if (helpText != null) {
                helpText.setText(Html.fromHtml(text));
            }

            TextView tvInfobox = rootView.findViewById(R.id.tvInfoboxText);
            if (tvInfobox != null) {
                String html = getString(R.string.oegv_reg_step1_infobox_body);
                // Html.fromHtml turns anchor tags into URLSpan objects, which the loop below finds
                // and replaces.
                Spanned spanned = Html.fromHtml(html);

                // If parsing yields no text, the raw string is shown as it is and no links are
                // processed.
                if (spanned.length() <= 0) {
                    tvInfobox.setText(html);

                } else {
                    // A mutable copy is needed because spans are added and removed. The spans
                    // array is taken before any change, so replacing spans does not disturb the
                    // loop.
                    SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
                    URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
                    for (final URLSpan span : urls) {
                        int start = strBuilder.getSpanStart(span);
                        int end = strBuilder.getSpanEnd(span);
                        // Start, end and flags are read before the old span is removed, so the
                        // replacement covers exactly the same text with the same span flags.
                        int flags = strBuilder.getSpanFlags(span);

                        // Only these two targets are rewritten. Any other URLSpan stays in place
                        // and opens through the standard URLSpan click handling.
                        if (span.getURL().equals("#einfacherUmstieg")) {
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://oe.gv.at/u/id-austria-einfach"));
                                    // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the viewer opened
                                    // by this link out of the recent-apps list.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            };

                            strBuilder.setSpan(clickableSpan, start, end, flags);
                            strBuilder.removeSpan(span);

                        } else if (span.getURL().equals("#AppAnmelden")) {
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                public void onClick(View view) {
                                    // This link leaves the flow by reporting
                                    // GOTO_HANDYSIGNATUR_LOGIN to the activity.
                                    fragmentActivity.handleError(ResultCode.GOTO_HANDYSIGNATUR_LOGIN);
                                }

                                public void updateDrawState(TextPaint ds) {
                                    // Removes the underline from this link only; the other
                                    // rewritten link keeps the default style.
                                    ds.setUnderlineText(false);
                                }
                            };

                            strBuilder.setSpan(clickableSpan, start, end, flags);
                            strBuilder.removeSpan(span);
                        }
                    }

                    tvInfobox.setText(strBuilder);
                }

                // LinkMovementMethod makes the TextView pass taps to the clickable spans; without
                // it, none of the links would react.
                tvInfobox.setMovementMethod(LinkMovementMethod.getInstance());
            }

        } else {
            title = getActivity().getString(R.string.register_1_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1, container, false);

            String text = getString(R.string.register_1_oegv_text);
            TextView helpText = rootView.findViewById(R.id.helpText);
            if (helpText != null) {
                helpText.setText(Html.fromHtml(text));
            }
        }
    }

    /**
     * Spinner on, and Next and Back blocked, while the secure element works.
     */
    private void disableButtons() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonBack);
    }

    private void enableButtons() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ViewUtils.enable(buttonNext);
        ViewUtils.enable(buttonBack);
    }

    public void cancel() {
        // Back ends the flow by reporting CANCELED to the activity.
        fragmentActivity.handleError(ResultCode.CANCELED);
    }

    private ActivationHelper activationHelper = null;

    public void confirmFingerprint(View view) {
        LOGGER.debug("confirm fingerprint");

        // Passes fixed flags, the first true and the second false, in the places where
        // RegisterLanroTiaStep2Fragment passes its two switch states.
        boolean success = activationHelper.confirmWithSecureElement(true, false);
        // On failure the buttons come back and GENERAL_ERROR goes to the activity.
        if (!success) {
            enableButtons();
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    @Override
    public void onATSecureElementManagerError (ATSecureElementError error, String message) {
        // The helper's result code is not used here, unlike in RegisterLanroTiaStep2Fragment; the
        // buttons are simply restored.
        if (activationHelper != null)
            activationHelper.onATSecureElementManagerError(error, message);

        enableButtons();
    }

    @Override public void onATSecureElementManagerSucceeded(Signature signature) {
        LOGGER.debug("onATBiometricManagerSucceeded");

        // This fragment does not navigate on success. It forwards the signature and re-enables the
        // buttons whether or not a helper exists.
        if (activationHelper != null)
            activationHelper.onATSecureElementManagerSucceeded(signature);

        enableButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (activationHelper != null)
            activationHelper.onActivityResult(requestCode, resultCode, data);
    }
}
