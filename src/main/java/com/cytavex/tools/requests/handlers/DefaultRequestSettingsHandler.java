/*
 * Supplies the request engine's default settings: fixed timeouts, buffer size, storage directory
 * and flags, plus the Apache HttpClient objects used to send requests. getHttpClient builds one
 * client per calling thread. Each client wraps a new single-connection manager from
 * getClientConnectionManager and a fresh parameter set from getHttpParams. The scheme registry
 * behind those managers is built once per process on a helper thread, then shared by all instances
 * through static fields guarded by lock. The user agent is also static, so the constructor and
 * setUserAgent change it for every instance.
 */
package com.cytavex.tools.requests.handlers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.cytavex.hss.HSSLog;
import com.cytavex.hss.R;
import com.cytavex.tools.requests.RequestNoRedirectHandler;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DefaultRequestSettingsHandler extends RequestSettingsHandler
{
	static final String TAG = DefaultRequestSettingsHandler.class.getSimpleName();

	public static final boolean OPTIM_MAX = false;

	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	public static final int DEFAULT_SOCKET_TIMEOUT = 20000;
	public static final int DEFAULT_RETRY_COUNT = 3;

	private ClientConnectionManager connectionManager = null;

	/**
	 * Monitor that guards schemeRegistry; the helper thread in getClientConnectionManager also
	 * notifies on it once the registry is ready.
	 */
	static Object lock = new Object();
	static SchemeRegistry schemeRegistry = null;

	/**
	 * Application context used to check the running process and to read the trust store
	 */
	private Context context;

	private static int counter = 0;

	protected BasicCookieStore mBasicCookieStore = null;
	protected CredentialsProvider mCredentialsProvider = null;
	/**
	 * Shared by all instances; it stays null unless some instance was constructed in the app's
	 * main process or setUserAgent was called.
	 */
	private static String userAgent = null;

	/**
	 * Common HttpClient instances
	 */
	private DefaultHttpClient defaultClient = null;

	/**
	 * HttpClient per thread
	 */
	private Map<Long, DefaultHttpClient> clientsByThreadId = Collections.synchronizedMap(new HashMap<Long, DefaultHttpClient>());

	public DefaultRequestSettingsHandler(Context context, int applicationName) {

		this.context = context;

		// Only the first construction in the main process sets the agent, from the http.agent
		// system property or a fixed fallback; later instances reuse it.
		if (userAgent == null && isInMainProcess(context)) {
			userAgent = System.getProperty("http.agent");
			if (userAgent == null) {
				userAgent = "IDVIU/RequestManagementLibrary";
			}
		}
	}

	/**
	 * Looks for a running process whose pid is this one and whose name equals the package name,
	 * which is the default process name on Android. It returns false if the list is null or no
	 * entry matches. It also replaces the stored context.
	 */
	private boolean isInMainProcess(Context context) {
		this.context = context;
		ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		if (procInfos != null) {
			for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
				if (procInfo.pid == android.os.Process.myPid() && procInfo.processName.equals(context.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public synchronized HttpParams getHttpParams()
	{
		// A new parameter set is built on each call, so each client and connection manager gets
		// its own.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParams, getSocketTimeout());
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		new ConnPerRoute() {

			@Override
			public int getMaxForRoute(HttpRoute arg0)
			{
				return 6;
			}
		};
		// Maximum wait for a connection from the manager: 600000 ms, which is ten minutes.
		ConnManagerParams.setTimeout(httpParams, 600000);

		// Connections are not checked for staleness before each request.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpProtocolParams.setUserAgent(httpParams, getUserAgent());
		return httpParams;
	}

	@Override
	public DefaultHttpClient getHttpClient()
	{
		long threadId = Thread.currentThread().getId();
		// Each thread keeps its own client because each client owns a SingleClientConnManager,
		// which manages only one connection at a time.
		DefaultHttpClient client = clientsByThreadId.get(threadId);
		if (client == null)
		{
			client = new DefaultHttpClient(getClientConnectionManager(), getHttpParams());
			// Allows one retry after an I/O failure, and none for a request that was already sent.
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
			client.setRedirectHandler(new RequestNoRedirectHandler());
			// useCookieStore returns false here, so the client keeps its own internal cookie store
			// unless a subclass overrides useCookieStore.
			if (useCookieStore()) {
				client.setCookieStore(getCookieStore());
			}
			
			clientsByThreadId.put(threadId, client);
		}
		return client;
	}

	@Override
	public ClientConnectionManager getClientConnectionManager()
	{
		// The outer lock ensures the registry is built at most once. The lock.wait below releases
		// this same monitor, so the helper thread can enter its own synchronized block, publish
		// the registry and notify.
		synchronized(lock) {
			if (schemeRegistry == null) {
				final Context ctxt = context;
				// the scheme registry is built on a separate thread while the caller waits for it
				Thread separateThead = new Thread(){
					
						@Override
						public void run() {
							SchemeRegistry schemeR = new SchemeRegistry();
					        schemeR.register(new Scheme("http", new LgyPlainSocketFactory(), 80));
					          KeyStore keyStore = null;
                            InputStream in = null;
                            try
                            {
                                keyStore  = KeyStore.getInstance("BKS");
                                in = ctxt.getResources().openRawResource(R.raw.truststore);
                                keyStore.load(in, "idviu2015".toCharArray());
                            } catch (Exception e1){
                                e1.printStackTrace();
                                // If the trust store cannot be loaded, the error is only logged
                                // and https is still registered. Its key store is null if
                                // getInstance failed, or unloaded if load failed.
                                HSSLog.e(TAG, "Could not load CA keystore: " + e1.getMessage());
                            } finally {
                            	if (in != null) {
                            		try {
                            			in.close();
                            		} catch (Exception ignore) {
                            			
                            		}
                            	}
                            }
				            
					        schemeR.register(new Scheme("https", new TlsSniSocketFactory(keyStore), 443));
					        
					        // The assignment and the notify happen under lock, so the waiting
					        // caller sees the registry when it wakes.
					        synchronized (lock) {
					        	schemeRegistry = schemeR;
					        	lock.notifyAll();
					        }
					        
						}
					};
					// A daemon thread does not hold up JVM shutdown.
					separateThead.setDaemon(true);
					
					synchronized (lock) {
			        	// Rechecked under lock before the thread starts; the caller then waits
			        	// until the helper notifies.
			        	if (schemeRegistry == null) {
			        		separateThead.start();
			        		try
			                {
			        			lock.wait();
			                } catch (InterruptedException e) { }
			        	}
			        }
			}
		}
		// A new single-connection manager on each call; all of them share the one static registry.
		return new SingleClientConnManager(getHttpParams(), schemeRegistry);
	}

	@Override
	public String getDataDirPath()
	{
		// Root of external storage, used for files when data is not kept in memory.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override
	public boolean shouldEnsureSpaceBeforeStarting()
	{
		return true;
	}

	@Override
	public boolean keepDataInMemory()
	{
		return true;
	}

	@Override
	public boolean processDataOnTheFly(String url)
	{
		return false;
	}

	@Override
	public DataProcessor getDataProcessor(String url)
	{
		return null;
	}

	@Override
	public int getConnectionTimeout()
	{
		return DEFAULT_CONNECTION_TIMEOUT;
	}

	@Override
	public int getSocketTimeout()
	{
		return DEFAULT_SOCKET_TIMEOUT;
	}

	@Override
	public int getRetryCount()
	{
		return DEFAULT_RETRY_COUNT;
	}

	@Override
	public int getBufferSize()
	{
		// 28 * 1024 = 28672 bytes.
		return 28 * 1024;
	}

	@Override
	public boolean isProgressListenerEnabled()
	{
		return false;
	}

	@Override
	public boolean isRedirectListenerEnabled()
	{
		return true;
	}

	@Override
	public boolean getContentOnError()
	{
		return true;
	}

	@Override
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		// Writes the static field, so every instance returns the new agent.
		this.userAgent = userAgent;
	}

	@Override
	public CookieStore getCookieStore()
	{
		// Returns the protected field as is; this class never assigns it, so it is null unless a
		// subclass sets it.
		return mBasicCookieStore;
	}

	@Override
	public CredentialsProvider getCredentials()
	{
		return mCredentialsProvider;
	}

	public void setCredentials(String login, String password)
	{
		mCredentialsProvider = new BasicCredentialsProvider();
		// Replaces any earlier provider; the same login and password apply to every host and every
		// port.
		mCredentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(login, password));
	}

	@Override
	public HashMap<String, String> getCustomHeaders()
	{
		return null;
	}

	@Override
	public boolean useCookieStore() {
		return false;
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy()
	{
		return RequestFilePolicies.RESUME;
	}

	@Override
	public void saveCookies()
	{
	}

}
