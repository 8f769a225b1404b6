/*
 * Draws the moon map image and overlays the current selection on it. The overlay is a translucent
 * rounded rectangle over the chosen feature, crosshair lines through the last touch point, a faint
 * circle of radius 60 and a dot at its centre. MainActivity sets the touch point, label, highlight
 * bounds and number through the setters, then calls invalidate to redraw. The object number is
 * static, so MoonDetailsActivity reads the same value without a reference to this view.
 */
package de.zalrevio.android.moon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Moon extends ImageView
{
	private boolean hit = false;
	private String currentObject = "No object selected";
	private float clickX, clickY;
	/**
	 * Static and shared by every instance; it stays 0, meaning nothing selected, until a feature
	 * is hit.
	 */
	public static int currentObjectNr = 0; // current selected object

	Rect rec = null;
	/**
	 * Starts as an empty rectangle at the origin; setObjectRectCoords rewrites it in place, while
	 * setObjectRect swaps in another instance that later calls then mutate.
	 */
	private RectF objectRect = null;

	private Paint textPaint = new Paint();
	private Paint textPaintBold;
	private Paint objectHitPaint;
	private Paint pDots;
	private Paint pDotsOpaque;
	private Paint pBlack;

	public Moon(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		textPaint.setARGB(100, 255, 255, 0);
		textPaint.setTextSize(22);
		textPaint.setAntiAlias(true);

		objectHitPaint = new Paint();
		// An alpha of 60 out of 255 keeps the yellow highlight translucent over the map.
		objectHitPaint.setARGB(60, 255, 235, 0);
		objectHitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		objectHitPaint.setAntiAlias(true);
		objectHitPaint.setStrokeWidth(10f);

		textPaintBold = new Paint();
		textPaintBold.setARGB(255, 255, 255, 0);
		textPaintBold.setTextSize(24);
		textPaintBold.setAntiAlias(true);

		pDots = new Paint();
		pDots.setStrokeWidth(3);
		pDots.setAntiAlias(true);
		pDots.setARGB(40, 255, 0, 0);

		pDotsOpaque = new Paint();
		pDotsOpaque.setStrokeWidth(3);
		pDotsOpaque.setAntiAlias(true);
		pDotsOpaque.setARGB(200, 255, 0, 0);

		pBlack = new Paint();
		pBlack.setARGB(200, 0, 0, 0);
		pBlack.setStrokeWidth(1.5f);
		pBlack.setAntiAlias(true);

		rec = new Rect(10, 1, getWidth() - 10, 180);
		objectRect = new RectF(0, 0, 0, 0);
	}

	public int getCurrentObjectNr()
	{
		return currentObjectNr;
	}

	public void setCurrentObjectNr(int currentObjectNr)
	{
		Moon.currentObjectNr = currentObjectNr;
	}

	public String getCurrentObject()
	{
		return currentObject;
	}

	public void setCurrentObject(String currentObject)
	{
		this.currentObject = currentObject;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		// Drawn after super.draw so the highlight lies over the image, with corners of radius 25.
		canvas.drawRoundRect(objectRect, 25f, 25f, objectHitPaint);
		if (hit)
		{
			canvas.drawLine(0, clickY, this.getWidth(), clickY, pBlack);
			// Senkrechte Linie
			canvas.drawLine(clickX, 0, clickX, this.getHeight(), pBlack);

		}
		else
		{
			canvas.drawLine(0, clickY, this.getWidth(), clickY, pBlack);
			// Senkrechte Linie
			canvas.drawLine(clickX, 0, clickX, this.getHeight(), pBlack);
		}
			if (!(currentObject.equals("")))
				canvas.drawCircle(clickX, clickY, 60, pDots);
			canvas.drawCircle(clickX, clickY, 1, textPaintBold);
	}

	public RectF getObjectRect()
	{
		return objectRect;
	}

	public void setObjectRect(RectF objectRect)
	{
		this.objectRect = objectRect;
	}

	public boolean isHit()
	{
		return hit;
	}

	public void setHit(boolean hit)
	{
		this.hit = hit;
	}

	public float getClickX()
	{
		return clickX;
	}

	public void setClickX(float clickX)
	{
		this.clickX = clickX;
	}

	public float getClickY()
	{
		return clickY;
	}

	public void setClickY(float clickY)
	{
		this.clickY = clickY;
	}

	public void setObjectRectCoords(int left, int top, int right, int bottom)
	{
		objectRect.set(left, top, right, bottom);
	}

}
