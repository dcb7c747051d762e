/*
 * Base screen for PIN entry through a custom keypad or the system keyboard. okPressed checks that
 * the PIN has at least four characters, derives a key from it with the stored salt and iteration
 * count, and keeps that key as the user secret in AppData. It then starts a GetTanTask with this
 * fragment as listener. receivedTanResponse sends an OK response to the subclass's onSuccess, a
 * network error to handleFailure, and any other status to handleWrongPin. The taskRunning flag
 * blocks a second request while one is pending.
 */
package at.lanrotia.tanapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.CryptoUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;
import at.lanrotia.tanapp.helper.FragmentUtil;
import at.lanrotia.tanapp.helper.KeyInputFragment;

import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment lets the user enter the pin to connect to the server
 */
public abstract class AbstractAuthentication extends KeyInputFragment implements GetTanTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAuthentication.class);
    private EditText pinInput;
    /**
     * Set at the start of okPressed and cleared on a too-short PIN, on an OK response and in
     * handleFailure; while it is true, further OK presses return at once.
     */
    private boolean taskRunning = false;
    protected MainActivity parent;

    private ProgressBar pb = null;
    private View rootView;
    private View keyboardGrid = null;
    private View openSystemKeyboard = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView is non-null here because onCreateView has already returned rootView.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getActivity().getString(R.string.enter_pin_title);
        this.parent = (MainActivity) fragmentActivity;
        this.rootView = inflater.inflate(R.layout.fragment_authenticate, container, false);
        initKeyPad(rootView);
        pinInput = rootView.findViewById(R.id.pin_input);
        if (pinInput != null) {
            pinInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Keeps the cursor at the end of the PIN; returning true consumes the touch,
                    // so the field's own handling (cursor placement, keyboard popup) does not run.
                    pinInput.setSelection(pinInput.getText().length());
                    return true;
                }
            });
            pinInput.setOnEditorActionListener(createOnEditActionListener());
            pinInput.requestFocus();
        }

        pb = rootView.findViewById(R.id.progressBar);
        if (pb != null) {
            pb.setIndeterminate(true);
            pb.setVisibility(View.GONE);
        }
        keyboardGrid = rootView.findViewById(R.id.idKeyboardGrid);
        openSystemKeyboard = rootView.findViewById(R.id.idOpenSystemKeyboard);
        if (openSystemKeyboard != null) {
            openSystemKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The system keyboard opens only on this explicit request; the window's soft
                    // input is hidden by default.
                    AbstractAuthentication.this.showSystemKeyboard(view);
                }
            });
        }
        //Set the keyboard hidden by default
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    /**
     * ok pressed
     */
    @Override
    protected void okPressed() {
        LOGGER.debug("okPressed()");
        // Ignores presses while a request is in flight, so at most one GetTanTask runs per
        // attempt.
        if (taskRunning) {
            // task is ongoing
            return;
        }
        taskRunning = true;
        String pin = pinInput.getText().toString();
        // Length counts characters: "123" gives 3 and shows the too-short dialog with the flag
        // cleared, while "1234" goes on to key derivation.
        if (pin.length() < 4) {
            String title = getString(R.string.define_pin_to_short_title);
            String message = getString(R.string.define_pin_to_short_message);
            NotifyUser.notify(getActivity(), title, message);
            taskRunning = false;
            return;
        }
        // Keypad and system keyboard are disabled and the progress bar is shown before derivation
        // and the network call, so no input arrives while the request is pending.
        disableView();

        // The PIN bytes use the platform default charset; the derived key is held in the AppData
        // singleton, and handleFailure and handleWrongPin both delete it again.
        KeyParameter key = CryptoUtil.generateSharedKey(pin.getBytes(), PreferenceData.getSalt(context), PreferenceData.getIterations(context));
        AppData.getInstance().setUserSecret(key.getKey());
        // Passing this as listener routes the result back into receivedTanResponse.
        GetTanTask getTanTask = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        getTanTask.execute();
    }

    /**
     * Called from handleFailure for every error code except NO_NETWORK, after the user secret has
     * been deleted.
     */
    abstract void onFailure(int errorId);

    /**
     * Called after an OK response, with taskRunning already cleared.
     */
    abstract void onSuccess();

    void handleFailure(int errorId) {
        // The secret is dropped first, whichever error follows.
        AppData.getInstance().deleteUserSecret();
        // 3: network error
        if (errorId == ResultCode.NO_NETWORK) {
            // The dialog is posted to the UI thread because this method is also reached from the
            // task's listener callback.
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // show message
                    String title = getString(R.string.enter_pin_no_network_title);
                    String message = getString(R.string.enter_pin_no_network_message);
                    NotifyUser.notify(getActivity(), title, message);
                }
            });
        } else {
            onFailure(errorId);
        }
        // Resets for a retry: the flag is cleared, the PIN is wiped and refocused, and the keypad
        // is enabled again.
        taskRunning = false;
        if (pinInput != null) {
            pinInput.setText("");
            pinInput.requestFocus();
        }
        enableView();
    }

    /**
     * for receivedTanResponse listener interface
     *
     * @param tanResponse response
     */
    @Override
    public void receivedTanResponse(TANResponse tanResponse) {
        // status either is OK or error
        if (tanResponse.isStatusOk()) {
            // ok
            taskRunning = false;
            onSuccess();
        } else {
            try {
                // Only NETWORK_ERROR is mapped to NO_NETWORK; every other non-OK status is handled
                // as a wrong PIN and ends on the AuthenticationError screen.
                if (tanResponse.getStatus() == TANResponseStatus.NETWORK_ERROR) {
                    handleFailure(ResultCode.NO_NETWORK);
                } else {
                    handleWrongPin(tanResponse);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Handle wrong pin
     * delete user secret
     *
     * @param tanResponse response
     */
    private void handleWrongPin(final TANResponse tanResponse) {
        AppData.getInstance().deleteUserSecret();
        if (tanResponse != null && tanResponse.pinError != null) {
            long remainingCount = tanResponse.pinError.getRemainingTries();
            long secondsLocked = tanResponse.pinError.getSecondsLocked();
        }
        // The switch to AuthenticationError is posted onto the UI thread, replacing the fragments
        // below it via FragmentUtil.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentUtil.clearBackstackAndSetNewTopActivity(
                        getActivity(), new AuthenticationError());
            }
        });
    }

    protected void disableView() {
        // The keypad is disabled right away; the view visibility changes are posted to the UI
        // thread.
        enableKeyboard(rootView, false);
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (pinInput != null && imm != null) {
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }
                if (keyboardGrid != null) {
                    // INVISIBLE keeps the keypad's layout space, so the screen does not shift
                    // while the progress bar shows.
                    keyboardGrid.setVisibility(View.INVISIBLE);
                }
                if (openSystemKeyboard != null) {
                    openSystemKeyboard.setVisibility(View.INVISIBLE);
                }
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected void enableView() {
        enableKeyboard(rootView, true);
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keyboardGrid != null) {
                    keyboardGrid.setVisibility(View.VISIBLE);
                }
                if (openSystemKeyboard != null) {
                    openSystemKeyboard.setVisibility(View.VISIBLE);
                }
                if (pb != null) {
                    // GONE takes the progress bar out of the layout again, matching its state
                    // after onCreateView.
                    pb.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected EditText getActiveEditText() {
        // Hands pinInput to KeyInputFragment as the field the keypad works on.
        return pinInput;
    }

}
