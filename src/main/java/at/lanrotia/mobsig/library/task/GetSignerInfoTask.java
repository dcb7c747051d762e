/*
 * Fetches signer information through SL2Communicator.getSignerInfo on a background thread and
 * delivers the SL2SignerInfoResponse to a GetSignerInfoTaskListener on the main thread. The stored
 * AES key is only a precondition: it is checked but not passed on. Without it, a response with
 * FAILURE status is built locally. The app token is read for logging only.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.fragments.GetSignerInfoFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSignerInfoTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);
	private final String apiKey, server;
	private SL2SignerInfoResponse response;
	private final GetSignerInfoTaskListener listener;
	private final Context context;

	public GetSignerInfoTask(String server, String apiKey, Context context,
							 GetSignerInfoTaskListener listener)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		if (aesKey != null)
		{
			LOGGER.debug("doInBackground: sl2 do step 2 " + appToken);
			response = SL2Communicator.getSignerInfo(server, apiKey, context);
		}
		else
		{
			LOGGER.error("doInBackground: AES is null");
			// The no-argument constructor sets no status, so FAILURE is assigned explicitly before
			// the response reaches the listener.
			response = new SL2SignerInfoResponse();
			response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		// A null listener causes the response to be logged as an error and dropped.
		if (listener != null)
		{
			listener.signerInfoReceived(response);
		}
		else
		{
			LOGGER.error("onPostExecute: listener is null");
		}
	}
}
