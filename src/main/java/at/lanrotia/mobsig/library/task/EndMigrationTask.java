/*
 * Finishes a migration in the background by passing the sid, CSR and TAN to ComUtil.endMigration,
 * then hands the BasicResponse to an EndMigrationTaskListener on the main thread. The saved AES
 * key is required but not sent. Without it the task builds a FAILURE response instead of making
 * the call.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndMigrationTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(EndMigrationTask.class);

	private final String apiKey;
	private final String server;
	private final String sid;
	private final String csr;
	private final String tan;

	private EndMigrationTaskListener listener;
	private BasicResponse response;
	private final Context context;

	public EndMigrationTask(Context context, String apiKey, String server, String sid,
							String csr, String tan, EndMigrationTaskListener listener)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
		this.sid = sid;
		this.csr = csr;
		this.tan = tan;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// The app token is used only in the debug log.
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		if (aesKey != null)
		{
			LOGGER.debug("doInBackground: endMigration " + appToken);
			response = ComUtil.endMigration(context, apiKey, server, sid, csr, tan);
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
		// The listener is called directly, so it must not be null.
		listener.endMigrationFinished(response);
	}
}
