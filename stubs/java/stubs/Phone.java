/*
 * The start, and the stand-in for the phone that runs the app: it launches MyFirstDrawings as
 * Android does (create, start, resume, then the window's surface, see WindowSurface), draws the
 * frames while the clock moves on, passes on the user's taps, strokes and back key, and lets the
 * activity go (pause, the surface destroyed, stop, destroy) when it finishes or the run ends.
 *
 * Run: mvn test -Dtest=Phone -Dinput="tap 384 879; drag 100 600 400 800; back"
 * After each step, what the screen shows is saved as target/screens/NN.png.
 */
package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brarezo.myfirstdrawings.MyFirstDrawings;
import com.brarezo.myfirstdrawings.R;
import com.brarezo.myfirstdrawings.ScreenSwitcher;
import com.brarezo.myfirstdrawings.SoundManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Time between two frames. */
    private static final long FRAME_MS = 100;

    public ActivityController<MyFirstDrawings> controller;
    public MyFirstDrawings activity;
    public ScreenSwitcher switcher;
    public WindowSurface.Holder window;
    private boolean mGone;

    /** Runs the app with the input of the property "input", saving the screen after each step. */
    @Test
    public void run() throws IOException {
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        start();
        snap(0);
        int n = 0;
        for (String step : System.getProperty("input", "").split("[;,]")) {
            String[] w = step.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            if (w[0].equals("tap") && w.length == 3) {
                tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("drag") && w.length == 5) {
                drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            } else if (w[0].equals("back") && w.length == 1) {
                back();
            } else {
                throw new IllegalArgumentException("input: tap X Y | drag X1 Y1 X2 Y2 | back, not " + step);
            }
            snap(++n);
        }
        leave();
    }

    /** Launches the app in a new process, with the media store and media decoder Android has. */
    public Phone start() {
        // A new process: the sound manager's static state starts anew.
        ReflectionHelpers.setStaticField(SoundManager.class, "m_init", false);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.brarezo.myfirstdrawings/" + R.raw.intro),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        controller = Robolectric.buildActivity(MyFirstDrawings.class).setup();
        activity = controller.get();
        switcher = activity.findViewById(R.id.switcher);
        window = ((WindowSurface) Shadow.extract(switcher)).holder;
        window.create(switcher.getWidth(), switcher.getHeight());
        settle();
        return this;
    }

    /** Moves the clock on by one frame and has the app draw it; false when nothing drew it. */
    public boolean frame() {
        // The clock moves only here, 100 ms at a time when the run asks for a frame, unlike a
        // phone, where time and the display's frames run on by themselves.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        return window.frame();
    }

    /** Draws frames until a transition has finished, then for one second more. */
    public void settle() {
        while (switcher.isAnimating() && frame()) {
        }
        for (int i = 0; i < 10 && frame(); i++) {
        }
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        after();
    }

    public void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Ten evenly spaced moves stand for the finger's path, where a phone reports moves at its
        // own rate with many more points.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        after();
    }

    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        after();
    }

    private void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Each event gets the current time as both down time and event time, with a single
        // pointer; on a phone every event of a gesture keeps the down time of its first touch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        switcher.dispatchTouchEvent(e);
        e.recycle();
    }

    private void after() {
        shadowOf(getMainLooper()).idle();
        if (activity.isFinishing()) {
            System.out.println("the app finished");
            leave();
        } else {
            settle();
        }
    }

    /** The activity goes: paused, its window's surface destroyed, stopped and destroyed. */
    public void leave() {
        if (!mGone) {
            mGone = true;
            controller.pause();
            window.destroy();
            controller.stop().destroy();
        }
    }

    /** Saves what the screen shows as target/screens/NN.png. */
    public void snap(int n) throws IOException {
        File file = new File(String.format("target/screens/%02d.png", n));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            window.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
