package com.gizwits.scanlibrary.zxing.util;

import android.graphics.Color;

public class ChangeDrawableColor {

	/**
	 * @param color "#RRGGBB" or "#AARRGGBB"
	 * @return the colour as an int
	 */
	public static int parseStrColor(String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot read.
		return Color.parseColor(color);
	}
}
