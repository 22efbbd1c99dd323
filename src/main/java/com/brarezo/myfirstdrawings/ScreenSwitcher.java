package com.brarezo.myfirstdrawings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

/**
 * SurfaceView and main entry class for the game. Extends SurfaceView to provide a canvas
 * onto which we can draw. Also implements the SurfaceHolder.Callback interface which provides 3
 * methods for changes on the surface, to use to determine when the surface is ready and start
 * a drawing thread.
 */
public class ScreenSwitcher extends SurfaceView implements SurfaceHolder.Callback {

    /** A boolean to indicate if the more games button should be shown. */
    public static final boolean MORE_GAMES = true;
    /** Duration of transition animation in milliseconds. */
    public final static long TRANSITION_ANIM_DURATION = 1000;

    /** Actual width of the scaled surface canvas. */
    private int mWidth;
    /** Actual height of the scaled surface canvas. */
    private int mHeight;

    /** Thread that will handle the main game animation and draw calls. */
    private SurfaceThread mThread;

    /** An array of all the game's screen. */
    public Screen[] mScreens;
    /** The current active screen. */
    private int mCurrentScreen;
    /** An optional screen to switch on. */
    private int mTransitionToScreen = -1;

    /** The screen static content to display while animating. */
    private Bitmap mStaticScreen;
    /** Canvas associated to the static screen. */
    private Canvas mStaticScreenCanvas;

    /** Whether the ScreenSwitcher is animating transitions between screens. */
    private volatile boolean mIsAnimating;
    /** Start time of transition animation, used for computing animation progress. */
    private long mTransitionTime;
    /** Initialisation flag used for switch animation. */
    private boolean mInitialize = false;

    /** The transition image in left part of the screen */
    private Bitmap mTransitionImageLeft;
    /** The transition image in right part of the screen */
    private Bitmap mTransitionImageRight;

    /** Whether the screens and transition images have been set up for the current surface. */
    private boolean mHasBeenInitialized;

    /** Paint used to draw bitmaps on screen. */
    protected final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** The surface holder. */
    private final SurfaceHolder mHolder;

    /**
     * Constructor called from main thread.
     * @param context Context - the application's context
     * @param attrs AttributeSet - the app attributes
     */
    public ScreenSwitcher(Context context, AttributeSet attrs, int defStyle) throws Exception {
        super(context, attrs, 0);
        mHolder = getHolder();
        // Registering for surface callbacks drives everything else. The drawing thread is only
        // ever created in surfaceChanged, never here.
        mHolder.addCallback(this);
    }

    /**
     * Constructor called from main thread.
     * @param context Context - the application's context
     */
    public ScreenSwitcher(Context context) throws Exception {
        this(context, null, 0);
    }

    /**
     * Constructor called from main thread.
     * @param context Context - the application's context
     * @param attrs AttributeSet - the app attributes
     */
    public ScreenSwitcher(Context context, AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    /**
     * Get the drawing surface width.
     * @return The surface width.
     */
    public int getActualWidth() {
        return mWidth;
    }

    /**
     * Get the drawing surface height.
     * @return The surface height.
     */
    public int getActualHeight() {
        return mHeight;
    }

    /**
     * Do some initialisation work that can only be done after each screen has been allocated.
     */
    private void initScale() {
        // Runs on every new drawing thread but does its work once per surface, because
        // surfaceChanged clears the flag. mScreens must already be set, since this runs outside
        // the loop's error handling and a failure ends the thread.
        if (!mHasBeenInitialized) {
            // Retrieve the actual dimension of the surface. It may have been updated by the user.
            mWidth = Math.min(getWidth(), getHeight());
            // Width is always the shorter side and height the longer, whatever the orientation. An
            // 800x480 surface gives mWidth 480 and mHeight 800.
            mHeight = Math.max(getWidth(), getHeight());

            // The screen canvas is known now, let the screen update their instance of it.
            for (int i = 0; i < mScreens.length; i++) {
                mScreens[i].init();
            }
            // Load the first screen.
            mScreens[0].unload();
            // Screen 0 is unloaded before loading so it restarts from a fresh state on every new
            // surface.
            mScreens[0].load();

            // Scale transition images down so that they fit the height.
            if (mTransitionImageLeft != null) {
                // Images from an earlier surface are recycled before being decoded again for the
                // new size.
                mTransitionImageLeft.recycle();
            }
            mTransitionImageLeft = BitmapFactory.decodeResource(getResources(), R.drawable.transition_gauche);
            int width = mTransitionImageLeft.getWidth();
            int height = mTransitionImageLeft.getHeight();
            float scale = mHeight / (float) height;
            // This only shrinks. A 1200-pixel-tall image on an 800-pixel surface gets scale 0.667,
            // so a 600 width becomes 400. Shorter images are kept and enlarged at draw time.
            if (scale < 1) {
                Bitmap tmpTransitionImage = mTransitionImageLeft;
                mTransitionImageLeft = Bitmap.createScaledBitmap(mTransitionImageLeft, (int) (scale * width), mHeight, true);
                // createScaledBitmap may return the source itself when no resizing is needed, and
                // recycling it then would free the bitmap just kept.
                if (mTransitionImageLeft != tmpTransitionImage) {
                    tmpTransitionImage.recycle();
                }
            }
            mTransitionImageLeft.prepareToDraw();
            if (mTransitionImageRight != null) {
                mTransitionImageRight.recycle();
            }
            mTransitionImageRight = BitmapFactory.decodeResource(getResources(), R.drawable.transition_droite);
            width = mTransitionImageRight.getWidth();
            height = mTransitionImageRight.getHeight();
            scale = mHeight / (float) height;
            if (scale < 1) {
                Bitmap tmpTransitionImage = mTransitionImageRight;
                mTransitionImageRight = Bitmap.createScaledBitmap(mTransitionImageRight, (int) (scale * width), mHeight, true);
                if (mTransitionImageRight != tmpTransitionImage) {
                    tmpTransitionImage.recycle();
                }
            }
            mTransitionImageRight.prepareToDraw();
            // Set last, so touches stay ignored until the screens and images are ready.
            mHasBeenInitialized = true;
        }
    }

    /**
     * Get the current {@link Screen} instance.
     * @return The current screen.
     */
    public Screen getCurrentScreen() {
        return mScreens[mCurrentScreen];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forward the event to the current screen.
        if (!mIsAnimating && mHasBeenInitialized) {
            // Touches are dropped, returning false, during transitions and until the current
            // surface has been set up.
            return mScreens[mCurrentScreen].onTouchEvent(event);
        } else {
            return false;
        }
    }

    /**
     * Whether the ScreenSwitcher is currently animating a transition between screens.
     * @return true if animating, false otherwise.
     */
    public boolean isAnimating() {
        return mIsAnimating;
    }

    /**
     * Clean ressources that may not be reused.
     */
    public void release() {
        // Stops and joins the drawing thread first so it cannot draw with the bitmaps recycled
        // below. This needs a prior surfaceChanged, because mThread and both transition images are
        // used without null checks.
        surfaceDestroyed(null);
        for (int i = 0; i < mScreens.length; i++) {
            mScreens[i].unload();
        }
        mTransitionImageLeft.recycle();
        mTransitionImageRight.recycle();
        SoundManager.stopMusic();
        if (mStaticScreen != null) {
            mStaticScreen.recycle();
        }
    }

    /**
     * Fires when the surface size is changed, so restarts the draw loop which will update the
     * member variables with the actual size of the surface.
     * @param holder SurfaceHolder - the reference to the current surface holder
     * @param format int - tells what format the pixels will be in, unused
     * @param width int - the width of the current rendering area, from the user's device and may not
     * be the same as that specified in the XML layout
     * @param height int - the height of the current rendering area, from the user's device and may
     * not be the same as that specified in the XML layout
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(getClass().getName(), "surface changed " + format + ":" + width + ":" +
                height);
        // Simply start a new thread.
        if (mThread != null) {
            // The old thread must finish before a new one starts, so that two threads never lock
            // the same holder. Interrupts are ignored and the join is retried until it returns.
            mThread.setRunning(false);
            boolean retry = true;
            while (retry) {
                try {
                    mThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                }
            }
        }
        mThread = new SurfaceThread();
        mThread.setRunning(true);
        // Cleared so the new thread reruns initScale with the new dimensions.
        mHasBeenInitialized = false;
        // And start the game loop.
        mThread.start();
    }

    /**
     * Fires when the surface is created, so that we can start the intro music.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(getClass().getName(), "surface created");
        // Music starts only while the surface has not been set up.
        if (!mHasBeenInitialized) {
            SoundManager.playMusic(getContext(), R.raw.intro);
        }
    }

    /**
     * Fires when the surface is destroyed, so that we stop our drawing thread.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(getClass().getName(), "surface destroyed");
        // The loop checks the flag only between frames, so join waits for the frame in progress to
        // be posted.
        mThread.setRunning(false);
        boolean retry = true;
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }

    /**
     * Switch the screen currently displayed to another one.
     * @param screenIdx The index of the screen to display.
     */
    public void switchScreen(int screenIdx) {
        if (mStaticScreen != null) {
            mStaticScreen.recycle();
        }
        // Sized from mWidth and mHeight, so initScale must have run, because zero sizes make
        // createBitmap throw. RGB_565 has no alpha, so the capture is opaque.
        mStaticScreen = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        mStaticScreenCanvas = new Canvas(mStaticScreen);
        // This only arms the transition. Capture, unload and load happen on the drawing thread at
        // its next frame.
        mTransitionToScreen = screenIdx;
        mInitialize = true;
        mIsAnimating = true;
    }

    /**
     * The drawing thread
     */
    private class SurfaceThread extends Thread {
        /** Indicate whether the surface has been created & is ready to draw */
        private volatile boolean mRun = false;

        /**
         * Sets the flag to indicate if the thread can run - set from the surface changed /
         * destroyed events
         * @param run boolean - true if the thread can run
         */
        public void setRunning(boolean run) {
            // Read by the loop once per frame.
            mRun = run;
        }

        /**
         * Render the current state to the screen.
         */
        @Override
        public void run() {
            // Initialize screens.
            Canvas c = null;
            // Runs once per thread, before the first frame.
            initScale();
            while (mRun) {
                try {
                    c = mHolder.lockCanvas(null);
                    // lockCanvas returns null when the surface is not available, and that frame is
                    // skipped.
                    if (c != null) {
                        doDraw(c);
                    }
                } catch (Throwable t) {
                    // A failing frame is logged and the loop keeps going. The canvas is still
                    // posted in finally, since a locked canvas must be unlocked.
                    Log.e("screenswitch", "error in basic screen handling", t);
                } finally {
                    if (c != null) {
                        mHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        /**
         * Do the actual drawing operations on the given canvas.
         * @param canvas The canvas to draw onto.
         */
        private void doDraw(Canvas canvas) {
            if (mIsAnimating) {
                if (mInitialize) {
                    // just initialize the transition animation: capture the old screen into the
                    // static bitmap, unload it and fire a screen load() on defined screen to display.
                    mScreens[mCurrentScreen].doDraw(mStaticScreenCanvas);
                    // The outgoing screen is captured before it is unloaded, so phase one can show
                    // it while the new screen loads.
                    mScreens[mCurrentScreen].unload();
                    mScreens[mTransitionToScreen].load();
                    // The clock starts after load(), so load time does not eat into the animation.
                    mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
                    mInitialize = false;
                }
                // There are two phases of TRANSITION_ANIM_DURATION each. The panels slide in over
                // the old capture, then slide out over the new one.
                float animationTime = AnimationUtils.currentAnimationTimeMillis() - mTransitionTime;
                // draw animation step
                float offsetLeft;
                float offsetRight;
                // In phase one, offsetLeft goes from -1 to 0 and offsetRight from 0 to -1, so both
                // panels close in from the edges. At 250 ms they are -0.75 and -0.25.
                if (animationTime < TRANSITION_ANIM_DURATION) {
                    // first part
                    offsetLeft = (animationTime / TRANSITION_ANIM_DURATION) - 1.0f;
                    offsetRight = - animationTime / TRANSITION_ANIM_DURATION;
                    canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
                } else if (animationTime < 2 * TRANSITION_ANIM_DURATION || mTransitionToScreen != -1) {
                    // second part, or the late first frame after it, which still shows the new screen
                    offsetLeft = (TRANSITION_ANIM_DURATION - animationTime) / TRANSITION_ANIM_DURATION;
                    // Phase two mirrors phase one. At 1500 ms both offsets are -0.5, and at 2000
                    // ms they are back to -1 and 0.
                    offsetRight = (animationTime - TRANSITION_ANIM_DURATION) / TRANSITION_ANIM_DURATION - 1.0f;
                    // -1 marks the new screen as already captured, so it is drawn into the static
                    // bitmap only once, on the first frame of phase two.
                    if (mTransitionToScreen != -1) {
                        // second part, begining, draw the screen
                        mCurrentScreen = mTransitionToScreen;
                        // The time spent drawing the new screen is added to the start time so the
                        // panels do not jump forward.
                        long compensate = AnimationUtils.currentAnimationTimeMillis();
                        mScreens[mTransitionToScreen].doDraw(mStaticScreenCanvas);
                        mTransitionTime += AnimationUtils.currentAnimationTimeMillis() - compensate;
                        mTransitionToScreen = -1;
                    }
                    canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
                } else {
                    // end animation, draw the screen
                    // On the final frame the panels are fully off screen and the capture is then
                    // freed. Later frames take the plain draw path. The flag clears last, so a
                    // switch that a touch starts then keeps its new capture.
                    offsetLeft = -1;
                    offsetRight = 0;
                    canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
                    if (mStaticScreen != null) {
                        mStaticScreen.recycle();
                        mStaticScreen = null;
                    }
                    mIsAnimating = false;
                }
                // The scaling applies only to the panel images and is undone by restoreToCount.
                int sc = canvas.save();
                // Both panels use the right image's height. The canvas is enlarged only for images
                // shorter than the surface, because taller ones were already shrunk in initScale.
                float scale = (float) mHeight / mTransitionImageRight.getHeight();
                float right = mWidth;
                if (scale > 1) {
                    canvas.scale(scale, scale);
                    right /= scale;
                }
                // draw transition images at left and right of the screen.
                canvas.drawBitmap(mTransitionImageLeft, (int) (mTransitionImageLeft.getWidth() * offsetLeft), 0, mPaint);
                // At offset 0 the right panel starts at the screen's right edge, just off screen. At -1
                // its right edge meets the screen edge.
                canvas.drawBitmap(mTransitionImageRight, right + (int) (mTransitionImageRight.getWidth() * offsetRight), 0, mPaint);
                canvas.restoreToCount(sc);
            } else {
                // classical draw.
                mScreens[mCurrentScreen].doDraw(canvas);
            }
        }
    }

}
