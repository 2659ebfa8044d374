package de.briredex.ife.bc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import de.briredex.ife.stub.Portal;

/** Runs the app under Robolectric against the portal stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestCase {

	protected static Portal portal;

	@BeforeClass
	public static void startPortal() throws Exception {
		portal = Portal.start();
	}

	/** Runs the main looper until the condition holds, while the app's network threads work. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}
}
