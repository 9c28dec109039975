/*
 * SAX handler that exports selected elements of an EPG document for one source through the
 * application's EPG writer. Elements whose tag matches startElement, ignoring case, are built into
 * XMLElement trees using a parent stack and a text buffer reset at each start tag. Each finished
 * tree is passed to writeXMLElement at its closing tag. addElement gates the capture, and it is
 * set only for programme elements whose channel resolves to an EpgChannel whose output id is
 * listed for this source.
 */
package io.github.mivivia.iptvboss.epg.SAXHandlers;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.XMLElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EpgElementParserCustom extends DefaultHandler {
	
	private StringBuilder data = null;
	private final String startElement;
	private final EpgSource source;
	/**
	 * Output ids to keep, keyed by source id.
	 */
	private final HashMap<Integer, ArrayList<String>> epgIds;
	private XMLElement xmlElement;
	private Stack<XMLElement> previousElement;
	private XMLElement currentElement;
	boolean addElement;
	
	public EpgElementParserCustom(EpgSource source, HashMap<Integer, ArrayList<String>> epgIds, String startElement) {
		this.source = source;
		this.epgIds = epgIds;
		this.startElement = startElement;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase(startElement)) {
        	xmlElement = new XMLElement();
			setElement(xmlElement, qName, attributes);
			// A source with no entry captures nothing. Example: source 3 mapped to ["abc"] keeps
			// only programmes whose channel resolves to output id "abc".
			if (epgIds.get(source.getSourceid()) != null && startElement.equalsIgnoreCase("programme")) {
	        	if (xmlElement.getA().get("channel") != null) {
	        		EpgChannel epgChannel = source.getEpgChannel(xmlElement.getA().get("channel"));
	        		if (epgChannel != null && epgIds.get(source.getSourceid()).contains(epgChannel.getOutputId())) {
	        			addElement = true;
	        		}
	        	}
			}
        	currentElement = xmlElement;
		} else if (addElement) {
			// "new" and "live" set flags on the root and push no node.
			if (qName.equalsIgnoreCase("new")) {
				xmlElement.setN(true);
			} else if (qName.equalsIgnoreCase("live")) {
				xmlElement.setL(true);
			} else {
				XMLElement nextElement = new XMLElement();
				setElement(nextElement, qName, attributes);
				if (!currentElement.getS().containsKey(qName)) {
		        	currentElement.getS().put(nextElement.getQ(), new ArrayList<>());
		        }
				currentElement.getS().get(nextElement.getQ()).add(nextElement);
				if (previousElement == null) {
		        	previousElement = new Stack<>();
		        }
		        // The parent is pushed so that the matching end tag can return to it.
		        previousElement.add(currentElement);
				currentElement = nextElement;
			}
		}
        data = new StringBuilder();
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) {
		// "new" and "live" are skipped because they never pushed a node to pop.
		if (addElement && !qName.equalsIgnoreCase("new") && !qName.equalsIgnoreCase("live")) {
			if (qName.equalsIgnoreCase(startElement)) {
				// The whole tree goes to the writer, then capture state is reset for the next
				// match.
				IPTVBoss.getEpgWriter().writeXMLElement(xmlElement, startElement, source);
				currentElement = null;
				previousElement = null;
		    	xmlElement = null;
		    	addElement = false;
	        } else {
            	// The buffer is reset only at start tags, so a parent's text also includes its
            	// last child's trailing text.
            	currentElement.setT(data.toString());
                currentElement = previousElement.pop();
            }
		}
	}
	
    @Override
    public void characters(char[] ch, int start, int length) {
        data.append(new String(ch, start, length));
    }
    
    public void setElement(XMLElement element, String qName, Attributes attributes) {
		element.setQ(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
        	element.getA().put(attributes.getQName(i), attributes.getValue(i));
        }
	}
}
