/*
 * Holds a string-to-string map together with its query text; the no-argument constructor leaves
 * both fields null.
 */
package de.briredex.ife.bc.model;

import java.util.Map;

public class SearchResultWrapperModel {
	
	public SearchResultWrapperModel()
	{}
	
	public Map<String, String> map;
	public String searchQuery;
	
	public SearchResultWrapperModel(Map<String, String> m, String query)
	{
		this.map = m;
		this.searchQuery = query;
	}
	
}
