/*
 * A Gallery subclass that turns on static child transformations in every constructor, keeps
 * adjustable maximum rotation angle and zoom values, and recomputes the horizontal center of its
 * padded content area whenever its size changes.
 */
package de.briredex.ife.bc.library.band;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class Band extends Gallery {
    /**
     * One Camera is shared across calls, so each use is wrapped in save and restore to keep
     * earlier translations from piling up.
     */
    private Camera mCamera = new Camera();

    private int mMaxRotationAngle = 0;

    private int mMaxZoom = -180;

    /**
     * Kept up to date by onSizeChanged.
     */
    private int mCoveflowCenter;

    public Band(Context context) {
        super(context);
        // Without this flag the framework does not consult getChildStaticTransformation when
        // drawing children.
        this.setStaticTransformationsEnabled(true);
    }

    public Band(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
    }

    public Band(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
    }

    public int getMaxRotationAngle() {
        return mMaxRotationAngle;
    }

    public void setMaxRotationAngle(int mMaxRotationAngle) {
        this.mMaxRotationAngle = mMaxRotationAngle;
    }

    public int getMaxZoom() {
        return mMaxZoom;
    }

    public void setMaxZoom(int mMaxZoom) {
        this.mMaxZoom = mMaxZoom;
    }

    private int getCenterOfCoverflow() {
        // Centers within the padded area: width 500, left padding 20, right padding 40 gives (500
        // - 20 - 40) / 2 + 20 = 240.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private static int getCenterOfView(View view) {
        // Center in parent coordinates: left 100 and width 50 give 125.
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {

        final int childCenter = getCenterOfView(child);
        final int childWidth = child.getWidth();

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The view's width already equals w here, so the center reflects the new size.
        mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Fades the child unless it is selected and moves it on the Z axis by a random amount.
     **/
    private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = child.getLayoutParams().height;
        final int imageWidth = child.getLayoutParams().width;
        final int rotation = Math.abs(rotationAngle);

        // The selected child stays fully opaque and every other child is drawn at half opacity.
        t.setAlpha((child == getSelectedItem()) ? 1.0f : 0.5f);

        int zoomAmount = mMaxZoom;

        // random value rounded to two decimals, independent of the locale's decimal separator
        double random = Double.parseDouble(String.format("%.2f%n", Math.random()).replace(",","."));

        // random lies in 0.00 to 1.00, so depth starts at 0 to 130; below 60 it gains 50, ending
        // at 50 to 130.
        int depth = (int) (random * 130.0);

        if (depth < 60.0) {
            depth += 50.0;
        }

        mCamera.translate(0.0f, 0.0f, (float) depth);

        // Writes the camera's current transform into the Transformation's matrix, replacing what
        // it held.
        mCamera.getMatrix(imageMatrix);

        // Shifting by half the size before and back after makes the camera transform pivot on the
        // child's center instead of its top-left corner.
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));

        mCamera.restore();
    }
}
