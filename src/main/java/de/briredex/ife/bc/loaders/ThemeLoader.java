/*
 * Downloads the archive for the current theme over HTTP, unpacks it into the frontend theme
 * folder, caches the default images and yields the result of ThemeManager.parseValuesToMap().
 * loadInBackground sends the request and maps the status code. Only a 200 reaches handleResponse,
 * which empties the folder, extracts each entry, fills the default-image cache and then parses the
 * theme values. On any other status or exception the loader returns null after recording a
 * message. A 401 also broadcasts a request for new authentication.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class ThemeLoader extends BaseLoader<Boolean> {
	
	protected static final String TAG = "ThemeLoader";
	
	/**
	 * Resolved once, when the instance is built, so a theme change after construction is not
	 * picked up by this loader.
	 */
	private String url = UrlManager.I.Scm().getPathForThemeId(FE.themeName());

	public ThemeLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// Forces a fresh load on every start, so each start downloads and re-extracts the whole
		// theme.
		forceLoad();
	}

	@Override
	public Boolean loadInBackground() {
		
		L.d(TAG, "ThemeLoader.loadInBackground");
		
		DefaultHttpClient httpclient = AsiHttpRequestManager.getClient();
		HttpUriRequest request = new HttpGet(url);
		
		HttpResponse response = null;

		// Any failure here leaves response null, which skips the status switch and ends in the
		// final return null.
		try {
			response = httpclient.execute(request);
			
		} catch (ClientProtocolException e) {
			setExceptionMessage(e);
		} catch (IOException e) {
			setExceptionMessage(e);
		} catch (IllegalArgumentException e) {
			setExceptionMessage(e);
		} catch (Exception e) {
			setExceptionMessage(e);
		}

		if (null != response) {
			
			code = response.getStatusLine().getStatusCode();
			
			switch (code) {
			case 200:
				try {
					// This is the only path that returns a non-null result; an exception during
					// extraction or parsing falls through to break and returns null.
					return handleResponse(response.getEntity());
				} catch (IllegalStateException e) {
					setExceptionMessage(e);
				} catch (IOException e) {
					setExceptionMessage(e);
				} catch (Exception e) {
					setExceptionMessage(e);
				}
				break;
			case 403:
			case 404:
				setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + code + " in ThemeLoader.");
				break;
			case 401:
				setErrorMessage(TAG, "Oops! We need new authentication cause we get " + code + " in ThemeLoader.");
				getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
				break;
			default:
				setErrorMessage(TAG, "Oops! Something went wrong in ThemeLoader. StatusCode is: " + code);
				break;
			}
		}
		return null;
	}
	
	/**
	 * The steps must run in this order: the folder is reset, the entries are extracted, the
	 * bitmaps are cached from the extracted files, and only then are the theme values parsed.
	 */
	private Boolean handleResponse(HttpEntity entity) throws JSONException, IOException {

		File dir = new File(FE.FRONTEND_THEME_PATH);

		// When the folder already exists it is deleted and recreated empty here; subfolders rely
		// on the archive's own directory entries.
		if (!dir.exists()) {
			dir.mkdirs();
		} else {
			L.d(TAG, "file: " + dir.getAbsolutePath() + "  already exists and will be deleted");
			Helper.deleteRecursive(dir);
			dir.mkdirs();
		}

		// Entry names are appended directly, so FRONTEND_THEME_PATH must end with a separator. For
		// example, "/x/theme" plus "a.css" gives "/x/themea.css", which fails the prefix check
		// below and is skipped.
		String inputPathToFolder = FE.FRONTEND_THEME_PATH;

		ZipInputStream stInput = new ZipInputStream(entity.getContent());

		ZipEntry entry = null;

		while ((entry = stInput.getNextEntry()) != null) {

			final String s = inputPathToFolder + entry.getName();

			File destFile = new File(s);

			// skip entries that would end up outside the theme folder
			if (!destFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				stInput.closeEntry();
				continue;
			}

			// The folder was just emptied, so these cases only arise from repeated names within
			// the same archive, where a later file entry replaces an earlier one.
			if (destFile.exists() && destFile.isDirectory()) {
				continue;
			} else if (destFile.exists() && destFile.isFile()) {
				destFile.delete();
			}

			if (!entry.isDirectory()) {

				FileOutputStream fos = new FileOutputStream(s);
				BufferedOutputStream bufferOut = new BufferedOutputStream(fos, 2048);
				byte data[] = new byte[2048];
				int count;

				// read returns -1 at the end of the current entry, not at the end of the archive,
				// so each file gets only its own bytes.
				while ((count = stInput.read(data, 0, 2048)) != -1) {
					bufferOut.write(data, 0, count);
				}

				L.d(TAG, "Extracted: " + FE.FRONTEND_THEME_PATH + entry.getName());

				bufferOut.flush();
				bufferOut.close();
			} else {
				new File(s).mkdirs();
			}

			stInput.closeEntry();
		}

		stInput.close();
		
		// A failure while caching images is only logged, so a theme without these bitmaps still
		// loads.
		try {
			addDefaultImageInCache();
		} catch (Exception e) {
			L.w(TAG, "failed to add default catalog images in to image cache: "+e.getMessage());
		}

		L.w(TAG, "Unzipping complete");
		
		return ThemeManager.parseValuesToMap();
	}
	
	
	/**
	 * Chooses six keys by device type, looks up each bitmap in the extracted theme and stores only
	 * the ones found in ImageManager's default-image cache; missing keys are only logged.
	 */
	private void addDefaultImageInCache(){
		
		String[] keysArray;
		if(FE.isTablet()){
			keysArray = new String[]{"default_tablet_main_navigation","default_tablet_subnavigation_matrix","default_tablet_details_top","default_tablet_coverflow","default_tablet_band","default_tablet_list"};
		}else{
			keysArray = new String[]{"default_phone_main_navigation","default_phone_subnavigation","default_phone_details","default_phone_image","default_phone_image_text","default_phone_image_image"};
		}
		
		
		for(String str : keysArray){
			Bitmap bitmap = ThemeManager.getBitmap(str);
			if(null!=bitmap){
				ImageManager.getInstance().putDefaultImageForKey(str, bitmap);
				L.d(TAG, str+" added in to cache");
			}else{
				L.d(TAG, str+" not added in to cache");
			}
		}
		
	}

}
