// Stand-in for ksoap2's PropertyInfo: one named parameter of a SOAP request. The type (a Class)
// chooses the xsi:type written; without one the value's class is used.
package org.ksoap2.serialization;

public class PropertyInfo
{
	String name;
	Object value;
	Object type;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public void setType(Object type)
	{
		this.type = type;
	}
}
