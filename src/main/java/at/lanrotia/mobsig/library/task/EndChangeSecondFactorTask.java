/*
 * Completes a second-factor change on a background thread by sending the sid, TAN data, CSR and
 * auth signature through ComUtil.endChangeSecondFactor. The BasicResponse is then passed to an
 * EndChangeSecondFactorTaskListener on the main thread. All request inputs are fixed at
 * construction in final fields. A stored AES key must be present; it is only checked, not sent,
 * and without it a FAILURE response is returned without calling ComUtil.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndChangeSecondFactorTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(EndChangeSecondFactorTask.class);

	private final String apiKey;
	private final String server;
	private final String sid;
	private final String authSignatur;
	private final TANData tanData;
	private final String csr;

	private EndChangeSecondFactorTaskListener listener;
	private BasicResponse response;
	private final Context context;

	public EndChangeSecondFactorTask(Context context, String apiKey, String server, String sid, TANData tanData,
									 String csr, String authSignatur, EndChangeSecondFactorTaskListener listener)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
		this.sid = sid;
		this.authSignatur = authSignatur;
		this.tanData = tanData;
		this.csr = csr;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// The app token is read only for the log line below.
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		if (aesKey != null)
		{
			LOGGER.debug("doInBackground: upgradeFromQR " + appToken);
			response = ComUtil.endChangeSecondFactor(context, apiKey, server, sid, tanData, csr, authSignatur);
		}
		else
		{
			response = new BasicResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		// There is no null check here, so a listener must be supplied.
		listener.endChangeSecondFactorTaskFinished(response);
	}
}
