package com.cytavex.tools.requests;

import android.net.Uri;
import android.os.Process;
import android.os.StatFs;

import com.cytavex.hss.HSSLog;
import com.cytavex.tools.requests.exceptions.FileIOException;
import com.cytavex.tools.requests.exceptions.NotEnoughSpaceException;
import com.cytavex.tools.requests.handlers.DataProcessor;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestListener;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * This class represents a single request
 */
public class Request implements Runnable {

	/**
	 * The request is waiting to be launched
	 */
	public static final int STATUS_WAITING = 0;
	/**
	 * The request is running
	 */
	public static final int STATUS_RUNNING = 1;
	/**
	 * The request completed
	 */
	public static final int STATUS_COMPLETE = 2;
	/**
	 * A problem occured with the request
	 */
	public static final int STATUS_ERROR = 3;
	/**
	 * The request has been cancelled
	 */
	public static final int STATUS_CANCELLED = 4;

	/**
	 * Request with get method
	 */
	public static final int HTTP_GET_REQUEST = 0;

	/**
	 * Request with post method
	 */
	public static final int HTTP_POST_REQUEST = 1;

	/**
	 * Request with head method
	 */
	public static final int HTTP_HEAD_REQUEST = 2;

	/**
	 * Request with put method
	 */
	public static final int HTTP_PUT_REQUEST = 3;

	/**
	 * Request with delete method
	 */
	public static final int HTTP_DELETE_REQUEST = 4;

	// bandwidth limit, 0 or less if none
	private static int bandwidthLimit;

	// the request id
	private int id;

	// the id to be attributed to the next request
	private static int nextId = 100;

	// the possible error that may happen
	private RequestErrors error = RequestErrors.NO_ERROR;
	// the error message associated with the error
	private String errorMessage = "";

	// the request type
	private int requestType = HTTP_GET_REQUEST;

	// the current status of the request, can be :
	private int requestStatus = STATUS_WAITING; // waiting, running, complete,
												// error or cancelled

	// the number of times the request has been retried
	private int retryCount = 0;
	// the number of times the request has been redirected
	private int redirectCount = 0;
	// the redirections a request follows at most, so that a redirect loop ends
	private static final int MAX_REDIRECTS = 20;

	// the url of the request
	private String url = null;
	// set to true when the request has been redirected
	private boolean redirected = false;
	// the redirected url
	private String redirectedUrl = null;

	// the name of the request
	private String name = null;
	// the data to send in the request
	private byte[] postData = null;

	// the bytes that were downloaded (if keeping data in memory)
	private byte[] responseBytes = null;

	// the number of bytes already written to the file
	private long downloadedSize = 0;

	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private DataProcessor dataProcessor = null;

	private IRequestListener requestListener = null;

	private IRequestProgressListener progressListener = null;

	// the listenr that will be interrogated in case of a redirection
	private IRequestRedirectionListener redirectionListener = null;

	// the current request settings
	private RequestSettingsHandler settings = null;

	// the request category
	private RequestCategory category = null;

	// the headers that should been added to the current request
	private HashMap<String, String> extraHeaders = null;

	// the headers to filter in the request
	private ArrayList<String> filteredHeaders = null;

	// the  http response we may get
	private HttpResponse response = null;
	// the status code in the response
	private int statusCode = 0;

	// credential provider, e.g used for basic authentication
	private CredentialsProvider credentialsProvider;

	private DefaultHttpClient httpClient;
	private long rawBytesRead = 0;
	
	private boolean fileHeadersPrepared = false;

	private boolean reserved = false;
	
	/** http request created by this request */
	private HttpRequestBase httpRequest;
	
	/**
	 * Constructor
	 */
	public Request(String name, String url, int requestType, byte[] postData, RequestCategory category,
			RequestSettingsHandler settings, IRequestListener requestListener,
			IRequestRedirectionListener redirectionListener, IRequestProgressListener progressListener,
			HashMap<String, String> extraHeaders) {
		// nextId is static and not synchronized, so ids are unique only when requests are
		// constructed from one thread at a time.
		this.id = nextId++;
		this.name = name;
		this.url = url;
		this.requestType = requestType;
		this.postData = postData;
		this.category = category;
		this.settings = settings;
		this.requestListener = requestListener;
		this.redirectionListener = redirectionListener;
		
		if(this.settings.isProgressListenerEnabled()) {
			this.progressListener = progressListener;
		}
		this.extraHeaders = extraHeaders;

		// when not keeping data in memory, try to prepare the file as it
		// provides us the downloadedSize
		if (!this.settings.keepDataInMemory()) {
			try {
				// httpRequest is still null at construction. So this call only sets downloadedSize
				// and creates directories, and any Range header is added later when run calls this
				// method again with the real request. If the file exists and is non-empty (and is
				// not overridden), the NullPointerException thrown at the Range check leaves
				// fileHeadersPrepared false.
				this.prepareFileAndHeaders(this.httpRequest);
				this.fileHeadersPrepared = true;
			} catch (Exception e) {
			}
		}

		// create the output stream
		if (this.settings.keepDataInMemory() || this.settings.processDataOnTheFly(this.name)) {
			// nothing to do here
		} else {

			// check for existance of directoy and path
			File file = new File(this.getFilePath());
			// getParentFile is non-null here because getFilePath always includes the data
			// directory path ending in "/".
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			// create output stream
			OutputStream os = null;
			try {
				// The file is opened in append mode only under the RESUME policy. Any other policy
				// truncates the existing file here, at construction.
				FileOutputStream fos = new FileOutputStream(this.getFilePath(), this.settings.getExistingFilePolicy()
						.equals(RequestFilePolicies.RESUME));
				os = new BufferedOutputStream(fos);
				this.outputStream = os;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	public void setFilteredHeaders(ArrayList<String> filteredHeaders) {
		this.filteredHeaders = filteredHeaders;
	}

	/**
	 * Get the id of this request
	 * 
	 * @return
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Get the current status of the request
	 * 
	 * @return
	 */
	public synchronized int getRequestStatus() {
		return this.requestStatus;
	}

	/**
	 * Get the status code of the http response
	 * 
	 * @return
	 */
	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * Get the error code of the request
	 * 
	 * @return
	 */
	public RequestErrors getRequestError() {
		return this.error;
	}

	/**
	 * Get the error message of the request
	 * 
	 * @return
	 */
	public String getRequestErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Get the response bytes (when available)
	 * 
	 * @return
	 */
	public byte[] getResponseBytes() {
		return this.responseBytes;
	}

	/**
	 * Get the category of the request
	 * 
	 * @return
	 */
	public RequestCategory getCategory() {
		return this.category;
	}

	/**
	 * Get the url of the request
	 * 
	 * @return
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * Get the redirected url
	 * 
	 * @return
	 */
	public String getRedirectedUrl() {
		return this.redirectedUrl;
	}

	/**
	 * Get the request type (GET, POST, HEAD, PUT or DELETE)
	 * 
	 * @return
	 */
	public int getRequestType() {
		return this.requestType;
	}

	/**
	 * Get the data associated to the POST request
	 * 
	 * @return
	 */
	public byte[] getPostData() {
		return this.postData;
	}

	/**
	 * Returns the name of the request
	 * 
	 * @return
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the directory path where the file will be stored
	 * 
	 * @return
	 */
	public String getDirectoryPath() {
		if (this.settings.keepDataInMemory()) {
			return null;
		}

		String path = this.settings.getDataDirPath();

		if (!path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}

	// return the downloaded size. This number may differ from the filesize if
	// resuming an existing downloadedSize
	public long getDownloadedSize() {
		return this.downloadedSize;
	}

	public String getFilePath() {
		if (this.settings.keepDataInMemory()) {
			return null;
		}

		String path = this.settings.getDataDirPath();

		if (!path.endsWith("/")) {
			path = path + "/";
		}

		String fullPath;

		if (this.name != null && this.name.length() > 0) {
			fullPath = path + this.name;
		} else if (this.url.endsWith("/")) {
			String name = this.url.substring(0, this.url.length() - 1);
			fullPath = path + name.substring(name.lastIndexOf("/") + 1);
		} else {
			fullPath = path + this.url.substring(this.url.lastIndexOf("/") + 1);
		}

		return fullPath;
	}
	
	@Override
	public void run() {
		try {
			synchronized (this) {
				// Only a waiting request runs, so a cancelled request or one already started is
				// never executed twice.
				if (this.requestStatus != STATUS_WAITING) {
					return;
				}
			}
			
			// lower the current thread priority
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			} catch(Exception e) {}
			
			changeStatus(STATUS_RUNNING);

			// try to prepare the http client for this request
			try {
				this.prepareHttpClient();
			} catch (Exception e) {
				// in case of failure, try a second time
				HSSLog.e("Request", "### Exception when creating http client ###, try again");
			}

			try {
				this.prepareHttpClient();
			} catch (Exception e) {
				// second try failed, abort
				HSSLog.e("Request", "### Exception when creating http client ###, abort\t");
				this.error = RequestErrors.HTTPCLIENT_ERROR;
				this.errorMessage = "An error with the Apache HttpClient occurred";
				this.changeStatus(STATUS_ERROR);
				return;
			}

			// Each pass builds a fresh http request. The loop ends when the status leaves RUNNING
			// or when errors have used up the retry count. Redirects do not consume retries.
			while (this.requestStatus == STATUS_RUNNING && this.retryCount < this.settings.getRetryCount()) {
				try {
					RQMLog.d("Request", "launching request for url : "
							+ (this.redirectedUrl != null ? this.redirectedUrl : this.url));

					switch (this.requestType) {
					case HTTP_GET_REQUEST:
						this.httpRequest = new HttpGet();
						break;
					case HTTP_POST_REQUEST:
						this.httpRequest = new HttpPost();
						break;
					case HTTP_HEAD_REQUEST:
						this.httpRequest = new HttpHead();
						break;
					case HTTP_DELETE_REQUEST:
						this.httpRequest = new HttpDelete();
						break;
					case HTTP_PUT_REQUEST:
						this.httpRequest = new HttpPut();
						break;
					}

					this.httpRequest.setURI(URI.create(this.redirectedUrl != null ? this.redirectedUrl : this.url));

					HashMap<String, String> customHeaders = this.settings.getCustomHeaders();
					if (customHeaders != null) {
						for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
							if (this.isHeaderAllowed(entry.getKey())) {
								this.httpRequest.setHeader(entry.getKey(), entry.getValue());
								RQMLog.d("Request", "one header is " + entry.getKey() + " : " + entry.getValue());
							} else {
								RQMLog.d("Request", "filtering header " + entry.getKey() + " : " + entry.getValue());
							}
						}
					}

					if (this.extraHeaders != null) {
						Iterator it = this.extraHeaders.entrySet().iterator();

						while (it.hasNext()) {
							Map.Entry pair = (Map.Entry) it.next();
							if (this.isHeaderAllowed((String) pair.getKey())) {
								this.httpRequest.setHeader((String) pair.getKey(), (String) pair.getValue());
								RQMLog.d("Request", "one header is " + ((String) pair.getKey()) + " : "
										+ (String) pair.getValue());
							} else {
								RQMLog.d("Request", "filtering header " + ((String) pair.getKey()) + " : "
										+ (String) pair.getValue());
							}
						}
					}

					// When the constructor could not prepare the file, or when resuming, the file is
					// prepared here so that this request gets the Range header.
					if (this.fileHeadersPrepared == false
							|| RequestFilePolicies.RESUME.equals(this.settings.getExistingFilePolicy())) {
						// prepare file stuff if not already done
						if (!this.settings.keepDataInMemory()) {
							this.prepareFileAndHeaders(this.httpRequest);
						}
					}

					// set the body entity for post requests
					if (this.requestType == HTTP_POST_REQUEST && this.postData != null) {
						((HttpPost) this.httpRequest).setEntity(new ByteArrayEntity(this.postData));
					}

					// excecute the request

					RQMLog.d("Request", "request host: " + this.httpRequest.getURI().getHost());

					this.response = httpClient.execute(this.httpRequest);

					this.statusCode = response.getStatusLine().getStatusCode();
					RQMLog.d("Request", "request status code: " + statusCode);
					
					// save the sessions cookie
					if (this.response != null && this.settings != null && this.settings.useCookieStore()) {
						try {
							this.settings.saveCookies();
						} catch (Exception e) {
						}
					}

					// switch the status code to make a decision regarding this
					// request
					switch (this.statusCode) {
					case 200:
					case 206:

						// is there still content to read ?
						if (this.response.getEntity() == null || this.statusCode == 206
								|| this.response.getEntity().getContentLength() != this.downloadedSize) {
							// yes
							this.readResponse(this.response);

							RQMLog.d("Request", "readResponse complete, mRequestStatus: " + this.requestStatus);

							// A cancel during reading keeps STATUS_CANCELLED. changeStatus would
							// ignore the change anyway, but breaking here skips the attempt.
							if (this.requestStatus == STATUS_CANCELLED) {
								break;
							}
							
							changeStatus(STATUS_COMPLETE);
							break;
						} else {
							// no, so don't refetch, at least with resuming

							// call the progress listener a last time with the
							// last sizes
							if (this.progressListener != null) {
								this.progressListener.onProgressChanged(this.id, this.downloadedSize,
										this.downloadedSize);
							}
							Header[] headers = response.getAllHeaders();

							if (headers != null) {
								for (int i = 0; i < headers.length; i++) {
									RQMLog.d("Request", "response header : " + headers[i].getName() + " : "
											+ headers[i].getValue());
								}
							}

							changeStatus(STATUS_COMPLETE);
							this.httpRequest.abort();
							this.response = null;
							break;
						}
					case 301:
					case 302:
					case 303:
					case 307: // redirections
						// The next pass uses redirectedUrl. A relative Location value is resolved
						// against the URI of the current request.
						this.redirectedUrl = this.httpRequest.getURI().resolve(getLocationUrl(this.response)).toString();

						this.redirected = true; // will prevent the increase of
												// the count of retry due to an
												// error
						RQMLog.d("Request", "request redirected");

						if (this.redirectCount >= MAX_REDIRECTS) {
							this.error = RequestErrors.REDIRECTION_CANCELLED;
							this.errorMessage = "Too many redirections";
							this.changeStatus(STATUS_ERROR);
							break;
						}

						if (this.redirectionListener != null) {
							RQMLog.d("Request", "request redirected, ask listener");
							if (!this.redirectionListener.onRedirectionPossible(this.id, this.redirectCount,
									this.redirectedUrl)) {
								this.error = RequestErrors.REDIRECTION_CANCELLED;
								this.errorMessage = "Redirection cancelled by listener";
								this.changeStatus(STATUS_ERROR);
								break;
							}
						}

						this.redirectCount++;
						break;
					// A 416 with data already present means the file is complete. With nothing
					// downloaded, it falls through to the generic error handling.
					case 416:
						// a start range greater than the file's length is
						// considered as ok when something was already downloaded
						if (this.downloadedSize > 0) {
							changeStatus(STATUS_COMPLETE);
							break;
						}
					default:
						// When the data is kept in memory, an error body is always read so that
						// getResponseBytes returns it.
						if (this.settings.getContentOnError() || this.settings.keepDataInMemory()) {
							this.readResponse(this.response);
						}

						this.error = RequestErrors.HTTP_ERROR_CODE;
						this.errorMessage = String.valueOf(this.statusCode) + ":"
								+ response.getStatusLine().getReasonPhrase();

						if (this.requestStatus != STATUS_CANCELLED) { // if cancelled,
																	// prevent
																	// status
																	// change to
																	// error
							changeStatus(STATUS_ERROR);
						}
						break;
					}
				} catch (SocketTimeoutException e) {
					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;

					this.error = RequestErrors.IO_ERROR;
					this.errorMessage = e.getMessage();
					e.printStackTrace();
				} catch (SocketException e) {
					if (this.outputStream != null) {
						try {
							this.outputStream.close();
							this.outputStream = null;

						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;

					this.error = RequestErrors.IO_ERROR;
					this.errorMessage = e.getMessage();
					e.printStackTrace();
				} catch (UnknownHostException e) {
					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;

					// This lookup of the original host only has its outcome printed. It does not
					// change the error set below.
					try {
						InetAddress.getByName(Uri.parse(this.url).getHost());
					} catch (UnknownHostException ee) {
						ee.printStackTrace();
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					this.error = RequestErrors.UNKNOWN_HOST_ERROR;
					this.errorMessage = e.getMessage();
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;

					this.error = RequestErrors.CLIENT_PROTOCOL_ERROR;
					this.errorMessage = e.getMessage();
					e.printStackTrace();
				} catch (ProtocolException e) {
					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;

					this.error = RequestErrors.SERVER_PROTOCOL_ERROR;
					this.errorMessage = e.getMessage();
					e.printStackTrace();
				} catch (NotEnoughSpaceException e) {
					this.error = RequestErrors.NOT_ENOUGH_SPACE_ERROR;
					this.errorMessage = e.getMessage();

					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;

					changeStatus(STATUS_ERROR);
					e.printStackTrace();
				} catch (FileIOException e) {
					this.error = RequestErrors.FILE_IO_ERROR;
					this.errorMessage = e.getMessage();
					e.printStackTrace();

					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;

					changeStatus(STATUS_ERROR);
				} catch (IllegalStateException e) {
					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;
					e.printStackTrace();
					this.error = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
					this.errorMessage = e.getMessage();
				} catch (IllegalArgumentException e) {
					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;
					this.error = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
					this.errorMessage = e.getMessage();
					e.printStackTrace();
				} catch (IOException e) {
					this.error = RequestErrors.IO_ERROR;

					// we consider some types of IOExceptions to have a
					// different error
					String errorMessage = e.getMessage();
					// Any IOException message containing "time" in any case, such as "timed out",
					// is reported as a timeout.
					if (errorMessage != null && errorMessage.toLowerCase().contains("time")) {
						this.error = RequestErrors.TIMEOUT_ERROR;
					} else if (e instanceof FileNotFoundException) {
						this.error = RequestErrors.FILE_IO_ERROR;
					}

					this.errorMessage = e.getMessage();

					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;

					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();

					if (this.httpRequest != null) {
						this.httpRequest.abort();
					}

					this.response = null;
					this.error = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
					this.errorMessage = e.getMessage();
				} finally {
					try {
						if (this.inputStream != null) {
							this.inputStream.close();
						}
					} catch (Exception e) {
					}

					try {
						if (this.outputStream != null) {
							this.outputStream.close();
						}
					} catch (Exception e) {
					}
					this.outputStream = null;

					if (this.dataProcessor != null && this.requestStatus != STATUS_COMPLETE) {
						this.dataProcessor.onErrorReading();
					}

					if (this.response != null) {
						try {
							this.response = null;
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}

				if (this.redirected) { // when redirected, we reset the flag but
										// do not increase the retry count
					this.redirected = false;
				} else {
					// An error left over from a previous pass stays set after a successful
					// redirect pass, so later passes keep counting retries until the error field
					// changes.
					if (error != RequestErrors.NO_ERROR) {
						this.retryCount++;
					}
				}

				if (this.requestStatus != STATUS_COMPLETE) {
					RQMLog.d("Request", "an error occured?, mRequestStatus:" + this.requestStatus);
				}

				// Reaching the retry limit turns any non-final status into an error, but never
				// overrides completion or cancellation.
				if (this.retryCount >= this.settings.getRetryCount() && this.requestStatus != STATUS_COMPLETE
						&& this.requestStatus != STATUS_CANCELLED) {
					changeStatus(STATUS_ERROR);
				}
			}
		} catch(Exception e) {
			HSSLog.e("Request", "### unhandled exception ###");
		}
	}

	/**
	 * Cancels the request, aborting the running http request and closing the
	 * output stream if forceAbort is set
	 */
	public void cancel(boolean forceAbort) {
		// Once STATUS_CANCELLED is set, changeStatus ignores every later status, so the request
		// cannot leave the cancelled state.
		changeStatus(STATUS_CANCELLED);

		if (forceAbort && this.httpRequest != null) {
			this.httpRequest.abort();
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
					this.outputStream = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Returns the response headers
	 * 
	 * @return
	 */
	public Header[] getResponseHeaders() {
		if (this.response != null) {
			return this.response.getAllHeaders();
		} else {
			return null;
		}
	}

	/**
	 * Changes the status of the request and notifies the request listener,
	 * unless the request has been cancelled
	 */
	public synchronized void changeStatus(int status) {
		// Cancelled is terminal and repeated statuses are not reported, so the listener sees each
		// transition once. requestListener must not be null.
		if (this.requestStatus != status && this.requestStatus != STATUS_CANCELLED) {
			RQMLog.d("Request", "changeStatus: " + status);

			this.requestStatus = status;
			this.requestListener.onRequestStateChanged(this, this.requestStatus);
		}
	}

	private void prepareHttpClient() {
		if (this.httpClient != null) {
			return;
		}

		try {
			this.httpClient = settings.getHttpClient();
		} catch (Exception e) {
			RQMLog.e("Request", "got http client with exception:" + e);
		}

		// set http client specific stuff
		if (!isHeaderAllowed("Cookie")) {
			this.httpClient.setCookieStore(null);
		} else {
			this.httpClient.setCookieStore(this.settings.getCookieStore());
		}
		if (!isHeaderAllowed("User-Agent")) {
			this.httpClient.getParams().removeParameter(CoreProtocolPNames.USER_AGENT);
		} else {
			this.httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, this.settings.getUserAgent());
		}

		if (this.credentialsProvider != null) {
			this.httpClient.setCredentialsProvider(credentialsProvider);
		}
	}

	/**
	 * Helper method that returns true if the provided is allowed, i.e it is not
	 * part of the headers to filter
	 * 
	 * @param headerName
	 * @return
	 */
	private boolean isHeaderAllowed(String headerName) {
		// if no filtered vector provided, then all headers are allowed
		if (this.filteredHeaders == null) {
			return true;
		}

		for (String headerToFilter : this.filteredHeaders) {
			// Header names are matched case-insensitively, as HTTP header names are.
			if (headerToFilter.equalsIgnoreCase(headerName)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads the response content into the output stream or the data processor
	 * 
	 * @param response
	 * @throws NotEnoughSpaceException
	 * @throws IOException
	 * @throws FileIOException
	 */
	private void readResponse(HttpResponse response) throws NotEnoughSpaceException, IOException, FileIOException {
		// display response headers, and prepare to read stream
		Header[] headers = response.getAllHeaders();

		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				RQMLog.d("Request", "response header : " + headers[i].getName() + " : " + headers[i].getValue());
			}
		}

		int progressStep = 0;

		this.dataProcessor = null;

		long toDownload = 0;

		if (response.getEntity() != null) {
			toDownload = response.getEntity().getContentLength();
		}

		RQMLog.d("Request", "to download for request is " + String.valueOf(toDownload));

		// see if comping with gzip encoding
		Header encoding = response.getFirstHeader("Content-Encoding");
		long bytesRead = 0;
		long previousTotal = 0;
		this.rawBytesRead = 0;

		HttpEntity entity = response.getEntity();

		// see if gzip or not
		if (entity != null && encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
			RQMLog.d("Request", "response is gzip encoded, using a gzipinputstream");

			// count the raw bytes read before decompression
			this.inputStream = new GZIPInputStream(new FilterInputStream(entity.getContent()) {
				@Override
				public synchronized int read() throws IOException {
					rawBytesRead++;
					return super.read();
				}

				@Override
				public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
					int count = super.read(buffer, offset, length);
					rawBytesRead += count;
					return count;
				}
			});

			previousTotal = 0;
		} else {
			// create the input stream
			if (entity != null) {
				this.inputStream = new BufferedInputStream(entity.getContent());
			} else {
				this.inputStream = null;
			}
		}

		// A data processor is used only when there is a body to feed it. Otherwise the output
		// stream path is taken.
		if (this.inputStream != null && this.settings.processDataOnTheFly(this.name)) {
			this.dataProcessor = this.settings.getDataProcessor(this.name);
			this.dataProcessor.prepare();
		} else { // prepare the output stream
			if (this.settings.keepDataInMemory()) {
				RQMLog.d("Request", "creating memory output stream with size : "
						+ (toDownload > 0 ? toDownload : 100));
				// The memory buffer starts at the declared length, or at 100 bytes when the length
				// is unknown. A length above Integer.MAX_VALUE overflows the int cast.
				this.outputStream = new ByteArrayOutputStream((int) (toDownload > 0 ? toDownload : 100));
			} else {
				if (this.outputStream == null) {
					FileOutputStream fos = new FileOutputStream(this.getFilePath(), this.settings
							.getExistingFilePolicy().equals(RequestFilePolicies.RESUME));
					this.outputStream = new BufferedOutputStream(fos);
				}
			}
		}

		if (this.inputStream != null) {
			// create fixed array buffer to read data into
			int chunkSize = this.settings.getBufferSize();
			byte[] buffer = new byte[chunkSize];

			long start = 0;
			long now = 0;

			// are we limiting bandwidth?
			if (bandwidthLimit > 0 || this.dataProcessor != null || this.progressListener != null) {
				long diff = 0;
				int bytesSinceProgress = 0;

				start = System.currentTimeMillis();
				now = start;

				RQMLog.d("Request", "will start reading from input stream method 2");

				while ((bytesRead = inputStream.read(buffer, 0, chunkSize)) >= 0
						&& this.requestStatus != STATUS_CANCELLED) {
					// calculate the bandwidth
					now = System.currentTimeMillis();
					diff = (now - start);
					// The rate uses chunkSize, not the bytes actually read, so a short read still
					// counts as a full buffer. When diff is 0 the float division gives Infinity
					// (or NaN for a zero chunk), which always exceeds a positive limit.
					float currentBandwidth = ((float) chunkSize) / ((float) diff); // bytes
																					// per
																					// millisecond

					try {

						if (this.dataProcessor != null) {
							this.dataProcessor.onMoreDataAvailable(buffer, 0, (int) bytesRead);
						} else {
							this.outputStream.write(buffer, 0, (int) bytesRead);
						}

						if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
							bytesRead = rawBytesRead - previousTotal;
							previousTotal = rawBytesRead;
						}

						this.downloadedSize = this.downloadedSize + bytesRead;
						toDownload = toDownload - bytesRead;
						bytesSinceProgress += bytesRead;

						// notify the progress listener if there is one
						if (this.progressListener != null && (bytesSinceProgress > progressStep || toDownload == 0)) {
							progressStep = this.progressListener.onProgressChanged(this.id, this.downloadedSize,
									this.downloadedSize + toDownload);
							bytesSinceProgress = 0;

							// Aborting the http request makes the next read fail, which ends the
							// loop even though the status check in the while condition alone would
							// wait for the next chunk.
							if (this.getRequestStatus() != STATUS_RUNNING) { // abort
																				// if
																				// the
																				// request
																				// is
																				// no
																				// longer
																				// running
								this.httpRequest.abort();
							}
						}

						// now sleep to limit bandwidth if that is the case
						if (bandwidthLimit > 0 && currentBandwidth > bandwidthLimit) {
							try {
								// The sleep is computed in integer arithmetic: (currentBandwidth -
								// bandwidthLimit) is cast to long and divided by 300 before
								// multiplying by diff. A surplus under 300 therefore sleeps 0 ms.
								// For a surplus of 600 and diff of 10 ms, the sleep is 2 * 10 = 20
								// ms.
								Thread.sleep((long) (currentBandwidth - bandwidthLimit) / 300 * diff);
							} catch (InterruptedException e) {
								// ignore
								e.printStackTrace();
							}
						}

						start = System.currentTimeMillis();
					} catch (IOException e) {
						this.httpRequest.abort();

						RQMLog.d("Request", "exception when reading input stream: " + e.getMessage());
						if (this.outputStream != null) {
							this.outputStream.close();
							this.outputStream = null;
						}

						if (this.settings.keepDataInMemory()) {
							throw e;
						} else {
							// check if there is enough space left
							if (this.getAvailableSpace() < chunkSize) {
								throw new NotEnoughSpaceException("There is not enough space left to finish the download");
							} else {
								throw new FileIOException("An error occured while writting data on file");
							}
						}
					}
				}

			} else {
				RQMLog.d("Request", "will start reading from input stream");
				while ((bytesRead = inputStream.read(buffer, 0, chunkSize)) >= 0
						&& this.requestStatus != STATUS_CANCELLED) {
					try {
						this.outputStream.write(buffer, 0, (int) bytesRead);
						if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
							bytesRead = rawBytesRead - previousTotal;
							previousTotal = rawBytesRead;
						}

						this.downloadedSize = this.downloadedSize + bytesRead;
					} catch (IOException e) {
						this.httpRequest.abort();

						RQMLog.d("Request", "exception when reading input stream: " + e.getMessage());

						if (this.outputStream != null) {
							this.outputStream.close();
							this.outputStream = null;
						}

						if (this.settings.keepDataInMemory()) {
							throw e;
						} else {
							// check if there is enough space left
							if (this.getAvailableSpace() < chunkSize) {
								throw new NotEnoughSpaceException("There is not enough space left to finish the download");
							} else {
								throw new FileIOException("An error occured while writting data on file");
							}
						}
					}
				}
			}

			RQMLog.d("Request", "done reading input stream, downloaded= " + downloadedSize);

			// close stream
			this.inputStream.close();
		}
		this.inputStream = null;

		RQMLog.d("Request", "done reading input stream, input stream closed");

		if (this.requestStatus != STATUS_CANCELLED) {
			RQMLog.d("Request", "done reading input stream, entity consummed");
		}

		// close the output stream
		if (this.outputStream != null) {
			// In memory mode, the response bytes are captured here, before the stream is closed.
			if (this.outputStream instanceof ByteArrayOutputStream) {
				this.responseBytes = ((ByteArrayOutputStream) this.outputStream).toByteArray();
			} else {
				this.outputStream.flush();
			}

			this.outputStream.close();
			this.outputStream = null;

		}

		RQMLog.d("Request", "done reading input stream, output closed");

		if (this.dataProcessor != null) {
			this.dataProcessor.onEndReached();
		}
	}

	/**
	 * Returns the url given by the location header of a redirect response
	 * 
	 * @param response
	 * @return
	 * @throws ProtocolException
	 */
	public String getLocationUrl(HttpResponse response) throws ProtocolException, IllegalArgumentException {

		if (response == null) {
			throw new IllegalArgumentException("HTTP response may not be null");
		}

		// get the location header to find out where to redirect to
		Header locationHeader = response.getFirstHeader("location");
		if (locationHeader == null) {
			// got a redirection response, but no location header
			throw new ProtocolException("Received redirect response " + response.getStatusLine() + " but no location header");
		}
		return locationHeader.getValue();
	}

	/**
	 * Prepare the file and the request headers according to the existing file
	 * policy
	 * 
	 * @param httpRequest
	 * @throws FileIOException
	 */
	private void prepareFileAndHeaders(HttpRequestBase httpRequest) throws FileIOException {
		RQMLog.d("Request", "prepareFileAndHeaders - start");

		// creates the directories if they do not exist
		File dir = new File(this.getDirectoryPath());

		if (!dir.exists()) {
			if (!dir.mkdirs() && !dir.exists()) {
				throw new FileIOException("Could not create directory receiving the file: " + this.getDirectoryPath());
			}
		}

		// the file receiving the data
		File file = new File(this.getFilePath());
		RQMLog.d("Request", "name of the file : " + file.getAbsolutePath());

		// check if we should override the file we already have
		if (file.exists() && this.settings.getExistingFilePolicy() == RequestFilePolicies.OVERRIDE) {
			try {
				file.delete();
			} catch (Exception e) {
			}
		} else if (file.exists()) {
			this.downloadedSize = file.length();
		} else {
			// No file exists, so nothing has been downloaded and no Range header is sent.
			this.downloadedSize = 0;
		}

		// should we try to resume the download ?
		// if the request has not been setup to include the range header, then
		// add it.
		if (this.downloadedSize > 0 && httpRequest.getFirstHeader("Range") == null) {
			httpRequest.setHeader("Range", "bytes=" + this.downloadedSize + "-");
		}

		if (this.downloadedSize > 0) {
			RQMLog.d("Request", "will ask a start range of " + this.downloadedSize);
		}

		RQMLog.d("Request", "prepareFileAndHeaders - done");
	}

	private long getAvailableSpace() {
		StatFs stat = new StatFs(this.settings.getDataDirPath());
		// get available blocks
		long nbAvailableBlocks = stat.getAvailableBlocks();
		// get block size
		long blockSize = stat.getBlockSize();
		// return the available space
		return nbAvailableBlocks * blockSize;
	}

	/**
	 * The limit is compared against a rate in bytes per millisecond in readResponse. A value of 0
	 * or less disables limiting for all requests, since the field is static.
	 */
	public static void limitBandwidth(int bytesPerMillisecond) {
		bandwidthLimit = bytesPerMillisecond;

	}

	public void setCredentialsProviders(CredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}
}
