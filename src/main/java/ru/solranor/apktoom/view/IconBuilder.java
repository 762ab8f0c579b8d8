/*
 * Draws a rounded rectangle filled with one colour through ShapeDrawable, then a stroked outline
 * and centred text on top of it. Builder only collects settings; text(text, color) copies them
 * into a new drawable, so one Builder can produce several icons. The intrinsic size comes from the
 * builder and stays -1 unless width and height were set.
 */
package ru.solranor.apktoom.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * A small badge drawable: a rounded square (a circle when the radius is half the size) filled with
 * one colour, with a border and a short text in its centre, such as the M/F/S marks of the member
 * list or a colour swatch. Made through create()...build().text(text, color).
 */
public class IconBuilder extends ShapeDrawable {

	private final Paint textPaint;
	private final Paint borderPaint;
	private final String text;
	private final int width;
	private final int height;
	private final int radius;
	private final int borderThickness;

	private IconBuilder(Builder builder, String text, int color) {
		// All eight values, x and y for each corner, use the same radius, and no inner hole is cut
		// out.
		super(new RoundRectShape(new float[] {builder.radius, builder.radius, builder.radius, builder.radius,
			builder.radius, builder.radius, builder.radius, builder.radius}, null, null));
		this.text = text;
		width = builder.width;
		height = builder.height;
		radius = builder.radius;
		borderThickness = builder.borderThickness;
		getPaint().setColor(color);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(builder.textColor);
		textPaint.setTypeface(builder.typeface);
		textPaint.setTextAlign(Paint.Align.CENTER);

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		// A thickness of 0 means draw skips the border entirely.
		borderPaint.setStrokeWidth(borderThickness);
		// without a border colour of its own, the border is a darker shade of the fill
		borderPaint.setColor(builder.borderColor != null ? builder.borderColor : darker(color));
	}

	public static Builder create() {
		return new Builder();
	}

	/**
	 * Each colour channel is scaled to 90% and truncated, and alpha is kept. For example,
	 * 0xFF336699 gives red 45, green 91 and blue 137.
	 */
	private static int darker(int color) {
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.9f),
			(int) (Color.green(color) * 0.9f), (int) (Color.blue(color) * 0.9f));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect r = getBounds();
		if (borderThickness > 0) {
			RectF rect = new RectF(r);
			// Inset by half the stroke width so that the whole line falls inside the bounds.
			rect.inset(borderThickness / 2f, borderThickness / 2f);
			canvas.drawRoundRect(rect, radius, radius, borderPaint);
		}
		if (text != null && text.length() > 0) {
			int w = r.width();
			int h = r.height();
			// The text height is half the shorter side. For example, 48 x 48 bounds give 24 px.
			textPaint.setTextSize(Math.min(w, h) / 2f);
			// ascent is negative, so subtracting the mean of descent and ascent puts the text's
			// vertical middle on the centre line.
			float y = r.top + h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
			canvas.drawText(text, r.left + w / 2f, y, textPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// The text fades together with the fill.
		textPaint.setAlpha(alpha);
		super.setAlpha(alpha);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	public static class Builder {

		private Typeface typeface = Typeface.DEFAULT;
		/**
		 * -1 leaves the drawable without an intrinsic size, so it takes whatever bounds it is
		 * given.
		 */
		private int width = -1;
		private int height = -1;
		private int radius;
		private int borderThickness;
		/**
		 * Null makes the border a darker shade of the fill colour.
		 */
		private Integer borderColor;
		private int textColor = Color.WHITE;

		/** Starts the settings; they end with build(). */
		public Builder setup() {
			return this;
		}

		public Builder typeface(Typeface typeface) {
			this.typeface = typeface;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder height(int height) {
			this.height = height;
			return this;
		}

		public Builder radius(int radius) {
			this.radius = radius;
			return this;
		}

		public Builder strokeWidth(int thickness) {
			this.borderThickness = thickness;
			return this;
		}

		public Builder borderColor(int color) {
			this.borderColor = color;
			return this;
		}

		public Builder textColor(int color) {
			this.textColor = color;
			return this;
		}

		public Builder build() {
			return this;
		}

		public IconBuilder text(String text, int color) {
			return new IconBuilder(this, text, color);
		}
	}
}
