// Stand-in for ksoap2's HttpTransportSE (the library is not served): POSTs the envelope as SOAP 1.1
// over java.net.HttpURLConnection (SOAPAction unquoted, gzip answers unpacked), with the given
// connect/read timeout, and hands the answer to the envelope. An error status whose body is no
// SOAP answer becomes an IOException.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE
{
	/** true: call() keeps the request text in requestDump. */
	public boolean debug;
	public String requestDump;

	private final String url;
	private final int timeout;
	private HttpURLConnection connection;

	public HttpTransportSE(String url, int timeout)
	{
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
	{
		String request = envelope.writeRequest();
		if (debug)
			requestDump = request;
		byte[] data = request.getBytes("UTF-8");

		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Accept-Encoding", "gzip");
		connection.setFixedLengthStreamingMode(data.length);
		OutputStream os = connection.getOutputStream();
		try
		{
			os.write(data);
		}
		finally
		{
			os.close();
		}

		int status = connection.getResponseCode();
		InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (is == null)
			throw new IOException("HTTP request failed, HTTP status: " + status);
		try
		{
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
				is = new GZIPInputStream(is);
			envelope.parseResponse(is);
		}
		catch (XmlPullParserException e)
		{
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			throw e;
		}
		finally
		{
			is.close();
		}
	}

	public ServiceConnection getConnection()
	{
		return new ServiceConnection()
		{
			public void disconnect()
			{
				if (connection != null)
					connection.disconnect();
			}
		};
	}
}
