// Example: the scan library's finder overlay, drawn onto a bitmap under Robolectric.
// Run: mvn -q test -Dtest=ViewfinderExample

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.gizwits.scanlibrary.zxing.view.FinderViewInitListener;
import com.gizwits.scanlibrary.zxing.view.ViewfinderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics make drawing on a Canvas produce real pixels, so getPixel reads back what the
 * view drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewfinderExample {

    /**
     * In the 320 x 470 bitmap the frame spans x 80..240 and y 124..284, so (5, 5) is in the mask,
     * (160, 204) is mid-frame and (80, 126) is on the top-left corner.
     */
    private static void print(String what, Bitmap drawn) {
        System.out.printf("%s: outside the frame #%08X, frame centre #%08X, top-left corner #%08X%n", what,
                drawn.getPixel(5, 5), drawn.getPixel(160, 204), drawn.getPixel(80, 126));
    }

    @Test
    public void run() {
        ViewfinderView view = new ViewfinderView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // The 2D type draws the corners and reports the frame to the listener on its first draw;
        // the 1D type draws a laser line instead.
        view.setType(ViewfinderView.TYPE_2D_CODE);
        view.setCornerColor("#FF00C853");
        view.setPromptText(new String[]{"Put the code in the frame", "It scans by itself"});
        view.setFinderViewInitListener(new FinderViewInitListener() {
            @Override
            public void initComplete(int left, int right, int top, int bottom) {
                System.out.println("frame: left " + left + ", right " + right + ", top " + top + ", bottom " + bottom);
            }
        });
        // The bitmap matches the default display size, so the frame lands at the coordinates that
        // print samples.
        Bitmap drawn = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        print("finder", drawn);

        Bitmap result = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.WHITE);
        // After drawResultBitmap, the next draw swaps in a darker mask and fills the frame with
        // the result, so the frame centre prints white.
        view.drawResultBitmap(result);
        // A fresh bitmap keeps pixels from the first draw from showing in the second sample.
        drawn = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        print("result", drawn);
    }
}
