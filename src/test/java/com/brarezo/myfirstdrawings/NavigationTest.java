/*
 * Walks the app's screen changes through stubs.Phone: intro to menu, menu to the model selection
 * in its Play and Continue modes, selection to drawing and back, leaving the app, and what is
 * released on destroy. Changes are animated. Phone.tap settles each animation, while pressStart
 * sends only the touch so that a test can step frames by hand and look mid-way or after late
 * frames. The current screen is read from ScreenSwitcher, and clicks from SoundManager's private
 * sound pool.
 */
package com.brarezo.myfirstdrawings;

import static com.brarezo.myfirstdrawings.Screens.assertShows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static final int SKY = 0x87CEEB, GALLERY = 0xC8F0C8, PLAY = 0x2255DD, CONTINUE = 0x8833AA, BACK = 0xFFE000,
            BUY = 0x7B1FA2, FRAME = 0x333333, RED = 0xE53935, BLUE = 0x1E88E5, GREEN = 0x43A047, ORANGE = 0xFB8C00, PURPLE = 0x8E24AA;

    private final Phone phone = new Phone().start();

    private Bitmap screen() {
        return phone.window.screen;
    }

    /**
     * Clears the record after reading it, so each call sees only the clicks since the previous
     * call.
     */
    private boolean clicked() {
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "m_pool");
        boolean played = shadowOf(pool).wasResourcePlayed(R.raw.button);
        shadowOf(pool).clearPlayed();
        return played;
    }

    /** Presses the start button at y without drawing a frame. */
    private void pressStart(int y) {
        long t = SystemClock.uptimeMillis();
        // Only the down event is sent, and neither the looper nor a frame runs, so the test owns
        // every frame of the transition that follows.
        phone.switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 384, y, 0));
    }

    /** Start, Play, a model, a stroke, and back to the menu: DRAWING<model> is saved. */
    private void saveDrawing(int model) {
        phone.tap(384, 879);
        phone.tap(234, 775);
        // Slots are four across, 192 apart from x 96, with rows 170 apart from y 285; model 5 is
        // at 288,455.
        phone.tap(96 + 192 * (model % 4), 285 + 170 * (model / 4));
        phone.drag(200, 600, 500, 800);
        // 70,32 is the on-screen back; the first tap leaves the drawing (saving it), the second
        // leaves the selection for the menu.
        phone.tap(70, 32);
        phone.tap(70, 32);
    }

    @Test
    public void startButtonLeadsToTheMenuWithAClick() {
        phone.tap(384, 879);
        assertTrue(phone.switcher.getCurrentScreen() instanceof MenuScreen);
        assertTrue(clicked());
        assertShows(screen(), 150, 720, PLAY);
        assertShows(screen(), 384, 950, 0xDD2222);
    }

    @Test
    public void playLeadsToTheSelectionInTracingMode() {
        phone.tap(384, 879);
        phone.tap(234, 775);
        assertTrue(phone.switcher.getCurrentScreen() instanceof SelectionScreen);
        assertShows(screen(), 20, 10, BACK);
        assertShows(screen(), 460, 140, PLAY);
        int[] models = { RED, BLUE, GREEN, ORANGE, PURPLE };
        for (int i = 0; i < 5; i++) {
            // Models 0 to 3 fill the first row and model 4 starts the second at 96,450.
            assertShows(screen(), 96 + 192 * (i % 4), 280 + 170 * (i / 4), models[i]);
        }
        assertShows(screen(), 200, 620, BUY);
    }

    @Test
    public void aTransitionWhoseFramesComeLateStillEndsOnTheNewScreen() {
        pressStart(879);
        // One frame starts the transition; then three seconds of clock pass with no frame drawn,
        // as if frames came late.
        phone.frame();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Then the menu's buttons slide in.
        phone.settle();
        phone.settle();
        assertTrue(phone.switcher.getCurrentScreen() instanceof MenuScreen);
        assertShows(screen(), 150, 720, PLAY);
    }

    @Test
    @Config(qualifiers = "w768dp-h1280dp")
    public void thePanelsMeetInTheMiddleOnATallerScreen() {
        // On the taller screen the start button is pressed at y 1084.
        pressStart(1084);
        // Half way through the panels' slide in, each covers 240 of its 480 pixels.
        for (int i = 0; i <= 5; i++) {
            phone.frame();
        }
        // Six frames of 100 ms have run. The left panel then reaches x 240 and the right starts at
        // 768 - 240 = 528, so 200 and 600 fall on the panels, and 250 and 520 fall on the sky
        // between them.
        assertShows(screen(), 200, 500, 0xFFA500);
        assertShows(screen(), 250, 500, SKY);
        assertShows(screen(), 520, 500, SKY);
        assertShows(screen(), 600, 500, 0xCC6600);
    }

    @Test
    public void continueIsHiddenAndDeadUntilADrawingIsSaved() {
        phone.tap(384, 879);
        clicked();
        // With no saved drawing, Continue's place shows only sky, and a tap there neither changes
        // screen nor clicks.
        assertShows(screen(), 534, 775, SKY);
        phone.tap(534, 775);
        assertTrue(phone.switcher.getCurrentScreen() instanceof MenuScreen);
        assertFalse(clicked());
    }

    @Test
    public void continueShowsTheSavedDrawingsOnlyAndLeadsToColouring() {
        saveDrawing(1);
        // Only DRAWING1: tracing saves no colouring file.
        assertArrayEquals(new String[] { "DRAWING1" }, phone.activity.fileList());
        assertTrue(phone.switcher.getCurrentScreen() instanceof MenuScreen);
        assertShows(screen(), 534, 720, CONTINUE);
        phone.tap(534, 775);
        assertTrue(phone.switcher.getCurrentScreen() instanceof SelectionScreen);
        assertShows(screen(), 460, 140, CONTINUE);
        // Model 1 in its frame; model 0 is not shown, and a touch there does nothing.
        assertShows(screen(), 203 + 2, 200 + 2, FRAME);
        assertShows(screen(), 96, 285, GALLERY);
        // A tap where model 0 would be, with no DRAWING0 saved, leaves the selection up.
        phone.tap(96, 285);
        assertTrue(phone.switcher.getCurrentScreen() instanceof SelectionScreen);
        phone.tap(288, 285);
        assertTrue(phone.switcher.getCurrentScreen() instanceof DrawingScreen);
        // The colouring palette over the saved drawing's stroke (tracing colour).
        assertShows(screen(), 85, 115, 0xFFF000);
        assertShows(screen(), 350, 700, 0x55C7C8);
    }

    @Test
    public void anUnreadableSavedDrawingLeavesItsFrameEmpty() throws IOException {
        // A zero-byte DRAWING0 still makes Continue lead to the selection, and model 0's frame is
        // drawn at 11,202.
        phone.activity.openFileOutput("DRAWING0", 0).close();
        phone.tap(384, 879);
        phone.tap(534, 775);
        assertTrue(phone.switcher.getCurrentScreen() instanceof SelectionScreen);
        assertShows(screen(), 460, 140, CONTINUE);
        assertShows(screen(), 11, 202, FRAME);
    }

    @Test
    public void backFromTheDrawingSavesUnlessEmptyAndKeepsTheMode() {
        phone.tap(384, 879);
        phone.tap(234, 775);
        phone.tap(96, 285);
        assertTrue(phone.switcher.getCurrentScreen() instanceof DrawingScreen);
        // Back with nothing drawn saves no file and returns to the selection.
        phone.back();
        assertTrue(phone.switcher.getCurrentScreen() instanceof SelectionScreen);
        assertEquals(0, phone.activity.fileList().length);
        // PLAY at 460,140 shows that the selection kept its tracing mode.
        assertShows(screen(), 460, 140, PLAY);
        phone.tap(96, 285);
        phone.drag(200, 600, 500, 800);
        phone.back();
        assertArrayEquals(new String[] { "DRAWING0" }, phone.activity.fileList());
        // From the selection 70,32 goes to the menu, and Continue then leads to model 0 for
        // colouring.
        phone.tap(70, 32);
        phone.tap(534, 775);
        phone.tap(96, 285);
        phone.drag(100, 900, 700, 900);
        // The on-screen back from colouring saves COLORING0 and returns to a selection in Continue
        // mode.
        phone.tap(70, 32);
        assertTrue(phone.switcher.getCurrentScreen() instanceof SelectionScreen);
        assertShows(screen(), 460, 140, CONTINUE);
        assertTrue(phone.activity.getFileStreamPath("COLORING0").exists());
    }

    @Test
    public void backFromTheSelectionLeadsToTheMenuCheckedAgain() {
        phone.tap(384, 879);
        phone.tap(234, 775);
        phone.back();
        assertTrue(phone.switcher.getCurrentScreen() instanceof MenuScreen);
        // The back key from the selection also clicks; Continue appearing after saveDrawing shows
        // the menu looks at the saved files again.
        assertTrue(clicked());
        saveDrawing(0);
        assertShows(screen(), 534, 720, CONTINUE);
    }

    @Test
    public void backKeyOnTheIntroOrTheMenuLeavesTheApp() {
        phone.back();
        assertTrue(phone.activity.isFinishing());
        // A second Phone is needed, as the first activity has already finished.
        Phone menu = new Phone().start();
        menu.tap(384, 879);
        menu.back();
        assertTrue(menu.activity.isFinishing());
    }

    @Test
    public void keysAreIgnoredDuringATransition() {
        pressStart(879);
        clicked();
        assertTrue(phone.switcher.isAnimating());
        // While the switcher animates, the key down is refused and the key up does nothing: the
        // app stays, no click plays, and the transition still ends on the menu.
        assertFalse(phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(phone.activity.isFinishing());
        assertFalse(clicked());
        phone.settle();
        assertTrue(phone.switcher.getCurrentScreen() instanceof MenuScreen);
    }

    @Test
    public void destroyStopsTheThreadAndReleasesScreensAndMusic() {
        phone.tap(384, 879);
        // The thread is taken before leave, which pauses, destroys the surface, stops and destroys
        // the activity; it must have ended by the time leave returns.
        Thread thread = ReflectionHelpers.getField(phone.switcher, "mThread");
        phone.leave();
        assertFalse(thread.isAlive());
        assertNull(ReflectionHelpers.getStaticField(SoundManager.class, "mCurMusic"));
        // The transition bitmap is recycled and the screen at index 1 has dropped its mBackground.
        assertTrue(((Bitmap) ReflectionHelpers.getField(phone.switcher, "mTransitionImageRight")).isRecycled());
        assertNull(ReflectionHelpers.getField(phone.switcher.mScreens[1], "mBackground"));
    }
}
