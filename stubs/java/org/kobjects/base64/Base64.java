// Stand-in for kobjects' Base64 (ships with ksoap2, not served): decodes the base64 text the SOAP
// service answers. White space is skipped; any other character outside base64 is an error
// (IllegalArgumentException).
package org.kobjects.base64;

public class Base64
{
	public static byte[] decode(String s)
	{
		return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
	}
}
