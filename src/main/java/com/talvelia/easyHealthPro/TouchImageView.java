package com.talvelia.easyHealthPro;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that shows its image fitted and centred, zooms by pinch from 1x up to the factor
 * given to setMaxZoom, and pans while zoomed. A touch listener set with setOnTouchListener sees
 * each event first; only the events it does not consume reach this view's own handling.
 */
public class TouchImageView extends ImageView
{
	private static final String TAG = "TouchImageView";
	private static final boolean D = true;

	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private float maxZoom = 3f;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepImageInView();
				return true;
			}
		});
	}

	public void setMaxZoom(float x)
	{
		maxZoom = x;
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Shows the whole image, centred, at zoom 1. */
	private void fitImage()
	{
		Drawable drawable = getDrawable();
		// Runs from ImageView's constructor too, before this view has a size.
		if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
		{
			return;
		}
		float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * drawable.getIntrinsicWidth()) / 2, (getHeight() - scale * drawable.getIntrinsicHeight()) / 2);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	/** Centres the image along a side where it is smaller than the view, else keeps the view covered. */
	private void keepImageInView()
	{
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(rect);
			matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, int size)
	{
		if (end - start <= size)
		{
			return (size - end - start) / 2;
		}
		if (start > 0)
		{
			return -start;
		}
		if (end < size)
		{
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			if (zoom > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1)
			{
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepImageInView();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen carries the pan on from where it is.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
			return true;
		default:
			break;
		}
		lastX = event.getX();
		lastY = event.getY();
		if (D && event.getActionMasked() == MotionEvent.ACTION_UP) Log.d(TAG, "touch ended at zoom " + zoom);
		return true;
	}
}
