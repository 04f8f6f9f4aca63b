/*
 * Robolectric test, run with native graphics so pixels can be read back. It lays a SignatureView
 * out at 200 by 100 and drags one horizontal stroke across its middle. It then checks
 * hasSignature, the size and pixels of the returned image, and that clearSignature blanks the view
 * again.
 */
package com.sollaren.customappbuilder.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureViewTest {

    /**
     * Sends a single-pointer event straight to onTouchEvent, bypassing dispatch, and recycles it
     * afterwards.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void recordsAStrokeAndHandsBackAnImage() {
        SignatureView view = new SignatureView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Measure and layout must come before the touches, because the image is expected to match
        // the laid-out 200 by 100 size.
        view.layout(0, 0, 200, 100);
        assertFalse(view.hasSignature());

        touch(view, MotionEvent.ACTION_DOWN, 20, 50);
        touch(view, MotionEvent.ACTION_MOVE, 100, 50);
        touch(view, MotionEvent.ACTION_UP, 180, 50);
        assertTrue(view.hasSignature());

        Bitmap image = view.getImage();
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        // (100, 50) lies on the stroke from x 20 to 180 at y 50, so it is black; (100, 10) is 40
        // px above the stroke and stays white.
        assertEquals(Color.BLACK, image.getPixel(100, 50));
        assertEquals(Color.WHITE, image.getPixel(100, 10));

        view.clearSignature();
        assertFalse(view.hasSignature());
        assertEquals(Color.WHITE, view.getImage().getPixel(100, 50));
    }
}
