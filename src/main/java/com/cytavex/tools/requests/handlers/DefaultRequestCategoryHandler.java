/*
 * Provides a single request category, id 0 named Default with three threads, and answers every
 * category lookup from that one shared object.
 */
package com.cytavex.tools.requests.handlers;

import com.cytavex.tools.requests.RequestCategory;

import java.util.ArrayList;

public class DefaultRequestCategoryHandler extends RequestCategoryHandler {
	
	public static final String DEFAULT_CATEGORY_NAME = "Default";

	public static final int DEFAULT_CATEGORY_ID = 0;
	
	public static final int DEFAULT_THREAD_COUNT = 3;
	
	private RequestCategory defaultCategory = new RequestCategory(DEFAULT_CATEGORY_ID, DEFAULT_CATEGORY_NAME, DEFAULT_THREAD_COUNT);
	
	@Override
	public RequestCategory getCategoryWithId(int id) {
		if (id == DEFAULT_CATEGORY_ID) {
			return defaultCategory;
		}
		return null;
	}

	@Override
	public String getNameOfCategory(int id) {
		if (id == DEFAULT_CATEGORY_ID) {
			return defaultCategory.getName();
		}
		return null;
	}

	@Override
	public int getNumberOfThreadsForCategory(int id) {
		// Ignores id and returns three for any value, whereas the name and category lookups return
		// null for every id other than 0.
		return defaultCategory.getThreadNumber();
	}

	@Override
	public int getDefaultCategoryId() {
		return DEFAULT_CATEGORY_ID;
	}

	@Override
	public ArrayList<RequestCategory> getCategories() {
		// Builds a new list on each call, so a caller can change the list without affecting later
		// calls.
		ArrayList<RequestCategory> categories = new ArrayList<RequestCategory>();
		categories.add(defaultCategory);
		return categories;
	}

}
