/*
 * Background task that looks up the user's status with the server and reports it to a listener as
 * an eVdaCompStatus value. doInBackground fills response either from SL2Communicator.getSignerInfo
 * or with a FAILURE response built locally. onPostExecute maps that response: OK with signator
 * data gives VALID, a non-OK status with error code 101 gives NOTREGISTERED, and every other
 * combination gives UNKNOWN.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles vda comp status request.
 *
 */
public final class StatusVDACompOnlineTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatusVDACompOnlineTask.class);

    private Context m_context;
    private StatusVDACompOnlineTaskListener m_listener;
    /**
     * Stays null when the context is null, in which case onPostExecute sends nothing to the
     * listener.
     */
    private SL2SignerInfoResponse response;

    /**
     * Default Constructor.
     *
     * @param context  used context.
     * @param listener the listener.
     */
    public StatusVDACompOnlineTask(final Context context, final StatusVDACompOnlineTaskListener listener) {
        LoggingOegv.configureLogging(context);

        m_context = context;

        m_listener = listener;

        response = null;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        if (m_context == null) {
            LOGGER.debug("GetCertificateStatusTask: m_context is null");
            return null;
        }

        if (PreferenceData.isActivated(m_context)) {
            // Without a stored AES key no request is sent; the FAILURE response built here sets no
            // error code, so it cannot match the 101 check and maps to UNKNOWN.
            if (PreferenceData.getAeskeySave(m_context) != null) {
                response = SL2Communicator
                        .getSignerInfo(PreferenceData.getServer(m_context),
                                PreferenceData.getApiKey(m_context), m_context);
            } else {
                LOGGER.error("doInBackground: AES is null");
                response = new SL2SignerInfoResponse();
                response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
            }
        } else {
            // This locally built FAILURE response carries code 101, which onPostExecute turns into
            // NOTREGISTERED without any network call.
            response = new SL2SignerInfoResponse();
            response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
            // 101: user not registered
            response.setErrorCode(101);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void param) {
        if (m_listener != null && response != null) {
            // UNKNOWN is the starting value, so any case not matched below keeps it.
            int status = eVdaCompStatus.VDACOMPSTATUS_UNKNOWN;

            if (at.lanrotia.mobsig.library.constants.Status.OK == response.getStatus()) { // alles ok
                if (response.getSignatorData() != null) { // Daten vorhanden
                    status = eVdaCompStatus.VDACOMPSTATUS_VALID;
                } else {
                    status = eVdaCompStatus.VDACOMPSTATUS_UNKNOWN;
                }

            } else { // nix ok

                // Only code 101 is recognised; for example, a failure with any other code maps to
                // UNKNOWN.
                if (101 == response.getErrorCode()) { // User noch nicht aktiviert
                    status = eVdaCompStatus.VDACOMPSTATUS_NOTREGISTERED;
                } else {
                    status = eVdaCompStatus.VDACOMPSTATUS_UNKNOWN;
                }
            }
            m_listener.vdaCompStatusReceived(status);
        } else {
            // This branch is also taken when response is null, even though the message names only
            // the listener.
            LOGGER.error("onPostExecute: listener is null");
        }
    }
}
