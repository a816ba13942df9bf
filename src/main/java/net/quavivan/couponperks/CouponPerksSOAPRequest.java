/*
 * Builds a signed SOAP 1.1 call to the web service URL held in string resources, sends it, and
 * parses the reply text with a SAX handler that the subclass supplies, from which the subclass
 * then reads its result. makeSOAPRequest signs the current parameters and adds the signature as
 * pSignature. It then copies every parameter into the request as a string, calls the service and
 * parses the response. Any failure is logged and gives null. The four string fields are read
 * through MainActivity's shared instance when the object is built, so that instance must exist
 * first.
 */
package net.quavivan.couponperks;

import android.util.Log;
import android.util.Xml;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import net.quavivan.countrymart.R;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.ContentHandler;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CouponPerksSOAPRequest<Result> extends SOAPRequest<Result>
{
	protected String privateKey = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.private_key);
	protected String URL = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.web_service_url);
	protected String userName = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.user_name);
	protected String password = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.password);
	protected abstract ContentHandler getContentHandler();
	protected abstract Result getResult(ContentHandler contentHandler);
	
	/**
	 * The signature is the Base64 SHA-1 digest of the parameter values joined in sorted key order,
	 * followed by the private key; keys are not part of it. With {b: 2, a: 1} and key K, the
	 * digested text is "12K". It returns null if the digest algorithm is unavailable.
	 */
	protected String generateSignature(Map<String, Object> parameters)
	{
		String[] keys = parameters.keySet().toArray(new String[] {});
		// Sorting makes the signature depend only on the keys and values, not on the map's
		// iteration order.
		Arrays.sort(keys);
		StringBuilder str = new StringBuilder();
		
		for (String key : keys)
		{
			str.append(parameters.get(key));
		}
		
		str.append(privateKey);
		String string = str.toString();
		byte[] bytes;
		
		try
		{
			bytes = string.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = string.getBytes();
		}
		
		String sig = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");			
			sig = org.kobjects.base64.Base64.encode(md.digest(bytes));
		}
		catch (NoSuchAlgorithmException e) {}

		return sig;
	}
	
	@Override
	public Result makeSOAPRequest()
	{
		Result result = null;		
		// The signature is computed before pSignature is added, so it does not sign itself. A
		// second call on the same object would also digest the pSignature left by the first call.
		String signature = generateSignature(parameters);
		parameters.put("pSignature", signature);
		String nameSpace = URL;	
		SoapObject request = new SoapObject(nameSpace, getMethodName());
		
		for (String key : parameters.keySet())
        	request.addProperty(key, parameters.get(key).toString());
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11); 
		envelope.setOutputSoapObject(request);
		HttpTransportSE transport = new HttpTransportSE(URL);		
		transport.debug = true;
		
		try
		{				
			transport.call(getMethodName(), envelope);	
			String response = envelope.getResponse().toString();			
			Log.d("CouponPerksSOAPRequest", response);			
			ContentHandler contentHandler = getContentHandler();
			// The envelope's response is taken as an XML document in string form and parsed with a
			// fresh handler from the subclass.
			Xml.parse(response, contentHandler);
			result = getResult(contentHandler);				
		}
		catch (XmlPullParserException e)
		{
			// A malformed SOAP envelope from transport.call logs both raw dumps, which exist
			// because debug is set. Every other failure, including SAX errors from Xml.parse, logs
			// only the exception, and result stays null.
			Log.e("CouponPerksSOAPRequest", transport.requestDump + "\n" + transport.responseDump);
		}
		catch (Exception e)
		{
			Log.e("CouponPerksSOAPRequest", e.toString());
		}

		return result;
	}
}
