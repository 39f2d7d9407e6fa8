// Part of the ksoap2 stand-in: writes values of a class that SOAP has no built-in type for.
package org.ksoap2.serialization;

interface Marshal
{
	/** The XML Schema type name (written as d:<name>). */
	String xsdType();

	String writeText(Object value);
}
