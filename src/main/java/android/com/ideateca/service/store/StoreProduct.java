/*
 * Holds one store product's fields and converts it to and from org.json objects, singly or as
 * lists. The list methods only loop over fromJSONObject and toJSONObject, so a key or default
 * changed in one of those should be mirrored in the other. The product type is stored as its enum
 * ordinal.
 */
package android.com.ideateca.service.store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreProduct
{
	/**
	 * The JSON form stores the ordinal, so CONSUMABLE is 0, NON_CONSUMABLE 1 and
	 * AUTO_RENEWABLE_SUBSCRIPTION 2; reordering these would change the meaning of stored data.
	 */
	public enum ProductType
	{
		CONSUMABLE,
		NON_CONSUMABLE,
		AUTO_RENEWABLE_SUBSCRIPTION
	};

	public String productAlias;
	public String productId;
	public ProductType productType;
	public String title;
	public String description;
	public double price;
	public String localizedPrice;
	public String downloadURL;

	public static ArrayList<StoreProduct> fromJSONArray(JSONArray array) throws JSONException
	{
		ArrayList<StoreProduct> arrayList = new ArrayList<StoreProduct>();
		for(int index = 0; index < array.length(); index++)
		{
			JSONObject object = array.getJSONObject(index);
			arrayList.add(StoreProduct.fromJSONObject(object));
		}
		return arrayList;
	}

	public static StoreProduct fromJSONObject(JSONObject object) throws JSONException
	{
		StoreProduct product = new StoreProduct();
		product.productAlias = object.optString("productAlias", null);
		product.productId = object.optString("productId", null);
		// A missing productType yields CONSUMABLE (0); a value outside 0 to 2 makes the array
		// index throw ArrayIndexOutOfBoundsException rather than JSONException.
		product.productType = ProductType.values()[object.optInt("productType", 0)];
		product.title = object.optString("title", null);
		product.description = object.optString("description", null);
		product.price = object.optDouble("price", 0);
		// Unlike the other text fields, a missing localizedPrice becomes "0", not null.
		product.localizedPrice = object.optString("localizedPrice", "0");
		product.downloadURL = object.optString("downloadURL", null);

		return product;
	}

	public static JSONArray toJSONArray(ArrayList<StoreProduct> products) throws JSONException
	{
		JSONArray productArray = new JSONArray();
		for(StoreProduct product : products)
		{
			productArray.put(StoreProduct.toJSONObject(product));
		}
		return productArray;
	}

	public static JSONObject toJSONObject(StoreProduct product) throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put("productAlias", product.productAlias);
		object.put("productId", product.productId);
		object.put("productType", product.productType.ordinal());
		object.put("title", product.title);
		object.put("description", product.description);
		object.put("price", product.price);
		object.put("localizedPrice", product.localizedPrice);
		object.put("downloadURL", product.downloadURL);
		return object;
	}
}
