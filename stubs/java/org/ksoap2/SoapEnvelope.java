// Stand-in for ksoap2's SoapEnvelope (the library is not served): only the version constant the
// callers use. SoapSerializationEnvelope writes SOAP 1.1.
package org.ksoap2;

public class SoapEnvelope
{
	public static final int VER11 = 110;
}
