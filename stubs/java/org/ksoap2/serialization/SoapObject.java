// Stand-in for ksoap2's SoapObject: the operation element of a request and its parameters, in
// the order they were added.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject
{
	final String namespace;
	final String name;
	final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(PropertyInfo propertyInfo)
	{
		properties.add(propertyInfo);
	}
}
