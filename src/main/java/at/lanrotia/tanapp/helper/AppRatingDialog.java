/*
 * Shows the app-rating prompt as a dialog with no title and a transparent window background,
 * filled from a layout with a rate and a later button. Rate tries to open the app's own page
 * through a market: view intent and then closes the dialog; later only closes it.
 */
package at.lanrotia.tanapp.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import at.lanrotia.tanapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the user to rate the app; rating opens the app's page in the store, later just closes.
 */
public class AppRatingDialog extends AppCompatDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppRatingDialog.class);

    public AppRatingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.app_rating_dialog);

        View rateButton = findViewById(R.id.buttonRate);
        View laterButton = findViewById(R.id.buttonLater);

        // A button missing from the layout is left without a listener instead of failing.
        if (null != rateButton) {
            rateButton.setOnClickListener(v -> {
                openStore();
                dismiss();
            });
        }

        if (null != laterButton) {
            laterButton.setOnClickListener(v -> dismiss());
        }
    }

    private void openStore() {
        String url = "market://details?id=" + getContext().getPackageName();
        LOGGER.info("open " + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The dialog's context need not be an activity, and starting an activity from any
            // other context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOGGER.error("no store app to rate the app", e);
        }
    }
}
