/*
 * A failed outcome holding only its error text; isSuccess is false and getResponse is null.
 */
package android.com.ideateca.service.store.requests;

public class RequestResponseError extends RequestResponse
{
	private String error;

	public RequestResponseError(String error)
	{
		this.error = error;
	}

	@Override
	public boolean isSuccess()
	{
		return false;
	}

	@Override
	public String getError()
	{
		return this.error;
	}
}
