/*
 * Builds a text Paint at one size over one static typeface that every Font shares. The first
 * constructor loads the typeface, and invalidateAllFontBuffers reloads it for Fonts made after
 * that call.
 */
package com.cyvilor;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;

/**
 * A font of the engine: the typeface that onGameReady extracts to ApplicationProperty.FontPath
 * (the platform default when that file is missing) at one size.
 */
public class Font {
	/**
	 * Null until the first load. Each Paint keeps the typeface it was given, so a reload changes
	 * only Fonts made after it.
	 */
	public static Typeface typeface = null;

	final Paint paint = new Paint();

	public Font(int size) {
		if (typeface == null)
			invalidateAllFontBuffers();
		paint.setTypeface(typeface);
		paint.setTextSize(size);
	}

	public int getLineHeight() {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// ascent is negative above the baseline, so an ascent of -20 and a descent of 5 give a
		// line height of 25.
		return fm.descent - fm.ascent;
	}

	/**
	 * A new GL context drops every texture, so the typeface is read again from its file before
	 * the next glyphs are drawn.
	 */
	public static void invalidateAllFontBuffers() {
		File file = new File(ApplicationProperty.FontPath + ApplicationProperty.FontFileName);
		typeface = (ApplicationProperty.FontPath != null && file.exists()) ? Typeface.createFromFile(file) : Typeface.DEFAULT;
	}
}
