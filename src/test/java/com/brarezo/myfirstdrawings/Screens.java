/*
 * A shared pixel check for the tests that compares colour channels loosely, so a screen's stored
 * colours still match an exact 24-bit colour.
 */
package com.brarezo.myfirstdrawings;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Checks of what a bitmap shows. */
final class Screens {
    private Screens() {
    }

    /** Asserts that the pixel at x, y has about the colour rgb (screens are RGB_565). */
    static void assertShows(Bitmap bitmap, int x, int y, int rgb) {
        int p = bitmap.getPixel(x, y);
        // Each channel must be within 9 of the expected one and alpha is ignored, so rgb may be
        // given without alpha bits.
        assertTrue(String.format("at %d,%d: #%06x, not #%06x", x, y, p & 0xffffff, rgb & 0xffffff),
                Math.abs(Color.red(p) - Color.red(rgb)) < 10 && Math.abs(Color.green(p) - Color.green(rgb)) < 10
                        && Math.abs(Color.blue(p) - Color.blue(rgb)) < 10);
    }
}
