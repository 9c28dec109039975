/*
 * SAX handler that loads a whole EPG document into an EPGDatabase. Each channel becomes an
 * XMLChannel with its display names and logo, and each programme becomes an XMLElement tree of
 * nested children, text and attributes. startElement opens a channel or programme and, while
 * addElement is set, pushes parents onto a stack as it descends. endElement pops back up, stores
 * finished channels at once and queues programmes in batches. The closing tv tag flushes the
 * remaining programmes and records every title language seen.
 */
package io.github.mivivia.iptvboss.epg.SAXHandlers;

import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.epg.XMLChannel;
import io.github.mivivia.iptvboss.epg.XMLElement;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EpgElementParser extends DefaultHandler {
	/**
	 * Once this many programmes are queued they are written in one database call, so the queue
	 * never grows past this size.
	 */
	private static final int PROGRAM_BATCH_SIZE = 250;
	
	private StringBuilder data = null;
	private XMLChannel channel;
	private ArrayList<String> names = null;
	boolean bDisplayName;
	private XMLElement xmlElement;
	/**
	 * Ancestors of currentElement; the top of the stack is its direct parent.
	 */
	private Stack<XMLElement> previousElement;
	private XMLElement currentElement;
	boolean addElement;
	private final EPGDatabase database;
	private final ArrayList<String> langs;
	private final ArrayList<XMLElement> pendingPrograms;
	
	public EpgElementParser(EPGDatabase database) {
		this.database = database;
		this.langs = new ArrayList<>();
		this.pendingPrograms = new ArrayList<>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("programme")) {
        	// Clearing channel makes endElement treat the nested tags as programme content.
        	channel = null;
        	xmlElement = new XMLElement();
        	setElement(xmlElement, qName, attributes);
        	// A channel attribute raises addElement, which enables capture of the nested tags.
        	if (xmlElement.getA().get("channel") != null) {
        		addElement = true;
        	}
        	currentElement = xmlElement;
        } else if (qName.equalsIgnoreCase("channel")) {
        	xmlElement = null;
        	names = null;
        	channel = new XMLChannel();
        	String id = attributes.getValue("id");
        	if (id != null) {
        		addElement = true;
        		channel.setId(id);
        	}
		} else if (addElement) {
            if (xmlElement != null) {
                // "new" and "live" become flags on the programme root, not child nodes, and leave
                // currentElement unchanged.
                if (qName.equalsIgnoreCase("new")) {
                    xmlElement.setN(true);
                } else if (qName.equalsIgnoreCase("live")) {
                    xmlElement.setL(true);
                } else {
                    XMLElement nextElement = new XMLElement();
                    setElement(nextElement, qName, attributes);
                    // Children are grouped by tag name under their parent, in the order defined by
                    // XMLElement.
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
                if (qName.equalsIgnoreCase("title")) {
                    String lang = attributes.getValue("lang");
                    // Each distinct lang of a title at any depth is kept once and written when tv
                    // closes.
                    if (lang != null && !langs.contains(lang)) {
                        langs.add(lang);
                    }
                }
            } else if (channel != null) {
                if (qName.equalsIgnoreCase("display-name")) {
                    bDisplayName = true;
                } else if (qName.equalsIgnoreCase("icon")) {
                    String logo = attributes.getValue("src");
                    channel.setLogo(logo);
                }
            }
        }
        data = new StringBuilder();
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) {
    	if (bDisplayName) {
    		if (names == null) {
    			names = new ArrayList<>();
    		}
    		names.add(data.toString());
    		bDisplayName = false;
    	}
    	
    	// The channel is stored even with no display names, in which case it gets an empty list.
    	if (addElement && qName.equals("channel") && channel != null) {
    		if (names == null) {
    			names = new ArrayList<>();
    		}
    		channel.setNames(names);
    		database.addNewChannel(channel);
    		names = null;
    	} else if (addElement && channel == null && !qName.equalsIgnoreCase("new") && !qName.equalsIgnoreCase("live")) {
    		if (qName.equalsIgnoreCase("programme")) {
    			queueProgram(xmlElement);
    			currentElement = null;
    			previousElement = null;
    	    	xmlElement = null;
    	    	addElement = false;
    		} else {
            	// The buffer is reset only at start tags, so a parent's text includes its last
            	// child's text: <credits><actor>A</actor></credits> gives credits the text "A".
            	currentElement.setT(data.toString());
                currentElement = previousElement.pop();
            }
    	}
    	
    	if (qName.equalsIgnoreCase("tv")) {
    		// Programmes still queued below a full batch are written here.
    		flushPendingPrograms();
    		for (String lang : langs) {
    			database.addNewLang(lang);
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

    /**
     * The programme that brings the queue to 250 triggers a write of the whole batch.
     */
    private void queueProgram(XMLElement element) {
        pendingPrograms.add(element);
        if (pendingPrograms.size() >= PROGRAM_BATCH_SIZE) {
            flushPendingPrograms();
        }
    }

    /**
     * An empty queue makes no database call; after a write, the same list object is cleared and
     * reused.
     */
    private void flushPendingPrograms() {
        if (pendingPrograms.isEmpty()) {
            return;
        }
        database.addNewPrograms(pendingPrograms);
        pendingPrograms.clear();
    }

	/**
	 * Discards queued programmes without writing them, along with the collected languages and all
	 * parse state.
	 */
	public void clearTemporaryState() {
		if (pendingPrograms != null) {
			pendingPrograms.clear();
		}
		if (langs != null) {
			langs.clear();
		}
		if (names != null) {
			names.clear();
			names = null;
		}
		if (previousElement != null) {
			previousElement.clear();
			previousElement = null;
		}
		currentElement = null;
		xmlElement = null;
		channel = null;
		data = null;
		bDisplayName = false;
		addElement = false;
	}
}
