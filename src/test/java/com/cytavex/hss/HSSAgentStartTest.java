package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.briredex.ife.bc.FE;

@RunWith(RobolectricTestRunner.class)
public class HSSAgentStartTest {

	@Test
	public void withoutAKeyTheAgentFailsAndNoPlayerIsMade() {
		// FE, the manifest's application, has initialised the agent on start
		assertFalse(FE.sdkInitialized);
		assertFalse(HSSAgent.isInitialized());
		assertEquals(HSSAgent.HSS_FAILED_NO_LICENSE_KEY, HSSAgent.getInitializeFailedReason());
		try {
			new HSSPlayer(RuntimeEnvironment.getApplication());
			fail("a player without an initialised agent");
		} catch (IllegalStateException expected) {
		}
	}
}
