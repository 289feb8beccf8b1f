package com.gizwits.scanlibrary.zxing.view;

/**
 * Told once, on the first 2D draw, where the finder frame lies in the view.
 */
public interface FinderViewInitListener {

	/**
	 * The order is left, right, top, bottom, not Rect's left, top, right, bottom.
	 */
	void initComplete(int left, int right, int top, int bottom);
}
