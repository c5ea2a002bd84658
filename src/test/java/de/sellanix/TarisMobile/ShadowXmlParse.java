/*
 * Replaces Xml.parse under Robolectric: the stream goes to a namespace-aware JDK SAX reader, which
 * sends every parse event to the given handler.
 */
package de.sellanix.TarisMobile;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part: Android parses with its native Expat library, which Robolectric lacks, so the
 * JDK's SAX parser reads the stream instead.
 */
@Implements(Xml.class)
public class ShadowXmlParse {
	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		InputSource source = new InputSource(in);
		// Xml.Encoding constants are spelled with underscores, such as UTF_8, while SAX expects
		// charset names such as UTF-8.
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
