/*
 * Draws the title screen: a prescaled background, then a start button that slides up from the
 * bottom edge and, once in place, fades in and out repeatedly. A touch on the button reports index
 * 0 to the listener. init must run before load, because load reads mScale, and both must run
 * before doDraw. The button lives in a 768x1024 design space widened to the screen's shape, and
 * drawing and touch both map through mScale. unload recycles the bitmaps, so load has to run again
 * before the next draw.
 */
package com.brarezo.myfirstdrawings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class IntroScreen extends ScreenAbstract {
	private static final long INTRO_ANIM_DURATION = 800L;
	private Bitmap mBackground;
	private Bitmap mStart;
	private Rect mStartBounds;
	private Animation mAnim;
	private Transformation mAnimtrans = new Transformation();
	private float mScale;
	private final Paint mTransPaint;
	private long m_initAnimTime;

	public IntroScreen(ScreenSwitcher parent) {
		super(parent);
		mTransPaint = new Paint(parent.mPaint);
	}

	public void init() {
		int cvWidth = mParent.getActualWidth();
		int cvHeight = mParent.getActualHeight();
		Resources res = mParent.getResources();

		// prépare le fond d'écran
		mScale = Math.min(cvWidth / 768.0F, cvHeight / 1024.0F);
		int deltaX = Math.round(cvWidth / mScale - 768.0F) / 2;
		int deltaY = Math.round(cvHeight / mScale - 1024.0F) / 2;
		int width = 768 + 2 * deltaX;
		int height = 1024 + 2 * deltaY;

		// obtient les dimensions du bouton
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, R.drawable.bouton_start, opt);
		mStartBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		// Centres the button horizontally and puts its top at four fifths of the design height. In
		// the example, top = 4 * 1228 / 5 = 982, in design units rather than pixels.
		mStartBounds.offset((width - opt.outWidth) / 2, 4 * height / 5);

		// prépare l'animation
		mAnim = new TranslateAnimation(0, 0, height - mStartBounds.top, 0);
		mAnim.setDuration(INTRO_ANIM_DURATION);
		mAnim.initialize(0, 0, 0, 0);
	}

	public void load() {
		Resources res = mParent.getResources();

		// charge le fond d'écran "normal"
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.intro);
		mBackground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mBackground);
		canvas.drawBitmap(bmp, null, new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight()), mParent.mPaint);
		bmp.recycle();

		// charge l'image "lite" en haut à droite
		bmp = BitmapFactory.decodeResource(res, R.drawable.coin_lite);
		canvas.drawBitmap(bmp, null, new Rect(mBackground.getWidth() - Math.round(bmp.getWidth() * mScale), 0, mBackground.getWidth(), Math.round(bmp.getHeight() * mScale)),
				mParent.mPaint);
		bmp.recycle();

		// charge les autres images
		mStart = BitmapFactory.decodeResource(res, R.drawable.bouton_start);
		m_initAnimTime = AnimationUtils.currentAnimationTimeMillis();
	}

	public void doDraw(Canvas canvas) {
		canvas.drawBitmap(mBackground, 0, 0, mParent.mPaint);
		int sc = canvas.save();
		canvas.scale(mScale, mScale);
		if (mAnim != null && !mAnim.hasEnded()) {
			mAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimtrans);
			canvas.concat(mAnimtrans.getMatrix());
		} else {
			// réalise la transition par défaut, qui consiste à faire clignoter le bouton des qu'il est affiché
			final long TRANSITION_DURATION = 2 * INTRO_ANIM_DURATION;
			// Uses a 1600 ms cycle counted from load. Alpha rises from 0 to 255 over the first 800
			// ms and falls back over the next 800 ms; at 1200 ms into the cycle it is (1 -
			// 400/800) * 255 = 127.
			long animTime = (AnimationUtils.currentAnimationTimeMillis() - m_initAnimTime) % TRANSITION_DURATION;
			if (animTime > INTRO_ANIM_DURATION) {
				animTime -= INTRO_ANIM_DURATION;
				mTransPaint.setAlpha((int)((1 - animTime / (float)INTRO_ANIM_DURATION) * 255));
			} else
				mTransPaint.setAlpha((int)((animTime / (float)INTRO_ANIM_DURATION) * 255));
		}
		canvas.drawBitmap(mStart, null, mStartBounds, mTransPaint);
		canvas.restoreToCount(sc);
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// Touch points are divided by mScale to undo the canvas.scale in doDraw, so they can be
		// tested against mStartBounds in design units. Only ACTION_DOWN inside the button counts.
		int x = Math.round(event.getX() / mScale);
		int y = Math.round(event.getY() / mScale);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mStartBounds.contains(x, y)) {
				if (mListener != null)
					mListener.onButtonPressed(0);
				handled = true;
			}
			break;
		}
		return handled;
	}

	public void unload() {
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
		if (mStart != null) {
			mStart.recycle();
			mStart = null;
		}
	}

}
