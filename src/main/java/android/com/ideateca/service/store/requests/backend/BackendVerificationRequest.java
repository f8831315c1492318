/*
 * Sends a purchase's data to the custom server for checking through BackendHelper: a POST on the
 * verify path, whose JSON object answer becomes a StorePurchase. The helper and the data must be
 * set before execute. onPreExecute reports Started, and onPostExecute reports the purchase or the
 * error text.
 */
package android.com.ideateca.service.store.requests.backend;

import android.app.Activity;
import android.com.ideateca.service.store.StorePurchase;
import android.com.ideateca.service.store.requests.RequestResponse;
import android.com.ideateca.service.store.requests.RequestResponseError;
import android.com.ideateca.service.store.requests.RequestResponseSuccess;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the custom server verify a purchase's signed data and answer the purchase.
 */
public class BackendVerificationRequest extends AsyncTask<Void, Void, RequestResponse>
{
	public interface BackendVerificationRequestListener
	{
		void onBackendVerificationStarted(BackendVerificationRequest request);
		void onBackendVerificationFailed(BackendVerificationRequest request, String reason);
		void onBackendVerificationCompleted(BackendVerificationRequest request, StorePurchase purchase);
	}

	private BackendVerificationRequestListener listener;
	private BackendHelper serverHelper;
	private String data;

	public BackendVerificationRequest(Activity activity, BackendVerificationRequestListener listener)
	{
		this.listener = listener;
	}

	public void setServerHelper(BackendHelper serverHelper)
	{
		this.serverHelper = serverHelper;
	}

	/**
	 * The data becomes the request body, and a non-null body is what makes BackendHelper use POST.
	 */
	public void setData(String data)
	{
		this.data = data;
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		try
		{
			return new RequestResponseSuccess(StorePurchase.fromJSONObject(new JSONObject(this.serverHelper.request("verify", this.data))));
		}
		catch (IOException e)
		{
			// A refusal sent with a non-200 status lands here with the server's text as its
			// message, such as the Signature does not match that the tests expect.
			return new RequestResponseError(e.getLocalizedMessage());
		}
		catch (JSONException e)
		{
			// An answer that is not a JSON object fails here as well.
			return new RequestResponseError(e.getLocalizedMessage());
		}
	}

	@Override
	protected void onPreExecute()
	{
		this.listener.onBackendVerificationStarted(this);
	}

	@Override
	protected void onPostExecute(RequestResponse response)
	{
		if (response.isSuccess())
		{
			this.listener.onBackendVerificationCompleted(this, (StorePurchase) response.getResponse());
		}
		else
		{
			this.listener.onBackendVerificationFailed(this, response.getError());
		}
	}
}
