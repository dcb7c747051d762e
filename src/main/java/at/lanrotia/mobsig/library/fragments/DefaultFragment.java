/*
 * Base class for the flow's fragments. It caches the context and host activity in onCreate,
 * applies a shared static title on every resume, and provides hooks that return "not handled" by
 * default, for subclasses to override.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

public abstract class DefaultFragment extends Fragment {

    protected Context context;
    protected BaseAppCompatActivity fragmentActivity;
    /**
     * Static, so all fragments share one title: the last assignment, usually from an onCreateView,
     * is what any onResume shows.
     */
    protected static String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // The cast requires the host to be a BaseAppCompatActivity; subclasses use
        // fragmentActivity from onCreateView on, which the fragment lifecycle runs after onCreate.
        fragmentActivity = (BaseAppCompatActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // The activity can be null when the fragment is not attached, so the title is then
        // skipped.
        if(activity != null)
            activity.setTitle(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the keyboard only when it accepts text and a view has focus; any exception is
     * swallowed so the call never throws.
     */
    public void hideSoftKeyBoard() {
        try {
            InputMethodManager mInputMethodManager = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mInputMethodManager != null && mInputMethodManager.isAcceptingText()) {
                View focus = fragmentActivity.getCurrentFocus();
                if(focus != null)
                    mInputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // ignore, prevent crash
        }
    }


    /**
     * The default false means a push may not change this fragment; subclasses override it to allow
     * that.
     */
    public boolean canChangeOnPushReceived() {
        return false;
    }

    /**
     * The default false reports cancel as not handled.
     */
    public boolean handleCancel() {
        return false;
    }

    /**
     * @return false - if backbutton should do the default, true if onbackpressed if somewhere handled
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Empty body: permission results are ignored unless a subclass overrides this.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
