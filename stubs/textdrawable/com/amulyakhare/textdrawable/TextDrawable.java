// Stand-in for the TextDrawable library (not served): a letter centred on a filled circle or rectangle.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Draws white bold text, half the shorter bound side high, centred on the filled shape. Unlike the
 * library, this builder offers no font, border or text-colour settings.
 */
public class TextDrawable extends ShapeDrawable {
	private final String text;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextDrawable(Shape shape, String text, int color) {
		super(shape);
		this.text = text == null ? "" : text;
		getPaint().setColor(color);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
	}

	public static IShapeBuilder builder() {
		return new IShapeBuilder();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect bounds = getBounds();
		textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
		float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return -1;
	}

	public static class IShapeBuilder {

		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(new OvalShape(), text, color);
		}

		public TextDrawable buildRect(String text, int color) {
			return new TextDrawable(new RectShape(), text, color);
		}
	}
}
