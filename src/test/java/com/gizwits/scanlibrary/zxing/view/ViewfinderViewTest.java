/*
 * Checks ViewfinderView by drawing it into a 320 x 470 bitmap and reading pixels back. It covers
 * the 2D finder's mask, its corners and its single frame report, then the 1D laser after five
 * draws, then the darker mask and result image after drawResultBitmap. setUp makes a fresh view
 * for each test, so type and listener settings do not carry over.
 */
package com.gizwits.scanlibrary.zxing.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The default display is 320 x 470: the frame is 160 square, at x 80..240, y 124..284. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewfinderViewTest {
    /**
     * An ARGB colour: alpha 0x60 over black, the mask drawn outside the frame.
     */
    private static final int MASK = 0x60000000;
    private ViewfinderView view;

    @Before
    public void setUp() {
        view = new ViewfinderView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
    }

    /**
     * Each call draws into a new bitmap, so earlier draws cannot show through.
     */
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void twoDimensionalFinderDrawsMaskAndCornersAndReportsItsFrameOnce() {
        List<Integer> frames = new ArrayList<>();
        view.setType(ViewfinderView.TYPE_2D_CODE);
        view.setCornerColor("#FF00FF00");
        view.setPromptText(new String[]{"scan"});
        view.setFinderViewInitListener((left, right, top, bottom) -> frames.addAll(Arrays.asList(left, right, top, bottom)));
        Bitmap bitmap = draw();
        // The reported bottom is 282, two less than the y 284 where a corner pixel is checked
        // below.
        assertEquals(Arrays.asList(80, 240, 124, 282), frames);
        assertEquals(MASK, bitmap.getPixel(5, 5));
        assertEquals(MASK, bitmap.getPixel(60, 200));
        assertEquals(MASK, bitmap.getPixel(260, 200));
        // Inside the frame the mask is not drawn, so the pixel stays fully transparent.
        assertEquals(0, bitmap.getPixel(160, 200));
        // #FF00FF00 equals Color.GREEN, so the corners use the colour set above.
        assertEquals(Color.GREEN, bitmap.getPixel(80, 130));
        assertEquals(Color.GREEN, bitmap.getPixel(235, 284));
        // A second draw does not call the listener again, so the list still holds four values.
        draw();
        assertEquals(4, frames.size());
    }

    @Test
    public void oneDimensionalFinderDrawsTheLaserInTheFrame() {
        view.setType(ViewfinderView.TYPE_1D_CODE);
        Bitmap bitmap = null;
        // the laser's alpha steps 0, 64, 128, 192, 255 over the draws
        for (int i = 0; i < 5; i++) {
            bitmap = draw();
        }
        // y 204 is the frame's mid-height (124 + 80); x 100 and 230 are inside the frame, x 40 is
        // outside it in the mask, and (80, 130) shows that the 1D type draws no corners.
        assertEquals(0xFFCC0000, bitmap.getPixel(100, 204));
        assertEquals(0xFFCC0000, bitmap.getPixel(230, 204));
        assertEquals(MASK, bitmap.getPixel(40, 204));
        assertEquals(0, bitmap.getPixel(80, 130));
    }

    @Test
    public void resultBitmapReplacesTheMaskAndFillsTheFrame() {
        Bitmap result = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.BLUE);
        view.drawResultBitmap(result);
        Bitmap bitmap = draw();
        // In result mode the mask is 0xB0000000, darker than MASK, and the blue pixel mid-frame
        // shows the 160-square result filling the 160-square frame.
        assertEquals(0xB0000000, bitmap.getPixel(5, 5));
        assertEquals(0xB0000000, bitmap.getPixel(40, 200));
        assertEquals(Color.BLUE, bitmap.getPixel(160, 200));
    }
}
