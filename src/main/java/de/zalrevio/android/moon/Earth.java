package de.zalrevio.android.moon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *
 * Custom View to draw the Earth map and the current cursor.
 *
 */
public class Earth extends ImageView {

	// True if there was a click/touch onto the screen
	private boolean hit = false;
	// Name of the currently selected continent
	private String currentObject = "No object selected";
	Rect rec = null;

	private Paint textPaint = new Paint();
	private Paint textPaintBold;
	private Paint pDots;
	private Paint pDotsOpaque;
	private Paint pWhite;

	private float clickX;
	private float clickY;

	public Earth(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setARGB(100, 255, 255, 0);
		textPaint.setTextSize(22);
		textPaint.setAntiAlias(true);

		textPaintBold = new Paint();
		textPaintBold.setARGB(255, 255, 255, 0);
		textPaintBold.setTextSize(24);
		textPaintBold.setAntiAlias(true);

		pDots = new Paint();
		pDots.setStrokeWidth(3);
		pDots.setAntiAlias(true);
		// An alpha of 70 out of 255 is about 27 % opacity, so the map stays visible under the
		// circles.
		pDots.setARGB(70, 255, 0, 0);

		pDotsOpaque = new Paint();
		pDotsOpaque.setStrokeWidth(3);
		pDotsOpaque.setAntiAlias(true);
		pDotsOpaque.setARGB(200, 255, 0, 0);

		pWhite = new Paint();
		pWhite.setARGB(200, 255, 255, 255);
		pWhite.setStrokeWidth(1.5f);
		pWhite.setAntiAlias(true);

		// getWidth() is still 0 before layout, so at this point the right edge is 0 - 10 = -10.
		rec = new Rect(10, 1, getWidth() - 10, 180);
	}

	/**
	 * Get currently selected continent as String.
	 * 
	 * @return Continent String.
	 */
	public String getCurrentObject() {
		return currentObject;
	}

	/**
	 * Set name of the current selected continent or region as String.
	 * 
	 * @param currentObject
	 *            Name of Region/Continent.
	 */
	public void setCurrentObject(String currentObject) {
		// Must not be null, because draw() calls equals() on this value.
		this.currentObject = currentObject;
	}

	/**
	 * The crosshair is drawn whether or not hit is set. Before any touch it crosses at (0,0), the
	 * default of clickX and clickY.
	 */
	public void draw(Canvas canvas) {
		// Drawn first, so the crosshair and circles lie on top of the bitmap.
		super.draw(canvas);
		// Draw the "Crosshair" at the touch/click position
		if (hit) {
			canvas.drawLine(0, clickY, getWidth(), clickY, pWhite);
			canvas.drawLine(clickX, 0, clickX, getHeight(), pWhite);
		} else {
			canvas.drawLine(0, clickY, getWidth(), clickY, pWhite);
			canvas.drawLine(clickX, 0, clickX, getHeight(), pWhite);
		}
		// Draw some additional circles to highlight the touch position.
		if (!currentObject.equals(""))
			canvas.drawCircle(clickX, clickY, 60, pDots);
		canvas.drawCircle(clickX, clickY, 30, pDots);
		canvas.drawCircle(clickX, clickY, 3, textPaintBold);
	}

	/**
	 * @return the hit
	 */
	public boolean isHit() {
		return hit;
	}

	/**
	 * @param hit
	 *            the hit to set
	 */
	public void setHit(boolean hit) {
		this.hit = hit;
	}

	/**
	 * @return the clickX
	 */
	public float getClickX() {
		return clickX;
	}

	/**
	 * @param clickX
	 *            the clickX to set
	 */
	public void setClickX(float clickX) {
		this.clickX = clickX;
	}

	/**
	 * @return the clickY
	 */
	public float getClickY() {
		return clickY;
	}

	/**
	 * @param clickY
	 *            the clickY to set
	 */
	public void setClickY(float clickY) {
		this.clickY = clickY;
	}

}
