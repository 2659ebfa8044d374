/*
 * Holds one lazily created handler behind class-locked static accessors, and turns each received
 * security event into one text that is passed to L.w and, when possible, handed to a listener.
 */
package de.briredex.ife.bc.drm;

import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.handlers.HSSSecurityHandler;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;

/**
 * The DRM agent's security handler: a single instance that passes each security event on, as an
 * alert text, to the application when it is a SecurityHandlerListener.
 */
public class SampleHSSSecurityHandler implements HSSSecurityHandler
{
	private static final String TAG = "SampleHSSSecurityHandler";

	/**
	 * Stays null until initialize() runs, so getInstance() returns null before then; both
	 * accessors lock the class, so a racing getInstance() sees either null or the finished object.
	 */
	private static SampleHSSSecurityHandler sInstance;

	public interface SecurityHandlerListener
	{
		void onDisplayAlert(String message);
	}

	private SampleHSSSecurityHandler()
	{
	}

	/**
	 * Creates the single instance on the first call; later calls keep it.
	 */
	public static synchronized void initialize()
	{
		if (sInstance == null)
		{
			sInstance = new SampleHSSSecurityHandler();
		}
	}

	public static synchronized SampleHSSSecurityHandler getInstance()
	{
		return sInstance;
	}

	public void securityEventReceived(SecurityEvent event, String detail)
	{
		String message = "Security event " + event + ": " + detail;
		L.w(TAG, message);
		// The cast is reached only when the instanceof check passes; otherwise the event ends
		// after the L.w call and no alert is raised.
		if (FE.getAppContext() instanceof SecurityHandlerListener)
		{
			((SecurityHandlerListener) FE.getAppContext()).onDisplayAlert(message);
		}
	}
}
