/*
 * Stacks a zoomable picture and a mask view in one layout, both filling it, so the picture, the
 * mask and frameRect() share one coordinate space. The picture's starting scale comes from
 * frameRect() rather than from the view, so it begins covering the square. FrameView paints the
 * darkened surround from the same rect. clip() renders the picture view offscreen and keeps only
 * the pixels inside that rect.
 */
package com.ralrodex.zmh.view.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrodex.zmh.view.touchimage.TouchImageView;

/**
 * A picture to move and zoom under a centred square frame; clip() gives the framed part.
 */
public class ClipImageLayout extends RelativeLayout {

	private final TouchImageView zoomImageView;
	private final int framePadding;

	public ClipImageLayout(Context context) {
		this(context, null);
	}

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 20 dp in pixels; at density 3 this is 60 px, so a 1080-wide view gets a 960 px frame.
		framePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		zoomImageView = new TouchImageView(context) {
			@Override
			protected float fitScale(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
				// the picture starts just covering the frame
				int side = frameRect().width();
				// Max rather than min, so the shorter side fills the frame: a 960 px frame and a
				// 2000x1000 picture give max(0.48, 0.96) = 0.96, a 1920x960 picture with no gap in
				// the square. TouchImageView centres on the view and the frame is centred too, so
				// the picture starts centred over the frame.
				return Math.max(side / imageWidth, side / imageHeight);
			}
		};
		addView(zoomImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added second, so it draws over the picture.
		addView(new FrameView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView getZoomImageView() {
		return zoomImageView;
	}

	/** The square frame: the view's width less the padding, centred. */
	Rect frameRect() {
		// Uses the shorter side, so the square fits either orientation: 1080x1920 with 60 px
		// padding gives side 960, left 60 and top 480. Before layout, or when the view is under
		// twice the padding, side is zero or negative.
		int side = Math.min(getWidth(), getHeight()) - 2 * framePadding;
		int left = (getWidth() - side) / 2;
		int top = (getHeight() - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	/** The framed part of the picture as shown, or null when there is none. */
	public Bitmap clip() {
		Rect frame = frameRect();
		// A zero or negative frame width cannot size a bitmap, so it returns null.
		if (frame.width() <= 0 || zoomImageView.getDrawable() == null) {
			return null;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Shifting by the frame's origin puts the frame's top-left at the bitmap's (0,0). This
			// works because the picture view fills the layout and shares its coordinates.
			canvas.translate(-frame.left, -frame.top);
			zoomImageView.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Darkens all but the frame and outlines it. */
	private class FrameView extends View {
		private final Paint maskPaint = new Paint();
		private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		FrameView(Context context) {
			super(context);
			maskPaint.setColor(0x99000000);
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStyle(Paint.Style.STROKE);
			// The stroke is a tenth of the padding, 6 px at 60 px padding, and it straddles the
			// frame edge.
			borderPaint.setStrokeWidth(framePadding / 10f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Rect frame = frameRect();
			// The top and bottom bands span the full width, while the side bands span only from
			// frame.top to frame.bottom, so no area is darkened twice.
			canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
			canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
			canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
			canvas.drawRect(frame, borderPaint);
		}
	}
}
