/*
 * Asks the server, through ComUtil.changeSigningMethod, to switch to the given authCodeType on a
 * background thread. On the main thread it reports the returned Status, together with that same
 * authCodeType, to the listener. Unlike the neighbouring tasks it checks no stored AES key first.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.util.ComUtil;

public class ChangeSigningMethodTask extends AsyncTask<Void, Void, Void>
{
	private String server, apiKey;
	private Context context;
	private at.lanrotia.mobsig.library.constants.Status status;
	private int authCodeType;
	private ChangeSigningMethodTaskListener listener;

	public ChangeSigningMethodTask(String server, String apiKey, Context context, ChangeSigningMethodTaskListener listener, int authCodeType)
	{
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
		this.authCodeType = authCodeType;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		status = ComUtil.changeSigningMethod(server, apiKey, context, authCodeType);
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		// A null listener means the Status is simply dropped.
		if (listener != null)
		{
			listener.receivedChangeSigningMethodResponse(status, authCodeType);
		}
	}
}
