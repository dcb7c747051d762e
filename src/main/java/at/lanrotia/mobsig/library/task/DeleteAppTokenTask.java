/*
 * Deletes an app token on the server in the background, then on the main thread optionally wipes
 * local preferences and reports a ResultCode integer to a DeleteAppTokenTaskCallback. The server
 * call's Status is kept in a field between doInBackground and onPostExecute. Local data is cleared
 * whatever the server answered, unless the task was built with keepAesAndToken set to true.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteAppTokenTask extends AsyncTask<Void, Void, Void>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(DeleteAppTokenTask.class);

	private DeleteAppTokenTaskCallback cb;
	private final String apiKey, appToken, server;
	private final Context context;
	/**
	 * Set by ComUtil.deleteAppToken on the worker thread and mapped to a ResultCode in
	 * onPostExecute.
	 */
	private at.lanrotia.mobsig.library.constants.Status status;
	/**
	 * False when built with the five-argument constructor; when true, onPostExecute skips
	 * PreferenceData.clear so stored preference data survives the deletion.
	 */
	private final boolean keepData;

	public DeleteAppTokenTask(String server, String apiKey, Context context, String appToken, DeleteAppTokenTaskCallback cb)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.appToken = appToken;
		this.cb = cb;
		keepData = false;
		LOGGER.debug("ctor");
	}


	public DeleteAppTokenTask(String server, String apiKey, Context context, String appToken, DeleteAppTokenTaskCallback cb,
			boolean keepAesAndToken)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.appToken = appToken;
		this.cb = cb;
		keepData = keepAesAndToken;
		LOGGER.debug("ctor");
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		status = ComUtil.deleteAppToken(server, apiKey, context, appToken);
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		// Clearing happens before the callback runs, so the callback already sees the emptied
		// preferences, even when the server reported an error.
		if (!keepData)
		{
			PreferenceData.clear(context);
		}
		if (cb != null)
		{
			// Status mapping passed to the callback: OK gives OK (-1), NETWORK_ERROR gives NO_NETWORK
			// (3), anything else gives GENERAL_ERROR (1).
			int s;
			if (status.equals(at.lanrotia.mobsig.library.constants.Status.OK))
			{
				s = ResultCode.OK;
			}
			else if (status.equals(at.lanrotia.mobsig.library.constants.Status.NETWORK_ERROR))
			{
				s = ResultCode.NO_NETWORK;
			}
			else
			{
				s = ResultCode.GENERAL_ERROR;
			}
			cb.deleteSuccessful(s);
		}
	}
}
