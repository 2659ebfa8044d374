/*
 * Downloads a ZIP theme package, unpacks it into FE.FRONTEND_THEME_PATH and reports the result of
 * ThemeManager.parseValuesToMap as a Boolean response. parseNetworkResponse first clears and
 * recreates the theme directory. It then writes each ZIP entry whose path resolves inside that
 * directory and caches the default catalog bitmaps for the device type in ImageManager.
 * deliverResponse passes the Boolean to the listener. Elapsed times from construction and from the
 * start of parsing are logged.
 */
package de.briredex.ife.bc.network;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThemeRequest extends Request<Boolean> {

    private final static String TAG = ThemeRequest.class.getSimpleName();

    private final Response.Listener<Boolean> listener;
    /**
     * Set in the constructor, so the logged total includes queueing and download, while middleTime
     * taken at the start of parseNetworkResponse isolates unpacking and parsing.
     */
    private long startTime;

    /**
     * Creates a new request. It will be used to load the ZIP file containing a theme description and corresponding resources files.
     * the retry policy is set to NoRetryPolicy
     */
    public ThemeRequest(String url, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        startTime = System.nanoTime();
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        long middleTime = System.nanoTime();

        File themeDirectory = new File(FE.FRONTEND_THEME_PATH);
        if (!themeDirectory.exists()) {
            // When the directory already exists it is deleted and then recreated. Entries are
            // written with FileOutputStream, which does not create parent directories, so files
            // whose directory entry is not listed earlier in the ZIP fail with an IOException.
            themeDirectory.mkdirs();
        } else {
            L.d(TAG, "file: " + themeDirectory.getAbsolutePath() + "  already exists and will be deleted");
            // Deleting first means files of a previous theme that the new ZIP lacks do not
            // survive.
            Helper.deleteRecursive(themeDirectory);
            themeDirectory.mkdirs();
        }

        ZipEntry zipEntry;
        // The whole body is already in memory; entries are streamed from it one at a time.
        ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(response.data));
        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                File newFile = new File(FE.FRONTEND_THEME_PATH + fileName);
                // Canonical paths resolve ".." segments and links, so an entry named "../x.png"
                // resolves outside the directory and is skipped; an IOException from
                // canonicalization is caught below and fails the request.
                if (!isInsideDirectory(themeDirectory, newFile)) {
                    L.w(TAG, "skipped entry outside theme directory: " + fileName);
                    zipInputStream.closeEntry();
                    continue;
                }
                // An existing directory is left as it is, while an existing file is deleted before
                // being written again.
                if (newFile.exists() && newFile.isDirectory()) {
                    // we must not override therefore ignore
                } else {
                    if (newFile.exists() && newFile.isFile()) {
                        newFile.delete();
                    }
                    if (!zipEntry.isDirectory()) {
                        FileOutputStream fileOutputStream = new FileOutputStream(FE.FRONTEND_THEME_PATH + fileName);
                        BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream, 2048);
                        byte[] data = new byte[2048];
                        int count;
                        // Copies in 2048-byte chunks; read returns -1 at the end of the current
                        // entry, not at the end of the archive.
                        while ((count = zipInputStream.read(data, 0, 2048)) != -1) {
                            outputStream.write(data, 0, count);
                        }
                        L.d(TAG, "Extracted: " + FE.FRONTEND_THEME_PATH + zipEntry.getName());
                        outputStream.flush();
                        outputStream.close();
                    } else {
                        newFile.mkdirs();
                    }
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
        } catch (IOException e) {
            // Any IOException from reading, writing or the path check turns the whole request into
            // an error; files already extracted stay on disk.
            return Response.error(new VolleyError(e));
        }
        try {
            // Failures while caching default images are only logged and do not change the result.
            addDefaultImageInCache();
        } catch (Exception e) {
            L.w(TAG, "failed to add default catalog images in to image cache: "+e.getMessage());
        }
        L.i(TAG, "Unzipping complete");
        // The Boolean from parseValuesToMap decides the outcome: true becomes a success response,
        // false a VolleyError.
        Boolean status = ThemeManager.parseValuesToMap();

        long end = System.nanoTime();
        L.d("LoadingTime", "theme loading completed\nafter: " + TimeUnit.MILLISECONDS.convert(end - startTime, TimeUnit.NANOSECONDS) + " milliseconds" + " with parsing time: " + TimeUnit.MILLISECONDS.convert(end - middleTime, TimeUnit.NANOSECONDS) + " milliseconds");
        if (status) {
            return Response.success(status, getCacheEntry());
        }
        return Response.error(new VolleyError("error while xml map parsed."));
    }

    @Override
    protected void deliverResponse(Boolean aBoolean) {
        listener.onResponse(aBoolean);
    }

    /**
     * Returns true for the directory itself or any path below it; appending File.separator before
     * startsWith keeps a sibling such as "/themeX" from matching "/theme".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(directoryPath) || filePath.startsWith(directoryPath + File.separator);
    }

    /**
     * Picks six image ids by FE.isTablet(), loads each through ThemeManager.getBitmap and caches
     * only those that return a bitmap, so missing images are logged and skipped.
     */
    private void addDefaultImageInCache() {
        String[] imageID;
        if (FE.isTablet()) {
            imageID=new String[]{"default_tablet_main_navigation","default_tablet_subnavigation_matrix","default_tablet_details_top","default_tablet_coverflow","default_tablet_band","default_tablet_list"};
        } else {
            imageID = new String[]{"default_phone_main_navigation","default_phone_subnavigation","default_phone_details","default_phone_image","default_phone_image_text","default_phone_image_image"};
        }
        for (String s : imageID) {
            Bitmap bitmap = ThemeManager.getBitmap(s);
            if (bitmap!=null) {
                ImageManager.getInstance().putDefaultImageForKey(s,bitmap);
                L.d(TAG,s+" added in to cache");
            } else {
                L.d(TAG,s+" not added in to cache");
            }
        }
    }
}
