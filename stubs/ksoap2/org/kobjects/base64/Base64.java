// Stand-in for the ksoap2 SOAP client library's Base64, which no registry here serves: only what the app calls.
package org.kobjects.base64;

public class Base64
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
