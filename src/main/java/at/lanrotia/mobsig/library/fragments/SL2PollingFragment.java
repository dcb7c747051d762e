/*
 * Shows a waiting screen and polls the server until the process named by PollingId is finished,
 * then fetches the next command and opens the screen that handles it. onCreateView starts
 * SL2PollingTask unless one is already running, and pollingFinished polls again while the answer
 * says waiting. Once finished, SL2GetCommandTask is started with SessionId, and commandReceived
 * and handleGenericCommand pick the next fragment from the parsed type values. The next fragment
 * gets SessionId and the raw command. A null rootView marks a destroyed view: a poll result
 * arriving then is dropped, and polling resumes when the view is created again.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.SL2GetCommandTask;
import at.lanrotia.mobsig.library.task.SL2GetCommandTaskListener;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingFragment extends DefaultFragment implements SL2PollingTaskListener, SL2GetCommandTaskListener {

	private final static Logger LOGGER = LoggerFactory.getLogger(SL2PollingFragment.class);
	private View rootView = null;
	/**
	 * True from starting a polling task until pollingFinished runs, so recreating the view does
	 * not start a second polling loop.
	 */
	private boolean pollingActive = false;

	public String PollingId = null;
	public String SessionId = null;
	/**
	 * Optional text for the waiting screen; null shows the default loading string.
	 */
	public String msg = null;

	public SL2PollingFragment() 
	{

	}

	@Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
       LOGGER.info( "onCreateView" );

        this.title = getActivity().getString(R.string.waiting_head);

		rootView = null;
		if( ThemeUtil.isOegv( this.context ) ) {
			rootView = inflater.inflate( R.layout.fragment_oegv_waiting, container, false );
			fragmentActivity.disableBackIcon();
		}
		else {
			rootView = inflater.inflate( R.layout.fragment_lanrotia_waiting, container, false );
		}

		TextView txt = rootView.findViewById( R.id.waiting_text );
		if( txt != null ) {
			if ( this.msg == null ) {
				txt.setText( R.string.waiting_loading_data );
			}
			else {
				txt.setText( this.msg );
			}
		}

		// poll for the status, unless a poll of this fragment is still in flight
		// callback is pollingFinished
		if ( !pollingActive ) {
			pollingActive = true;
			new SL2PollingTask( fragmentActivity.server, this.context, this, PollingId ).execute();
		}


		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Clearing rootView is how pollingFinished detects that the view has gone.
		rootView = null;
		super.onDestroyView();
	}
		

	
	@Override
	public void pollingFinished( SL2PollingResponse response ) {
		LOGGER.debug( "pollingFinished" );
		// Cleared before the view check so that the early return leaves onCreateView free to
		// restart polling.
		pollingActive = false;
		if ( rootView == null ) {
			// view is gone; polling starts again when the view is created
			return;
		}
		if ( !response.wasSuccessful() ) {
			LOGGER.error( "pollingFinished erroneous" );
			fragmentActivity.handleError(  response.getStatus(), true );
			return;
		}
		// Waiting answers start the next poll at once, with no delay in this code; waiting,
		// waiting, finished means three polling tasks followed by one command request.
		if( response.isWaiting() ) {
			pollingActive = true;
			new SL2PollingTask( fragmentActivity.server, this.context, this, PollingId ).execute();
		}
		else if ( response.isFinished() ) {
			//get new command
			new SL2GetCommandTask( fragmentActivity.server, fragmentActivity.getApiKey(), this.context, this, SessionId).execute();
		}
		else {
			// An answer that succeeds but is neither waiting nor finished is passed to the
			// activity as an error with its status.
			LOGGER.error( "pollingFinished erroneous" );
			fragmentActivity.handleError( response.getStatus(), true );
		}

	}


	@Override
	public void commandReceived( SL2CommandResponse response ) {
		LOGGER.debug( "commandReceived" );
		if ( !response.wasSuccessful() ) {
			LOGGER.error( "commandReceived erroneous" );
			fragmentActivity.handleError( response.getStatus(), true );
			return;
		}

		// Only three parsed type values are handled; any other value goes to handleError with the
		// response status.
		String command = response.getCommand();
		int commandType = XMLUtil.parseCommandType( command );

		// show the object to sign
		if( commandType == 23 ) {
			SL2SignViewFragment nextFragment = new SL2SignViewFragment();
			nextFragment.SessionId = SessionId;
			nextFragment.setCommand( command );
			FragmentUtil.replaceFragment( fragmentActivity, nextFragment );
		}
		// signature finished
		else if(  commandType == 24 ) {
			// This value ends the flow through SLCommand with the raw command; no fragment is
			// replaced here.
			SLCommand.finishSL2Signature( fragmentActivity, command );
		}
		// generic command
		else if(  commandType == 13 ) { 
			handleGenericCommand( command );
		}
		else {
			//error, command unknown
			LOGGER.error( "Unknown command type received "+commandType );
			fragmentActivity.handleError( response.getStatus(), true );
		}
	}


	private void handleGenericCommand( String receivedCommand ) {
		// -1 is kept when the value cannot be parsed, so it falls through to handleError(ResultCode.GENERAL_ERROR, true).
		int genericCommandType = -1;
		try {
			genericCommandType = Integer.parseInt( XMLUtil.parseFirstValue( receivedCommand, "GenericCommandType" ) );
		} catch (NumberFormatException ignored) {
				LOGGER.error( "genericCommandType not parsable" );
		}
		
		
		// Values 6 and 11 open the two upgrade confirmation screens, each given SessionId and the
		// whole command.
		if( genericCommandType == 6 ) {
			EIDUpgradeConfirmationFragment nextFragment = new EIDUpgradeConfirmationFragment();
			nextFragment.SessionId = SessionId;
			nextFragment.setCommand( receivedCommand );
			FragmentUtil.replaceFragment( fragmentActivity, nextFragment );
		}
		else if( genericCommandType == 11 ) {
			EIDUpgradeConfirmationFragmentNew nextFragment = new EIDUpgradeConfirmationFragmentNew();
			nextFragment.SessionId = SessionId;
			nextFragment.setCommand( receivedCommand );
			FragmentUtil.replaceFragment( fragmentActivity, nextFragment );
		}
		// migration check
		else if( genericCommandType == 13 ) {

			// Only the exact, case-sensitive value "yes" at index 0 opens the step-2 migration
			// screen; any other value opens the first migration screen.
			String eidBasic = XMLUtil.parseValue( receivedCommand, "IsEidBasic", 0 );
			if( eidBasic.equals( "yes" )) {
				EIDFullMigrationFragmentStep2 nextFragment = new EIDFullMigrationFragmentStep2();
				nextFragment.SessionId = SessionId;
				nextFragment.setCommand( receivedCommand );
				FragmentUtil.replaceFragment( fragmentActivity, nextFragment );
			} else {
				EIDFullMigrationFragment nextFragment = new EIDFullMigrationFragment();
				nextFragment.SessionId = SessionId;
				nextFragment.setCommand( receivedCommand );
				FragmentUtil.replaceFragment( fragmentActivity, nextFragment );
			}
		}
		else {
			//error, command unknown
			fragmentActivity.handleError( ResultCode.GENERAL_ERROR, true );
		}
	}

}
