/*
 * Holds href, rel and title strings for a link.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

public class Link {
	public String Href;
	public String Rel;
	public String Title;
	public Link(){}
	
	@Override
	public String toString()
	{
		// Logs the fields and then returns the default Object string, not this text.
		L.d("href: "+this.Href+" rel: "+this.Rel+" title: "+this.Title);
		return super.toString();
	}
}
