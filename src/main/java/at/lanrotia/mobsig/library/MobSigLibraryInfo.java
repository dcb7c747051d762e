package at.lanrotia.mobsig.library;

import android.content.Context;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTask;
import at.lanrotia.mobsig.library.task.SetPushIdTask;
import at.lanrotia.mobsig.library.util.DeviceSecurityUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionalities to handle library access and configuration.
 * 
 */
public final class MobSigLibraryInfo
{

    private static final Logger LOGGER = LoggerFactory.getLogger( MobSigLibraryInfo.class );

    private MobSigLibraryInfo()
    {
    }

    /**
     * Returns the current library version.
     *
     * @return the library version.
     */
    public static String getVersionName()
    {
        // Hard-coded rather than read from build metadata, so it must be bumped by hand on each
        // release.
        return "2.12.4";
    }

    /**
     * Checks if the library has successfully been activated.
     *
     * @param context used context.
     * @return the activation status of the user.
     */
    public static boolean isActivated( final Context context )
    {
        // Every public entry point configures logging first, because the host app may call any of
        // them before anything else in the library has run.
        LoggingOegv.configureLogging( context );

        final boolean result = PreferenceData.isActivated( context );
        LOGGER.info( "isActivated=" + Boolean.toString( result ) );
        return result;
    }

    /**
     * Checks if the SL20 feature is supported on the currently used device.
     *
     * @param context used context.
     * @return a boolean indicating if the SL20 feature is available.
     */
    public static boolean isSL2Supported( final Context context )
    {
        LoggingOegv.configureLogging( context );

        // A device without a secure lock screen never supports SL20; this is the only path that
        // returns false.
        if ( !DeviceSecurityUtil.deviceSecure( context ) )
        {
            LOGGER.error( "deviceSecure = false; isSL2Supported=false" );
            return false;
        }

        // A missing biometric only logs an error and falls through, so a secure device reports
        // SL20 as supported with or without biometrics.
        if ( !DeviceSecurityUtil.hasBiometrics( context, true ) )
        {
            LOGGER.error( "deviceSecure = false; sl20possible=false" );
        }
        LOGGER.info( "sl20possible=true" );
        return true;
    }

    /**
     * Returns the currently selected server.
     *
     * @param context used context.
     * @return the server as string.
     */
    public static String getServer( final Context context )
    {
        LoggingOegv.configureLogging( context );
        LOGGER.info( "getServer" );
        return PreferenceData.getServer( context );
    }

    /**
     * Sets the push-id and sends it to the server.
     *
     * @param context used context.
     * @param pushId  the push id.
     */
    public static void setPushId( final Context context, final String pushId )
    {
        LoggingOegv.configureLogging( context );
        LOGGER.info( "setPushId " + pushId );

        // The push id is stored locally before the task is started, so it is kept even when the
        // server call fails.
        PreferenceData.setPushId( context, pushId );
        final String server = PreferenceData.getServer( context );
        final String apiKey = PreferenceData.getApiKey( context );
        new SetPushIdTask( context, server, apiKey, pushId ).execute();
    }


    /**
     * Removes all data saved by the mobilesignatureapp library without asking for user permission.
     *
     * @param context used context.
     */
    public static void deleteAllLibraryDataWithoutConfirmation( final Context context )
    {
        LoggingOegv.configureLogging( context );
        LOGGER.info( "deleteAllLibraryDataWithoutConfirmation" );

        final String appToken = PreferenceData.getAppToken( context );
        final String apiKey = PreferenceData.getApiKey( context );
        final String server = PreferenceData.getServer( context );

        // Deletion goes through the server task with the stored token, API key and server; the
        // last argument passes no listener, so the caller is not told when it finishes.
        new DeleteAppTokenTask( server, apiKey, context, appToken, null ).execute();
    }


    /**
     * Configures the library to use the test system.
     *
     * @param context used context.
     * @param mode    boolean which is activates test mode if true
     */
    public static void setTestMode( final Context context, final boolean mode )
    {
        LoggingOegv.configureLogging( context );

        LOGGER.debug( "setTestMode called with " + Boolean.toString( mode ) );
        // Turning test mode off wipes library data only when test mode was on.
        if ( !mode && PreferenceData.getTestMode( context ) ) { deleteAllLibraryDataWithoutConfirmation( context ); }

        // Switching mode in either direction wipes data, so credentials from one system are never
        // kept for the other. Switching from true to false can therefore trigger the wipe twice.
        if ( PreferenceData.getTestMode( context ) != mode )
        {
            deleteAllLibraryDataWithoutConfirmation( context );
        }

        // Stored last, so the wipe above runs while the old mode is still recorded.
        PreferenceData.setTestMode( context, mode );

    }


    /**
     * Returns a boolean indicating if the test mode is enabled.
     *
     * @param context used context.
     * @return a boolean indicating if the test mode is enabled.
     */
    public static boolean isTestModeEnabled( final Context context )
    {
        LoggingOegv.configureLogging( context );

        final boolean testmode = PreferenceData.getTestMode( context );
        LOGGER.info( "isTestModeEnabled=" + Boolean.toString( testmode ) );
        return testmode;
    }


    /**
     * Set the session timeout, i.e. if the app does not ask for SL2 Signature task within the given
     * number of seconds after opening the ID screen, the session id isn't valid anymore
     *
     * @param timeout the session timeout in seconds
     */
    public static void setSessionTimeout( final int timeout )
    {
        // These timers are held by the SessionTimer singleton and apply to every later session in
        // the process.
        SessionTimer.Instance().setSessionTimeout( timeout );
    }


    /**
     * Set the time to skip the ID screen, i.e. do not allow to open the ID screen if the session id
     * is already valid for only few seconds before SL2Activity (for Signature or EIDRegister feature)
     * is expired
     *
     * @param timeOffset the remaining time in seconds
     */
    public static void setRemainingTimeToSkipIdScreen( final int timeOffset )
    {
        SessionTimer.Instance().setRemainingTimeToSkipIdScreen( timeOffset );
    }


    /**
     * Set the time to abort the ID screen, i.e. the ID screen is aborted and session id thus
     * invalidated (early enough, at least "timeOffset" seconds before) if the SL2Activity (for
     * Signature or EIDRegister feature should actually be started
     *
     * @param timeOffset the remaining time in seconds
     */
    public static void setRemainingTimeToAbortIdScreen( final int timeOffset )
    {
        SessionTimer.Instance().setRemainingTimeToAbortIdScreen( timeOffset );
    }

}
