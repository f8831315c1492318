/*
 * Base of the billing requests: keeps the activity and billing service for subclasses, while
 * AsyncTask runs doInBackground off the UI thread and onPreExecute and onPostExecute on it.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.os.AsyncTask;

import com.android.vending.billing.IInAppBillingService;

/**
 * A call to the billing service, made in the background; the result comes back on the UI thread.
 */
public abstract class StoreRequest extends AsyncTask<Void, Void, RequestResponse>
{
	protected Activity activity;
	protected IInAppBillingService service;

	public StoreRequest(Activity activity, IInAppBillingService service)
	{
		this.activity = activity;
		this.service = service;
	}
}
