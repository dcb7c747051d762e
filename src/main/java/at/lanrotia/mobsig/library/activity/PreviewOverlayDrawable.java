package at.lanrotia.mobsig.library.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * <p>Overlay for pdf preview.</p>
 * <p>The message string is drawn on the pdf page. It is shown as preview only.</p>
 */

public final class PreviewOverlayDrawable extends Drawable {

	/**
	 * Text size is in pixels, not scaled by display density.
	 */
	private static final int Inital_TextSize = 200;
	/**
	 * The color's own alpha is replaced by the setAlpha call in initPaintText.
	 */
	private static final int Initial_TextColor  = 0x7ff10100; // red with alpha

	/**
	 * Shared by all draw calls, so setColor, setAlpha and setColorFilter affect every later draw.
	 */
	private Paint PaintText;
	private String Message;

	/**
	 * Constructor
	 *
	 * @param context
	 * @param message text to draw
	 */
	public PreviewOverlayDrawable(final Context context, final String message) {
		Message = message;
		initPaintText(context);
	}

	/**
	 * Set initial color for overlay text
	 * @param color
	 */
	public void setColor(int color) {
		PaintText.setColor(color);
	}

	/**
	 * Initialize text to draw
	 *
	 * @param context
	 */
	private void initPaintText(final Context context) {
		PaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		PaintText.setStyle(Paint.Style.FILL);
		PaintText.setColor(Initial_TextColor);
		PaintText.setTextSize(Inital_TextSize);

		// set half transparent
		PaintText.setAlpha(128);

	}


	@Override
	public void draw(final Canvas canvas) {
		Rect rec = getBounds();

		// Empty bounds fall back to the canvas clip so the text is still placed when no bounds
		// were set.
		if (rec.isEmpty()) {
			rec = canvas.getClipBounds();
		}

		// rotate text
		canvas.rotate(-45, rec.centerX(), rec.centerY());

		// The x of 20 is measured in the rotated coordinates, so the text starts near the left and
		// runs diagonally upward.
		canvas.drawText(Message, 20, rec.centerY(), PaintText);
	}

	@Override
	public void setAlpha(final int alpha) {
		PaintText.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter) {
		PaintText.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Reports OPAQUE although the text is drawn half transparent over the page.
		return PixelFormat.OPAQUE;
	}


}
