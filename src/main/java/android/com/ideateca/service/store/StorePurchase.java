/*
 * Holds one purchase record and converts it to and from org.json objects or lists, the list
 * methods delegating to the single-object ones. On read, transactionId, purchaseTime,
 * purchaseState and productId are required and throw JSONException when absent, while
 * notificationId and quantity get defaults. The purchase state travels as its enum ordinal.
 */
package android.com.ideateca.service.store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorePurchase
{
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED,
		EXPIRED;

		/**
		 * Maps an integer to a state by ordinal and falls back to CANCELED when it is out of
		 * range: 2 gives REFUNDED, while 4 or -1 give CANCELED. It sits beside the enum's built-in
		 * valueOf(String).
		 */
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = PurchaseState.values();

            if (index >= PurchaseState.PURCHASED.ordinal() && index < values.length)
            {
                return values[index];
            }
            else
            {
                return PurchaseState.CANCELED;
            }
		}
	}

	public String transactionId;
	public String notificationId;
	public String purchaseTime;
	public PurchaseState purchaseState;
	public String productId;
	public int quantity;

	public static ArrayList<StorePurchase> fromJSONArray(JSONArray array) throws JSONException
	{
		ArrayList<StorePurchase> arrayList = new ArrayList<StorePurchase>();
		for(int index = 0; index < array.length(); index++)
		{
			JSONObject object = array.getJSONObject(index);
			arrayList.add(StorePurchase.fromJSONObject(object));
		}
		return arrayList;
	}

	public static StorePurchase fromJSONObject(JSONObject object) throws JSONException
	{
		StorePurchase purchase = new StorePurchase();
		purchase.transactionId = object.getString("transactionId");
		purchase.notificationId = object.optString("notificationId", "");
		purchase.purchaseTime = object.getString("purchaseTime");
		// The state is read by ordinal through values(), so 0 is PURCHASED and 3 is EXPIRED; a
		// value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		purchase.purchaseState = PurchaseState.values()[object.getInt("purchaseState")];
		purchase.productId = object.getString("productId");
		// A missing quantity counts as 1, and a missing notificationId as an empty string.
		purchase.quantity = object.optInt("quantity", 1);

		return purchase;
	}

	public static JSONArray toJSONArray(ArrayList<StorePurchase> purchases) throws JSONException
	{
		JSONArray purchaseArray = new JSONArray();
		for(StorePurchase purchase : purchases)
		{
			purchaseArray.put(StorePurchase.toJSONObject(purchase));
		}
		return purchaseArray;
	}

	public static JSONObject toJSONObject(StorePurchase purchase) throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put("transactionId", purchase.transactionId);
		object.put("notificationId", purchase.notificationId);
		object.put("purchaseTime", purchase.purchaseTime);
		object.put("purchaseState", purchase.purchaseState.ordinal());
		object.put("productId", purchase.productId);
		object.put("quantity", purchase.quantity);
		return object;
	}
}
