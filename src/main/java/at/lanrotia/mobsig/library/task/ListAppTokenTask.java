/*
 * Calls ComUtil.listAppToken on a background thread and passes the resulting AppInfoResponse to a
 * ListAppTokenTaskCallback on the main thread. No stored key is checked first. The callback is
 * invoked without a null check, so one must be supplied.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.util.ComUtil;

public class ListAppTokenTask extends AsyncTask<Void, Void, Void>
{
	private String server, apiKey;
	private Context context;
	private ListAppTokenTaskCallback callBack;
	private AppInfoResponse response;

	public ListAppTokenTask(String server, String apiKey, Context context, ListAppTokenTaskCallback listener)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		callBack = listener;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		response = ComUtil.listAppToken(server, apiKey, context);
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		callBack.appTokenReceived(response);
	}
}
