/*
 * Tree node for a parsed XML element, holding its tag name, its attributes in insertion order, its
 * text, its children grouped by tag, and new/live flags. The attribute and child maps are created
 * on first access, so their getters never return null.
 */
package io.github.mivivia.iptvboss.epg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class XMLElement {
	
	// tag name
	private String q;
	// attributes
	private LinkedHashMap<String, String> a;
	// text content
	private String t;
	// child elements grouped by tag name
	private TreeMap<String, ArrayList<XMLElement>> s;
	// "new" flag
	private boolean n = false;
	// "live" flag
	private boolean l = false;
	
	public String getQ() {
		return q;
	}

	public void setQ(String tagName) {
		this.q = tagName;
	}

	public LinkedHashMap<String, String> getA() {
		if (a == null) {
			a = new LinkedHashMap<>();
		}
		return a;
	}

	public String getT() {
		return t;
	}

	public void setT(String text) {
		this.t = text;
	}

	public TreeMap<String, ArrayList<XMLElement>> getS() {
		if (s == null) {
			// Child groups sort by the fixed rank from getOrder, then alphabetically. Unknown tags
			// rank 0 and so come before title: keys desc, title and foo iterate as foo, title,
			// desc.
			s = new TreeMap<>(Comparator.<String>comparingInt(this::getOrder).thenComparing(Comparator.naturalOrder()));
		}
		return s;
	}
	
	private int getOrder(String tagName) {
		return switch (tagName) {
			case "title" -> 1;
			case "sub-title" -> 2;
			case "desc" -> 3;
			case "credits" -> 4;
			case "date" -> 5;
			case "category" -> 6;
			case "language" -> 7;
			case "icon" -> 8;
			case "episode-num" -> 9;
			case "audio" -> 10;
			case "previously-shown" -> 11;
			case "subtitles" -> 12;
			case "rating" -> 13;
			case "length" -> 14;
			default -> 0;
		};
	}

	public boolean isN() {
		return n;
	}

	public void setN(boolean isNew) {
		this.n = isNew;
	}

	public boolean isL() {
		return l;
	}

	public void setL(boolean isLive) {
		this.l = isLive;
	}
}
