/*
 * Lists every item the user owns from the billing service, following continuation tokens page by
 * page: in-app items first, then subscriptions when they are supported. The work runs in
 * doInBackground, and a page with a non-OK code or a RemoteException discards everything gathered
 * and fails the request. On the UI thread the listener hears Started before the work. It then
 * hears one Response per item in order and Completed, or a single Failed.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class QueryPurchasedItemsRequest extends StoreRequest
{
	public interface QueryPurchasedItemsRequestListener
	{
		void onQueryPurchasedItemsRequestStarted(QueryPurchasedItemsRequest request);
		void onQueryPurchasedItemsRequestResponse(QueryPurchasedItemsRequest request, String productId, String signedData, String signature);
		void onQueryPurchasedItemsRequestFailed(QueryPurchasedItemsRequest request, String error);
		void onQueryPurchasedItemsRequestCompleted(QueryPurchasedItemsRequest request);
	}

	private QueryPurchasedItemsRequestListener listener;
	private boolean remote;
	private boolean subscriptionSupported;

	public QueryPurchasedItemsRequest(Activity activity, IInAppBillingService service, QueryPurchasedItemsRequestListener listener)
	{
		super(activity, service);
		this.remote = false;
		this.subscriptionSupported = false;
		this.listener = listener;
	}

	public void setRemote(boolean remote)
	{
		this.remote = remote;
	}

	public void setSubscriptionSupported(boolean subscriptionSupported)
	{
		this.subscriptionSupported = subscriptionSupported;
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		// Each owned item as {productId, signedData, signature}.
		ArrayList<String[]> items = new ArrayList<String[]>();
		// Subscriptions are queried only when set as supported; otherwise only inapp pages are
		// fetched.
		String[] types = this.subscriptionSupported ? new String[] { "inapp", "subs" } : new String[] { "inapp" };
		try
		{
			for (String type : types)
			{
				String continuationToken = null;
				// A page's token asks for the next page: a first answer with a token and a second
				// with none means two calls for that type.
				do
				{
					Bundle owned = this.service.getPurchases(3, this.activity.getPackageName(), type, continuationToken);
					int response_code = ResponseCode.getResponseCodeFromBundle(owned);
					if (response_code != ResponseCode.BILLING_RESPONSE_RESULT_OK)
					{
						return new RequestResponseError(ResponseCode.getResponseDesc(response_code));
					}
					ArrayList<String> productIds = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> signedData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The three lists are parallel, so entry i of each belongs to the same item.
					for (int i = 0; i < productIds.size(); i++)
					{
						items.add(new String[] { productIds.get(i), signedData.get(i), signatures.get(i) });
					}
					continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
				}
				while (continuationToken != null && !continuationToken.equals(""));
			}
		}
		catch (RemoteException e)
		{
			return new RequestResponseError(e.getLocalizedMessage());
		}
		return new RequestResponseSuccess(items);
	}

	@Override
	protected void onPreExecute()
	{
		this.listener.onQueryPurchasedItemsRequestStarted(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(RequestResponse response)
	{
		if (response.isSuccess())
		{
			for (String[] item : (ArrayList<String[]>) response.getResponse())
			{
				// item holds the productId, signed data and signature, in the order doInBackground
				// stored them.
				this.listener.onQueryPurchasedItemsRequestResponse(this, item[0], item[1], item[2]);
			}
			this.listener.onQueryPurchasedItemsRequestCompleted(this);
		}
		else
		{
			// A failure reports only Failed, with no Completed after it.
			this.listener.onQueryPurchasedItemsRequestFailed(this, response.getError());
		}
	}
}
