/*
 * Queries the eID status for QR code data in the background, sending the stored AES key along, and
 * hands the EidStatusResponse to a GetEidStatusTaskCallback on the main thread. When the server
 * answers OK, the response carries a new AES key, which replaces the stored one before the
 * callback runs. Without a stored key no request is made and the callback receives null.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetEidStatusTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(GetEidStatusTask.class);

	private final String apiKey, appToken, qrCodeData, server;
	private final GetEidStatusTaskCallback activity;
	private final Context context;
	private EidStatusResponse registrationResponse;

	public GetEidStatusTask(String server, String apiKey, Context context, GetEidStatusTaskCallback activity, String qrCodeData,
			String appToken)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.activity = activity;
		this.qrCodeData = qrCodeData;
		this.appToken = appToken;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		String aesKey = PreferenceData.getAeskeySave(context);
		if (aesKey != null)
		{
			LOGGER.debug("doInBackground: GetEidStatusTask for appToken " + appToken);
			registrationResponse = ComUtil.GetIdStatus(context, apiKey, appToken, aesKey, qrCodeData, server);
			// The null check covers ComUtil returning no response; that null reaches the callback
			// unchanged.
			if (registrationResponse != null && registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK)
			{
				// If the new key cannot be saved the status is downgraded to FAILURE, so an OK
				// reaching the callback means the replacement key was stored.
				if (!PreferenceData.setAeskeySave(context, registrationResponse.newAES, true))
				{
					registrationResponse.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		activity.eidStatusReceived(registrationResponse);

	}
}
