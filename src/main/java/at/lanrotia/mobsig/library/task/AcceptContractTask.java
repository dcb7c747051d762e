/*
 * Sends the contract acceptance for the stored app token on a background thread and hands the
 * outcome to an AcceptContractTaskListener on the main thread. doInBackground reads the app token
 * and the saved AES key from PreferenceData and calls ComUtil.acceptContract only when a key
 * exists. The result goes into the response field, which onPostExecute then passes on. An
 * exception from the call, or a missing key, becomes a FAILURE BasicResponse, so the listener gets
 * a response object on those paths.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptContractTask extends AsyncTask<Void, Void,Void>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AcceptContractTask.class);
	/**
	 * Written in doInBackground on the worker thread and read in onPostExecute, which AsyncTask
	 * runs afterwards on the main thread.
	 */
	private BasicResponse response;
	private String server, apiKey;
	private Context context;
	private AcceptContractTaskListener listener;

	public AcceptContractTask(String server, String apiKey, Context context, AcceptContractTaskListener listener)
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
		String aes = PreferenceData.getAeskeySave(context);

		// Both the app token and the key are handed to ComUtil, but only the key decides whether
		// the request is made at all.
		if (aes != null)
		{
			try
			{
				LOGGER.debug("doInBackground: accept contract for app token " + appToken);
				response = ComUtil.acceptContract(context, server, apiKey, appToken, aes);
			}
			catch (Exception e)
			{
				// The exception is caught and logged here instead of ending the task, so
				// onPostExecute still has a FAILURE response to deliver.
				response = new BasicResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
				LOGGER.error("doInBackground: get TAN for app token " + appToken + " throws exception: ", e);
			}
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
		// With no listener the response is not delivered anywhere; it is only reported in the log.
		if (listener != null)
		{
			listener.contractAccepted(response);
		}
		else
		{
			LOGGER.error("onPostExecute: listener is null");
		}
	}
}
