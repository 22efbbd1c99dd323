/*
 * Drives the app through stubs.Phone into the drawing screen in its two modes: tracing, reached by
 * the menu's button at 234,775, and colouring, reached at 534,775. It checks both what the screen
 * shows and the bitmaps the screen saves in the app's files. Coordinates are pixels on the
 * 768x1024 screen, and a saved DRAWING0 or COLORING0 starts at the drawing area's top, so screen
 * row y is row y - TOP in them. The @Before tap passes the intro, so every test starts on the
 * menu. Colouring tests first call traceAndLeave so that a saved drawing exists for Continue to
 * offer.
 */
package com.brarezo.myfirstdrawings;

import static com.brarezo.myfirstdrawings.Screens.assertShows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    /**
     * TRACE comes from Color.rgb and so carries full alpha, which the exact assertEquals against a
     * saved pixel needs; the others are bare RGB values for assertShows, which ignores alpha.
     */
    private static final int TRACE = Color.rgb(85, 199, 200), CREAM = 0xFFF8DC, TEAL = 0x008080, LIT = 0xFF8C00, UNLIT = 0x9E9E9E,
            GOLD = 0xFFD700;
    /** Top of the drawing area on the 768x1024 screen. */
    private static final int TOP = 472;

    /**
     * JUnit makes a new instance for each test method, so every test launches the app anew with
     * empty files.
     */
    private final Phone phone = new Phone().start();

    private Bitmap screen() {
        return phone.window.screen;
    }

    /**
     * BitmapFactory.decodeStream gives null for a file that holds no bitmap, so a later getPixel
     * on the result would throw.
     */
    private Bitmap file(String name) throws IOException {
        try (InputStream in = phone.activity.openFileInput(name)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Reads SoundManager's private static pool by reflection and asks Robolectric's shadow whether
     * the resource was ever played on it; nothing clears that record, so once true it stays true
     * within a test.
     */
    private boolean played(int res) {
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "m_pool");
        return shadowOf(pool).wasResourcePlayed(res);
    }

    /** Menu, then Play (tracing) or Continue (colouring), then model 0. */
    private void open(boolean tracing) {
        // 96,285 is model 0's slot, the first of the selection grid.
        phone.tap(tracing ? 234 : 534, 775);
        phone.tap(96, 285);
    }

    /** Saves DRAWING0 with a vertical stroke at x 600 and comes back to the menu. */
    private void traceAndLeave() {
        open(true);
        // A vertical line at x 600 from row 520 to 1000, which later tests find at 600,700 and
        // 600,800.
        phone.drag(600, 520, 600, 1000);
        // The first back leaves the drawing for the selection, which saves DRAWING0; the second
        // goes on to the menu.
        phone.back();
        phone.back();
    }

    @Before
    public void toTheMenu() {
        // Taps the intro's start button.
        phone.tap(384, 879);
    }

    @Test
    public void tracingDrawsSixWideInTheTracingColourAndNotFromAButton() throws IOException {
        open(true);
        // A horizontal stroke on row 600 from x 200 to 500, so 350,600 lies on it.
        phone.drag(200, 600, 500, 600);
        // This drag starts on the spot that steps to the next sketch and runs down into the
        // drawing area; row 800 - 472 = 328 of the saved drawing must stay transparent at x 728,
        // so a stroke that starts on a button draws nothing.
        phone.drag(728, 236, 728, 900);
        assertShows(screen(), 350, 600, TRACE);
        phone.back();
        Bitmap drawing = file("DRAWING0");
        // Row 600 - 472 = 128 of the saved drawing. A six-pixel stroke centred there reaches rows
        // 125 to 131 at most, so row 130 must be TRACE and row 133 transparent.
        assertEquals(TRACE, drawing.getPixel(350, 600 - TOP));
        assertEquals(TRACE, drawing.getPixel(350, 600 - TOP + 2));
        assertEquals(0, Color.alpha(drawing.getPixel(350, 600 - TOP + 5)));
        assertEquals(0, Color.alpha(drawing.getPixel(728, 800 - TOP)));
    }

    @Test
    public void arrowsStepThroughTheSketchesToTheFinishedOne() {
        open(true);
        // Model 0's first sketch, a small red disc; the last one is bigger.
        assertShows(screen(), 384, 250, 0xE53935);
        assertShows(screen(), 534, 250, CREAM);
        assertShows(screen(), 40, 236, CREAM);
        assertShows(screen(), 580, 15, LIT);
        // Four taps step through sketches 1 to 4. Before each tap applaud must not have sounded
        // and the TEAL at 760,180 must show; after it, 40,236 turns TEAL where it was CREAM on
        // sketch 0.
        for (int step = 1; step < 5; step++) {
            assertFalse(played(R.raw.applaud));
            assertShows(screen(), 760, 180, TEAL);
            phone.tap(728, 236);
            assertShows(screen(), 40, 236, TEAL);
        }
        // After the fourth step applaud has played, 534,250 shows the red that was only at 384,250
        // before, and GOLD appears at 652,180.
        assertTrue(played(R.raw.applaud));
        assertShows(screen(), 534, 250, 0xE53935);
        assertShows(screen(), 652, 180, GOLD);
        // The four marks at x 580, 625, 670 and 715 on row 15 are all UNLIT on the last sketch,
        // where the one at 580 was LIT on sketch 0.
        for (int i = 0; i < 4; i++) {
            assertShows(screen(), 580 + 45 * i, 15, UNLIT);
        }
        // 40,236 steps back one sketch: the gold goes, the mark at 580 + 45 * 3 = 715 is lit again
        // and the one at 670 stays unlit.
        phone.tap(40, 236);
        assertShows(screen(), 652, 180, CREAM);
        assertShows(screen(), 580 + 45 * 3, 15, LIT);
        assertShows(screen(), 580 + 45 * 2, 15, UNLIT);
    }

    @Test
    public void clearInTracingErasesAndDeletesTheDrawingAndColouring() {
        // This leaves DRAWING0, and the colouring stroke and the two backs after it leave
        // COLORING0 beside it.
        traceAndLeave();
        open(false);
        phone.drag(100, 700, 700, 700);
        phone.back();
        phone.back();
        open(true);
        assertShows(screen(), 600, 800, TRACE);
        // 60,560 in tracing clears the drawing: the traced line at 600,800 turns back to CREAM.
        phone.tap(60, 560);
        assertShows(screen(), 600, 800, CREAM);
        phone.back();
        // No file is left, so the clear removed DRAWING0 and COLORING0, and the back after it
        // saved nothing for the empty drawing.
        assertArrayEquals(new String[0], phone.activity.fileList());
    }

    @Test
    public void colouringTakesEachColourAndSize() throws IOException {
        traceAndLeave();
        open(false);
        // The expected colours are read from DrawingScreen's private static COLORS, so the check
        // follows the palette as it stands.
        int[] colors = ReflectionHelpers.getStaticField(DrawingScreen.class, "COLORS");
        for (int i = 0; i < 15; i++) {
            // Swatch i sits in a grid four across, 90 pixels apart from 85,115; for example, i = 5
            // is column 1, row 1, tapped at 175,205.
            phone.tap(85 + 90 * (i % 4), 115 + 90 * (i / 4));
            // The selected colour has its black ring; the one before no longer has it.
            assertShows(screen(), 85 + 90 * (i % 4), 76 + 90 * (i / 4), 0);
            if (i > 0) {
                assertShows(screen(), 85 + 90 * ((i - 1) % 4), 76 + 90 * ((i - 1) / 4), CREAM);
            }
            // Stroke i runs along row 500 + 30i from x 50 to 300, so the last one, i = 14, is on
            // row 920.
            phone.drag(50, 500 + 30 * i, 300, 500 + 30 * i);
        }
        // Taps swatch 13 at 175,385 (column 1, row 3); the width loop below counts Color.BLACK
        // pixels, so the strokes after this tap must be black.
        phone.tap(85 + 90, 115 + 270);
        int[] sizes = { 3, 9, 15, 21, 30, 45 };
        int[] tops = { 120, 170, 220, 270, 330, 400 };
        for (int j = 0; j < 6; j++) {
            // Size button j is tapped 31 pixels below its top, and its highlight is checked on the
            // same row at x 455.
            phone.tap(582, tops[j] + 31);
            assertShows(screen(), 455, tops[j] + 31, 0xFFF176);
            // From x 400 to 700 these strokes keep clear of the colour strokes at x 50 to 300,
            // whatever their width.
            phone.drag(400, 520 + 80 * j, 700, 520 + 80 * j);
        }
        phone.back();
        Bitmap coloring = file("COLORING0");
        for (int i = 0; i < 15; i++) {
            // Screen row 500 + 30i is bitmap row 28 + 30i; assertEquals compares the pixel to the
            // palette entry exactly, alpha included.
            assertEquals(colors[i], coloring.getPixel(200, 500 + 30 * i - TOP));
        }
        for (int j = 0; j < 6; j++) {
            int width = 0;
            // Counts black pixels in the 60 rows centred on stroke j at x 550; for j = 5 that is
            // screen rows 890 to 949, bitmap rows 418 to 477, inside the 552-row bitmap.
            for (int y = 520 + 80 * j - 30; y < 520 + 80 * j + 30; y++) {
                width += coloring.getPixel(550, y - TOP) == Color.BLACK ? 1 : 0;
            }
            // A delta of 1 allows for rounding at the stroke's edges, so a size of 45 passes with
            // 44 to 46 black rows.
            assertEquals(sizes[j], width, 1);
        }
    }

    @Test
    public void colouringShowsUnderTheDrawingAndClearKeepsTheDrawing() {
        traceAndLeave();
        open(false);
        phone.drag(100, 700, 700, 700);
        // Without a tap on the palette the stroke takes 0xFFF000. At 600,700, where it crosses the
        // traced line, the trace still shows on top.
        assertShows(screen(), 300, 700, 0xFFF000);
        assertShows(screen(), 600, 700, TRACE);
        // 510,60 clears the colouring: its stroke goes, the traced line stays, and DRAWING0 is
        // left in place.
        phone.tap(510, 60);
        assertShows(screen(), 300, 700, CREAM);
        assertShows(screen(), 600, 800, TRACE);
        assertArrayEquals(new String[] { "DRAWING0" }, phone.activity.fileList());
    }

    @Test
    public void exportPutsTheColouringWithTheDrawingOnWhiteIntoTheMediaStore() throws IOException {
        traceAndLeave();
        open(false);
        phone.drag(100, 700, 700, 700);
        // 650,60 exports; the app then starts an ACTION_VIEW activity on the new media row.
        phone.tap(650, 60);
        Intent view = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        // "media" is the authority under which Phone registers MediaStoreProvider, so the row is
        // one that provider handed out.
        assertEquals("media", uri.getAuthority());
        String path;
        // The provider answers only the _data column, the path of the file behind the row, which
        // the export wrote.
        try (Cursor c = phone.activity.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
        Bitmap export;
        try (InputStream in = new FileInputStream(path)) {
            export = BitmapFactory.decodeStream(in);
        }
        // 552 rows: the export covers the drawing area only, not the palette above it.
        assertEquals(1024 - TOP, export.getHeight());
        // 50,50 was never drawn on, so its white is the background the export adds under the
        // colouring.
        assertShows(export, 50, 50, 0xFFFFFF);
        assertShows(export, 300, 700 - TOP, 0xFFF000);
        assertShows(export, 600, 700 - TOP, TRACE);
    }

    @Test
    public void exportWithoutTheDrawingLeavesNoEmptyImageInTheMediaStore() {
        traceAndLeave();
        open(false);
        // With DRAWING0 gone while the colouring screen is open, the export has no drawing to put
        // in.
        phone.activity.deleteFile("DRAWING0");
        phone.tap(650, 60);
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
        // Row 1 is the first id the provider hands out; a row that was never inserted and one
        // inserted then deleted both give an empty cursor.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        try (Cursor c = phone.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
