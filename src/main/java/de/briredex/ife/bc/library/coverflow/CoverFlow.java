/*
 * Tilts each child of a Gallery by its horizontal distance from the gallery's content centre.
 * Gallery calls getChildStaticTransformation for every child it draws; that method turns the
 * distance into an angle, and transformImageBitmap turns the angle into a 3D matrix through one
 * shared Camera. The centre is cached in mCoveflowCenter by onSizeChanged, so until the first size
 * change every child is measured against 0.
 */
package de.briredex.ife.bc.library.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that shows its items as covers: the centred item faces the viewer, the others are turned
 * about their vertical axis towards the centre and pushed back, the more the farther they are from
 * the centre.
 */
public class CoverFlow extends Gallery {

	/** Largest turn of a side item, in degrees. */
	private static final int MAX_ROTATION_ANGLE = 60;

	/**
	 * Depth change of an item turned by less than MAX_ROTATION_ANGLE, less 1.5 per degree of turn:
	 * the centred item comes 20 in front of the screen, a fully turned one stays at BASE_DEPTH.
	 */
	private static final int MAX_ZOOM = -120;

	/** Depth given to every item before its turn is taken into account. */
	private static final float BASE_DEPTH = 100.0f;

	/**
	 * One Camera serves every child; transformImageBitmap brackets its use with save and restore
	 * so that no translation or rotation carries over to the next child.
	 */
	private final Camera mCamera = new Camera();

	/**
	 * Held in the gallery's own coordinates, the same ones as child.getLeft(), so it can be
	 * compared with the child centres directly.
	 */
	private int mCoveflowCenter;

	public CoverFlow(Context context) {
		super(context);
		// Needed in every constructor, otherwise Gallery never calls getChildStaticTransformation.
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
	}

	private int getCenterOfCoverflow() {
		// Midpoint of the space between the paddings: width 500 with paddings 20 and 40 gives 440
		// / 2 + 20 = 240.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childCenter != mCoveflowCenter && childWidth > 0) {
			// Left of the centre turns one way, right of it the other; one item width away gives
			// the largest turn.
			rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth) * MAX_ROTATION_ANGLE);
			// Items more than one width away would pass the limit: 300 px off with a width of 200
			// gives 90, which is held at 60 with its sign kept.
			if (Math.abs(rotationAngle) > MAX_ROTATION_ANGLE) {
				rotationAngle = (rotationAngle < 0) ? -MAX_ROTATION_ANGLE : MAX_ROTATION_ANGLE;
			}
		}
		transformImageBitmap(child, t, rotationAngle);

		// Returning true makes Gallery apply the matrix in t when it draws the child.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Recomputed only here, so a padding change that comes without a size change leaves the
		// old centre in place.
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Turns the child by rotationAngle about its vertical middle and moves it back on the Z axis.
	 */
	private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getHeight();
		final int imageWidth = child.getWidth();
		final int rotation = Math.abs(rotationAngle);

		mCamera.translate(0.0f, 0.0f, BASE_DEPTH);

		// Items nearer the centre come forward as their turn shrinks.
		if (rotation < MAX_ROTATION_ANGLE) {
			// Worked depths: a turn of 0 adds -120 to 100, giving -20; a turn of 40 adds -60,
			// giving 40; a turn of 60 skips this step and stays at 100.
			float zoomAmount = (float) (MAX_ZOOM + (rotation * 1.5));
			mCamera.translate(0.0f, 0.0f, zoomAmount);
		}

		mCamera.rotateY(rotationAngle);
		// Writes the camera's combined translation and rotation into t's own matrix, which Gallery
		// then applies.
		mCamera.getMatrix(imageMatrix);

		// The camera works around the top left corner; these move its effect to the child's centre.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));

		mCamera.restore();
	}
}
