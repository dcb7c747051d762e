/*
 * Requests an eID TAN for techId in the background and passes the TANResponse to a
 * GetEidTanTaskCallback on the main thread. The saved AES key goes into the request, and an OK
 * response carries a replacement key that is stored right away. Failing to store it marks the
 * response FATAL. A missing saved key skips the request and produces a locally built FATAL
 * response.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetEidTanTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(GetEidTanTask.class);

	private String apiKey, appToken, techId, server;
	/**
	 * Passed unchanged to ComUtil.getEidTan as its last argument.
	 */
	private boolean preReg;
	private final GetEidTanTaskCallback activity;
	private Context context;
	private TANResponse registrationResponse;

	public GetEidTanTask(String server, String apiKey, Context context, GetEidTanTaskCallback activity, String techId, String appToken,
			boolean preRegistration)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.activity = activity;
		this.techId = techId;
		this.appToken = appToken;
		preReg = preRegistration;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		String aesKey = PreferenceData.getAeskeySave(context);
		if (aesKey != null)
		{
			LOGGER.debug("doInBackground: GetEidStatusTask " + appToken);
			registrationResponse = ComUtil.getEidTan(context, apiKey, appToken, aesKey, server, techId, preReg);
			if (registrationResponse.isStatusOk())
			{
				// Storing the new key is part of success; if it fails, FATAL keeps the caller from
				// acting on an OK whose key was not kept.
				if (!PreferenceData.setAeskeySave(context, registrationResponse.newAES, true))
				{
					registrationResponse.setStatus(TANResponseStatus.FATAL);
				}
			}
		}
		else
		{
			LOGGER.error("Error loading AES key");
			registrationResponse = new TANResponse();
			registrationResponse.setStatus(TANResponseStatus.FATAL);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		activity.eidTanReceived(registrationResponse);

	}
}
