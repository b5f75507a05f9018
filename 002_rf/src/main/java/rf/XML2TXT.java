/*
 * Pulls the plain text out of an XML string: the constructor parses it at once with SAX, and every
 * run of character data is appended to txt, with markup dropped and no separators added.
 */
package rf;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class XML2TXT extends DefaultHandler {

    public String txt;

    public XML2TXT(String instr) throws SAXException, IOException {

	XMLReader xr = XMLReaderFactory.createXMLReader();
	// keep the parser from resolving external entities
	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	xr.setContentHandler(this);

	StringReader r = new StringReader(instr);
	xr.parse(new InputSource(r));
    }

    public void characters(char ch[], int start, int length) {
	String cdata = new String(ch, start, length);
	// SAX may split one text node across several calls, so chunks are joined in order; txt stays
	// null if the document holds no character data.
	txt = txt == null ? cdata : txt + cdata;
    }
}
