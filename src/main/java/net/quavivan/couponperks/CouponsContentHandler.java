/*
 * Turns an XML coupon list into a map of Coupon objects keyed by couponId. Each coupon start tag
 * creates a fresh Coupon. Text between a child's tags is gathered and stored in the matching field
 * when that child closes, and the coupon goes into the map at its own closing tag. Once a
 * takenCoupons element has started, every later coupon is marked selected, because the flag is
 * never cleared. The map is created in startDocument, so it is null until parsing begins.
 */
package net.quavivan.couponperks;

import android.text.Html;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class CouponsContentHandler implements ContentHandler
{
	/**
	 * Field elements must sit inside a coupon element, because endElement writes them to this
	 * object.
	 */
	protected Coupon coupon;
	protected boolean taken;
	/**
	 * Holds the text of the element now closing; it is reset at each start tag and extended by
	 * characters().
	 */
	protected String characters;
	public Map<Integer, Coupon> coupons;
	
	/**
	 * Strips markup and resolves entities, so "<b>A</b> &amp; B" becomes "A & B".
	 */
	public static String decodeHTML(String encoded)
	{
		return Html.fromHtml(encoded).toString();
	}
	
	@Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {		
    }
	
	@Override
    public void startDocument() throws SAXException
    {    	
    	 coupons = new HashMap<Integer, Coupon>();
    }

	@Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
    	// character data may come in several pieces, split at entities, or not at all for an empty element
    	characters = "";
    	if (localName.equals("coupon"))
	    {
    		coupon = new Coupon();
    		// coupons after <takenCoupons> are already selected
    		if (taken) coupon.selected = true;
	    }
    	
    	else if (localName.equals("takenCoupons")) taken = true;
    }

	@Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        characters += new String(ch, start, length);
    }

	@Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
    	// Trimming drops the surrounding whitespace and newlines, so "Y" compares equal and
    	// numbers parse.
    	characters = characters.trim();
    	// Any text other than exactly "Y", including "y" or an empty value, gives false.
    	if (localName.equals("enabled"))
    		coupon.enabled = characters.equals("Y");
    	else if (localName.equals("brandName"))
    		coupon.brandName = decodeHTML(characters);
    	else if (localName.equals("shortDescription"))
    		coupon.shortDescription = decodeHTML(characters);
    	else if (localName.equals("longDescription"))
    		coupon.longDescription = decodeHTML(characters);
    	else if (localName.equals("requirementDescription"))
    		coupon.requirementDescription = decodeHTML(characters);
    	else if (localName.equals("category"))
    		coupon.category = characters;
    	else if (localName.equals("subCategory"))
    		coupon.subCategory = characters;
    	else if (localName.equals("expirationDate"))
    	{
    		// Dates must use the US medium style (abbreviated month, day, comma, year).
    		// Unparseable text leaves the field as it was.
    		try
    		{
    			coupon.expirationDate = DateFormat
    				.getDateInstance(DateFormat.MEDIUM, Locale.US)
    				.parse(characters);
    		} 
    		catch (ParseException e) {}
    	}
    	else if (localName.equals("displayStartDate"))
    	{
    		try
    		{
    			coupon.displayStartDate = DateFormat
    				.getDateInstance(DateFormat.MEDIUM, Locale.US)
    				.parse(characters);
    		} 
    		catch (ParseException e) {}
    	}
    	else if (localName.equals("displayEndDate"))
    	{
    		try
    		{
    			coupon.displayEndDate = DateFormat
    				.getDateInstance(DateFormat.MEDIUM, Locale.US)
    				.parse(characters);
    		} 
    		catch (ParseException e) {}
    	}
    	else if (localName.equals("couponId"))
    		coupon.ID = Integer.parseInt(characters);
    	else if (localName.equals("imageUrl"))
    		coupon.imageURL = characters;
    	else if (localName.equals("value"))
    	{
    		try
    		{
    			// Text that is not a number leaves value unchanged.
    			coupon.value = Float.parseFloat(characters);
    		} 
    		catch (NumberFormatException e) {}
    	}
    	else if (localName.equals("featured"))
    		coupon.featured = characters.equals("Y");
    	else if (localName.equals("totalDownloads"))
    	{
    		try
    		{
    			coupon.totalDownloads = Integer.parseInt(characters);
    		} 
    		catch (NumberFormatException e) {}
    	}
    	else if (localName.equals("totalDownloadsAllowed"))
    	{
    		try
    		{
    			coupon.totalDownloadsAllowed = Integer.parseInt(characters);
    		} 
    		catch (NumberFormatException e) {}
    	}
    	else if (localName.equals("coupon"))
    		coupons.put(new Integer(coupon.ID), coupon);
    }

	@Override
    public void endPrefixMapping(String prefix) throws SAXException {}

	@Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

	@Override
    public void processingInstruction(String target, String data) throws SAXException {}

	@Override
    public void skippedEntity(String name) throws SAXException {}

	@Override
    public void setDocumentLocator(Locator locator) {}

	@Override
    public void endDocument() throws SAXException {}
}
