/*
 * Starts a change of the second-factor key for the given sid on a background thread and reports
 * the BasicResponse to a ChangeSecondFactorKeyTaskListener on the main thread. The stored AES key
 * acts only as a gate: when PreferenceData has none, ComUtil is not called and a FAILURE response
 * is produced instead. The app token is read only for the log line.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSecondFactorKeyTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(ChangeSecondFactorKeyTask.class);

	private final String apiKey;
	private final String server;
	private final String sid;

	private ChangeSecondFactorKeyTaskListener listener;
	private BasicResponse response;
	private final Context context;

	public ChangeSecondFactorKeyTask(Context context, String apiKey, String server, String sid,
									 ChangeSecondFactorKeyTaskListener listener)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
		this.sid = sid;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		// The key's value is not passed to ComUtil.changeSecondFactorKey; only its presence is
		// checked.
		if (aesKey != null)
		{
			LOGGER.debug("doInBackground: upgradeFromQR " + appToken);
			response = ComUtil.changeSecondFactorKey(context, apiKey, server, sid);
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
		// The listener is called without a null check, so the constructor must receive a non-null
		// listener.
		listener.changeSecondFactorKeyFinished(response);
	}
}
