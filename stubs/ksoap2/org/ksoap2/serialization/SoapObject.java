// Stand-in for the ksoap2 SOAP client library, which no registry here serves: only what the app calls.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SOAP method call: its element's namespace and name, and one child element per property.
 */
public class SoapObject
{
	public final String namespace, name;
	public final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		// A repeated name replaces the earlier value here; ksoap2 keeps both.
		properties.put(name, value);
		return this;
	}
}
