/*
 * Builds the topic map by SAX-parsing the topics file, with this object as both content handler
 * and error handler. startElement begins a topic and tracks the current element, and characters
 * appends text to the matching field. endElement stores each finished Topic, keeping at most 200.
 */
package zentaVia;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class TopicList extends DefaultHandler
{
    public Map<Integer, Topic> topics;
	private Integer id = null;
	private String title = "";
	private String castitle = "";
	private String description = "";
	private String narrative = "";
	private String currentElement = "";
	private static final int MAX_TOPICS = 200;

	public TopicList(String filename) throws SAXException, FileNotFoundException, IOException
	{
		topics = new HashMap<Integer, Topic>();
		XMLReader xr = XMLReaderFactory.createXMLReader();
		// Do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(this);
		xr.setErrorHandler(this);
		FileInputStream fis = new FileInputStream(filename);
        InputStreamReader r = new InputStreamReader(fis, "UTF-8");
        xr.parse(new InputSource(r));
        r.close();
	}

	public void startElement(String uri, String name,
			String qName, Attributes atts) {
		currentElement = qName;

		if (qName.equals("topic")) {
			// The id attribute must be numeric. A new topic clears the fields left from the
			// previous one.
			id = Integer.parseInt(atts.getValue("id"));
			title = "";
			castitle = "";
			description = "";
			narrative = "";
		}
	}

	public void characters(char[] ch, int start, int length) {
		// Text may arrive in several chunks, so each chunk is appended rather than assigned.
		String cdata = new String(ch, start, length);
		if (currentElement.equals("title")) {
			title = title + cdata;
		}
		if (currentElement.equals("castitle")) {
			castitle = castitle + cdata;
		}
		if (currentElement.equals("description")) {
			description = description + cdata;
		}
		if (currentElement.equals("narrative")) {
			narrative = narrative + cdata;
		}
	}

	public void endElement(String uri, String name, String qName) {
		// A repeated id replaces the earlier topic. Exceptions from the constructor are ignored.
		if (topics.size() < MAX_TOPICS && qName.equals("topic"))
			try {
			    topics.put(id, new Topic(id, title, castitle, description,
						narrative));
            } catch (Exception e) {
            }

		// Cleared after every end tag, so text that follows a closed field is not appended to it.
		currentElement = "";
	}
}
