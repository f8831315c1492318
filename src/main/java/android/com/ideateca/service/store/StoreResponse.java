/*
 * Turns numeric billing response codes into named constants; each constant's ordinal is its code,
 * so the declaration order is the mapping.
 */
package android.com.ideateca.service.store;

public enum StoreResponse
{
	BILLING_RESPONSE_RESULT_OK,
	BILLING_RESPONSE_RESULT_USER_CANCELED,
	BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
	BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
	BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
	BILLING_RESPONSE_RESULT_ERROR,
	BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
	BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;

	/**
	 * Out-of-range codes fall back to ERROR: 7 yields ITEM_ALREADY_OWNED, while -1 or 9 yield
	 * BILLING_RESPONSE_RESULT_ERROR.
	 */
	public static StoreResponse valueOf(int code)
	{
		StoreResponse[] values = StoreResponse.values();

        if (code >= BILLING_RESPONSE_RESULT_OK.ordinal() && code < values.length)
        {
            return values[code];
        }
        else
        {
            return BILLING_RESPONSE_RESULT_ERROR;
		}
	}
}
