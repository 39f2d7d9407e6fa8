// Stand-in for ksoap2's SoapSerializationEnvelope (the library is not served). Writes the SOAP 1.1
// request for the SoapObject set with setOutputSoapObject and reads the answer that
// HttpTransportSE hands back: getResponse() is the first child of the <Op>Response element, as its
// text, or an object printed "anyType{}" when that element is empty, or null when there is none or
// it is xsi:nil. A SOAP Fault is thrown from getResponse() as a SoapFault.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** true: the operation element carries its namespace as the default xmlns (.NET services). */
	public boolean dotNet;
	/** true: strings are written without i:type. */
	public boolean implicitTypes;

	final HashMap<Class<?>, Marshal> marshals = new HashMap<Class<?>, Marshal>();
	private SoapObject bodyOut;
	private Object response;
	private SoapFault fault;

	/** Only SOAP 1.1 (SoapEnvelope.VER11) is written, whatever version is given. */
	public SoapSerializationEnvelope(int version)
	{
	}

	public void setOutputSoapObject(SoapObject soapObject)
	{
		bodyOut = soapObject;
	}

	public Object getResponse() throws SoapFault
	{
		if (fault != null)
			throw fault;
		return response;
	}

	/** The request as XML text (used by HttpTransportSE). */
	public String writeRequest()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<v:Envelope xmlns:i=\"" + XSI + "\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<v:Header /><v:Body>");
		String op = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
		sb.append('<').append(op).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
		for (PropertyInfo p : bodyOut.properties)
		{
			sb.append('<').append(p.name);
			if (p.value == null)
				sb.append(" i:nil=\"true\" />");
			else
			{
				Class<?> type = p.type instanceof Class ? (Class<?>) p.type : p.value.getClass();
				String xsdType;
				String text;
				if (type == String.class)
				{
					xsdType = implicitTypes ? null : "string";
					text = p.value.toString();
				}
				else if (type == Integer.class || type == Long.class || type == Boolean.class)
				{
					xsdType = type == Integer.class ? "int" : type == Long.class ? "long" : "boolean";
					text = p.value.toString();
				}
				else
				{
					Marshal m = marshals.get(type);
					if (m == null)
						throw new RuntimeException("Cannot serialize: " + p.name + " (" + type.getName() + ")");
					xsdType = m.xsdType();
					text = m.writeText(p.value);
				}
				if (xsdType != null)
					sb.append(" i:type=\"d:").append(xsdType).append('"');
				sb.append('>').append(escape(text)).append("</").append(p.name).append('>');
			}
		}
		sb.append("</").append(op).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Reads a SOAP answer (used by HttpTransportSE). */
	public void parseResponse(InputStream in) throws XmlPullParserException, IOException
	{
		response = null;
		fault = null;
		XmlPullParser xp = XmlPullParserFactory.newInstance().newPullParser();
		xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		xp.setInput(in, null);
		int ev = xp.next();
		while (!(ev == XmlPullParser.START_TAG && "Body".equals(xp.getName())))
		{
			if (ev == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("SOAP Body not found");
			ev = xp.next();
		}
		if (xp.nextTag() == XmlPullParser.END_TAG)
			return;
		if ("Fault".equals(xp.getName()))
		{
			String faultstring = null;
			int depth = xp.getDepth();
			while ((ev = xp.next()) != XmlPullParser.END_TAG || xp.getDepth() > depth)
			{
				if (ev == XmlPullParser.START_TAG && "faultstring".equals(xp.getName()))
					faultstring = readText(xp);
			}
			fault = new SoapFault(faultstring);
			return;
		}
		if (xp.nextTag() == XmlPullParser.END_TAG)
			return;
		if ("true".equals(xp.getAttributeValue(XSI, "nil")))
			return;
		String text = readText(xp);
		if (text.length() > 0)
			response = text;
		else
			response = new Object()
			{
				@Override
				public String toString()
				{
					return "anyType{}";
				}
			};
	}

	/** Text directly inside the current element (child elements are skipped); ends on its end tag. */
	private static String readText(XmlPullParser xp) throws XmlPullParserException, IOException
	{
		StringBuilder sb = new StringBuilder();
		int depth = xp.getDepth();
		int ev;
		while ((ev = xp.next()) != XmlPullParser.END_TAG || xp.getDepth() > depth)
		{
			if (ev == XmlPullParser.TEXT && xp.getDepth() == depth)
				sb.append(xp.getText());
		}
		return sb.toString();
	}
}
