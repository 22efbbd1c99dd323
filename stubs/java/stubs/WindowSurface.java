/*
 * Stand-in for Android's part of a SurfaceView: the window's surface. Robolectric's own holder
 * never calls the surface callbacks and its lockCanvas always returns null; this shadow's holder
 * plays what Android does (surfaceCreated, surfaceChanged with the view's size, a canvas over a
 * bitmap for each frame the run asks for, surfaceDestroyed when the window goes).
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class WindowSurface extends ShadowSurfaceView {

    /** The holder handed to the view. */
    public final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** A surface whose frames are drawn into a bitmap, one frame each time the run asks. */
    public static class Holder implements SurfaceHolder {
        private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
        private final Semaphore mAsked = new Semaphore(0);
        private final Semaphore mPosted = new Semaphore(0);
        /** What the screen shows: the last frame posted. */
        public Bitmap screen;

        /** The window shows the view: its surface is created with the view's size. */
        public void create(int width, int height) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback c : mCallbacks) {
                c.surfaceCreated(this);
            }
            for (Callback c : mCallbacks) {
                c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        /** The window goes: its surface is destroyed. */
        public void destroy() {
            for (Callback c : mCallbacks) {
                c.surfaceDestroyed(this);
            }
        }

        /** Lets the drawing thread draw one frame; false when no thread drew it. */
        public boolean frame() {
            mAsked.release();
            try {
                if (mPosted.tryAcquire(10, TimeUnit.SECONDS)) {
                    return true;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mAsked.tryAcquire();
            return false;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Unlike Android, where lockCanvas gives a canvas whenever the surface is valid, this
            // gives one only for a frame the run asked for, else null; every canvas draws on the
            // same bitmap, so a frame starts from the last frame's pixels.
            try {
                // A short wait when no frame is asked for, so that the loop does not spin.
                return mAsked.tryAcquire(20, TimeUnit.MILLISECONDS) ? new Canvas(screen) : null;
            } catch (InterruptedException e) {
                return null;
            }
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mPosted.release();
        }

        @Override
        public void addCallback(Callback callback) {
            mCallbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, screen.getWidth(), screen.getHeight());
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        /**
         * The type, size, format and keep-screen-on calls are ignored here, and getSurface gives
         * null, where Android's holder applies these settings and returns the view's Surface.
         */
        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
