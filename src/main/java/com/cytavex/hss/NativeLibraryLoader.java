/*
 * Loads a native library by absolute path from the app's native library directory, returning true
 * or throwing on failure.
 */
package com.cytavex.hss;

import android.content.Context;

final class NativeLibraryLoader {
    
    public static boolean loadLibrary(Context context, String libName)    {
        String libPath = context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(libName);
        System.load(libPath);
        return true;
    }

}
