package com.cytavex.hss;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native licence check of the DRM library (HSSAgent.check_context in its native
 * library, which cannot be had here). Robolectric applies it through robolectric.properties; it always
 * refuses, as a licence server's stand-in does, so no key passes the check under the host.
 */
@Implements(HSSAgent.class)
public class ShadowHSSAgent {

	@Implementation
	protected static int check_context(String packageName, String deviceModel, String filesDir) {
		return HSSAgent.HSS_FAILED_NO_LICENSE;
	}
}
