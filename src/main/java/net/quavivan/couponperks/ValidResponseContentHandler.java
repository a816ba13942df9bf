/*
 * SAX handler that keeps the integer last read from a code element: start tags empty the text
 * buffer, character events fill it, and the end of code parses it.
 */
package net.quavivan.couponperks;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the code of the service's answer document, &lt;response&gt;&lt;code&gt;100&lt;/code&gt;&lt;/response&gt;.
 * 100 means success; a document without a code gives 0.
 */
public class ValidResponseContentHandler extends DefaultHandler
{
	protected StringBuilder characters = new StringBuilder();
	protected int code;

	public int getCode()
	{
		return code;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// So the buffer holds only the text read since the latest start tag.
		characters.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		characters.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (localName.equals("code"))
		{
			try
			{
				// Text that is not an integer leaves code as it was, which is 0 if nothing parsed
				// before.
				code = Integer.parseInt(characters.toString().trim());
			}
			catch (NumberFormatException e) {}
		}
	}
}
