/*
 * Fetches store details for a list of product ids from the billing service and turns them into
 * StoreProduct objects. doInBackground only sends the query and wraps the returned Bundle.
 * onPostExecute checks the bundle's RESPONSE_CODE, parses each DETAILS_LIST entry as JSON and
 * hands the resulting list to the listener. productIds must be set before the request runs.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSkuDetailsRequest extends StoreRequest
{
	private boolean remote;
	private GetSkuDetailsRequestListener listener;
	private String[] productIds;

	public interface GetSkuDetailsRequestListener
	{		
		void onSkuDetailsRequestStarted(GetSkuDetailsRequest request);
		void onSkuDetailsRequestFailed(GetSkuDetailsRequest request, String error);
		void onSkuDetailsRequestCompleted(GetSkuDetailsRequest request, ArrayList<StoreProduct> products);
	}

	public GetSkuDetailsRequest(Activity activity, IInAppBillingService service, GetSkuDetailsRequestListener listener)
	{
		super(activity, service);
		this.remote = false;
		this.productIds = null;
		this.listener = listener;
	}

	public String[] getProductIds()
	{
		return this.productIds;
	}

	public boolean isRemote()
	{
		return this.remote;
	}

	public void setProductIds(String[] productIds)
	{
		this.productIds = productIds;
	}

	public void setRemote(boolean remote)
	{
		this.remote = remote;
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		RequestResponse response;

		if (this.productIds != null && this.productIds.length != 0)
		{
			// The ids are copied into an ArrayList because the query goes to the service under the
			// ITEM_ID_LIST key of a Bundle, which holds string lists as ArrayList.
			ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(this.productIds));
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try
			{
				// Queries only the "inapp" item type with billing API version 3; the returned
				// Bundle is passed on without being parsed.
				Bundle details = this.service.getSkuDetails(3, this.activity.getPackageName(), "inapp", querySkus);
				response = new RequestResponseSuccess(details);
			}
			catch (RemoteException e)
			{
				response = new RequestResponseError(e.getLocalizedMessage());
			}
		}
		else
		{
			response = new RequestResponseError("You must supply a valid array of product ids to be fetched");
		}
		return response;
	}

	@Override
	protected void onPreExecute()
	{
		this.listener.onSkuDetailsRequestStarted(this);
	}

	@Override
	protected void onPostExecute(RequestResponse response)
	{
		if (response.isSuccess())
		{
			Bundle details = (Bundle) response.getResponse();
			if (details != null)
			{
				// getInt returns 0 when the key is absent, and 0 equals OK, so a bundle without a
				// code is parsed as a success.
				int response_code = details.getInt("RESPONSE_CODE");
				if (response_code == ResponseCode.BILLING_RESPONSE_RESULT_OK)
				{
					ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");					
					ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();

					// An entry that lacks productId, type, price, title or description throws
					// JSONException and is skipped after printing a stack trace; the other entries
					// are still returned.
					for (String thisResponse : detailsList)
					{
						try
						{
							JSONObject object = new JSONObject(thisResponse);
							String productId = object.getString("productId");
							String type = object.getString("type");
							String price = object.getString("price");
							String title = object.getString("title");
							String description = object.getString("description");
							String adjustedPrice = "0";
							// price_amount_micros is the price in millionths, so 1990000 divided
							// by the float 1e6 gives "1.99".
							if (object.has("price_amount_micros"))
							{
								adjustedPrice = String.valueOf(object.getLong("price_amount_micros") / 1e6f);
							}
							else
							{
								// Strip the trailing currency characters from the formatted price
								String normalizedPrice = price.replace(",", ".");
								// For example, "1,99 €" becomes "1.99 €" and then "1.99" once the
								// last two characters are dropped.
								adjustedPrice = normalizedPrice.substring(0, normalizedPrice.length() - 2);
							}
							StoreProduct product = new StoreProduct();
							product.productId = productId;
							product.productAlias = productId;
							// price keeps the numeric value for arithmetic, and localizedPrice
							// keeps the store's formatted string; productAlias simply reuses
							// productId.
							product.price = (new BigDecimal(adjustedPrice)).doubleValue();
							product.localizedPrice = price;
							product.title = title;
							product.description = description;
							// Every "inapp" entry is reported as CONSUMABLE and every "subs" entry
							// as AUTO_RENEWABLE_SUBSCRIPTION, so this parsing never yields
							// NON_CONSUMABLE.
							if (type.equalsIgnoreCase("inapp"))
							{
								product.productType = StoreProduct.ProductType.CONSUMABLE;
							}
							else if (type.equalsIgnoreCase("subs"))
							{
								product.productType = StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION;
							}
							products.add(product);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					listener.onSkuDetailsRequestCompleted(this, products);
				}
				else
				{
					listener.onSkuDetailsRequestFailed(this, ResponseCode.getResponseDesc(response_code));
				}
			}
		}
		else
		{
			this.listener.onSkuDetailsRequestFailed(this, response.getError());
		}
	}
}
