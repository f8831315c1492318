/*
 * A request's outcome; both getters return null unless a subclass overrides one.
 */
package android.com.ideateca.service.store.requests;

/**
 * The outcome of a request: a response on success, an error text otherwise.
 */
public abstract class RequestResponse
{
	public abstract boolean isSuccess();

	public Object getResponse()
	{
		return null;
	}

	public String getError()
	{
		return null;
	}
}
