package com.obmetra.androidutils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasUtils
{
	//-------------------------------------------------
	/**
	 * Draws the text with its top left corner at (x, y) on a rectangle of the background paint.
	 * The rectangle covered is put in rectOut when it is given.
	 */
	public static void drawText(Canvas canvas, Paint paintText, Paint paintBackground, String strText, int x, int y, Rect rectOut)
	{
		Rect rect = new Rect();
		paintText.getTextBounds(strText, 0, strText.length(), rect);
		Paint.FontMetricsInt metrics = paintText.getFontMetricsInt();
		int iPad = 2;
		Rect rectBackground = new Rect(x, y, x + rect.width() + 2 * iPad, y + (metrics.descent - metrics.ascent) + 2 * iPad);
		if (paintBackground != null)
			canvas.drawRect(rectBackground, paintBackground);
		canvas.drawText(strText, x + iPad, y + iPad - metrics.ascent, paintText);
		if (rectOut != null)
			rectOut.set(rectBackground);
	}
}
