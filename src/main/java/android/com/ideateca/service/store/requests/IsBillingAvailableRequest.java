/*
 * Asks the billing service whether in-app billing (API version 3, type "inapp") is supported for
 * this app and reports a plain true or false to the listener.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

public class IsBillingAvailableRequest extends StoreRequest
{
	public interface IsBillingAvailableRequestListener
	{
		void onIsBillingAvailableRequestCompleted(IsBillingAvailableRequest request, boolean available);
	}

	private IsBillingAvailableRequestListener listener;

	public IsBillingAvailableRequest(Activity activity, IInAppBillingService service, IsBillingAvailableRequestListener listener)
	{
		super(activity, service);
		this.listener = listener;
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		RequestResponse response;
		try
		{
			int billingSupported = this.service.isBillingSupported(3, this.activity.getPackageName(), "inapp");
			// Only OK counts as available. Any other code, or a RemoteException, becomes an error
			// whose description is dropped, because the listener receives only the boolean.
			if (billingSupported == ResponseCode.BILLING_RESPONSE_RESULT_OK)
			{
				response = new RequestResponseSuccess(billingSupported);
			}
			else
			{
				response = new RequestResponseError(ResponseCode.getResponseDesc(billingSupported));
			}
		}
		catch (RemoteException e)
		{
			response = new RequestResponseError(e.getLocalizedMessage());
		}
		return response;
	}

	/**
	 * No start callback is sent; the listener hears from this request only once, when it
	 * completes.
	 */
	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected void onPostExecute(RequestResponse response)
	{
		if (response.isSuccess())
		{
			this.listener.onIsBillingAvailableRequestCompleted(this, true);
		}
		else
		{
			this.listener.onIsBillingAvailableRequestCompleted(this, false);
		}
	}
}
