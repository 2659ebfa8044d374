package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.LoginHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;

/**
 * Account management class
 * <br>This class provides the possibility to authenticate the user to get a unique identifier {@link #getI()} and a list of keys {@link #getKeys()}
 */
public class HSSAccountManager {
	/**
	 * Used as login error code in case of a request error
	 */
	public final static int LOGIN_ERROR_HSS = 2;
	/**
	 * Used as login error code in case of unspecified error
	 */
	public final static int LOGIN_ERROR_OTHER = 1;
	/**
	 * Used as login error code in case of wrong credentials
	 */
	public final static int LOGIN_WRONG_CREDENTIALS = 10;
	/**
	 * Interface for account management
	 * <br><br>Register/unregister a listener to the account manager using {@link HSSAccountManager#registerListener(HSSAccountListener)} and {@link HSSAccountManager#unregisterListener(HSSAccountListener)}
	 *
	 */
	public interface HSSAccountListener
	{
		/**
		 * Invoked when the user is correctly logged in. 
		 * @param i internal identifier matching the user
		 * @param eI external identifier given when fetching internal identifier
		 * @param keys keys list given by the server while fetching internal identifier
		 */
		public void onHSSUserLoggedIn(final String i, final String eI, final HashMap<String, String> keys);
		
		/**
		 * Invoked when the user log in fails.
		 */
		public void onHSSUserLoggedInError(final int code, final HSSError error);
		
		/**
		 * Invoked when a user is log out. 
		 */
		public void onHSSUserLoggedOut(final HSSError error);
	}
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static HSSAccountManager instance = null;
	// request manager
	private HSSRequestManager requestManager = null;
	// listener for login requests
	private LoginRequestListener requestListener = new LoginRequestListener();
	/**
	 * -1 means no login is in flight. Any non-negative id makes requestLogin throw.
	 */
	private int pendingRequestId = -1;
	
	// EI
	private String externalId = null;
	private HashMap<String, String> keys = null;
	
	/**
	 * Keyed by the listener itself, so registering the same listener twice keeps a single entry.
	 */
	private HashMap<HSSAccountListener, HSSAccountListener> listeners = new HashMap<HSSAccountListener, HSSAccountListener>();
	
	
	//--------
	// SINGLETON
	//--------
	private HSSAccountManager()
	{
		requestManager = HSSRequestManager.getInstance();
	}
	
	static HSSAccountManager getInstance()
	{
		if (HSSAccountManager.instance == null)
		{
			HSSAccountManager.instance = new HSSAccountManager();
		}
		
		return HSSAccountManager.instance;
	}
	
		/**
		 * Request internal identifier with user credentials
		 */
	public void requestLogin()
	{
		// Null credentials are put into the request tags as null values.
		requestLogin(null, null);
	}
	
		/**
		 * Logout the user by removing internal identifier.
		 */
	public void logout()
	{
		HSSAuthentManager.getInstance().clearIdentifier();
	}
		/**
		 * Try to get stored internal identifier.
		 * @return internal identifier
		 */
	public String getI()
	{
		return HSSAuthentManager.getInstance().getStoredIdentifier();
	}
	
		/**
		 * Get the external identifier received on the last successful login.
		 * @return external identifier, <b>null</b> if none has been received
		 */
	public String getExternalI()
	{
		return externalId;
	}
	
		/**
		 * Get the keys received on the last successful login.
		 * @return keys given by the server while fetching internal identifier, <b>null</b> if none has been received
		 */
	public HashMap<String, String> getKeys()
	{
		return keys;
	}
	
		/**
		 * Register an HSSAccountListener.
		 * <br>If the account manager contains a listener for the input key yet, it replaces the current listener matching the same key
		 *
		 * @param listener listener to register to the account manager
		*/
	public void registerListener(final HSSAccountListener listener)
	{
		listeners.put(listener, listener);
	}
	
		/**
		 * Unregister an HSSAccountListener.
		 * <br>Nothing is done is no listener already matches
		 * @param listener listener to unregister
		 */
	public void unregisterListener(final HSSAccountListener listener)
	{
		listeners.remove(listener);
	}
	
		/**
		 * Request internal identifier with user credentials
		 * <br>
		 * <br>By succeeding, it updates cached keys and external identifier and notifies every registered listener.
		 * <br>Throws an {@link IllegalStateException} if a login request is already running
		 *
		 * @param login user's login 
		 * @param password user's password
		*/
	public void requestLogin(final String login, final String password) {
		
		if (pendingRequestId >= 0)
			throw new IllegalStateException("A login request is already in progress");
		
		// The listener is registered for each login and unregistered once the matching request
		// completes or fails.
		requestManager.registerListener(requestListener);
		
			final XmlRequestBuilder xml = new XmlRequestBuilder();
				//build login xml
			HashMap<String, String> addTags = new HashMap<String, String>();
			addTags.put("login", login);
			addTags.put("password", password);
			
			pendingRequestId = requestManager.addServiceRequest("login", null, XmlRequestBuilder.buildRequestXml("login", null, addTags), null);
	}
		//--------------------------------------------------------------
		//		INNER CLASS
		//--------------------------------------------------------------


		//login request
	final class LoginRequestListener implements HSSRequestListener
	{
		private LoginRequestListener() {;}

			//		HSSRequestListener interface implementation	
		@Override
		public final void onHSSRequestComplete(final int requestId, final byte[] returnedData, final String alternateName)
		{
			// The request manager is shared, so results for other request ids are ignored.
			if (pendingRequestId == requestId)
			{
				//unregister request listener
				requestManager.unregisterListener(this);
				
				try
				{
						SAXParser parser = SaxParserProvider.getInstance().newSAXParser();
						final LoginHandler loginHandler = new LoginHandler();
						parser.parse(new ByteArrayInputStream(returnedData), loginHandler);
						pendingRequestId = -1;
						
						// Any non-zero status is reported as wrong credentials, with a null error.
						if (loginHandler.getResponseStatus() == 0)
						{
							//store/replace keys
							keys = loginHandler.getKeys();
							
							//store/update external identifier
							externalId = loginHandler.getExternalId();
							
							// The loop runs over a copy, so listeners may register or unregister
							// during the callback.
							for (final HSSAccountListener listener : new ArrayList<HSSAccountListener>(listeners.values()))
								listener.onHSSUserLoggedIn(getI(), externalId, keys);
						}
						else //wrong credentials
						{	
							for (final HSSAccountListener listener : new ArrayList<HSSAccountListener>(listeners.values()))
								listener.onHSSUserLoggedInError(LOGIN_WRONG_CREDENTIALS, null);
						}
				}
				catch (Exception e)
				{
					// Parse failures go through the error path, which resets the pending id and
					// reports LOGIN_ERROR_HSS with error code 8. The id below is only reset if it still matches.
					if (pendingRequestId == requestId)
						requestListener.onHSSRequestError(requestId, new HSSError(HSSError.INTERNAL_ERROR, 0, e.getMessage()));
				}
				//resetting requestID (either connection fails or identifier received)
				if (pendingRequestId == requestId)
					pendingRequestId = -1;
			}
		}
		
		@Override
		public final void onHSSRequestError(final int requestId, final HSSError error)
		{
			if (pendingRequestId == requestId)
			{
				requestManager.unregisterListener(this);
				// The pending id is reset before notifying, so a listener may start a new login
				// from the callback.
				pendingRequestId = -1;
				
				for (final HSSAccountListener listener : new ArrayList<HSSAccountListener>(listeners.values()))
					listener.onHSSUserLoggedInError(LOGIN_ERROR_HSS, error);
			}
		}
	}

}
