// Stand-in for ksoap2's MarshalDouble: once registered, Double values go out as d:double.
package org.ksoap2.serialization;

public class MarshalDouble implements Marshal
{
	public String xsdType()
	{
		return "double";
	}

	public String writeText(Object value)
	{
		return value.toString();
	}

	public void register(SoapSerializationEnvelope envelope)
	{
		envelope.marshals.put(Double.class, this);
	}
}
