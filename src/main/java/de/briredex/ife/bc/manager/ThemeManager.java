/*
 * Resolves UI images, colors and text sizes from a downloaded theme folder under
 * FE.FRONTEND_THEME_PATH, and falls back to embedded app resources when the theme has no usable
 * value. Image keys are mapped to files in the images folder by getExistingThemeImagePathForKey,
 * decoded into bitmaps, and wrapped as plain, nine-patch or state-list drawables. Keys ending in
 * ".9" take the nine-patch path. Colors and text sizes are read from the shared FE.themeValues()
 * map, which only holds theme entries after parseValuesToMap has filled it. cleanServerTheme
 * empties that map and deletes the folder. When FE.isRTL() is true no theme image is found, so
 * embedded images are used.
 */
package de.briredex.ife.bc.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ThemeManager {
    public static final String TAG = "ThemeManager";

    /**
     * Suffix of image keys that denote nine-patch images. A key such as "button.9" is looked up
     * only as images/button.9.png, never as a JPG.
     */
    private static final String NINE_PATH_POSTFIX = ".9";
    private static final String PNG = ".png";
    private static final String JPG = ".jpg";

    // effect is a wide left to right mirror
    private static final float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * Built lazily by getMatrix from mirrorY and then reused for every mirrored bitmap. pMatrix is
     * an identity matrix post-concatenated with mMatrix, so both hold the same flip.
     */
    private static Matrix mMatrix;
    private static Matrix pMatrix;

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private ThemeManager() {

    }

    /**
     * Decodes the file at the full path. BitmapFactory returns null when the file can't be
     * decoded, and an OutOfMemoryError is logged and also turned into null, so callers only need a
     * null check.
     */
    private static Bitmap getBitmapFromTheme(String keyPath) {
        try {
            return BitmapFactory.decodeFile(keyPath);
        } catch (OutOfMemoryError error) {
            L.w(TAG, "OutOfMemoryError: " + error.getMessage());
        }

        return null;
    }

    /**
     * Returns the raw theme bitmap for the key. It returns null when there is no matching theme
     * file, the layout is RTL, or decoding fails, and it has no embedded fallback.
     */
    public static Bitmap getBitmap(String imageKey) {
        String keyPath = getExistingThemeImagePathForKey(imageKey, imageKey.endsWith(NINE_PATH_POSTFIX));
        if (!TextUtils.isEmpty(keyPath)) {
            return getBitmapFromTheme(keyPath);
        }

        return null;
    }

    /**
     * Sets the background in two stages: theme file lookup, then decoding. A miss at either stage
     * uses the embedded resourceId, so any non-null view always ends up with a background.
     */
    public static void setBackground(Resources resources, View view, String imageKey, int resourceId) {
        if (view == null) {
            L.w(TAG, "setBackground called with not initialized view for key[" + imageKey + "]");
            return;
        }

        boolean isNinePatch = imageKey.endsWith(NINE_PATH_POSTFIX);
        String keyPath = getExistingThemeImagePathForKey(imageKey, isNinePatch);
        if (TextUtils.isEmpty(keyPath)) {
            view.setBackgroundResource(resourceId);
            return;
        }

        Drawable drawable;
        if (isNinePatch) {
            drawable = getNinePathDrawableFromTheme(resources, keyPath);
        } else {
            drawable = getDrawableFromTheme(resources, keyPath);
        }
        if (drawable != null) {
            UIUtils.setBackground(view, drawable);
        } else {
            view.setBackgroundResource(resourceId);
            L.w(TAG, "setBackground error for key[" + imageKey + "] while decoding bitmap... embedded resource will be used.");
        }
    }

    /**
     * Runs the same lookup and fallback sequence as setBackground, but sets the ImageView's image
     * content instead of its background.
     */
    public static void setImageViewDrawable(Resources resources, ImageView imageView, String imageKey, int resourceId) {
        if (imageView == null) {
            L.w(TAG, "setImageViewDrawable called with not initialized view for key[" + imageKey + "]");
            return;
        }

        boolean isNinePatch = imageKey.endsWith(NINE_PATH_POSTFIX);
        String keyPath = getExistingThemeImagePathForKey(imageKey, isNinePatch);
        if (TextUtils.isEmpty(keyPath)) {
            imageView.setImageResource(resourceId);
            return;
        }

        Drawable drawable;
        if (isNinePatch) {
            drawable = getNinePathDrawableFromTheme(resources, keyPath);
        } else {
            drawable = getDrawableFromTheme(resources, keyPath);
        }
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageResource(resourceId);
            L.w(TAG, "setImageViewDrawable error for key[" + imageKey + "] while decoding bitmap... embedded resource will be used.");
        }
    }

    /**
     * Returns the theme drawable when a file exists and decodes. Otherwise it returns the embedded
     * drawable for resourceId, and both failure cases end in the same resources.getDrawable call.
     */
    public static Drawable getDrawable(Resources resources, String imageKey, int resourceId) {
        boolean isNinePatch = imageKey.endsWith(NINE_PATH_POSTFIX);
        String keyPath = getExistingThemeImagePathForKey(imageKey, isNinePatch);
        if (!TextUtils.isEmpty(keyPath)) {
            Drawable drawable;
            if (isNinePatch) {
                drawable = getNinePathDrawableFromTheme(resources, keyPath);
            } else {
                drawable = getDrawableFromTheme(resources, keyPath);
            }

            if (drawable != null) {
                return drawable;
            }

            return resources.getDrawable(resourceId);
        }

        return resources.getDrawable(resourceId);
    }

    /**
     * Creates a drawable from the theme image. In RTL mode the favorite icons get auto mirroring
     * enabled, or are mirrored directly on devices older than KitKat.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Drawable getDrawableFromTheme(Resources resources, String keyPath) {
        Bitmap bitmap = getBitmapFromTheme(keyPath);
        if (bitmap != null) {
            // setAutoMirrored exists from KitKat on. Newer devices therefore let the drawable flip
            // itself at draw time, while older ones get a mirrored bitmap copy below.
            if (UIUtils.hasKitKat()) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
                bitmapDrawable.setDither(true);
                if (FE.isRTL()
                        && ("favorite_add".equals(keyPath)
                        || "favorite_add_current_track".equals(keyPath)
                        || "favorite_remove".equals(keyPath)
                        || "favorite_remove_current_track".equals(keyPath))) {
                    // change auto mirror if RTL
                    bitmapDrawable.setAutoMirrored(true);
                }

                return bitmapDrawable;
            }

            if (FE.isRTL()
                    && ("favorite_add".equals(keyPath)
                    || "favorite_add_current_track".equals(keyPath)
                    || "favorite_remove".equals(keyPath)
                    || "favorite_remove_current_track".equals(keyPath))) {
                // Reverse bitmap if it is RTL
                bitmap = createMirrorFromBitmap(bitmap);
            }

            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
            bitmapDrawable.setDither(true);
            return bitmapDrawable;
        }

        return null;
    }

    /**
     * Builds a nine-patch drawable whose stretch regions come from the chunk carried by the
     * decoded bitmap. It returns null only when decoding fails.
     */
    private static Drawable getNinePathDrawableFromTheme(Resources resources, String keyPath) {
        Bitmap bitmap = getBitmapFromTheme(keyPath);
        if (bitmap != null) {
            byte[] chunk = bitmap.getNinePatchChunk();
            NinePatch np = new NinePatch(bitmap, chunk, null);
            NinePatchDrawable npd = new NinePatchDrawable(resources, np);
            return npd;
        }

        return null;
    }

    /**
     * Builds a solid fill drawable in the given color, with or without rounded corners, for use as
     * a view background without any image file.
     */
    public static ShapeDrawable getBackgroundFromColor(Context context, int backgroundColor, boolean roundedCorner) {
        RectShape rectShape = null;
        if (roundedCorner) {
            // The value 8 is passed through Helper.getPixelSize, and the result is reused for all
            // eight radii, which RoundRectShape reads as x and y pairs for the four corners. Null
            // inset and inner radii keep the shape fully filled.
            int cornerRadius = Helper.getPixelSize(context, 8);
            float[] radiusArray = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            rectShape = new RoundRectShape(radiusArray, null, null);
        } else {
            rectShape = new RectShape();
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable(rectShape);
        shapeDrawable.getPaint().setColor(backgroundColor);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        return shapeDrawable;
    }

    /**
     * Builds a button state list from a default image and a pressed image. Each is taken from the
     * theme when a file exists, or else from its embedded resource id. Theme images here are
     * always looked up and decoded as non-nine-patch.
     */
    public static StateListDrawable getStateDrawableFromKeys(Resources resources, int resourceId, String imageKey, int pressedResourceId, String pressedImageKey) {
        String keyPath = getExistingThemeImagePathForKey(imageKey);
        Drawable imageDefault = null;
        if (TextUtils.isEmpty(keyPath)) {
            imageDefault = resources.getDrawable(resourceId);
        } else {
            imageDefault = getDrawableFromTheme(resources, keyPath);
        }

        Drawable imagePressed = null;
        keyPath = getExistingThemeImagePathForKey(pressedImageKey);
        if (TextUtils.isEmpty(keyPath)) {
            imagePressed = resources.getDrawable(pressedResourceId);
        } else {
            imagePressed = getDrawableFromTheme(resources, keyPath);
        }

        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, so pressed, focused and
        // disabled all show the pressed image. The empty state set must stay last as the catch-all
        // default.
        drawable.addState(new int[]{android.R.attr.state_pressed}, imagePressed);
        drawable.addState(new int[]{android.R.attr.state_focused}, imagePressed);
        drawable.addState(new int[]{-android.R.attr.state_enabled}, imagePressed);
        drawable.addState(new int[]{}, imageDefault);
        return drawable;
    }

    /**
     * Makes the same theme-or-embedded choice as getStateDrawableFromKeys, but for a checked image
     * and an unchecked image.
     */
    public static StateListDrawable getCheckBoxStateDrawableFromKeys(Resources resources, int resourceId, String imageKey, int checkedResourceId, String checkedImageKey) {
        String keyPath = getExistingThemeImagePathForKey(imageKey);
        Drawable imageDefault = null;
        if (TextUtils.isEmpty(keyPath)) {
            imageDefault = resources.getDrawable(resourceId);
        } else {
            imageDefault = getDrawableFromTheme(resources, keyPath);
        }

        Drawable imageChecked = null;
        keyPath = getExistingThemeImagePathForKey(checkedImageKey);
        if (TextUtils.isEmpty(keyPath)) {
            imageChecked = resources.getDrawable(checkedResourceId);
        } else {
            imageChecked = getDrawableFromTheme(resources, keyPath);
        }

        StateListDrawable drawable = new StateListDrawable();
        // Checked is matched first. The empty set after it covers every other state, so any entry
        // added after it would never be reached.
        drawable.addState(new int[]{android.R.attr.state_checked}, imageChecked);
        drawable.addState(new int[]{}, imageDefault);
        return drawable;
    }

    /**
     * Overload for keys that are not nine-patch, so both the PNG and the JPG file are considered.
     */
    private static String getExistingThemeImagePathForKey(String key) {
        return getExistingThemeImagePathForKey(key, false);
    }

    /**
     * Builds FE.FRONTEND_THEME_PATH + "images/" + key + extension and returns a path only if it
     * names an existing regular file, otherwise null. Nine-patch keys only match the PNG. For
     * other keys, the JPG wins when both key.png and key.jpg exist; next comes the PNG alone, then
     * the JPG alone. For example, a theme holding only logo.png returns that path for key "logo".
     */
    private static String getExistingThemeImagePathForKey(String key, boolean isNinePatch) {
        // Reverse theme asset not supported
        if (FE.isRTL()) {
            // Every image lookup passes through here, so RTL layouts always use embedded
            // resources.
            return null;
        }

        String keyPathPNG = FE.FRONTEND_THEME_PATH + "images/" + key + PNG;
        File fileCheckPNG = new File(keyPathPNG);

        if (isNinePatch) {
            if (fileCheckPNG.exists()) {
                if (fileCheckPNG.isFile()) {
                    return keyPathPNG;
                }
            }
        } else {
            String keyPathJPG = FE.FRONTEND_THEME_PATH + "images/" + key + JPG;
            File fileCheckJPG = new File(keyPathJPG);
            if (fileCheckPNG.exists() && fileCheckPNG.isFile() && fileCheckJPG.exists() && fileCheckJPG.isFile()) {
                return keyPathJPG;
            }

            if (fileCheckPNG.exists() && fileCheckPNG.isFile()) {
                return keyPathPNG;
            }

            if (fileCheckJPG.exists() && fileCheckJPG.isFile()) {
                return keyPathJPG;
            }

            return null; // background resource should be used
        }

        return null;
    }

    /**
     * Applies the theme value for the key as a text size in sp and reports whether it was found.
     * For example, "20" sets 20sp and returns true. A missing key makes parseInt receive null and
     * throw, and a non-numeric value throws as well; both cases return false and leave the view
     * untouched. A null view only gets the lookup result.
     */
    public static boolean setThemeSizeToTextView(TextView textView, String key) {
        int size;
        boolean foundSize = false;
        try {
            size = Integer.parseInt(FE.themeValues().get(key));
            foundSize = true;
        } catch (Exception e) {
            // default value
            size = 18;
        }

        if (foundSize && textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }

        return foundSize;
    }

    /**
     * Returns the theme color for the key, or the embedded color resource if the theme has none
     * or it can't be parsed.
     */
    public static int getColor(Resources resources, String key, int defaultResourceId) {
        L.i(TAG, "getColor called for key[" + key + "]");
        try {
            if (FE.themeValues().containsKey(key)) {
                L.i(TAG, "getColor theme color[" + FE.themeValues().get(key) + "] exists for key[" + key + "]");
                String color = FE.themeValues().get(key);
                if (!TextUtils.isEmpty(color)) {
                    // Upper-casing with Locale.US keeps the conversion independent of the device
                    // locale, so "#ff8800" becomes "#FF8800" before parsing.
                    return Color.parseColor(color.toUpperCase(Locale.US));
                }

                // An empty value becomes the same IllegalArgumentException that Color.parseColor
                // throws for bad input, so both share the fallback below. A key that is absent
                // skips straight to that fallback.
                throw new IllegalArgumentException("color is null or empty");
            }
        } catch (IllegalArgumentException e) {
            L.w(TAG, "getColor theme color for key[" + key + "] can't be parsed. exception[" + e.getMessage() + "]");
        } catch (NullPointerException e) {
            L.w(TAG, "getColor theme color for key[" + key + "] can't be parsed. exception[" + e.getMessage() + "]");
        }

        // color resource will be used as default

        String embeddedColor = null;
        // Stays 0, which is fully transparent, if the embedded resource is missing or holds no
        // parseable color, so a bad default never makes the method throw.
        int embeddedColorInt = 0;
        try {
            // The default id is read as a string resource and parsed with Color.parseColor,
            // without the upper-casing applied to theme values.
            embeddedColor = resources.getString(defaultResourceId);
            embeddedColorInt = Color.parseColor(embeddedColor);
        } catch (Resources.NotFoundException e) {
            // no resource found with that ID
        } catch (IllegalArgumentException e) {
            // embedded color can't be parsed
        }

        L.w(TAG, "getColor theme color does not exists for key[" + key + "]. embedded color[" + embeddedColor + "] will be used.");
        return embeddedColorInt;
    }

    /**
     * Both matrices are created only on first use and kept in static fields for later calls.
     */
    private static Matrix getMatrix() {
        if (mMatrix == null) {
            mMatrix = new Matrix();
            // mirrorY maps each point (x, y) to (-x, y), negating x and keeping y.
            mMatrix.setValues(mirrorY);
        }

        if (pMatrix == null) {
            pMatrix = new Matrix();
            pMatrix.postConcat(mMatrix);
        }

        return pMatrix;
    }

    /**
     * Bitmap.createBitmap applies the flip matrix to the whole source and returns a new mirrored
     * bitmap of the same size. The true flag enables filtering while transforming.
     */
    private static Bitmap createMirrorFromBitmap(Bitmap orgBitmap) {
        return Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), getMatrix(), true);
    }

    /**
     * Reloads FE.themeValues() from values/style.xaml under the theme path. The map is cleared
     * first, so a missing file leaves it empty and returns false. Otherwise the file is parsed
     * into a DOM, and String elements under ResourceDictionary that carry a Key attribute are
     * selected by XPath. Each selected element's x:Key attribute and text content become a map
     * entry. The method returns true when parsing finishes, even with no entries, and false after
     * a DOM, XPath, parser, SAX or IO exception.
     */
    public static Boolean parseValuesToMap() {
        FE.themeValues().clear();

        final String themeValuesPath = FE.FRONTEND_THEME_PATH + "values/style.xaml";
        File styleThemeFile = new File(themeValuesPath);
        if (!styleThemeFile.exists()) {
            return false;
        }

        Document doc = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(styleThemeFile);
            doc.setPrefix("http://schemas.microsoft.com/winfx/2006/xaml/presentation");
            doc.getDocumentElement().normalize();

            NodeList nodeList = null;
            final String XPATH_ATLIST_LOADER_RESOURCES = "/ResourceDictionary/String[@Key]";
            nodeList = Helper.getResultByXpath(doc, XPATH_ATLIST_LOADER_RESOURCES);
            if (nodeList == null || nodeList.getLength() <= 0) {
                return true;
            }

            String key = null;
            String val = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                try {
                    // A node without an x:Key attribute makes getNamedItem return null and the
                    // call throw. The exception is swallowed, so one bad node does not stop the
                    // loop.
                    key = nodeList.item(i).getAttributes().getNamedItem("x:Key").getNodeValue();
                } catch (Exception e) {
                }
                try {
                    val = nodeList.item(i).getTextContent();
                } catch (Exception e) {
                }

                // Entries with an empty key or empty text are logged and not stored.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
                    L.w(TAG, "key: " + key + " value: " + val + " will be skipped.");
                } else {
                    FE.themeValues().put(key, val);
                    L.i(TAG, "key: " + key + " value: " + val);
                }
            }

            L.i(TAG, "theme styles loaded[" + FE.themeValues().size() + "]");

            return true;
        } catch (DOMException e) {
            L.w(TAG, "DOMException: " + e.getMessage());
        } catch (XPathExpressionException e) {
            L.w(TAG, "XPathExpressionException: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            L.w(TAG, "ParserConfigurationException: " + e.getMessage());
        } catch (SAXException e) {
            L.w(TAG, "SAXException: " + e.getMessage());
        } catch (IOException e) {
            L.w(TAG, "IOException: " + e.getMessage());
        }

        return false;
    }

    /**
     * Deletes the whole downloaded theme folder recursively when it is present and empties
     * FE.themeValues(). Afterwards image lookups find no file, colors fall back to embedded
     * resources, and text sizes are reported as not found until a new theme is parsed.
     */
    public static void cleanServerTheme() {
        File themeFile = new File(FE.FRONTEND_THEME_PATH);
        if (themeFile.exists()) {
            L.d(TAG, "file: " + themeFile.getAbsolutePath() + "  already exists and will be deleted");
            Helper.deleteRecursive(themeFile);
        }
        FE.themeValues().clear();
    }

}
