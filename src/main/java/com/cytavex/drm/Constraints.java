/*
 * Holds licence rights as plain values with getters only. Every field starts at -1, or false, so a
 * value the DRM agent never set can be told apart from a real count or time.
 */
package com.cytavex.drm;

/**
 * Rights of a licence as checked by the DRM agent, which fills the fields; -1 means not set.
 */
public class Constraints {

	private int mCount = -1;
	private long mStart = -1;
	private long mEnd = -1;
	private boolean mChangeAfterFirstPlay = false;

	public Constraints() {
	}

	/**
	 * @return number of plays left
	 */
	public int getCount() {
		return mCount;
	}

	/**
	 * @return start of validity
	 */
	public long getStart() {
		return mStart;
	}

	/**
	 * @return end of validity
	 */
	public long getEnd() {
		return mEnd;
	}

	/**
	 * @return true when the rights change once the content is first played
	 */
	public boolean isChangeAfterFirstPlay() {
		return mChangeAfterFirstPlay;
	}

}
