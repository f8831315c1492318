/*
 * Reads the integer billing response code from a Bundle or from an Intent's extras, and turns a
 * code into a readable message. Both readers use the "RESPONSE_CODE" key and the same rules: a
 * missing value counts as success, Integer and Long are accepted, and any other type is logged and
 * thrown as a RuntimeException. The request classes pass the text from getResponseDesc to their
 * listeners as the error message.
 */
package android.com.ideateca.service.store.consts;

import android.content.Intent;
import android.os.Bundle;

import com.ideateca.core.util.Log;

public class ResponseCode
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0; // 'Success'
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // 'User pressed back or canceled a dialog'
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // 'Billing API version is not supported for the type requested'
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // 'Requested product is not available for purchase'
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // 'Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest'
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // 'Fatal error during the API action'
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // 'Failure to purchase since item is already owned. Restore your purchases to unlock the item.'
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // 'Failure to consume since item is not owned'


	/**
	 * A Long code is narrowed with an int cast, which keeps its low 32 bits; for codes in the 0 to
	 * 8 range the value is unchanged.
	 */
	public static int getResponseCodeFromBundle(Bundle bundle)
	{
		Object o = bundle.get("RESPONSE_CODE");
		// Bundle.get returns null for an absent key, so a reply without a code is treated as OK
		// and the caller goes on as if it had succeeded.
		if (o == null)
		{
			Log.log(Log.LogLevel.IDTK_LOG_WARNING, "Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (o instanceof Integer)
		{
			return ((Integer) o).intValue();
		}
		else if (o instanceof Long)
		{
			return (int)((Long) o).longValue();
		}
		else
		{
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Unexpected type for bundle response code: " + o.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
		}
	}

	/**
	 * Same rules as getResponseCodeFromBundle, applied to the intent's extras bundle.
	 */
	public static int getResponseCodeFromIntent(Intent intent)
	{
		Object o = intent.getExtras().get("RESPONSE_CODE");
		if (o == null)
		{
			Log.log(Log.LogLevel.IDTK_LOG_WARNING, "Intent with no response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (o instanceof Integer)
		{
			return ((Integer) o).intValue();
		}
		else if (o instanceof Long)
		{
			return (int)((Long) o).longValue();
		}
		else
		{
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Unexpected type for intent response code: " + o.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
		}
	}

	/**
	 * Codes without a case, such as 2 or negative values, give "Unknown error". These texts repeat
	 * the comments on the constants above, so change the two together.
	 */
	public static String getResponseDesc(int code)
	{
		switch (code)
		{
			case BILLING_RESPONSE_RESULT_OK:
				return "Success";
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
				return "User pressed back or canceled a dialog";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				return "Billing API version is not supported for the type requested";
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				return "Requested product is not available for purchase";
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				return "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";
			case BILLING_RESPONSE_RESULT_ERROR:
				return "Fatal error during the API action";
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				return "Failure to purchase since item is already owned. Restore your purchases to unlock the item.";
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				return "Failure to consume since item is not owned";
			default:
				return "Unknown error";
		}
	}
}
