/*
 * Abstract source of request categories. A subclass maps each int id to a category, a name and a
 * thread count, and names one id as the default.
 */
package com.cytavex.tools.requests.handlers;

import com.cytavex.tools.requests.RequestCategory;

import java.util.ArrayList;

/**
 * Holds the request categories and the number of threads of each; the executor service builds one
 * pool per category returned by {@link #getCategories()}.
 */
public abstract class RequestCategoryHandler {

	/**
	 * @return the category with this id, or null when there is none
	 */
	public abstract RequestCategory getCategoryWithId(int id);

	public abstract String getNameOfCategory(int id);

	public abstract int getNumberOfThreadsForCategory(int id);

	/**
	 * @return the category of requests that ask for no dedicated one
	 */
	public abstract int getDefaultCategoryId();

	public abstract ArrayList<RequestCategory> getCategories();

}
