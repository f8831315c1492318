/*
 * Builds the address from the base url, the path and the platform, sends the request, and reads
 * the whole answer as UTF-8 text. Every status but 200 becomes an IOException. With debug on, both
 * the request and the answer are logged.
 */
package android.com.ideateca.service.store.requests.backend.util;

import android.app.Activity;

import com.ideateca.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the custom store server at url: GET url/products and POST url/verify, each with the
 * platform as a query parameter. An answer with another status than 200 fails with its text.
 */
public class BackendHelper
{
	private int platform;
	private String url;
	private boolean debug;

	public BackendHelper(Activity activity, int platform, String url, boolean debug)
	{
		this.platform = platform;
		this.url = url;
		this.debug = debug;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	/**
	 * Sends a request (a body makes it a POST) and returns the answer's text.
	 */
	public String request(String path, String body) throws IOException
	{
		// With base url .../api, path verify and platform 1 the address is
		// .../api/verify?platform=1; a base url ending in a slash gives a double slash.
		URL address = new URL(this.url + "/" + path + "?platform=" + this.platform);
		if (this.debug)
		{
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Backend request: " + address + (body == null ? "" : " " + body));
		}
		HttpURLConnection connection = (HttpURLConnection) address.openConnection();
		try
		{
			if (body != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// A failed status has its body on the error stream, which can be null when there is no
			// body, hence the null check below.
			InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null)
			{
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1; )
				{
					answer.write(buffer, 0, read);
				}
				in.close();
			}
			String text = answer.toString("UTF-8");
			if (this.debug)
			{
				Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Backend answer " + status + ": " + text);
			}
			if (status != HttpURLConnection.HTTP_OK)
			{
				// Any other status fails, even 201; a 500 with an empty body gives the message
				// Server answered 500.
				throw new IOException(text.isEmpty() ? "Server answered " + status : text);
			}
			return text;
		}
		finally
		{
			// Runs on success and on every exception, so the connection is always released.
			connection.disconnect();
		}
	}
}
