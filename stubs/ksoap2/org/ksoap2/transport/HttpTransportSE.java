// Stand-in for the ksoap2 SOAP client library, which no registry here serves: only what the app calls.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Posts a SOAP 1.1 envelope to the URL and reads the result out of the answer's Body.
 */
public class HttpTransportSE
{
	public boolean debug;
	public String requestDump, responseDump;
	protected final String url;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	/**
	 * Throws IOException for an HTTP error, a SOAP fault among them (SOAP 1.1 sends faults with
	 * status 500), and XmlPullParserException for an answer that is not a SOAP envelope.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
	{
		SoapObject call = envelope.bodyOut;
		StringBuilder request = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		request.append("<n0:").append(call.name).append(" xmlns:n0=\"").append(escape(call.namespace)).append("\">");
		// Properties go out as plain elements, without the xsi:type attribute that ksoap2 writes
		// by default.
		for (Map.Entry<String, Object> property : call.properties.entrySet())
			request.append('<').append(property.getKey()).append('>').append(escape(String.valueOf(property.getValue())))
					.append("</").append(property.getKey()).append('>');
		request.append("</n0:").append(call.name).append("></soap:Body></soap:Envelope>");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);
		OutputStream out = connection.getOutputStream();
		out.write(request.toString().getBytes("UTF-8"));
		out.close();

		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		connection.disconnect();
		String response = bytes.toString("UTF-8");
		if (debug)
		{
			requestDump = request.toString();
			responseDump = response;
		}
		if (status >= 400)
			throw new IOException("HTTP " + status + ": " + response);

		// Envelope, Body and the method's response element come first; the result is the child below them.
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(response));
		for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
		{
			if (type == XmlPullParser.START_TAG && parser.getDepth() == 4)
			{
				// A result with child elements makes nextText throw here; ksoap2 reads such a
				// result into a SoapObject.
				envelope.bodyIn = parser.nextText();
				return;
			}
		}
		throw new XmlPullParserException("No result in the SOAP answer");
	}

	protected static String escape(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
