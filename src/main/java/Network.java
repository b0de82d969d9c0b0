import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP for the save dialog.
 */
public final class Network
{
	/**
	 * Where the save server really is: the system property save.server (such as
	 * http://127.0.0.1:8765) replaces the scheme and host of every request URL.
	 */
	static String server = System.getProperty("save.server");

	public static final class HttpRequest
	{
		String url;

		String method;

		byte[] body;

		Hashtable headers;

		public HttpRequest(String url, String method, byte[] body, Hashtable headers)
		{
			this.url = url;
			this.method = method;
			this.body = body;
			this.headers = headers;
		}

		public HttpRequest(String url, String method, String body, Hashtable headers)
		{
			this(url, method, body == null ? null : body.getBytes(), headers);
		}

		/**
		 * Sends the request; retry sends it once more when the first try cannot connect. host,
		 * when not null, replaces the scheme and host of the URL. Returns respCode (the status, or
		 * -1 when no connection could be made), contType and data (the body).
		 */
		public static Hashtable send(HttpRequest req, boolean retry, String host)
		{
			Hashtable result = new Hashtable();
			result.put("respCode", "-1");
			String url = req.url;
			if (host == null)
			{
				host = server;
			}
			if (host != null)
			{
				url = host + url.substring(url.indexOf('/', url.indexOf("//") + 2));
			}
			for (int tries = retry ? 2 : 1; tries > 0; tries--)
			{
				HttpConnection c = null;
				try
				{
					c = (HttpConnection) Connector.open(url);
					c.setRequestMethod(req.method);
					for (Enumeration e = req.headers.keys(); e.hasMoreElements();)
					{
						String key = (String) e.nextElement();
						c.setRequestProperty(key, (String) req.headers.get(key));
					}
					if (req.body != null)
					{
						OutputStream out = c.openOutputStream();
						out.write(req.body);
						out.close();
					}
					result.put("respCode", String.valueOf(c.getResponseCode()));
					String type = c.getType();
					if (type != null)
					{
						result.put("contType", type);
					}
					InputStream in = c.openInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buf = new byte[512];
					for (int n; (n = in.read(buf)) > 0;)
					{
						data.write(buf, 0, n);
					}
					in.close();
					result.put("data", data.toByteArray());
					return result;
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (c != null)
						{
							c.close();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			return result;
		}
	}
}
