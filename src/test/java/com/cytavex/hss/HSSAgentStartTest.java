/*
 * Checks under Robolectric that HSSAgent stays uninitialised without a usable licence key, and
 * that HSSPlayer then refuses to be constructed. The first test relies on the application having
 * already attempted initialisation at start. The second retries with a fixed key and expects the
 * licence failure reason.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Random;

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

	@Test
	public void aKeyOfRandomBytesIsRefusedAtTheLicenceCheck() {
		FE fe = (FE) RuntimeEnvironment.getApplication();
		// Seed 21 makes the 300 bytes the same on every run, so a failure can be reproduced.
		byte[] key = new byte[300];
		new Random(21).nextBytes(key);
		// The application's own params and security handler are passed, so only the key differs
		// from a normal start.
		assertFalse(HSSAgent.initialize(fe, fe.getHSSParams(), fe.getHSSSecurityHandler(), key));
		assertEquals(HSSAgent.HSS_FAILED_NO_LICENSE, HSSAgent.getInitializeFailedReason());
		// The constructor throws IllegalStateException while the agent is uninitialised; reaching
		// fail() means it did not.
		try {
			new HSSPlayer(fe);
			fail("a player without an initialised agent");
		} catch (IllegalStateException expected) {
		}
	}
}
