/*
 * Starts a purchase by asking the billing service for a buy intent and launching that intent from
 * the activity with the configured request code. The caller sets productId, productType, payload
 * and requestCode first. The listener hears when the request starts and when it fails; the outcome
 * of a launched purchase comes back to the activity's onActivityResult under the same request
 * code.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.app.PendingIntent;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ideateca.core.util.Log;

public class PurchaseItemRequest extends StoreRequest
{
	public interface PurchaseItemRequestListener
	{
		void onItemPurchaseStarted(PurchaseItemRequest request, String productId);
		void onItemPurchaseFailed(PurchaseItemRequest request, String productId, String error);
	}

	private PurchaseItemRequestListener listener;
	private String payload;
	private String productId;
	private String productType;
	/**
	 * Stays 0 when setRequestCode is not called; the activity uses this code to recognize the
	 * purchase result.
	 */
	private int requestCode;

	public PurchaseItemRequest(Activity activity, IInAppBillingService service, PurchaseItemRequestListener listener)
	{
		super(activity, service);
		this.listener = listener;
	}

	public String getPayload()
	{
		return payload;
	}

	public String getProductId()
	{
		return productId;
	}

	public String getProductType()
	{
		return productType;
	}

	public int getRequestCode()
	{
		return this.requestCode;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}

	public void setProductId(String productId)
	{
		this.productId = productId;
	}

	public void setProductType(String productType)
	{
		this.productType = productType;
	}

	public void setRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		RequestResponse response;

		if (this.productId != null && !this.productId.equalsIgnoreCase(""))
		{
			try
			{
				// productType and payload go to the service exactly as set. The code is read with
				// getResponseCodeFromBundle, so a bundle without one counts as OK and an
				// unexpected type throws.
				Bundle buyIntentBundle = this.service.getBuyIntent(3, this.activity.getPackageName(), productId, productType, payload);
				int response_code = ResponseCode.getResponseCodeFromBundle(buyIntentBundle);
				if (response_code != ResponseCode.BILLING_RESPONSE_RESULT_OK)
				{
					Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Unable to buy item, Error response: " + ResponseCode.getResponseDesc(response_code));
					response = new RequestResponseError(ResponseCode.getResponseDesc(response_code));
				}
				else
				{
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Launching buy intent for " + productId + ". Request code: " + requestCode);
					// The purchase UI is launched with an empty fill-in Intent and no flag
					// changes, and a successful launch is reported as a success with no payload.
					this.activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					response = new RequestResponseSuccess(null);
				}
			}
			catch (IntentSender.SendIntentException e)
			{
				response = new RequestResponseError(e.getLocalizedMessage());
			}
			catch (RemoteException e)
			{
				response = new RequestResponseError(e.getLocalizedMessage());
			}
		}
		else
		{
			response = new RequestResponseError("Product id is not valid");
		}
		return response;
	}

	@Override
	protected void onPreExecute()
	{
		this.listener.onItemPurchaseStarted(this, productId);
	}

	@Override
	protected void onPostExecute(RequestResponse response)
	{
		// Success is silent here because it only means the UI was launched, not that anything was
		// bought.
		if (!response.isSuccess())
		{
			this.listener.onItemPurchaseFailed(this, productId, response.getError());
		}
	}
}
