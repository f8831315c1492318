/*
 * Gets the custom server's product list through BackendHelper: a GET on the products path whose
 * answer is parsed as a JSON array into StoreProducts. onPreExecute reports Started. The
 * background step turns a failed connection, a non-200 answer or bad JSON into an error.
 * onPostExecute then reports either the products or the error text.
 */
package android.com.ideateca.service.store.requests.backend;

import android.app.Activity;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.requests.RequestResponse;
import android.com.ideateca.service.store.requests.RequestResponseError;
import android.com.ideateca.service.store.requests.RequestResponseSuccess;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the product list from the custom server.
 */
public class BackendGetProductsRequest extends AsyncTask<Void, Void, RequestResponse>
{
	public interface BackendGetProductsRequestListener
	{
		void onBackendGetProductsStarted(BackendGetProductsRequest request);
		void onBackendGetProductsFailed(BackendGetProductsRequest request, String reason);
		void onBackendGetProductsCompleted(BackendGetProductsRequest request, ArrayList<StoreProduct> products);
	}

	private BackendGetProductsRequestListener listener;
	private BackendHelper serverHelper;

	public BackendGetProductsRequest(Activity activity, BackendGetProductsRequestListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Must be called before execute, because doInBackground sends its request through this helper.
	 */
	public void setServerHelper(BackendHelper serverHelper)
	{
		this.serverHelper = serverHelper;
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		try
		{
			// A null body makes BackendHelper send a GET.
			return new RequestResponseSuccess(StoreProduct.fromJSONArray(new JSONArray(this.serverHelper.request("products", null))));
		}
		catch (IOException e)
		{
			// This also covers a non-200 answer, whose text BackendHelper uses as the message.
			return new RequestResponseError(e.getLocalizedMessage());
		}
		catch (JSONException e)
		{
			return new RequestResponseError(e.getLocalizedMessage());
		}
	}

	@Override
	protected void onPreExecute()
	{
		this.listener.onBackendGetProductsStarted(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(RequestResponse response)
	{
		if (response.isSuccess())
		{
			this.listener.onBackendGetProductsCompleted(this, (ArrayList<StoreProduct>) response.getResponse());
		}
		else
		{
			this.listener.onBackendGetProductsFailed(this, response.getError());
		}
	}
}
