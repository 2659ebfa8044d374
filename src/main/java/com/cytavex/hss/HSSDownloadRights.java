/*
 * Serializable offline rights for one content: a play count, optional start and end times, the
 * content id and a flag for rights that change after the first play. isValid checks them against
 * the current time. It prefers HSSClockManager's secure time and falls back to the device clock if
 * that call throws. A negative date turns that bound off, and the count is rejected only when it
 * is exactly zero, so the default -1 passes.
 */
package com.cytavex.hss;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HSSDownloadRights implements Serializable {

	private static final long serialVersionUID = 2480488014252735898L;
	private int mCount = -1;
	private long mStartDate = -1;
	private long mEndDate = -1;
	private String mContentId = null;
	private boolean mWillChangeAfterPlay = false;

	public HSSDownloadRights(int count, long startDate, long endDate, String contentId, boolean willChangeAfterPlay) {
		mCount = count;
		mStartDate = startDate;
		mEndDate = endDate;
		mContentId = contentId;
		mWillChangeAfterPlay = willChangeAfterPlay;
	}
	
	/**
	 * Returns the offline download count
	 * @return count
	 */
	public int getCount() {
		return mCount;
	}

	/**
	 * Returns the offline download start date
	 * @return start date
	 */
	public long getStartDate() {
		return mStartDate;
	}

	/**
	 * Returns the offline download end date
	 * @return end date
	 */
	public long getEndDate() {
		return mEndDate;
	}

	/**
	 * Returns the offline rights content id
	 * @return content id
	 */
	public String getContentId() {
		return mContentId;
	}
	
	/**
	 * <p>Test the consistency of the rights: must indicate a non-zero count, end date (if set) after
	 * the current date and start date (if set) before the current date.</p>
	 *
	 * @return true if rights are currently valid
	 */
	public boolean isValid() {
		long now;
		try {
			now = HSSClockManager.getInstance().getSecureTimeMillis();
		} catch (Exception ex) {
			now = System.currentTimeMillis();
		}

		// Both bounds exclude now. For example, with start 1000 and end 2000, a time of 1500 is
		// valid, but 1000 or 2000 makes the rights invalid.
		if (mCount == 0) return false; 	
		if (mStartDate >= 0 && mStartDate >= now) return false;
		if (mEndDate >= 0 && mEndDate <= now) return false;

		return true;
	}
	
	public boolean willChangeAfterFirstPlay() {
		return mWillChangeAfterPlay;
	}

	/**
	 * Returns a readable string representation of the rights
	 * @return string representation 
	 */
	public String toString() {
		DateFormat df = DateFormat.getDateTimeInstance();
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		StringBuffer ret = new StringBuffer();
		ret.append("count : ").append(mCount).append("\n");
		// Unset dates of -1 are still formatted, and print as one millisecond before the epoch in
		// GMT rather than as a blank.
		ret.append("start date : ").append(df.format(new Date(mStartDate))).append("\n");
		ret.append("end date : ").append(df.format(new Date(mEndDate))).append("\n");
		ret.append("will change after play : ").append(mWillChangeAfterPlay).append("\n");
		ret.append("content id is : ").append(mContentId).append("\n");
		ret.append("valid : ").append(isValid()).append("\n");

		return ret.toString();
	}
	
}
