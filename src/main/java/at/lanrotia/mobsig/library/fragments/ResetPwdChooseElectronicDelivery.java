/*
 * Lets the user choose whether the reset code is delivered electronically or by post. The
 * electronic button ends this flow through the activity's handleError with
 * ResultCode.REGISTER_E_DELIVERY. The postal button swaps in ResetPwdStart instead. The three info
 * lines are HTML-formatted strings, and cancelling goes through the shared reset-cancel dialog.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResetPwdChooseElectronicDelivery extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdChooseElectronicDelivery.class);

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        this.title = getString(R.string.oegv_pwd_reset_title);

        View result = inflater.inflate(R.layout.fragment_oegv_choose_electronic_delivery, container, false);

        // With the back icon disabled, this screen can only be left through one of its buttons or
        // the cancel path in handleCancel.
        fragmentActivity.disableBackIcon();

        TextView txt1View = result.findViewById(R.id.pwd_reset_txt);

        if (txt1View != null) {
            txt1View.setText(Html.fromHtml(getString(R.string.oegv_pwd_ced_line1)));
        }

        TextView txt2View = result.findViewById(R.id.pwd_reset_txt3);

        if (txt2View != null) {
            txt2View.setText(Html.fromHtml(getString(R.string.oegv_pwd_ced_line3)));
        }

        TextView txt3View = result.findViewById(R.id.pwd_reset_txt5);

        if (txt3View != null) {
            txt3View.setText(Html.fromHtml(getString(R.string.oegv_pwd_ced_line5)));
        }

        Button electronicDeliveryButton = result.findViewById(R.id.pwd_reset_start2);

        if (electronicDeliveryButton != null) {
            electronicDeliveryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOGGER.info("user clicked - register e-delivery");

                    // The choice is reported to the activity as a result code rather than by
                    // navigating between fragments; the extra arguments are passed as they stand.
                    fragmentActivity.handleError(ResultCode.REGISTER_E_DELIVERY, 22, false);
                }
            });
        }

        Button postDeliveryButton = result.findViewById(R.id.pwd_reset_start3);

        if (postDeliveryButton != null) {
            postDeliveryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOGGER.info("user clicked - postal delivery");

                    // Continues the postal path by replacing this screen with a new ResetPwdStart
                    // created from its class.
                    FragmentUtil.replaceFragment(fragmentActivity, ResetPwdStart.class);
                }
            });
        }

        return result;
    }

    @Override
    public boolean handleCancel() {
        OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity).show();
        return true;
    }
}
