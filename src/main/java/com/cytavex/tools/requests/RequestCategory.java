package com.cytavex.tools.requests;

import java.util.Comparator;

/**
 * Defines a request category with the maximum number of simultaneous requests allowed
 *
 */
public class RequestCategory {
	
	private int id = -1;
	private String name = "";
	/**
	 * A category allows one simultaneous request unless a count is given.
	 */
	private int threadNumber = 1;
	
	/**
	 * Nothing in this class assigns the comparator, so getComparator returns null.
	 */
	private Comparator<Request> comparator = null;
	
	
	/**
	 * Creates a new category. When executing requests, only "threadNumber" requests of this category
	 * will run simultaneously
	 * @param id Id category category. Every category must have an id >= 0
	 * @param name Name of the category
	 * @param threadNumber Maximum number of simultaneous requests of the category
	 */
	public RequestCategory(int id, String name, int threadNumber) {
		super();
		this.id = id;
		this.name = name;
		this.threadNumber = threadNumber;
	}
	
	/**
	 * Creates a new category. When executing requests, only ONE request of this category
	 * will run at a time
	 * @param id Id category category. Every category must have an id >= 0
	 * @param name Name of the category
	 */
	public RequestCategory(int id, String name) {
		// This category runs its requests strictly one after another.
		this(id, name, 1);
	}

	public String getName() {
		return name;
	}

	public int getThreadNumber() {
		return threadNumber;
	}

	public int getId() {
		return id;
	}

	public Comparator<Request> getComparator() {
		return comparator;
	}

}
