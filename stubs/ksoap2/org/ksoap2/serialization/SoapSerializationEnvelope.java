// Stand-in for the ksoap2 SOAP client library, which no registry here serves: only what the app calls.
package org.ksoap2.serialization;

/**
 * Holds the outgoing call and, once HttpTransportSE has called the service, its result.
 */
public class SoapSerializationEnvelope
{
	public static final int VER11 = 110;

	public SoapObject bodyOut;
	public Object bodyIn;

	/** HttpTransportSE writes a SOAP 1.1 envelope whatever the version, so it is not kept. */
	public SoapSerializationEnvelope(int version)
	{
	}

	public void setOutputSoapObject(SoapObject soapObject)
	{
		bodyOut = soapObject;
	}

	/** The text of the first child of the method's response element. */
	public Object getResponse()
	{
		// A String here; ksoap2 returns a SoapPrimitive holding this text.
		return bodyIn;
	}
}
