/*
 * Hosts the password reset flow. After checking activation, it reads the binding certificate
 * number and the OTP from the intent, sets the title and shows ResetPwdGetStatus. The other fields
 * hold state for the rest of the flow, read and written through the getters and setters. Session,
 * reset code and first factor stay null, and electronic delivery stays false, until a setter
 * changes them.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.ResetPwdGetStatus;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PwdResetActivity extends BaseOegvActivity
{

	private static final Logger LOGGER = LoggerFactory.getLogger( PwdResetActivity.class );

	private String m_OTP;

	/**
	 * Stays 0 when the intent carries no BINDING_CERT extra, because 0 is also the default passed
	 * to getIntExtra.
	 */
	private int m_BindingCert = 0;

	private String m_ResetCodeDT = null;

	private String m_Session;

	private boolean m_ElectronicDelivery = false;

	private String m_FirstFactorId = null;

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		LOGGER.debug( "Create PwdResetActivity" );
		LOGGER.debug( SystemInfo.getInfoOegv( this ) );

		super.onCreate( savedInstanceState );
		if ( !PreferenceData.isActivated( this ) )
		{
			handleError( ResultCode.NOT_REGISTERED );
		} else
		{
			// Both values are read only for an activated user; otherwise m_OTP stays null and
			// m_BindingCert stays 0.
			m_BindingCert = getIntent().getIntExtra( Parameter.BINDING_CERT, 0 );
			m_OTP = getIntent().getStringExtra( Parameter.OTP );

			setTitle( R.string.oegv_pwd_reset_title );

			FragmentUtil.replaceFragment( this, ResetPwdGetStatus.class );
		}
	}

	public int getBindingCert()
	{
		return m_BindingCert;
	}

	public boolean getElectronicDelivery()
	{
		return m_ElectronicDelivery;
	}

	public String getFirstFactorId()
	{
		return m_FirstFactorId;
	}

	public String getOTP()
	{
		return m_OTP;
	}

	public String getResetCodeDT()
	{
		return m_ResetCodeDT;
	}

	public String getSession()
	{
		return m_Session;
	}

	/**
	 * PwdRest can be either paper, or EMail style electronic delivery. Paper is assumed, unless the value is explicitely 1
	 * 
	 * @param elecDeliv 1 for electronic delivery
	 */

	public void setElectronicDelivery( final int elecDeliv )
	{
		// Resetting to false first means any value other than exactly 1, for example 0 or 2,
		// selects paper delivery, even after an earlier call with 1.
		m_ElectronicDelivery = false;
		if ( 1 == elecDeliv )
		{
			m_ElectronicDelivery = true;
		}
	}

	public void setFirstFactorId( final String firstFactor )
	{
		m_FirstFactorId = firstFactor;
	}

	public void setOTP( final String OTP )
	{
		m_OTP = OTP;
	}

	public void setResetCodeDT( final String resetCodeDT )
	{
		m_ResetCodeDT = resetCodeDT;
	}

	public void setSession( final String session )
	{
		m_Session = session;
	}

}
