/*
 * Consumes one owned in-app purchase through the billing service so that it can be bought again.
 * The caller sets productId, transactionId and type, then runs the request. onPreExecute reports
 * the start, doInBackground checks the fields and calls consumePurchase, and onPostExecute turns
 * the returned RequestResponse into the completed or failed listener callback. Every callback
 * passes the transaction id back.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ideateca.core.util.Log;

public class ConsumeItemRequest extends StoreRequest
{
	public interface ConsumeItemRequestListener
	{
		void onItemConsumptionStarted(ConsumeItemRequest request, String transactionId);
		void onItemConsumptionFailed(ConsumeItemRequest request, String transactionId, String error);
		void onItemConsumptionCompleted(ConsumeItemRequest request, String transactionId);
	}

	private ConsumeItemRequestListener listener;
	private String productId;
	private String transactionId;
	private String type;

	public ConsumeItemRequest(Activity activity, IInAppBillingService service, ConsumeItemRequestListener listener)
	{
		super(activity, service);
		this.productId = null;
		this.transactionId  = null;
		this.type = null;
		this.listener = listener;
	}

	public String getProductId()
	{
		return this.productId;
	}

	public String getTransactionId()
	{
		return this.transactionId;
	}

	public String getType()
	{
		return this.type;
	}

	public void setProductId(String productId)
	{
		this.productId = productId;
	}

	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	/**
	 * Maps the product type to the billing service's item type: consumable and non-consumable both
	 * become "inapp", and anything else, including null, becomes "subs".
	 */
	public void setType(StoreProduct.ProductType type)
	{
		if (type == StoreProduct.ProductType.CONSUMABLE || type == StoreProduct.ProductType.NON_CONSUMABLE)
		{
			this.type = "inapp";
		}
		else
		{
			this.type = "subs";
		}
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		RequestResponse response;

		// The checks run in the order productId, transactionId, type, so the first missing or
		// empty field decides the error message; only the type "inapp" reaches the service call.
		if (this.productId != null && !this.productId.equalsIgnoreCase(""))
		{
			if (this.transactionId != null && !this.transactionId.equalsIgnoreCase(""))
			{
				if (this.type != null && !this.type.equalsIgnoreCase(""))
				{
					if (!this.type.equalsIgnoreCase("inapp"))
					{
						response = new RequestResponseError("Items of type '" + this.type + "' can't be consumed.");
					}
					else
					{
						try
						{
							if (this.transactionId == null || this.transactionId.equals(""))
							{
								response = new RequestResponseError("Can't consume '" + this.productId + "'. No transactionId.");
							}
							else
							{
								// The service call below sends transactionId as the purchase
								// token, along with billing API version 3 and this app's package
								// name.
								Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Consuming sku: " + this.productId + ", transactionId: " + this.transactionId);

								// Consume the last purchase token so we can buy it again
								int response_code = this.service.consumePurchase(3, this.activity.getPackageName(), this.transactionId);

								// Any code other than OK becomes an error carrying
								// getResponseDesc's text; for example, 8 gives "Failure to consume
								// since item is not owned".
								if (response_code != ResponseCode.BILLING_RESPONSE_RESULT_OK)
								{
									response = new RequestResponseError(ResponseCode.getResponseDesc(response_code));
								}
								else
								{
									response = new RequestResponseSuccess(this.transactionId);
								}
							}
						}
						catch (RemoteException e)
						{
							response = new RequestResponseError(e.getLocalizedMessage());
						}
					}
				}
				else
				{
					response = new RequestResponseError("Product ype is not valid");
				}
			}
			else
			{
				response = new RequestResponseError("Transaction id is not valid");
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
		// Fires before the background work with whatever transactionId has been set, which may be
		// null.
		this.listener.onItemConsumptionStarted(this, this.transactionId);
	}

	@Override
	protected void onPostExecute(RequestResponse response)
	{
		if (response.isSuccess())
		{
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Successfully consumed productId: " + this.productId);
			this.listener.onItemConsumptionCompleted(this, this.transactionId);
		}
		else
		{
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, response.getError());
			this.listener.onItemConsumptionFailed(this, this.transactionId, response.getError());
		}
	}
}
