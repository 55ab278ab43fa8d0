package com.allanix.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap as a circle of diameter sizePx. The bitmap is scaled so its shorter side is
 * sizePx and centred, so a non-square bitmap is cropped rather than stretched.
 */
public class CircleDrawable extends Drawable {

	private final Paint mPaint;
	private final int mSize;

	public CircleDrawable(Bitmap bitmap, int sizePx) {
		mSize = sizePx;
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		float scale = (float) sizePx / Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((sizePx - bitmap.getWidth() * scale) / 2f, (sizePx - bitmap.getHeight() * scale) / 2f);
		shader.setLocalMatrix(matrix);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(shader);
	}

	@Override
	public void draw(Canvas canvas) {
		// The circle is laid out in sizePx units and stretched to whatever bounds the view gives.
		Rect bounds = getBounds();
		if (mSize <= 0 || bounds.isEmpty()) {
			return;
		}
		int saveCount = canvas.save();
		canvas.translate(bounds.left, bounds.top);
		canvas.scale((float) bounds.width() / mSize, (float) bounds.height() / mSize);
		float radius = mSize / 2f;
		canvas.drawCircle(radius, radius, radius, mPaint);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// The corners outside the circle are transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
