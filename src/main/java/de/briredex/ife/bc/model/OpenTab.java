/*
 * Holds an identifier fixed at construction and read through getTabId, plus public card fields
 * that callers assign directly.
 */
package de.briredex.ife.bc.model;

public class OpenTab {
	private String tabID;

	/**
	 * Credit card details
	 */
	public String CCName;
	public String CCDateMonth;
	public String CCDateYear;
	public String CCToken; 
	
	public OpenTab(String tabId) {
		tabID = tabId;
	}

	public String getTabId() {
		return tabID;
	}
}
