/*
 * Serializable holder for a channel's id, display names and logo, naturally ordered by id.
 */
package io.github.mivivia.iptvboss.epg;

import java.io.Serializable;
import java.util.ArrayList;

public class XMLChannel implements Serializable, Comparable<XMLChannel> {
	private String id;
	private ArrayList<String> names;
	private String logo;
	
	public String getLogo() {
		return logo;
	}
	public void setLogo(String string) {
		this.logo = string;
	}
	public String getId() {
		return id;
	}
	public ArrayList<String> getNames() {
		return names;
	}
	
	@Override
    public int compareTo(XMLChannel o) {
        // Orders channels by the string order of their ids; both ids must be non-null.
        return this.getId().compareTo(o.getId());
    }
	
	public void setId(String string) {
		this.id = string;
	}
	
	public void setNames(ArrayList<String> names) {
		this.names = names;
	}
	
	/**
	 * Joins the names with ":", so ["A","B"] gives "A:B" and an empty list gives "". The names
	 * must have been set before this is called.
	 */
	public String getStringNames() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < this.names.size(); i++) {
			if (i == 0) {
				names = new StringBuilder(this.names.get(i));
			} else {
				names.append(":").append(this.names.get(i));
			}
		}
		return names.toString();
	}
}
