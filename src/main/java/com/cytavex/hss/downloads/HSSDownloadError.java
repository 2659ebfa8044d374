/*
 * Builds a serializable error record for downloads: a numeric type code, an optional extra object,
 * and a map of named details that toString renders as JSON after a readable label. Callers create
 * it with a type, then add details through addNumber, addString, addPayload and addRequest, which
 * all write into the same infos map under the EXTRA_ key constants; a later put with the same key
 * replaces the earlier value. addPayload reads its size limit from the HSSAgent singleton, so that
 * agent must be reachable when it runs.
 */
package com.cytavex.hss.downloads;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.utils.JSONUtils;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.security.utils.Base64;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.http.Header;

public class HSSDownloadError implements Serializable{

	private static final long serialVersionUID = 4160060971707578940L;
	
	/**
	 * Type codes; toString maps each code from 0 to 22 to its own label and any other value to
	 * OTHER.
	 */
	public static final int HSS_DOWNLOAD_ERROR_NETWORK = 1;
	public static final int HSS_DOWNLOAD_ERROR_MEMORY = 2;
	public static final int HSS_DOWNLOAD_ERROR_FILE_ACCESS = 3;
	public static final int HSS_DOWNLOAD_ERROR_FILE_MISSING = 4;
	public static final int HSS_DOWNLOAD_ERROR_OTHER = 5;
	public static final int HSS_DOWNLOAD_ERROR_PLAY_CODE = 6;
	public static final int HSS_DOWNLOAD_ERROR_PLAY_MESSAGE = 7;
	public static final int HSS_DOWNLOAD_ERROR_WRONG_PARAMETERS = 8;
	public static final int HSS_DOWNLOAD_ERROR_SLICE = 9;
	public static final int HSS_DOWNLOAD_ERROR_MAIN = 10;
	public static final int HSS_DOWNLOAD_ERROR_DRM_INFO_NOT_FOUND = 11;
	public static final int HSS_DOWNLOAD_ERROR_LICENSE_INSTALL_FAILED = 12;
	public static final int HSS_DOWNLOAD_ERROR_LICENSE_EXPIRED = 13;
	public static final int HSS_DOWNLOAD_ERROR_DRM_AGENT = 14;
	public static final int HSS_DOWNLOAD_ERROR_DRM_CERTIFICATES = 15;
	public static final int HSS_DOWNLOAD_ERROR_FINGERPRINT = 16;
	public static final int HSS_DOWNLOAD_ERROR_PUBLIC_KEY_MISSING = 17;
	public static final int HSS_DOWNLOAD_ERROR_DRM_NOT_SUPPORTED = 18;
	public static final int HSS_DOWNLOAD_ERROR_DEVICE_BLOCKED = 19;
	public static final int HSS_DOWNLOAD_ERROR_LICENSE_REQUEST_FAILED = 20;
	public static final int HSS_DOWNLOAD_ERROR_DRM_KID_MISMATCH = 21;
	public static final int HSS_DOWNLOAD_ERROR_LICENSE_FORMAT_INVALID = 22;
	
	public static final int HSS_DOWNLOAD_ERROR_DATA_CORRUPTED = 0;

	/** DRM types */
	
	public  static final String HSS_DOWNLOAD_ERROR_DRM_PLAYREADY = "playready";
	
	public static final String HSS_DOWNLOAD_ERROR_DRM_WIDEVINE = "widevine";
	public static final String HSS_DOWNLOAD_ERROR_DRM_VERIMATRIX = "verimatrix";	
	public static final String HSS_DOWNLOAD_ERROR_DRM_MARLIN = "marlin";
	public static final String HSS_DOWNLOAD_ERROR_DRM_AES = "aes";
	public static final String HSS_DOWNLOAD_ERROR_DRM_FAIRPLAY = "fairplay";
	
	/** Download error parameters */
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_DOWNLOAD_ID = "download_id";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_FOLDER_PATH = "folder_path";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_DRM = "drm";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_AVAILABLE_SPACE = "available_space";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_PLAYCODE_ERROR = "playcode";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_FILE_PATH = "file_path";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_DETAILS = "details";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_CONTENT_URL = "content_url";
	/**
	 * These three keys are always written together by addPayload, with the length holding the full
	 * array size even when the stored payload is cut.
	 */
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD = "payload";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_IS_BASE64_ENCODED = "payload_b64";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_LENGTH = "payload_length";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_STEP = "step";
	/**
	 * url, status_code, redirected_url, response_headers and nserror_description are filled by
	 * addRequest.
	 */
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_URL = "url";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_STATUS_CODE = "status_code";
	
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_NSERROR_CODE = "nserror_code";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_NSERROR_DOMAIN = "nserror_domain";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_NSERROR_DESCRIPTION = "nserror_description";
	
	/** custom data to set in drm */
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_DRM_CUSTOM_DATA = "drm_custom_data";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_DRM_CHALLENGE = "drm_challenge";
	
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_REDIRECTED_URL = "redirected_url";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_REQUEST_HEADERS = "request_headers";
	public static final String HSS_DOWNLOAD_ERROR_EXTRA_RESPONSE_HEADERS = "response_headers";
	
	// download steps, values for HSS_DOWNLOAD_ERROR_EXTRA_STEP
	public static final String HSS_DOWNLOAD_ERROR_STEP_MAIN = "mainFile";
	public static final String HSS_DOWNLOAD_ERROR_STEP_EXTRA_FILE = "extraFile";
	public static final String HSS_DOWNLOAD_ERROR_STEP_SLICE = "sliceFile";
	public static final String HSS_DOWNLOAD_ERROR_STEP_PLAY_TOKEN = "token";
	public static final String HSS_DOWNLOAD_ERROR_STEP_MANIFEST = "manifest";
	public static final String HSS_DOWNLOAD_ERROR_STEP_SEGMENTS = "segments";
	public static final String HSS_DOWNLOAD_ERROR_STEP_LICENSE = "license";
	
	/**
	 * Public and mutable; toString reads type and infos at call time, so changes made after
	 * construction show up in its output.
	 */
	public int type;
	public HashMap<String, Object> infos = new HashMap<String, Object>(); 
	/**
	 * Kept as given; only a String extra is also copied into infos, so other objects do not appear
	 * in toString.
	 */
	public Object extra;

	
	public HSSDownloadError(int type, Object extra)
	{
		this.type = type;
		this.extra = extra;
		// A String extra is mirrored under the details key so it shows in the JSON; the instanceof
		// check already rejects null.
		if(extra!=null && extra instanceof String)
		{
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_DETAILS, (String) extra);
		}
	}
	
	/**
	 * Leaves extra null and infos empty.
	 */
	public HSSDownloadError(int type)
	{
		this.type = type;
	}

	
	public void addNumber(String key, long number)
	{
		// Stores the value boxed as a Long.
		infos.put(key, (Long)number); 
	}
	public void addString(String key, String value)
	{
		// Null becomes the text <nil>, so the key is still present in the output.
		if(value==null)
			value = "<nil>";
		infos.put(key, value); 
	}
	public void addPayload(byte[] value)
	{
		// A null payload still records all three keys: <nil>, not encoded, and length 0 stored as
		// an Integer.
		if(value==null)
		{
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD, "<nil>"); 
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_IS_BASE64_ENCODED, false);
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_LENGTH, 0);
			return;
		}
		try{
			// Keeps at most maxPayloadSizeForStats bytes decoded with the platform default
			// charset; for example a 10,000-byte body with a limit of 1,024 stores its first 1,024
			// bytes and length 10000.
			String result = new String(value, 0, Math.min(value.length, HSSAgent.getInstance().getParams().maxPayloadSizeForStats));
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD, result);
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_IS_BASE64_ENCODED, false);
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_LENGTH, value.length);
		}catch (Exception e)
		{
			// If building the String throws, the same prefix is Base64-encoded instead and the
			// flag is set to true.
			String result = Base64.encodeBytes(value, 0, Math.min(value.length, HSSAgent.getInstance().getParams().maxPayloadSizeForStats));
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD, result);
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_IS_BASE64_ENCODED, true);
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_LENGTH, value.length);
		}
	}
	
	public void addRequest(Request request)
	{
		// A null request adds nothing.
		if(request==null)
			return;
		// Any exception from the request getters ends the copying but keeps the fields already
		// put.
		try{
			// The URL is always recorded, even if null; the other request fields are added only
			// when they carry a value.
			infos.put(HSS_DOWNLOAD_ERROR_EXTRA_URL, request.getUrl());
			if(request.getRedirectedUrl()!=null)
				infos.put(HSS_DOWNLOAD_ERROR_EXTRA_REDIRECTED_URL, request.getRedirectedUrl());
			// A status code of 0 is left out.
			if(request.getStatusCode()!=0)
				infos.put(HSS_DOWNLOAD_ERROR_EXTRA_STATUS_CODE, request.getStatusCode());
			if(request.getResponseHeaders()!=null)
			{
				// A failure while copying headers is swallowed here, so the request error message
				// can still be recorded below.
				try{
					Header[] headers = request.getResponseHeaders();
					HashMap<String, String> headersMap = new HashMap<String, String>();
					// Header names become map keys, so a repeated header keeps only its last
					// value.
					for(Header header : headers)
					{
						headersMap.put(header.getName(), header.getValue());
					}
					infos.put(HSS_DOWNLOAD_ERROR_EXTRA_RESPONSE_HEADERS, headersMap);
				}catch (Exception e) {
				}
			}
			// The error message is recorded only when the request status is STATUS_ERROR.
			if(request.getRequestStatus()==Request.STATUS_ERROR && request.getRequestErrorMessage()!=null)
				infos.put(HSS_DOWNLOAD_ERROR_EXTRA_NSERROR_DESCRIPTION, request.getRequestErrorMessage());
		}catch (Exception e) {
		}
	}
	
	@Override
	public String toString()
	{
		// Default label for codes without a case below.
		String t = "OTHER";
		switch (type) {
		case HSS_DOWNLOAD_ERROR_DATA_CORRUPTED:
			t = "DATA_CORRUPTED";
			break;
		case HSS_DOWNLOAD_ERROR_NETWORK:
			t = "NETWORK";
			break;
		case HSS_DOWNLOAD_ERROR_MEMORY:
			t = "MEMORY";
			break;
		case HSS_DOWNLOAD_ERROR_FILE_ACCESS:
			t = "FILE_ACCESS";
			break;
		case HSS_DOWNLOAD_ERROR_FILE_MISSING:
			t = "FILE_MISSING";
			break;
		case HSS_DOWNLOAD_ERROR_OTHER:
			t = "OTHER";
			break;
		case HSS_DOWNLOAD_ERROR_PLAY_CODE:
			t = "PLAY_CODE";
			break;
		case HSS_DOWNLOAD_ERROR_PLAY_MESSAGE:
			t = "PLAY_MESSAGE";
			break;
		case HSS_DOWNLOAD_ERROR_WRONG_PARAMETERS:
			t = "WRONG_PARAMETER";
			break;
		case HSS_DOWNLOAD_ERROR_SLICE:
			t = "SLICE";
			break;
		case HSS_DOWNLOAD_ERROR_MAIN:
			t = "MAIN";
			break;
		case HSS_DOWNLOAD_ERROR_DRM_INFO_NOT_FOUND:
			t = "DRM_INFO_NOT_FOUND";
			break;
		case HSS_DOWNLOAD_ERROR_LICENSE_INSTALL_FAILED:
			t = "LICENSE_INSTALL_FAILED";
			break;
		case HSS_DOWNLOAD_ERROR_LICENSE_EXPIRED:
			t = "LICENSE_EXPIRED";
			break;
		case HSS_DOWNLOAD_ERROR_DRM_AGENT:
			t = "DRM_AGENT";
			break;
		case HSS_DOWNLOAD_ERROR_DRM_CERTIFICATES:
			t = "DRM_CERTIFICATES";
			break;
		case HSS_DOWNLOAD_ERROR_FINGERPRINT:
			t = "FINGERPRINT";
			break;
		case HSS_DOWNLOAD_ERROR_PUBLIC_KEY_MISSING:
			t = "PUBLIC_KEY_MISSING";
			break;
		case HSS_DOWNLOAD_ERROR_DRM_NOT_SUPPORTED:
			t = "DRM_NOT_SUPPORTED";
			break;
		case HSS_DOWNLOAD_ERROR_DEVICE_BLOCKED:
			t = "DEVICE_BLOCKED";
			break;
		case HSS_DOWNLOAD_ERROR_LICENSE_REQUEST_FAILED:
			t = "LICENSE_REQUEST_FAILED";
			break;
		case HSS_DOWNLOAD_ERROR_DRM_KID_MISMATCH:
			t = "DRM_KID_MISMATCH";
			break;
		case HSS_DOWNLOAD_ERROR_LICENSE_FORMAT_INVALID:
			t = "LICENSE_FORMAT_INVALID";
			break;
		}
		
		// If JSON conversion throws, the details are left out and the string ends after the dash.
		String infosJson = "";
		try{
			infosJson = JSONUtils.mapToJson(infos).toString();
		}catch (Exception e) {
		}
		
		// For example type 12 gives HSSDownloadError LICENSE_INSTALL_FAILED(12) - followed by the
		// JSON of infos.
		return "HSSDownloadError "+t+"("+type+") - "+infosJson;
	}
	
}
