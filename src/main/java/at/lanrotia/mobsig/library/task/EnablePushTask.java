/*
 * Turns push on or off on the server in the background and reports success as a boolean to an
 * EnablePushTaskListener. Unlike the other tasks here, it reads the server and API key from
 * PreferenceData instead of taking them as constructor arguments. The listener gets true only when
 * ComUtil.enablePushId returned OK.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnablePushTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(EnablePushTask.class);
	private Context context;
	private EnablePushTaskListener listener;
	private at.lanrotia.mobsig.library.constants.Status status;
	/**
	 * True asks ComUtil.enablePushId to enable push, false to disable it.
	 */
	private boolean enable;

	public EnablePushTask(Context context, EnablePushTaskListener listener, boolean enable)
	{
		this.context = context;
		this.listener = listener;
		this.enable = enable;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// Returning here leaves status null, which onPostExecute reports as false.
		if (context == null)
		{
			return null;
		}

		String aesKey = PreferenceData.getAeskeySave(context);
		String appToken = PreferenceData.getAppToken(context);
		String server = PreferenceData.getServer(context);
		String apiKey = PreferenceData.getApiKey(context);

		// Without a stored AES key no request is sent, status stays null and the listener receives
		// false.
		if (aesKey != null)
		{
			LOGGER.debug("doInBackground: EnablePushTask " + appToken);
			status = ComUtil.enablePushId(server, apiKey, context, enable);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		if (listener != null)
		{
			if (status == at.lanrotia.mobsig.library.constants.Status.OK)
			{
				listener.pushEnabled(true);
			}
			else
			{
				listener.pushEnabled(false);
			}
		}
	}
}
