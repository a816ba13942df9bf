// Stand-in for the host's native Expat parser behind android.util.Xml.parse, which Robolectric (the
// app's host here) lacks: the JDK's SAX parser does the parsing, namespace-aware as Expat is.
package robolectric;

import android.util.Xml;

import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		// Set-up failures leave here as ParserConfigurationException; Android's Xml.parse declares
		// only SAXException.
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
