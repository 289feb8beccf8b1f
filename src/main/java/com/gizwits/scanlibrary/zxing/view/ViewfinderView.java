/*
 * Draws the camera-scanning overlay: a square frame sized from the display's shorter side and the
 * scale factor, with the four areas around it filled with a mask colour. Inside the frame it draws
 * either the result bitmap or, depending on the type, a pulsing laser line (TYPE_1D_CODE) or four
 * corner brackets plus centred prompt lines (TYPE_2D_CODE). While no result bitmap is set, each
 * draw schedules another redraw of the frame area 100 ms later, so the animation runs until
 * drawResultBitmap is called and starts again after drawViewfinder. The setters change fields read
 * on the next draw, and the first 2D draw reports the on-screen frame bounds to the listener once.
 */
package com.gizwits.scanlibrary.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.gizwits.scanlibrary.R;
import com.gizwits.scanlibrary.zxing.util.ChangeDrawableColor;
import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

public final class ViewfinderView extends View {

	public static final int TYPE_1D_CODE = 0x01;
	public static final int TYPE_2D_CODE = 0X02;

	/**
	 * Alpha steps for the laser; scannerAlpha advances one step per draw and wraps after 8, so the
	 * laser fades up to 255 and back about every 800 ms at the 100 ms redraw delay.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192,
			128, 64 };
	private static final long ANIMATION_DELAY = 100L;
	private static final int OPAQUE = 0xFF;

	private final Paint paint;
	private Bitmap resultBitmap;
	private final int maskColor;
	private final int resultColor;
	private final int laserColor;
	private int cornerColor;
	private int describeColor;
	/**
	 * Pixel gap before the first prompt line, also added to the font size to space the baselines
	 * of the following lines.
	 */
	private int describleLineSpacing = 16;
	private int describeFontSize = 16;
	private Rect textRect;
	private final int titleColor;
	private int scannerAlpha;
	private Collection<ResultPoint> possibleResultPoints;
	private String[] promptText;
	/**
	 * Set on the first 2D draw and never cleared, so initComplete fires at most once per view even
	 * if the scale or type changes later.
	 */
	private boolean isInit;
	private FinderViewInitListener finderViewInitListener;
	private int type;
	/**
	 * Fraction of the display's shorter side used as the frame's side length.
	 */
	private float scale = 0.5f;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();

		Resources resources = getResources();
		// These colours are read once here; mask, result and laser colours cannot change
		// afterwards, while the corner and prompt colours have setters.
		titleColor = resources.getColor(R.color.title_text);
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		cornerColor = resources.getColor(R.color.text_cyan);
		describeColor = resources.getColor(R.color.text_cyan);
		textRect = new Rect();
		scannerAlpha = 0;
		possibleResultPoints = new HashSet<ResultPoint>(5);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setFinderViewInitListener(
			FinderViewInitListener finderViewInitListener) {
		this.finderViewInitListener = finderViewInitListener;
	}

	public void setCornerColor(String color) {
		this.cornerColor = ChangeDrawableColor.parseStrColor(color);
	}

	public void setCornerColor(int color) {
		this.cornerColor = color;
	}

	public void setPromptText(String[] promptText) {
		this.promptText = promptText;
	}

	public void setDescribleLineSpacing(int describleLineSpacing) {
		this.describleLineSpacing = describleLineSpacing;
	}

	public void setDescribeFontSize(int describeFontSize) {
		this.describeFontSize = describeFontSize;
	}

	public void setDescribeColor(int describeColor) {
		this.describeColor = describeColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.e("jason", "onMeasure");
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.e("jason", "onLayout");
	}

	/**
	 * Recomputed on every draw from the display size, not the view size. For example, a 1080x1920
	 * display with scale 0.5 gives a side of 540, a centred top of (1920 - 540) / 2 = 690, lifted
	 * to 552, so Rect(0, 552, 540, 1092).
	 */
	private Rect getFramingRect() {
		WindowManager manager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		width = width <= display.getHeight() ? width : display.getHeight();
		int top = (display.getHeight() - (int) (width * scale)) / 2;
		// Scaling top by 0.8 moves the frame above the vertical centre.
		top = (int) (top * 0.8d);
		// The frame's left edge is 0; the horizontal centring is left to the offset in onDraw.
		return new Rect(0, top, (int) (width * scale), top + (int) (width * scale));
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn in the layout editor.
		if (isInEditMode()) {
			return;
		}

		Rect frame = getFramingRect();
		if (frame == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// offsetX is the horizontal offset that centres the frame in the canvas, because the
		// frame's left edge is always 0. For example, a canvas 1080 wide and a frame 540 wide give
		// (1080 - 540) / 2 = 270.
		int offsetX = frame.width() == width ? 0
				: (width - (frame.right - frame.left)) / 2;

		// Draw the exterior (i.e. outside the framing rect) darkened

		// Draw the result bitmap, if it exists, or the mask otherwise
		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		// The four strips cover the areas above, left of, right of and below the frame; the right
		// and bottom strips start one pixel past frame.right and frame.bottom.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left + offsetX,
				frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1 + offsetX, frame.top, width,
				frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		if (resultBitmap != null) {
			// Draw the opaque result bitmap over the scanning rectangle
			paint.setAlpha(OPAQUE);
			canvas.drawBitmap(resultBitmap, frame.left + offsetX, frame.top, paint);
		} else {
			// 绘制扫描线
			if (type == TYPE_1D_CODE) {
				paint.setColor(laserColor);
				// Alpha is set after setColor because setColor replaces the paint's whole ARGB
				// value, including alpha.
				paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
				scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
				// The laser is a band 3 pixels tall, from middle - 1 to middle + 2, inset 2 pixels
				// on the left and 1 on the right.
				int middle = frame.height() / 2 + frame.top;
				canvas.drawRect(frame.left + offsetX + 2, middle - 1,
						frame.right + offsetX - 1, middle + 2, paint);
			} else if (type == TYPE_2D_CODE) {
				paint.setColor(cornerColor);
				// Stroke width is 0.7% of the canvas width, for example 7.56 pixels on a 1080-wide
				// canvas.
				paint.setStrokeWidth(width * 0.007f);
				// Each bracket arm is half of cornerHeight; a 540-wide frame gives cornerHeight 90
				// and arms 45 pixels long.
				int cornerHeight = frame.width() / 6;
				// Eight segments of four coordinates (x0, y0, x1, y1), two per corner, in the
				// order top-left, top-right, bottom-right, bottom-left.
				float[] lines = new float[32];
				lines[0] = frame.left + offsetX;
				lines[1] = frame.top + cornerHeight / 2;
				lines[2] = frame.left + offsetX;
				lines[3] = frame.top;
				lines[4] = frame.left + offsetX;
				lines[5] = frame.top;
				lines[6] = frame.left + offsetX + cornerHeight / 2;
				lines[7] = frame.top;

				lines[8] = frame.right + offsetX - cornerHeight / 2;
				lines[9] = frame.top;
				lines[10] = frame.right + offsetX;
				lines[11] = frame.top;
				lines[12] = frame.right + offsetX;
				lines[13] = frame.top;
				lines[14] = frame.right + offsetX;
				lines[15] = frame.top + cornerHeight / 2;

				lines[16] = frame.right + offsetX;
				lines[17] = frame.bottom - cornerHeight / 2;
				lines[18] = frame.right + offsetX;
				lines[19] = frame.bottom;
				lines[20] = frame.right + offsetX;
				lines[21] = frame.bottom;
				lines[22] = frame.right + offsetX - cornerHeight / 2;
				lines[23] = frame.bottom;

				lines[24] = frame.left + offsetX + cornerHeight / 2;
				lines[25] = frame.bottom;
				lines[26] = frame.left + offsetX;
				lines[27] = frame.bottom;
				lines[28] = frame.left + offsetX;
				lines[29] = frame.bottom;
				lines[30] = frame.left + offsetX;
				lines[31] = frame.bottom - cornerHeight / 2;

				canvas.drawLines(lines, paint);

				if (promptText != null && promptText.length > 0) {
					paint.setColor(describeColor);
					paint.setTextSize(describeFontSize);
					// y is advanced before each line is drawn, so with the defaults the first
					// baseline is frame.bottom + 16 + 32 = frame.bottom + 48 and each later line
					// sits 32 pixels lower.
					float y = frame.bottom + describleLineSpacing;
					for (String text : promptText) {
						paint.getTextBounds(text, 0, text.length(), textRect);
						// Each line is centred on its own measured width.
						float x = (width - textRect.width()) / 2;
						y += (describleLineSpacing + describeFontSize);
						canvas.drawText(text, x, y, paint);
					}
				}
				if(!isInit){
					isInit = true;
					if(finderViewInitListener != null){
						// The listener receives the frame shifted by offsetX, with the bottom
						// raised by a tenth of cornerHeight.
						finderViewInitListener.initComplete(
								frame.left + offsetX,
								frame.right + offsetX,
								frame.top,
								frame.bottom - cornerHeight / 10);
					}
				}
			}
			// 定点更新viewfinder区域
			postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
					frame.right, frame.bottom);
		}
	}

	/**
	 * Clearing the bitmap brings back the mask colour and the redraw loop on the next draw;
	 * drawResultBitmap stops the loop, because that branch posts no delayed redraw.
	 */
	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
	}

	public int getType() {
		return type;
	}

	/**
	 * The default type is 0, which matches neither constant; such a type draws only the mask, but
	 * still schedules the periodic redraw.
	 */
	public void setType(int type) {
		this.type = type;
	}

}
