/*
 * Shows the start screen of a password reset and runs a two-request server exchange before handing
 * over to a fingerprint signing screen. The heading and body text are chosen by whether the host
 * PwdResetActivity reports electronic delivery. next() starts PwdResetStartTask with the
 * activity's session, and its callback pwdResetStartEvt starts GetTanTask on success.
 * receivedTanResponse moves on only when exactly one TAN entry comes back. Update-required and
 * deleted-key answers go straight to the activity; every other failure shows a non-cancelable
 * error dialog and re-enables the button.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.task.PwdResetStartCallback;
import at.lanrotia.mobsig.library.task.PwdResetStartTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class ResetPwdStart  extends DefaultFragment implements PwdResetStartCallback, GetTanTaskListener {


    private static final Logger LOGGER = LoggerFactory.getLogger( ResetPwdStart.class );
    /**
     * Both views are looked up in onCreateView and stay null if the layout lacks them;
     * disableButtons and enableButtons toggle them as a pair.
     */
    private Button buttonNext = null;
    private ProgressBar progressBar = null;

    public ResetPwdStart() {}

    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        LOGGER.info( "onCreateView" );

        // title is the inherited DefaultFragment field; it is set each time the view is created.
        this.title = getActivity().getString( R.string.oegv_pwd_reset_title);

        View view = inflater.inflate( R.layout.fragment_oegv_pwd_reset_start, container, false );
        TextView txt = view.findViewById( R.id.pwd_reset_txt );
        if( txt != null ) {
            // The cast requires the host to be a PwdResetActivity; true selects the electronic
            // delivery texts, false the postal ones, and Html.fromHtml renders any markup in those
            // strings.
            if( ((PwdResetActivity)fragmentActivity).getElectronicDelivery() )
                txt.setText( Html.fromHtml( getString(R.string.oegv_pwd_reset_ed_text)) );
            else
                txt.setText( Html.fromHtml(getString(R.string.oegv_pwd_reset_post_text)) ) ;

        }
        txt = view.findViewById( R.id.pwd_reset_start_title );
        if( txt != null ) {
            if( ((PwdResetActivity)fragmentActivity).getElectronicDelivery() )
                txt.setText( Html.fromHtml( getString(R.string.oegv_pwd_reset_ed_title)) );
            else
                txt.setText( Html.fromHtml(getString(R.string.oegv_pwd_reset_post_title)) ) ;

        }
        // This warning text is set the same way for both delivery modes.
        txt = view.findViewById( R.id.pwd_reset_txt9 );
        if( txt != null ) {
            txt.setText( Html.fromHtml( getString(R.string.oegv_pwd_reset_post_sent_txt3_warn)) );
        }

        // The bar starts hidden and is only made visible by disableButtons while a request runs.
        progressBar = view.findViewById( R.id.progressBar4 );
        if( progressBar != null ) {
            progressBar.setIndeterminate( true );
            progressBar.setVisibility( View.GONE );
        }
        this.buttonNext = view.findViewById( R.id.pwd_reset_start );
        if( this.buttonNext != null ) {
            this.buttonNext.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    next();
                }
            } );
        }

        return view;
    }

    private void disableButtons() {
        if( progressBar != null ) { progressBar.setVisibility( View.VISIBLE ); }
        ViewUtils.disable( this.buttonNext );
    }
    private void enableButtons() {
        if( progressBar != null ) { progressBar.setVisibility( View.GONE ); }
        ViewUtils.enable( this.buttonNext );
    }

    /**
     * disableButtons runs before the request starts and is undone only on the failure paths of the
     * two callbacks; on success the screen is replaced instead.
     */
    public void next() {
        disableButtons();
        String session = ((PwdResetActivity)fragmentActivity).getSession();
        // This fragment is passed as the callback, so the result arrives in pwdResetStartEvt.
        new PwdResetStartTask( fragmentActivity.server, fragmentActivity.getApiKey(), context, this, session ).execute();
    }

    @Override
    public void pwdResetStartEvt(PwdResetStartResponse response) {
        // A failed start shows the dialog and re-enables the button; no TAN request is made.
        if( !response.wasSuccessful() ) {
            LOGGER.error( "pwd reset start failed" );
            showErrorDlg();
            enableButtons();
            return;
        }
        // The second request takes no session argument; its answer arrives in receivedTanResponse
        // while the button stays disabled.
        new GetTanTask( fragmentActivity.server, fragmentActivity.getApiKey(), context, this ).execute();
    }

    /**
     * The dialog is not cancelable, so its positive button is the only way out, and that reports
     * GENERAL_ERROR to the activity. Any exception from show() is swallowed, so callers still
     * reach enableButtons.
     */
    private void showErrorDlg() {
        MaterialAlertDialogBuilder dlgAlert = new MaterialAlertDialogBuilder( context, ThemeUtil.getDialogResId( context ) );
        dlgAlert.setCancelable( false );
        dlgAlert.setTitle( getString( R.string.lanrotia_pwd_reset_dlg_title_1 ) );
        dlgAlert.setMessage( getString( R.string.lanrotia_pwd_reset_dlg_msg_1 ) );
        dlgAlert.setPositiveButton( R.string.lanrotia_pwd_reset_dlg_btn_1, (dialog, id) -> fragmentActivity.handleError( ResultCode.GENERAL_ERROR ) );
        try {dlgAlert.show();}
        catch( Exception ignored ) {}
    }

    @Override
    public void receivedTanResponse(TANResponse response) {
        // Traced cases: ok with one entry opens the next fragment; ok with two or more shows "no
        // tan data"; ok with a null or empty list falls to the error at the end; a non-ok
        // update-required or key-deleted answer is handed to the activity; any other non-ok answer
        // also falls to the end.
        if( response.isStatusOk() ) {
            List<TANData> tanDatas = response.getTanData();
            if (tanDatas != null && tanDatas.size() > 0) {
                if (tanDatas.size() == 1) {
                    TANData tanData = tanDatas.get( 0 );
                    // The next fragment gets its step, the response's session id and the single
                    // entry before the replace.
                    SignFingerprintFragment nextFragment = new SignFingerprintFragment();
                    nextFragment.setNextStep( NextStep.pwdResetStart);
                    nextFragment.init( response.sessionId, tanData );
                    nextFragment.OegvRefreshOnOnResume = false;

                    FragmentUtil.replaceFragment( fragmentActivity, nextFragment );
                }
                else {
                    LOGGER.error( "no tan data" );
                    showErrorDlg();
                    enableButtons();
                }
                // Reached for any non-empty list, so the trailing error path only handles null or
                // empty lists and unhandled non-ok statuses.
                return;
            }
        }
        else {
            if ( response.isUpdateRequired() ) {
                LOGGER.warn( "update required" );
                fragmentActivity.updateRequired();
                return;
            }
            else if ( response.isKeyDeleted() ) {
                fragmentActivity.handleError( ResultCode.KEY_DELETED );
                return;
            }
        }
        LOGGER.error( "tan response failed" );
        showErrorDlg();
        enableButtons();
    }


    @Override
    public boolean handleCancel() {
            OegvDialogs.CreatePwdResetCancelDlg( context, fragmentActivity ).show();
        return true;
    }
}
