package at.lanrotia.mobsig.library.activity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * <p>Draw overlay marker for test system.</p>
 * <p>Used to draw color and transparent message on the screen.</p>
 */
public final class TestsystemOverlayDrawable extends Drawable {

	/**
	 * Color to display outside LIVE system.
	 */
	public static final int MY_COLOR = 0xFFFF6666;

	private Paint mPaintText;
	private String mMessage;

	/**
	 * Pixel size, not density scaled.
	 */
	private int mTextSize = 200;

	/**
	 * Constructor
	 *
	 * @param message
	 */
	TestsystemOverlayDrawable(final String message) {
		mMessage = message;

		initPaintText();
	}



	private void initPaintText() {
		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintText.setStyle(Paint.Style.FILL);
		mPaintText.setColor(MY_COLOR);
		mPaintText.setTextSize(mTextSize);

		// set half transparent
		mPaintText.setAlpha(128);

		// A black shadow keeps the text readable on light and dark backgrounds.
		mPaintText.setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK);

	}

	@Override
	public void draw(final Canvas canvas) {
		Rect rec = getBounds();

		if (rec.isEmpty()) {
			rec = canvas.getClipBounds();
		}

		// rotate text
		canvas.rotate(45, rec.centerX(), rec.centerY());

		// Starts 20 pixels in, measured after rotation.
		canvas.drawText(mMessage, 20, rec.centerY(), mPaintText);
	}

	// needed because of abstract class Drawable

	@Override
	public void setAlpha(final int alpha) {
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}


}
