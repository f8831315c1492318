/*
 * A successful outcome holding the result as a plain Object, which callers cast back; getError
 * stays null.
 */
package android.com.ideateca.service.store.requests;

public class RequestResponseSuccess extends RequestResponse
{
	private Object response;

	public RequestResponseSuccess(Object response)
	{
		this.response = response;
	}

	@Override
	public boolean isSuccess()
	{
		return true;
	}

	@Override
	public Object getResponse()
	{
		return this.response;
	}
}
