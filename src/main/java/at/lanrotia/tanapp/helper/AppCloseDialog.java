/*
 * Shows an untitled, borderless dialog from the app_close_dialog layout with a close button and a
 * cancel button. Close and the back key both call closeApp on the MainActivity given to the
 * constructor, while cancel only dismisses the dialog and leaves the app running.
 */
package at.lanrotia.tanapp.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import at.lanrotia.tanapp.MainActivity;
import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a dialog for the close behaviour after specific pages of this app. A standardized close can be done here.
 */
public class AppCloseDialog extends AppCompatDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppCloseDialog.class);

    private MainActivity activity;

    public AppCloseDialog(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android rejects the request,
        // so this step stays ahead of the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets the layout's own shapes show without the default
        // dialog frame behind them.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.app_close_dialog);

        View closeButton = findViewById(R.id.buttonClose);
        View cancelButton = findViewById(R.id.buttonCancel);

        // findViewById returns null when the layout lacks this id, and the button then simply gets
        // no listener.
        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activity!= null) {
                        activity.closeApp();
                    }
                }
            });
        }

        if (null != cancelButton) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }


    /**
     * Back closes the app like the close button instead of dismissing the dialog; with a null
     * activity nothing happens and the dialog stays open.
     */
    @Override
    public void onBackPressed() {
        if (activity != null) {
            activity.closeApp();
        }
    }
}
