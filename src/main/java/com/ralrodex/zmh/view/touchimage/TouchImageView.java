/*
 * Keeps one Matrix as the only transform of the picture. fitImage() resets it to a fitted, centred
 * placement at zoom 1; pinch gestures post scales onto it and one-finger drags post translations,
 * each followed by setImageMatrix. zoom tracks the scale relative to the fitted state, so pinching
 * can be clamped to 1..MAX_ZOOM, while baseScale holds the fitted scale. Subclasses change the
 * fitted scale by overriding fitScale().
 */
package com.ralrodex.zmh.view.touchimage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its picture fitted and centred, zooms with two fingers and pans with one;
 * a tap is still a click.
 */
public class TouchImageView extends ImageView {

	/**
	 * Upper bound on zoom, relative to the fitted scale.
	 */
	private static final float MAX_ZOOM = 4f;

	private final Matrix imageMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private float baseScale = 1f;
	private float zoom = 1f;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is what makes setImageMatrix take effect; other scale types lay
		// out the drawable themselves.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so zoom stays in [1, MAX_ZOOM]. At zoom 3.5, a factor of 1.5
				// becomes min(1.5, 4/3.5) = 1.143, reaching 4. At zoom 1, a factor of 0.8 becomes
				// max(1/1, 0.8) = 1.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
				zoom *= factor;
				// Scaling about the focus keeps the point between the fingers in place.
				imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(imageMatrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX/Y are the previous position minus the current one, so negating them
				// moves the picture with the finger.
				imageMatrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(imageMatrix);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Taps go through performClick so click listeners still fire, since onTouchEvent
				// always consumes the event.
				return performClick();
			}
		});
	}

	/** The scale at which the picture just fits the view (zoom 1). */
	protected float fitScale(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
		return Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
	}

	private void fitImage() {
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		// Before layout the size is 0. This also covers a drawable set while the ImageView
		// constructor runs, before imageMatrix exists. Drawables with no intrinsic size cannot be
		// fitted.
		if (drawable == null || width == 0 || height == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		baseScale = fitScale(width, height, imageWidth, imageHeight);
		zoom = 1f;
		imageMatrix.setScale(baseScale, baseScale);
		// Centres the scaled picture: a 1080x1920 view and a 2000x1000 picture give scale 0.54, a
		// 1080x540 image, and offset (0, 690).
		imageMatrix.postTranslate((width - imageWidth * baseScale) / 2, (height - imageHeight * baseScale) / 2);
		setImageMatrix(imageMatrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change refits the picture, dropping any zoom or pan.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// While a pinch is in progress the gesture detector gets no events, so two fingers don't
		// also pan or tap.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Returns true to keep receiving the rest of each gesture.
		return true;
	}
}
