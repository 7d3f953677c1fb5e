package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap through baseMatrix (fit and center) followed by suppMatrix (user
 * zoom and pan). Scale values here are relative to the fitted size, so 1 means "fit".
 */
public class ZoomView extends ImageView
{
	private Bitmap bitmap;
	
	// The base matrix scales and centers the image to fit the view.
	// The draw matrix is recomputed every time it is requested:
	// drawMatrix = baseMatrix followed by suppMatrix.
	protected Matrix baseMatrix = new Matrix();
	/**
	 * Every getImageViewMatrix call overwrites this same instance.
	 */
	private final Matrix drawMatrix = new Matrix();
	/**
	 * Scratch buffer shared by all getMatrixValue calls, so each read overwrites the previous one.
	 */
	private final float[] matrixValues = new float[9];
	
	// supp Matrix stores the matrix that should be manipulated to transform
	// the image.
	protected Matrix suppMatrix = new Matrix();
	
	// View size from the last layout pass
	int viewWidth = -1;
	/**
	 * Stay -1 until the first onLayout, and getMaxScale divides by them.
	 */
	int viewHeight = -1;
	
	int mode = 0;
	boolean fitWindow = true;
	
	/**
	 * Stays 0 until applyBitmap runs, so before then zoomTo clamps any scale to the 0.1 floor.
	 */
	float maxScale;
	
	PointF lastTouch = new PointF();
	PointF midPoint = new PointF();
	
	float currentScale = 1;
	
	protected Handler handler = new Handler();
	/**
	 * Only one deferred call is kept, so a later applyBitmap before layout replaces an earlier
	 * one.
	 */
	private Runnable pendingLayoutAction = null;
	
	public ZoomView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Force ImageView to use matrix scaling
		setupScaleType();
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		showBitmap(bitmap, 0);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		viewWidth = right - left;
		viewHeight = bottom - top;
		
		// Cleared before running because applyBitmap may queue itself again if the width is still
		// 0.
		if(pendingLayoutAction != null)
		{
			Runnable action = pendingLayoutAction;
			pendingLayoutAction = null;
			action.run();
		}
		
		// Set initial matrix to fit/center the image within the view
		if(bitmap != null)
		{
			computeBaseMatrix(bitmap, baseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}
	
	public void setZoomBitmap(final Bitmap bitmap, final boolean resetZoom)
	{
		applyBitmap(bitmap, resetZoom);
	}
	
	public void applyBitmap(final Bitmap bitmap, final boolean resetZoom)
	{
		if(getWidth() <= 0)
		{
			// If the view size is unknown, delay until after the next layout pass
			pendingLayoutAction = new Runnable()
			{
				@Override
				public void run()
				{
					applyBitmap(bitmap, resetZoom);
				}
			};
			return;
		}
		
		// Set bitmap & matrix
		if(bitmap != null)
		{
			computeBaseMatrix(bitmap, baseMatrix);
			
			showBitmap(bitmap, 0);
		}
		else
		{
			baseMatrix.reset();
			// Goes through the override, which clears the bitmap field, so onLayout stops
			// recomputing.
			setImageBitmap(null);
		}
		
		// Reset scale
		if(resetZoom)
		{
			// Without a reset the previous zoom and pan carry over to the new bitmap.
			suppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		
		// Configure maximum scale
		maxScale = getMaxScale();
	}
	
	public void centerImage(boolean horizontal, boolean vertical)
	{
		if(bitmap != null)
		{
			Matrix m = getImageViewMatrix();
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			m.mapRect(rect);
			
			final float height = rect.height();
			final float width = rect.width();
			
			float deltaX = 0, deltaY = 0;
			
			if(vertical)
			{
				// Uses getHeight(), not the viewHeight field from the last layout.
				int viewHeight = getHeight();
				if(height < viewHeight)
				{
					// If the image is smaller than the view, center it; otherwise pull the nearer
					// edge in so no gap shows. Example: height 300, view 500, top 50 gives deltaY
					// 50, so top ends at 100.
					deltaY = (viewHeight - height) / 2 - rect.top;
				}
				else if(rect.top > 0)
				{
					deltaY = -rect.top;
				}
				else if(rect.bottom < viewHeight)
				{
					deltaY = getHeight() - rect.bottom;
				}
			}
			if(horizontal)
			{
				int viewWidth = getWidth();
				if(width < viewWidth)
				{
					deltaX = (viewWidth - width) / 2 - rect.left;
				}
				else if(rect.left > 0)
				{
					deltaX = -rect.left;
				}
				else if(rect.right < viewWidth)
				{
					deltaX = viewWidth - rect.right;
				}
			}
			
			translate(deltaX, deltaY);
			setImageMatrix(getImageViewMatrix());
		}
	}
	
	private void showBitmap(Bitmap bitmap, int resId)
	{
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if(d != null)
		{
			d.setDither(true);
		}
		this.bitmap = bitmap;
	}
	
	protected Matrix getImageViewMatrix()
	{
		// drawMatrix = baseMatrix followed by suppMatrix
		drawMatrix.set(baseMatrix);
		// Applied after the base, so suppMatrix translations are in view pixels.
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}
	
	protected float getMaxScale()
	{
		if(bitmap == null)
		{
			return 1;
		}
		
		// Example: a 2000x1000 bitmap in a 500x500 view gives max(4, 2) * 4 = 16.
		return Math.max((float) bitmap.getWidth() / (float) viewWidth,
				(float) bitmap.getHeight() / (float) viewHeight) * 4;
	}
	
	protected void zoomTo(float scale, float centerX, float centerY)
	{
		if(scale > maxScale)
		{
			scale = maxScale;
		}
		
		if(scale < 0.1f)
		{
			scale = 0.1f;
		}
		
		// Converts the absolute target into a step. Example: at scale 2, a target of 3 posts a 1.5
		// scale.
		float deltaScale = scale / getScale();
		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		// Scaling around a pivot can open gaps at the edges, so re-center afterwards.
		centerImage(true, true);
	}
	
	public void setScale(float scale)
	{
		this.zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}
	
	/**
	 * Moves the given point to the center of the view and zooms to the given
	 * scale around the center.
	 * 
	 * @param scale
	 * @param originX
	 * @param originY
	 */
	public void zoomAroundPoint(float scale, float originX, float originY)
	{
		// Translating first puts the origin at the center, so the scale around the center keeps it
		// there.
		float pointX = getWidth() / 2f;
		float pointY = getHeight() / 2f;
		
		float deltaX = pointX - originX;
		float deltaY = pointY - originY;
		this.translateAndRedraw(deltaX, deltaY);
		this.zoomTo(scale, pointX, pointY);
	}
	
	public void translate(float deltaX, float deltaY)
	{
		suppMatrix.postTranslate(deltaX, deltaY);
	}
	
	protected void translateAndRedraw(float deltaX, float deltaY)
	{
		translate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}
	
	private void setupScaleType()
	{
		setScaleType(ScaleType.MATRIX);
	}
	
	protected float getMatrixValue(Matrix matrix, int valueIndex)
	{
		matrix.getValues(matrixValues);
		return matrixValues[valueIndex];
	}
	
	protected float getMatrixScale(Matrix matrix)
	{
		// All scaling here is uniform, so the X scale stands for both axes.
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}
	
	public float getScale()
	{
		return getMatrixScale(suppMatrix);
	}
	
	/**
	 * Caps the fit scale so small bitmaps are enlarged at most 3x.
	 */
	private static final float MAX_SCALE = 3.0f;
	
	private void computeBaseMatrix(Bitmap bitmap, Matrix matrix)
	{
		// View bounds (width, height)
		float width = getWidth();
		float height = getHeight();
		
		// Bitmap width and height
		float dwidth = bitmap.getWidth();
		float dheight = bitmap.getHeight();
		
		// Reset baseMatrix
		matrix.reset();
		
		// Prefer vertical/horizontal scale match (depending on the view ratio)
		float centralScale = Math.min(width / dwidth, height / dheight);
		
		// Avoid higher scale values than the MAX_SCALE constant
		centralScale = Math.min(centralScale, MAX_SCALE);
		
		// Example: a 100x100 bitmap in a 600x900 view gives min(6, 9) = 6, capped to 3, then
		// offsets (150, 300).
		matrix.postScale(centralScale, centralScale);
		
		// Final matrix (centered)
		matrix.postTranslate((width - dwidth * centralScale) / 2, (height - dheight
				* centralScale) / 2);
	}
}
