/*
 * Sends one transaction request for the shared TransactionSession on a background thread and hands
 * the parsed balance back to that session. doInBackground stores any failure in error instead of
 * throwing, and onPostExecute, on the main thread, then records the result and the error.
 */
package com.solsalor.csg.mobilereader;

import android.app.Activity;
import android.os.AsyncTask;

import app.reader.model.OAuthClient;
import app.reader.model.PatronBalance;
import app.reader.model.ReaderConfig;
import app.reader.model.TransactionSession;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class TransactionTask extends AsyncTask<Void, Void, PatronBalance>
{
	public static final String REQUEST_TAG = "6AB08A36";
	
	private final TransactionSession session;
	private final String verb;
	private final OAuthClient oauth;
	private final Activity activity;

	private ReaderConfig settings;
	private HashMap<String, String> parameters;

	protected Exception error;

	public TransactionTask(Activity activity,
	                       OAuthClient oauth,
	                       String verb)
	{
		session = TransactionSession.getInstance();

		if (verb == null)
		{
			throw new IllegalArgumentException("null verb parameter");
		}

		if (oauth == null)
		{
			throw new IllegalArgumentException("null oauth parameter");
		}

		this.verb = verb;
		this.oauth = oauth;
		this.activity = activity;

		// Configuration and request parameters are read when the task is built, so later session
		// changes do not affect this request.
		settings = session.getReaderConfig();
		parameters = session.buildRequestParams(verb);
	}

	@Override
	protected PatronBalance doInBackground(Void... voids)
	{
		PatronBalance balance;

		try
		{
			String response = oauth.postParameters(activity, OAuthClient.FETCH_PATH, parameters);
			JsonNode root = new ObjectMapper().readTree(response);
			// The TranResponse node is turned back into JSON text for PatronBalance.deserialize;
			// if the node is absent, String.valueOf yields the text null.
			balance = PatronBalance.deserialize(String.valueOf(root.get("TranResponse")));

			if(root.has("FormattedBalance"))
			{
				balance.FormattedBalance = root.get("FormattedBalance").textValue();
			}
		}
		catch (JsonProcessingException e)
		{
			error = new Exception("Could not parse response from server");
			return null;
		}
		catch (Exception error)
		{
			// The catch parameter shadows the field, so this. is needed to keep the exception for
			// onPostExecute.
			this.error = error;
			return null;
		}

		return balance;
	}

	@Override
	protected void onPostExecute(PatronBalance balance)
	{
		if(verb.equals("pay")
		   && settings.AllowCardRepeats == 0
		   && Utils.isApproved(balance))
		{
			session.rememberCardData();
		}

		// Both calls run even after a failure, leaving either a null result with the stored
		// exception or a balance with a null exception.
		session.setResult(balance);
		session.setPendingException(error);
	}
}
