package com.cytavex.tools.requests;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cytavex.hss.HSSLog;
import com.cytavex.tools.requests.handlers.DefaultRequestCategoryHandler;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestListener;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener2;
import com.cytavex.tools.requests.threads.RequestExecutorService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Request Manager
 * To use it: call RequestManager.initialize(ctx, maxConcurrentRequests) using a context
 * Then, "getInstance" returns the instance of the request manager.
 *
 */
public class RequestManager  implements IRequestListener, IRequestProgressListener, IRequestRedirectionListener {
	
	
	/**
	 * There is one manager per process. It stays null until initialize is called, and getInstance
	 * returns null before that.
	 */
	private static RequestManager instance = null;
	
	/**
	 * Request category handler
	 */
	private RequestCategoryHandler categoryHandler = null;
	
	/**
	 * Request settings handler
	 */
	private RequestSettingsHandler settingsHandler = null;
	
	
	private RequestExecutorService executorService = null;
	
	
	private boolean oneThreadForCallbacks = false;
	private Handler callbackHandler = null;
	
	private HashMap<IRequestStateChangeListener, IRequestStateChangeListener> stateChangeListeners = null;
	private HashMap<IRequestStateChangeListener2, IRequestStateChangeListener2> stateChangeListeners2 = null;
	private HashMap<IRequestProgressListener, IRequestProgressListener> progressListeners = null;
	private HashMap<IRequestRedirectionListener, IRequestRedirectionListener> redirectionListeners = null;
	
	/**
	 * The requests waiting for an action (start, redirect, complete, cancel, error)
	 */
	private HashMap<Integer, Request> requests = new HashMap<Integer, Request>();
	
	/**
	 * Association between request key and request ids
	 */
	private HashMap<String, Integer> requestIdsByKey = new HashMap<String, Integer>();
	
	
	
	/**
	 * The listener maps are built here so they are never null. The register methods and the
	 * callbacks synchronize on them.
	 */
	private RequestManager(Context ctx, int maxTotalThreads) {
		// initialize listeners in the constructor, so that they are not null (and lock their synchronized block)
		categoryHandler = new DefaultRequestCategoryHandler();
		// The executor is built from the category handler, so the two must be replaced together,
		// as setCategoryHandler does.
		executorService = new RequestExecutorService(categoryHandler);
		 settingsHandler = new DefaultRequestSettingsHandler(ctx, maxTotalThreads);
		
		// Callbacks default to the main looper. This only matters when oneThreadForCallbacks is
		// true.
		callbackHandler = new Handler(Looper.getMainLooper());
		stateChangeListeners = new HashMap<IRequestStateChangeListener, IRequestStateChangeListener>();
		stateChangeListeners2 = new HashMap<IRequestStateChangeListener2, IRequestStateChangeListener2>();
		progressListeners = new HashMap<IRequestProgressListener, IRequestProgressListener>();
		redirectionListeners = new HashMap<IRequestRedirectionListener, IRequestRedirectionListener>();
	}
	
	/**
	 * Get the current instance of the Request Manager. The instance is created once
	 * To create & initialize, call initialize(Context, int) before calling this method
	 * @return the instance of request manager
	 */
	public static RequestManager getInstance() {
		return RequestManager.instance;
	}
	
	/**
	 * Initializes the RequestManager
	 * @param ctx the context
	 * @param maxConcurrentRequests maximum concurrent requests that can be performed at one time, over all categories.
	 * (warning: this restriction may not be taken into account if the manager uses the category id 0,
	 * as the category handler may consider the category 0 has a low priority category, and will
	 * only run at the end, after all requests of high priority categories. So if it is restricted to
	 * maxConcurrentRequests but there are other high priority categories with requests in the queue,
	 * the category 0 requests will wait)
	 */
	public static void initialize(Context ctx, int maxConcurrentRequests) {
		// Later calls are ignored, so the context and limit from the first call win.
		if(RequestManager.instance != null)
			return;
		
		// The application context is kept rather than the caller's, so an Activity passed in is
		// not retained by the singleton.
		RequestManager.instance = new RequestManager(ctx.getApplicationContext(), maxConcurrentRequests);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Sets the request category handler. Be careful when you use this method. Even if it is synchronized,
	 * active requests will still run on the previous manager executor service. If you cancel all requests,
	 * this limitatiion should be respected.
	 * @param handler
	 */
	public synchronized void setCategoryHandler(RequestCategoryHandler handler) {
		// shut down the previous executor before replacing the handler
		if(categoryHandler != null) {
			// Requests already queued or running stay on the old executor. Cancel them first or
			// they finish outside the new handler's limits.
			if(executorService != null)
				executorService.shutdown();
		}
		categoryHandler = handler;
		executorService = new RequestExecutorService(categoryHandler);
	}
	
	public void setDefaultRequestSettingsHandler(RequestSettingsHandler handler) {
		settingsHandler = handler;
	}
	
	/**
	 * By default, callbacks are called on the thread of the request.
	 * Call this method with oneThreadForCallbacks=true
	 * so that the whole RequestManager uses only one thread for its callbacks.
	 *  Be careful with block operations in callbacks!
	 * @param oneThreadForCallbacks
	 */
	public void useOnlyOneThreadForCallbacks(boolean oneThreadForCallbacks) {
		// This is read when each state change arrives, so switching it only affects later events.
		this.oneThreadForCallbacks = oneThreadForCallbacks;
	}
	
	/**
	 * Use the current thread for callbacks. If you build another looper thread before the request manager
	 * is initialized and calling this method from this thread, then the manager will use it for callbacks
	 * Most of the thime it will be a good idea to call this method by the main thread at the manager
	 * initialization
	 */
	public void useCurrentThreadForCallbacks() {
		// The calling thread must have a Looper, or the Handler cannot be built. This replaces the
		// main-looper default.
		callbackHandler = new Handler(Looper.myLooper());
	}
	
	public void registerRedirectionListener(IRequestRedirectionListener listener) {
		synchronized(redirectionListeners) {
			// Each listener is stored as its own key, so registering the same listener twice keeps
			// a single entry.
			redirectionListeners.put(listener, listener);
		}
	}
	
	public void unregisterRedirectionListener(IRequestRedirectionListener listener) {
		synchronized(redirectionListeners) {
			redirectionListeners.remove(listener);
		}
	}
	
	public void registerProgressListener(IRequestProgressListener listener) {
		synchronized(progressListeners) {
			progressListeners.put(listener, listener);
		}
	}
	
	public void unregisterProgressListener(IRequestProgressListener listener) {
		synchronized(progressListeners) {
			progressListeners.remove(listener);
		}
	}
	
	public void registerStateChangeListener(IRequestStateChangeListener listener) {
		synchronized(stateChangeListeners) {
			stateChangeListeners.put(listener, listener);
		}
	}
	
	public void unregisterStateChangeListener(IRequestStateChangeListener listener) {
		synchronized(stateChangeListeners) {
			stateChangeListeners.remove(listener);
		}
	}
	
	public void registerStateChangeListener(IRequestStateChangeListener2 listener) {
		synchronized(stateChangeListeners2) {
			stateChangeListeners2.put(listener, listener);
		}
	}
	
	public void unregisterStateChangeListener(IRequestStateChangeListener2 listener) {
		synchronized(stateChangeListeners2) {
			stateChangeListeners2.remove(listener);
		}
	}
	
	/**
	 * Add a new request to the Request manager
	 * @return the id of the request (> 0), or -1 if the request could not be created
	 */
	public synchronized int addRequest(String name, String url, final int method, byte[] params, int categoryId, RequestSettingsHandler settings, boolean canSkipExisting, HashMap<String,String> headers) {
		// This passes null filtered headers to the full overload.
		return addRequest(name, url, method, params, categoryId, settings, canSkipExisting, headers, null);
		
	}
	
	
	/**
	 * Add a new request to the Request manager
	 * @return the id of the request (> 0), or -1 if the request could not be created
	 */
	public synchronized int addRequest(String name, String url, final int method, byte[] params, boolean canSkipExisting, HashMap<String,String> headers, ArrayList<String> filteredHeaders) {
		// This uses the handler's default category and the manager-wide settings handler.
		return addRequest(name, url, method, params, categoryHandler.getDefaultCategoryId(), settingsHandler, canSkipExisting, headers, filteredHeaders);
	}
	
	/**
	 * Add a new request to the Request manager
	 * @return the id of the request (> 0), or -1 if the request could not be created
	 */
	public synchronized int addRequest(String name, String url, final int method, byte[] params, int categoryId, RequestSettingsHandler settings, boolean canSkipExisting, HashMap<String,String> headers, ArrayList<String> filteredTransactionHeaders) {
		// An unknown category id or a null settings handler gives -1, and nothing is queued.
		RequestCategory category = categoryHandler.getCategoryWithId(categoryId);
		// check if category & settings handler are valid
		if(category == null || settings == null)
			return -1;
		
		// return the id of the request previously added, if not forced
		if(requestIdsByKey.containsKey(url+name) && !canSkipExisting) {
			return requestIdsByKey.get(url+name);
		}
		
		// build new request & add it to the manager
		Request request = new Request(name, url, method, params, category, settings, this,
				settings.isRedirectListenerEnabled() ? this : null,
				settings.isProgressListenerEnabled() ? this : null,
						headers);
		
		if(settings.getCredentials() != null)
			request.setCredentialsProviders(settings.getCredentials());
		
		request.setFilteredHeaders(filteredTransactionHeaders);
		
		// Both maps are filled before the executor sees the request, so a fast completion callback
		// can find and remove them.
		requests.put(request.getId(), request);
		// With canSkipExisting true, this overwrites the key entry. The older request stays in
		// requests but is no longer found by key.
		requestIdsByKey.put(url+name, request.getId());

		HSSLog.d("RequestManager", "add request to executor");
		executorService.addRequest(request);
		
		return request.getId();
	}
	
	/**
	 * Add a new request to the Request manager
	 * @return the id of the request (> 0), or -1 if the request could not be created
	 */
	public int addRequest(String name, String url, final int method, byte[] params, int categoryId) {
		return addRequest(name, url, method, params, categoryId, settingsHandler, false, null);
	}
	/*
		 * Add a new request to the Request manager
		 * @return the id of the request (> 0), or -1 if the request could not be created
		 */
	public int addRequest(String name, String url, final int method, byte[] params, int categoryId, HashMap<String,String> headers) {
		return addRequest(name, url, method, params, categoryId, settingsHandler, false, headers);
	}
	
	/**
	 * Add a new request to the Request manager
	 * @return the id of the request (> 0), or -1 if the request could not be created
	 */
	public int addRequest(String name, String url, final int method, byte[] params) {
		// This overload uses the default category and the shared settings handler, and it does not
		// allow skipping.
		return addRequest(name, url, method, params, categoryHandler.getDefaultCategoryId());
	}
	
	/**
	 * Add a new request to the Request manager
	 * @return the id of the request (> 0), or -1 if the request could not be created
	 */
	public int addRequest(String name, String url, final int method, byte[] params, boolean canSkipExisting) {
		return addRequest(name, url, method, params, categoryHandler.getDefaultCategoryId(), settingsHandler, canSkipExisting, null);
	}
	
	/**
	 * Add a new request to the Request manager
	 * @return the id of the request (> 0), or -1 if the request could not be created
	 */
	public int addRequest(String name, String url) {
		// A GET with no parameters.
		return addRequest(name, url, Request.HTTP_GET_REQUEST, null);
	}
	
	/**
	 * Add a new request to the Request manager
	 * @return the id of the request (> 0), or -1 if the request could not be created
	 */
	public int addRequest(String name, String url, final int method, byte[] params, DefaultRequestSettingsHandler settings, boolean canSkipExisting, HashMap<String,String> headers) {
		return addRequest(name, url, method, params, categoryHandler.getDefaultCategoryId(), settings, canSkipExisting, headers);
	}
	
	
	/**
	 * Cancels all requests currently running or waiting to run.
	 * @param keepActive Requests running won't be canceled if keepActive=true
	 * @param interruptConnection 
	 */
	public void cancelAllRequests(boolean keepActive, boolean interruptConnection) {
		// first, remove requests that are waiting, so they don't start. Async call. 
		executorService.cancelAllRequests(false);
		
		synchronized(this) {
			// This iterates over a copy, because cancel may call back into onRequestStateChanged,
			// which removes from requests.
			ArrayList<Request> copy = new ArrayList<Request>(requests.values());
			for(Request request : copy) {
				synchronized(request) {
					// cancel the request unless active requests are kept or it is still waiting
					if(!keepActive && request.getRequestStatus() != Request.STATUS_WAITING) {
						request.cancel(interruptConnection);
					}
				}
			}
			// Both maps are emptied even when keepActive left requests running. Their later
			// callbacks find nothing to remove.
			requests.clear();
			requestIdsByKey.clear();
		}
	}
	
	/**
	 * Cancels a request 
	 * @param requestId
	 * @param keepActive Requests running won't be canceled if keepActive=true
	 * @param interruptConnection If the thread running is waiting for a connection/processing to stop, we can
	 * interrupt the connection with an exception.
	 * 
	 * @return always false
	 */
	public boolean cancelRequest(final int requestId, boolean keepActive, boolean interruptConnection) {
		Request request = null;
		synchronized(this) {
			// remove request from map
			request = requests.remove(requestId);
			if(request == null) {
				return false;
			}
			// remove from key list
			requestIdsByKey.remove(request.getUrl() + request.getName());
			// now we can work on the object
		}
		
		// work with the object only
		synchronized(request) {
			executorService.cancelRequest(requestId, false);
			
			// Waiting requests were still queued, so the cancelled status is set directly. This
			// fires the cancel callbacks.
			if(request.getRequestStatus() == Request.STATUS_WAITING) {
				request.changeStatus(Request.STATUS_CANCELLED);
				// because the request was removed from the executor...
				return false;
			} else {
				if(!keepActive) {
					try {
						request.cancel(interruptConnection);
					} catch(Exception e) {
						// We shouldn't have an exception here... still catching in all cases
						e.printStackTrace();
					}
				}
				return false;
			}
		}
	}
	
	
	
	@Override
	public void onRequestStateChanged(final Request request, int state) {
		RQMLog.d("RequestManager", "request status changed to " + state);
		switch(state) {
		case Request.STATUS_RUNNING: // started
			// if only one thread for callbacks is expected, send events on our thread
			if(oneThreadForCallbacks) {
				// The Runnable captures the request, so listeners read its state when the handler
				// runs, not when posted.
				callbackHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						ArrayList<IRequestStateChangeListener> listeners = null;
						// Each listener map is copied under its own lock, so listeners can
						// register or unregister from inside a callback.
						synchronized(stateChangeListeners) {
							listeners = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
						}
						for(IRequestStateChangeListener listener: listeners) {
							// One failing listener is logged and skipped, so the others still get
							// the event.
							try {
								listener.onRequestStarted(request.getId(), request.getFilePath());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						ArrayList<IRequestStateChangeListener2> listeners2 = null;
						synchronized(stateChangeListeners2) {
							listeners2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
						}
						for(IRequestStateChangeListener2 listener: listeners2) {
							try {
								listener.onRequestStarted(request.getId(), request.getFilePath());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			} else {
				ArrayList<IRequestStateChangeListener> listeners = null;
				synchronized(stateChangeListeners) {
					// The return only happens when neither listener generation has entries.
					if(stateChangeListeners.isEmpty() && stateChangeListeners2.isEmpty())
						return;
					listeners = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
				}
				for(IRequestStateChangeListener listener: listeners) {
					try {
						listener.onRequestStarted(request.getId(), request.getFilePath());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				ArrayList<IRequestStateChangeListener2> listeners_2 = null;
				synchronized(stateChangeListeners2) {
					listeners_2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
				}
				for(IRequestStateChangeListener2 listener: listeners_2) {
					try {
						listener.onRequestStarted(request.getId(), request.getFilePath());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		
		case Request.STATUS_COMPLETE: // completed
			// The request is removed from the manager maps and from the executor before listeners
			// run, so a listener can re-add the same url+name as a new request.
			synchronized(this) {
				requests.remove(request.getId());
				requestIdsByKey.remove(request.getUrl() + request.getName());
				executorService.removeRequest(request.getId());
			}
			if(oneThreadForCallbacks) {
				callbackHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<IRequestStateChangeListener> listeners = null;
						synchronized(stateChangeListeners) {
							listeners = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
						}
						for(IRequestStateChangeListener listener: listeners) {
							try {
								// The response bytes, file path and headers are read from the
								// request at delivery time.
								listener.onRequestComplete(request.getId(), request.getResponseBytes(), request.getFilePath(), request.getResponseHeaders());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						ArrayList<IRequestStateChangeListener2> listeners2 = null;
						synchronized(stateChangeListeners2) {
							listeners2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
						}
						for(IRequestStateChangeListener2 listener: listeners2) {
							try {
								listener.onRequestComplete(request.getId(), request.getResponseBytes(), request.getFilePath(), request.getResponseHeaders(), request);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			} else {
				// execute callbacks on the request thread
				ArrayList<IRequestStateChangeListener> listeners = null;
				synchronized(stateChangeListeners) {
					listeners = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
				}
				for(IRequestStateChangeListener listener: listeners) {
					// The null check is only on this path. The map can hold a null key if null was
					// registered.
					if(listener != null) {
						try {
							listener.onRequestComplete(request.getId(), request.getResponseBytes(), request.getFilePath(), request.getResponseHeaders());
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				ArrayList<IRequestStateChangeListener2> listeners2 = null;
				synchronized(stateChangeListeners2) {
					listeners2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
					RQMLog.d("RequestManager", "requestComplete, " + listeners2.size() + " listeners (new prototype)");
				}
				for(IRequestStateChangeListener2 listener: listeners2) {
					if(listener != null) {
						try {
							listener.onRequestComplete(request.getId(), request.getResponseBytes(), request.getFilePath(), request.getResponseHeaders(), request);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
			
		case Request.STATUS_ERROR: // failed
			// A failure frees the url+name key the same way a completion does.
			synchronized(this) {
				requests.remove(request.getId());
				requestIdsByKey.remove(request.getUrl() + request.getName());
				executorService.removeRequest(request.getId());
			}
			if(oneThreadForCallbacks) {
				callbackHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<IRequestStateChangeListener> listeners = null;
						synchronized(stateChangeListeners) {
							listeners = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
						}
						for(IRequestStateChangeListener listener: listeners) {
							try {
								// The error code and message come from the request itself.
								// Cancellation uses fixed values instead.
								listener.onRequestError(request.getId(), request.getRequestError(), request.getRequestErrorMessage(), request.getResponseBytes(), request.getResponseHeaders());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						ArrayList<IRequestStateChangeListener2> listeners2 = null;
						synchronized(stateChangeListeners2) {
							listeners2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
						}
						for(IRequestStateChangeListener2 listener: listeners2) {
							try {
								listener.onRequestError(request.getId(), request.getRequestError(), request.getRequestErrorMessage(), request.getResponseBytes(), request.getResponseHeaders(), request);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			} else {
				ArrayList<IRequestStateChangeListener> listeners = null;
				synchronized(stateChangeListeners) {
					listeners = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
				}
				for(IRequestStateChangeListener listener: listeners) {
					try {
						listener.onRequestError(request.getId(), request.getRequestError(), request.getRequestErrorMessage(), request.getResponseBytes(), request.getResponseHeaders());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				ArrayList<IRequestStateChangeListener2> listeners2 = null;
				synchronized(stateChangeListeners2) {
					listeners2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
				}
				for(IRequestStateChangeListener2 listener: listeners2) {
					try {
						listener.onRequestError(request.getId(), request.getRequestError(), request.getRequestErrorMessage(), request.getResponseBytes(), request.getResponseHeaders(), request);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
			
		case Request.STATUS_CANCELLED: // cancelled
			// The executor is not touched here. cancelRequest and cancelAllRequests have already
			// removed the request from it.
			synchronized(this) {
				requests.remove(request.getId());
				requestIdsByKey.remove(request.getUrl() + request.getName());
			}
			if(oneThreadForCallbacks) {
				callbackHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<IRequestStateChangeListener> listeners = null;
						synchronized(stateChangeListeners) {
							listeners = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
						}
						for(IRequestStateChangeListener listener: listeners) {
							try {
								// Listeners receive cancellation as an error, with
								// RequestErrors.CANCELLED and a fixed message.
								listener.onRequestError(request.getId(), RequestErrors.CANCELLED, "cancelled by user", request.getResponseBytes(), request.getResponseHeaders());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						ArrayList<IRequestStateChangeListener2> listeners2 = null;
						synchronized(stateChangeListeners2) {
							listeners2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
						}
						for(IRequestStateChangeListener2 listener: listeners2) {
							try {
								listener.onRequestError(request.getId(), RequestErrors.CANCELLED, "cancelled by user", request.getResponseBytes(), request.getResponseHeaders(), request);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			} else {
				// execute cancel callbacks on the request thread
				ArrayList<IRequestStateChangeListener> listeners = null;
				synchronized(stateChangeListeners) {
					listeners = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
				}
				for(IRequestStateChangeListener listener: listeners) {
					try {
						listener.onRequestError(request.getId(), RequestErrors.CANCELLED, "cancelled by user", request.getResponseBytes(), request.getResponseHeaders());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				ArrayList<IRequestStateChangeListener2> listeners2 = null;
				synchronized(stateChangeListeners2) {
					listeners2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
				}
				for(IRequestStateChangeListener2 listener: listeners2) {
					try {
						listener.onRequestError(request.getId(), RequestErrors.CANCELLED, "cancelled by user", request.getResponseBytes(), request.getResponseHeaders(), request);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int onProgressChanged(int requestId, long downloaded, long total) {
		ArrayList<IRequestProgressListener> listeners;
		// -1 means no listener asked for a progress step, and it is returned when there are no
		// listeners.
		int progressStep = -1;
		synchronized(progressListeners) {
			if(progressListeners.isEmpty()) {
				return progressStep;
			}
			// copy the listeners so they are called outside the lock
			listeners = new ArrayList<IRequestProgressListener>(progressListeners.values());
		}
		for(IRequestProgressListener listener: listeners) {
			// Every listener is called. The last non-negative value wins, so a step of 5
			// followed by 10 gives 10.
			int nextStep = listener.onProgressChanged(requestId, downloaded, total);
			if(nextStep >= 0)
				progressStep = nextStep;
		}
		return progressStep;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean onRedirectionPossible(int requestId, int redirectCount, String newLocation) {
		ArrayList<IRequestRedirectionListener> listeners;
		synchronized(redirectionListeners) {
			// Redirects are allowed by default when nobody listens.
			if(redirectionListeners.isEmpty()) {
				return true;
			}
			// copy the listeners so they are called outside the lock
			listeners = new ArrayList<IRequestRedirectionListener>(redirectionListeners.values());
			RQMLog.d("RequestManager", "there are " + listeners.size() + " redirection listeners");
		}
		for(IRequestRedirectionListener listener: listeners) {
			// Any listener can veto. Listeners after the first false are not called.
			if(!listener.onRedirectionPossible(requestId, redirectCount, newLocation))
				return false;
		}
		return true;
	}

	/**
	 * This is synchronized with setCategoryHandler, so callers never see the handler
	 * mid-replacement.
	 */
	public synchronized RequestCategoryHandler getCurrentCategoryHandler() {
		return categoryHandler;
	}

}
