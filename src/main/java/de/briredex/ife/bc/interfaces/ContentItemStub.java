package de.briredex.ife.bc.interfaces;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Defines a ContentItem stub. A ContentItem stub contains only limited data, these data have to be loaded as the item is properly displayed, e.g. in a list.
 */
public interface ContentItemStub {

	/**
	 * May block on asynchronous loading; callers must handle interruption, failure and timeout.
	 */
	void loadExtraDataForContentItem() throws InterruptedException, ExecutionException, TimeoutException;

}
