// Stand-in for ksoap2's MarshalBase64: once registered, byte[] values go out as d:base64Binary.
package org.ksoap2.serialization;

import android.util.Base64;

public class MarshalBase64 implements Marshal
{
	public String xsdType()
	{
		return "base64Binary";
	}

	public String writeText(Object value)
	{
		return Base64.encodeToString((byte[]) value, Base64.DEFAULT);
	}

	public void register(SoapSerializationEnvelope envelope)
	{
		envelope.marshals.put(byte[].class, this);
	}
}
