/*
 * Fetches XML from a URL and reads it with SAX, collecting the id and name attributes of each
 * folder element found between a folders start tag and its end tag. The parse method makes this
 * object the content handler, so the SAX callbacks fill the shared map and flag that parse then
 * returns. All state lives on the instance.
 */
package com.zenvara.clouds;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple XML parser for reading the Box folder structure.
 */
public class BoxXmlParser extends DefaultHandler {
	private StringBuffer buffer = new StringBuffer();
	/**
	 * Keyed by folder id in document order; a repeated id keeps its first position but takes the
	 * later name.
	 */
	private LinkedHashMap<String, String> all_folders = new LinkedHashMap<String, String>();
	/**
	 * Set on a folders start tag and cleared on its end tag, so folder tags outside that block are
	 * ignored.
	 */
	private boolean inFolders = false;
	
	public BoxXmlParser() {}
	
	/**
	 * Parse the XML information returned from querying the Box API
	 * 
	 * @param url_str URL of API call
	 * @return LinkedHashMap of folder ids and names, or null on error
	 */
	public LinkedHashMap<String, String> parse(String url_str) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp;
		
		try {
			URL url = new URL(url_str);
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Don't resolve external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {}
			xr.setContentHandler(this);
			// Blocks while the whole stream is read, driving startElement, endElement and
			// characters on this handler.
			xr.parse(new InputSource(url.openStream()));
			
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		
		// This is the instance field, so a second parse call on the same object adds to the
		// earlier results.
		return all_folders;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (localName.equalsIgnoreCase("folders"))
			inFolders = true;
		if (inFolders) {
			buffer = new StringBuffer();
			
			// Tag names match case-insensitively; a folder with an empty id or name is skipped.
			if (localName.equalsIgnoreCase("folder") && !atts.getValue("id").equals("") && 
				!atts.getValue("name").equals("")) {
				all_folders.put(atts.getValue("id"), atts.getValue("name"));
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if (localName.equalsIgnoreCase("folders"))
			inFolders = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		buffer.append(new String(ch, start, length));
	}
}
