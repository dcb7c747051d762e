/*
 * Base for numeric entry screens that wire an on-screen keypad to an EditText supplied by the
 * subclass. Digit buttons append to getActiveEditText(), the delete button trims the last
 * character, and the OK button calls okPressed. The IME done action reaches okPressed too.
 * enableKeyboard sets a flag that gates the system keyboard and the done action, and it also
 * disables the keypad buttons themselves. Subclasses call initKeyPad on their inflated view before
 * any key press can arrive.
 */
package at.lanrotia.tanapp.helper;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment with keyboard handling
 */
public abstract class KeyInputFragment extends DefaultFragment {

    // logger
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyInputFragment.class);

    /**
     * Read by showSystemKeyboard and by the editor action listener. It starts as true, so input
     * works before enableKeyboard is ever called.
     */
    private boolean isEnabled = true;

    /**
     * Codes 0 to 9 are digits, while -1 and -2 are the delete and OK codes handled in typeDigit.
     * Any button missing from the view is skipped.
     */
    public void initKeyPad(final View view) {
        setButtonTouch(view, R.id.button0, 0);
        setButtonTouch(view, R.id.button1, 1);
        setButtonTouch(view, R.id.button2, 2);
        setButtonTouch(view, R.id.button3, 3);
        setButtonTouch(view, R.id.button4, 4);
        setButtonTouch(view, R.id.button5, 5);
        setButtonTouch(view, R.id.button6, 6);
        setButtonTouch(view, R.id.button7, 7);
        setButtonTouch(view, R.id.button8, 8);
        setButtonTouch(view, R.id.button9, 9);
        setButtonTouch(view, R.id.buttonDel, -1);
        setButtonTouch(view, R.id.buttonOk, -2);
    }

    /**
     * Buttons are looked up by id inside this view, so it must contain the keypad that initKeyPad
     * wired up.
     */
    public void enableKeyboard(final View view, final boolean enabled) {
        isEnabled = enabled;

        enableButton(view, R.id.button0, enabled);
        enableButton(view, R.id.button1, enabled);
        enableButton(view, R.id.button2, enabled);
        enableButton(view, R.id.button3, enabled);
        enableButton(view, R.id.button4, enabled);
        enableButton(view, R.id.button5, enabled);
        enableButton(view, R.id.button6, enabled);
        enableButton(view, R.id.button7, enabled);
        enableButton(view, R.id.button8, enabled);
        enableButton(view, R.id.button9, enabled);
        enableButton(view, R.id.buttonDel, enabled);
        enableButton(view, R.id.buttonOk, enabled);
    }

    private void enableButton(final View parent, final int id, final boolean enabled) {
        View button = parent.findViewById(id);
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
        }
    }

    /**
     * Called on every key press, so a subclass may switch the target field between presses. It
     * must not return null, because typeDigit reads from the result straight away.
     */
    abstract protected EditText getActiveEditText();

    abstract protected void okPressed();

    private void setButtonTouch(final View parent, final int id, final int value) {
        View button = parent.findViewById(id);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeDigit(getActiveEditText(), value);
                }
            });
        }
    }

    // value -1 deletes the last digit, -2 confirms the input
    private void typeDigit(final EditText et, final int value) {
        // Example: text 12 plus digit 3 gives 123, and delete on 123 gives 12. Delete on a single
        // character or on empty text gives the empty string.
        String s = et.getText().toString();
        if (value == -1) {
            if (s.length() > 1) {
                et.setText(s.substring(0, s.length() - 1));
            } else {
                et.setText("");
            }
        } else if (value == -2) {
            okPressed();
        } else {
            et.setText(s + value);
        }
        // Places the cursor after the last character following each setText, so the next digit is
        // appended in view.
        et.setSelection(et.getText().length());
    }

    protected void showSystemKeyboard(final View v) {
        // ignore if not enabled
        if (!isEnabled) {
            LOGGER.warn("showSystemKeyboard but currently not enabled");
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_FORCED toggles the soft keyboard for the window of v. Any exception is
                // logged and swallowed.
                imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        } catch (Exception e) {
            LOGGER.error("error showSystemKeyboard", e);
        }
    }

    protected TextView.OnEditorActionListener createOnEditActionListener() {
        return (v, actionId, event) -> {
            // Returning true consumes the done action even while input is disabled, so the
            // editor's default done handling never runs. Other actions return false and keep their
            // default behaviour.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (isEnabled) {
                    okPressed();
                } else {
                    LOGGER.warn("keyboard IME_ACTION_DONE but currently not enabled");
                }
                return true;
            }
            return false;
        };
    }
}
