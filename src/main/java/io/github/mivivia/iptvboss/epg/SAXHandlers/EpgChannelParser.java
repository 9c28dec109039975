/*
 * SAX handler that turns each channel element of an EPG feed into an EpgRealChannel registered on
 * a given source. startElement looks up or creates the channel and flags display-name and icon
 * children. characters collects text into a buffer that is reset at every start tag. At the
 * channel's close, endElement stamps the source id and sync value, appends the original id and any
 * mapped alias names, then adds the channel to the source or updates it there. Per-channel state
 * spans callbacks, and clearTemporaryState resets it between parses.
 */
package io.github.mivivia.iptvboss.epg.SAXHandlers;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EpgChannelParser extends DefaultHandler {
	
	private EpgRealChannel channel;
	private StringBuilder data = null;
	private ArrayList<String> names = null;
	private final EpgSource source;
	private final String lastSync;
	private final HashMap<String, String> commonNames;
	boolean bDisplayName;
	boolean newChannel;
	
	public EpgChannelParser(EpgSource source, String lastSync, HashMap<String, String> commonNames) {
		this.source = source;
		this.lastSync = lastSync;
		this.commonNames = commonNames;
	}
	
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("channel")) {
        	names = null;
        	newChannel = false;
            String id = attributes.getValue("id");
            // An existing real channel is reused and later updated instead of added.
            EpgChannel chan = source.getEpgChannel(id);
            if (chan instanceof EpgRealChannel) {
            	channel = (EpgRealChannel) chan;
            }
            if (chan == null) {
            	channel = new EpgRealChannel();
            	channel.setOriginalId(id);
            	int count = 1;
            	String epgidKey = id;
            	// Finds a free key by appending a counter: if "abc" is taken, it tries "abc1",
            	// then "abc2", and so on.
            	while (IPTVBoss.getDatabase().hasEpgidKey(epgidKey)) {
            		epgidKey = id + count;
            		count++;
            	}
            	channel.setId(epgidKey);
            	newChannel = true;
            }         
        } else if (qName.equalsIgnoreCase("display-name")) {
        	bDisplayName = true;
        } else if (qName.equalsIgnoreCase("icon")) {
        	String id = attributes.getValue("src");
        	if (channel != null) {
            	channel.setLogo(id);
            }        	
        }
        // The buffer is reset at every start tag, so it holds only text read since the latest
        // opening tag.
        data = new StringBuilder();
    }
	
    @Override
    public void endElement(String uri, String localName, String qName) {
    	// The flag set at a display-name start makes the next end tag store the buffered text as a
    	// name.
    	if (bDisplayName) {
    		if (names == null) {
    			names = new ArrayList<>();
    		}
    		names.add(data.toString());
    		bDisplayName = false;
    	} 
    	if (qName != null && qName.equalsIgnoreCase("channel")) {
    		// A channel whose original id is empty is neither added nor updated.
    		if (channel != null && !channel.getOriginalId().isEmpty()) {
    			channel.setSourceId(source.getSourceid());
    			channel.setLastSync(lastSync);
    			if (names == null) {
    				names = new ArrayList<>();
    			}
    			// The original id always ends up among the names, after the display names.
    			names.add(channel.getOriginalId());
    			addCommonNames(names);
    			channel.setNames(names);
    			if (newChannel) {
    				source.addEpgChannel(channel);
    			} else {
    				source.updateChannel(channel);
    			}
    			// Names and newChannel are reset so the next channel starts fresh; the list just
    			// handed to the channel is no longer referenced here.
    			names = null;
    			newChannel = false;
    		}
    	}
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        data.append(new String(ch, start, length));
    }
    
    /**
     * Looks up each name in commonNames, first exactly and otherwise with every "HD" and "DT"
     * removed. It appends the mapped values, splitting "::" lists and skipping repeats among the
     * additions. Additions are collected in a separate list so that names is not changed while it
     * is iterated. Example: "ESPN HD" with no exact entry is retried as "ESPN " (trailing space
     * kept), and a value "A::B" adds "A" and "B".
     */
    private void addCommonNames(ArrayList<String> names) {
    	ArrayList<String> namesToAdd = new ArrayList<>();
    	for (String name : names) {
    		String altName = name.replace("HD", "");
    		altName = altName.replace("DT", "");
    		if (commonNames.get(name) != null) {
    			String toAdd = commonNames.get(name);
    			if (toAdd.contains("::")) {
    				String[] toAdds = toAdd.split("::");
    				for (String add : toAdds) {
    					if (!namesToAdd.contains(add)) {
    						namesToAdd.add(add);
    					}
    				}
    			} else {
    				if (!namesToAdd.contains(toAdd)) {
    					namesToAdd.add(toAdd);
    				}
    			}
    		} else if (commonNames.get(altName) != null) {
    			String toAdd = commonNames.get(altName);
    			if (toAdd.contains("::")) {
    				String[] toAdds = toAdd.split("::");
    				for (String add : toAdds) {
    					if (!namesToAdd.contains(add)) {
    						namesToAdd.add(add);
    					}
    				}
    			} else {
    				if (!namesToAdd.contains(toAdd)) {
    					namesToAdd.add(toAdd);
    				}
    			}
    		}
    	}
    	if (!namesToAdd.isEmpty()) {
    		names.addAll(namesToAdd);
    	}
    }

	/**
	 * Clears all per-channel state so the handler can be reused for another parse.
	 */
	public void clearTemporaryState() {
		if (names != null) {
			names.clear();
			names = null;
		}
		channel = null;
		data = null;
		bDisplayName = false;
		newChannel = false;
	}
}
