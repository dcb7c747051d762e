/*
 * Lets the user define a new PIN by typing it twice on the in-app key pad and, when both entries
 * match, turns it into the app's user secret. onCreateView wires both fields, and it must run
 * before okPressed, because that is where both fields get their values. editFocused records which
 * field the key pad writes to: touching a field sets it, okPressed sets it while moving from the
 * first field to the second, and resetInput sets it when starting over. After a match, setPin
 * derives a key from the PIN with the stored salt and iteration count, puts it into AppData and
 * then hands control to the subclass's onSuccess or onFailure.
 */
package at.lanrotia.tanapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.util.CryptoUtil;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.KeyInputFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class AbstractPinSetFragment extends KeyInputFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPinSetFragment.class);

	private EditText pinInput1;
	private EditText pinInput2;
	/**
	 * Holds 1 or 2 and is read by getActiveEditText; any value other than 2 selects the first
	 * field.
	 */
	private int editFocused;

	protected MainActivity parent;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    LOGGER.info("onCreateView");
		title = getActivity().getString(R.string.app_pin_title);

		// fragmentActivity must be a MainActivity, otherwise this cast throws ClassCastException.
		parent = (MainActivity) fragmentActivity;

		View view = inflater.inflate(R.layout.fragment_set_pin, container, false);

		initKeyPad(view);

		pinInput1 = (EditText) view.findViewById(R.id.pin_input_1);
		if (pinInput1 != null) {
			pinInput1.setOnTouchListener(createTouchListener(pinInput1, 1));
			pinInput1.setOnEditorActionListener(createOnEditActionListener());
			pinInput1.requestFocus();
			editFocused = 1;
		}

		pinInput2 = (EditText) view.findViewById(R.id.pin_input_2);
		if (pinInput2 != null) {
			pinInput2.setOnTouchListener(createTouchListener(pinInput2, 2));
			pinInput2.setOnEditorActionListener(createOnEditActionListener());
		}

		// open the system keyboard on request
		View iOpenSystemKeyboard = view.findViewById(R.id.idOpenSystemKeyboard);
		if (iOpenSystemKeyboard != null)
			iOpenSystemKeyboard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showSystemKeyboard(view);
				}
			});

		// Set again so the first field is the key pad target even when pin_input_1 is absent from
		// the layout.
		editFocused = 1;
		// Keeps the system keyboard hidden when the window gains focus; it opens only through the
		// idOpenSystemKeyboard button.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		return view;
	}

	private View.OnTouchListener createTouchListener(final EditText editText, final int inputIndex) {
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Puts the cursor after the last character and makes this field the key pad target
				// before refocusing it.
				editText.setSelection(editText.getText().length());
				editFocused = inputIndex;

				// refocus if already on edit
				view.requestFocus();
				// Returning true consumes the touch, so the EditText's own touch handling does not
				// run.
				return true;
			}
		};
	}

	@Override
	protected EditText getActiveEditText() {
		// Key pad input goes to whichever field the last touch or okPressed step selected.
		return (editFocused == 2 ? pinInput2 : pinInput1);
	}


	@Override
	protected void okPressed() {

		String s1 = pinInput1.getText().toString();
		String s2 = pinInput2.getText().toString();

		// With focus on the first field and an empty second field, OK only moves on, e.g. "1234"
		// and "" moves focus to field 2. A too-short first entry is rejected before the two
		// entries are compared, so "12" fails even when typed twice. The length check covers only
		// the first entry; the second must equal it.
		if (editFocused == 1 && s2.length() <= 0) {
			pinInput2.requestFocus();
			editFocused = 2;
		} else if (s1.length() < 4) {
			// error
			String error1 = getString(R.string.define_pin_to_short_title);
			String error2 = getString(R.string.define_pin_to_short_message);
			NotificationUtil.notify(getActivity(), error1, error2);
			resetInput();
		} else if (s1.equals(s2)) {
			// getBytes uses the platform default charset to encode the digits.
			setPin(s1.getBytes());
		} else {
			// error
			String error1 = getString(R.string.define_pin_mismatch_title);
			String error2 = getString(R.string.define_pin_mismatch_message);
			NotificationUtil.notify(getActivity(), error1, error2);
			resetInput();
		}
	}

	/**
	 * Clears both entries and points both focus and key pad back at the first field, so the user
	 * starts the PIN over.
	 */
	private void resetInput() {
		pinInput1.setText("");
		pinInput2.setText("");
		pinInput1.requestFocus();
		editFocused = 1;
	}

	private void setPin(final byte[] pin) {
		// The PIN bytes are stretched with the salt and iteration count from PreferenceData, so
		// the same PIN yields the same key only while those stored values stay the same.
		KeyParameter keyParam = CryptoUtil.generateSharedKey(pin, PreferenceData.getSalt(getContext()),
				PreferenceData.getIterations(getContext()));
		String aesKeyBase64 = PreferenceData.getAeskeySave(getContext());
		// Read under the old protection; from here on the key is kept under the PIN, not the key store.
		UserPreferences.setAppPinNeeded(getContext(), true);

        byte[] key = keyParam.getKey();
        if (key == null) {
        	LOGGER.error("user secret is empty after setPin");
            onFailure(1);
            resetInput();
        }

        if (aesKeyBase64 != null) {
        	// The user secret is placed in AppData before the stored AES key is saved again with
        	// the false flag; only if that save succeeds is the PIN recorded as set.
        	AppData.getInstance().setUserSecret(key);
            if (PreferenceData.setAeskeySave(getContext(), aesKeyBase64, false)) {
				PreferenceData.setPinSet(getContext(), true);
                onSuccess();
            } else {
                onFailure(1);
                resetInput();
            }
        } else {
        	// When no AES key is stored, the secret is still set and success reported, but
        	// setPinSet is not called.
        	AppData.getInstance().setUserSecret(key);
            onSuccess();
        }
	}

	/**
	 * Subclasses choose where to go next; setPin passes only error code 1.
	 */
	abstract void onFailure(int errorCode);
	abstract void onSuccess();

}
