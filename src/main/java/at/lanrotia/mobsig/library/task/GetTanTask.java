package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests a TAN from the server and stores the new AES key it returns. When this has been done, the listener
 * will be called with the response.
 */
public class GetTanTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(GetTanTask.class);

	private String server, apiKey;
	private final Context context;
	private GetTanTaskListener listener;
	private TANResponse response;

	public GetTanTask(String server, String apiKey, Context context, GetTanTaskListener listener)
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

		// Without an AES key the response is KEY_DELETED rather than FATAL, so the two cases stay
		// apart.
		if (aesKey != null)
		{
			try
			{
				LOGGER.debug("doInBackground: get TAN for app token " + appToken);
				response = ComUtil.getTan(server, apiKey, context, appToken, aesKey);
				if (response.hasStatusOk())
				{
					// The returned key replaces the stored one; if saving fails the TAN is
					// reported FATAL, so it is never marked usable.
					if (!PreferenceData.setAeskeySave(context, response.newAES, true))
					{
						response.setStatus(TANResponseStatus.FATAL);
					}
				}
			}
			catch (Exception e)
			{
				// This uses the response from getTan; if getTan itself threw, a new response is
				// created here.
				if (response == null)
				{
					response = new TANResponse();
				}
				response.setStatus(TANResponseStatus.FATAL);
				LOGGER.error("doInBackground: get TAN for app token " + appToken + " throws exception: ", e);
			}
		}
		else
		{
			response = new TANResponse();
			response.setStatus(TANResponseStatus.KEY_DELETED);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		if (listener != null)
		{
			listener.receivedTanResponse(response);
		}
		else
		{
			LOGGER.error("onPostExecute: listener is null");
		}
	}
}
