/*
 * Shows the main menu: a background, two side-by-side buttons that drop in from above, a more
 * games button that rises from the bottom, and a separator mask drawn over them. All bounds are in
 * screen pixels, and load prescales the bitmaps to them, so drawing and touch need no extra
 * scaling. init must run before load. checkModelAvailability runs again each time the menu is
 * shown, to restart the slide-ins and decide whether the second button appears. A press reports -1
 * for more games or the button's array index.
 */
package com.brarezo.myfirstdrawings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class MenuScreen extends ScreenAbstract {
	private Bitmap mBackground;
	private Bitmap mSepMask;
	private Bitmap mMore;
	private Bitmap mItems[];
	private Rect mSepMaskBounds;
	private Rect mMoreBounds;
	private Rect mItemsBounds[];
	private Animation mAnim1, mAnim2;
	private Transformation mAnimtrans = new Transformation();
	/**
	 * One flag per entry of mItemsBounds; only flagged buttons are drawn and accept touches.
	 */
	private boolean mAvailable[];
	private float mScale;

	public MenuScreen(ScreenSwitcher parent) {
		super(parent);
	}

	public void init() {
		int cvWidth = mParent.getActualWidth();
		int cvHeight = mParent.getActualHeight();
		Resources res = mParent.getResources();

		// prépare le fond d'écran
		float scaleX = cvWidth / 768.0F;
		float scaleY = cvHeight / 1024.0F;
		mScale = Math.min(scaleX, scaleY);

		// obtient les dimensions du masque de séparation
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, R.drawable.masque_menu, opt);
		// The mask spans the full canvas width and is stretched vertically by scaleY alone, not by
		// the uniform mScale. Its top sits at design row 442.
		mSepMaskBounds = new Rect(0, 0, cvWidth, Math.round(opt.outHeight * scaleY));
		mSepMaskBounds.offset(0, Math.round(442 * scaleY));

		// obtient les dimensions des boutons
		BitmapFactory.decodeResource(res, R.drawable.bouton_menu_01, opt);
		mItemsBounds = new Rect[2];
		for (int i = 0; i < mItemsBounds.length; ++i)
			mItemsBounds[i] = new Rect(0, 0, Math.round(opt.outWidth * mScale), Math.round(opt.outHeight * mScale));
		int itemY = Math.round(700 * scaleY);
		// Button 0 ends at the horizontal centre and button 1 starts there. On an 800 px canvas
		// with 300 px buttons, they span 100-400 and 400-700.
		mItemsBounds[0].offset(cvWidth / 2 - mItemsBounds[0].right, itemY);
		mItemsBounds[1].offset(cvWidth / 2, itemY);

		mAvailable = new boolean[mItemsBounds.length];
		// le bouton 'play' est toujours disponible
		mAvailable[0] = true;

		// Obtient les dimensions du bouton ""Autres jeux"
		BitmapFactory.decodeResource(res, R.drawable.moregames, opt);
		mMoreBounds = new Rect(0, 0, Math.round(mScale * opt.outWidth), Math.round(mScale * opt.outHeight));
		mMoreBounds.offset((cvWidth - mMoreBounds.right) / 2, cvHeight - mMoreBounds.bottom);

		checkModelAvailability();
	}

	public void load() {
		Resources res = mParent.getResources();
		// charge le fond d'écran "normal"
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.intro, opt);
		mBackground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mBackground);
		canvas.drawBitmap(bmp, null, new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight()), mParent.mPaint);
		bmp.recycle();
		// charge l'image "lite" en haut à droite
		bmp = BitmapFactory.decodeResource(res, R.drawable.coin_lite);
		canvas.drawBitmap(bmp, null, new Rect(mBackground.getWidth() - Math.round(bmp.getWidth() * mScale), 0, mBackground.getWidth(), Math.round(bmp.getHeight()
				* mScale)), mParent.mPaint);
		bmp.recycle();

		// charge les autres images
		mItems = new Bitmap[] { BitmapFactory.decodeResource(res, R.drawable.bouton_menu_01), BitmapFactory.decodeResource(res, R.drawable.bouton_menu_02) };
		for (int i = 0; i < mItems.length; ++i) {
			bmp = mItems[i];
			mItems[i] = Bitmap.createScaledBitmap(bmp, mItemsBounds[i].width(), mItemsBounds[i].height(), true);
			// createScaledBitmap can return the source itself when no resize is needed. The source
			// is therefore recycled only when a new bitmap was made.
			if (mItems[i] != bmp)
				bmp.recycle();
		}
		bmp = BitmapFactory.decodeResource(res, R.drawable.masque_menu, opt);
		mSepMask = Bitmap.createScaledBitmap(bmp, mSepMaskBounds.width(), mSepMaskBounds.height(), true);
		if (mSepMask != bmp)
			bmp.recycle();
		bmp = BitmapFactory.decodeResource(res, R.drawable.moregames);
		mMore = Bitmap.createScaledBitmap(bmp, mMoreBounds.width(), mMoreBounds.height(), true);
		if (mMore != bmp)
			bmp.recycle();
	}

	/**
	 * Replaces both animations with fresh ones, so each call replays the slide-ins. After a 1000
	 * ms delay, the buttons move down over 800 ms from one button height above, and the more games
	 * button moves up from its own height below. mAvailable[1] is set only if a file in the app's
	 * private file list starts with DrawingScreen.DRAWING_FILENAME.
	 */
	public void checkModelAvailability() {
		// prépare l'animation
		mAnim1 = new TranslateAnimation(0, 0, -mItemsBounds[0].height(), 0);
		mAnim1.setDuration(800L);
		mAnim1.setStartOffset(1000L);
		mAnim1.initialize(0, 0, 0, 0);
		// prépare la deuxième animation
		mAnim2 = new TranslateAnimation(0, 0, mMoreBounds.height(), 0);
		mAnim2.setDuration(800L);
		mAnim2.setStartOffset(1000L);
		mAnim2.initialize(0, 0, 0, 0);
		// détermine si le bouton 'continuer' doit être présent à l'écran ou
		// non
		mAvailable[1] = false;
		String[] files = mParent.getContext().fileList();
		if (files != null) {
			for (int i = 0; i < files.length; ++i) {
				if (files[i].startsWith(DrawingScreen.DRAWING_FILENAME)) {
					mAvailable[1] = true;
					break;
				}
			}
		}
	}

	public void doDraw(Canvas canvas) {
		canvas.drawBitmap(mBackground, 0, 0, null);
		int sc = canvas.save();
		// Each group gets its own save and restore, so the first matrix does not carry over to the
		// more games button. Both share mAnimtrans, which is refilled before each use.
		if (mAnim1 != null && !mAnim1.hasEnded()) {
			mAnim1.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimtrans);
			canvas.concat(mAnimtrans.getMatrix());
		}
		for (int i = 0; i < mItemsBounds.length; ++i)
			if (mAvailable[i])
				canvas.drawBitmap(mItems[i], null, mItemsBounds[i], null);
		canvas.restoreToCount(sc);
		sc = canvas.save();
		if (mAnim2 != null && !mAnim2.hasEnded()) {
			mAnim2.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimtrans);
			canvas.concat(mAnimtrans.getMatrix());
		}
		canvas.drawBitmap(mMore, null, mMoreBounds, mParent.mPaint);
		canvas.restoreToCount(sc);
		// Drawn last and outside both translations, so it stays fixed over any button passing
		// beneath it.
		canvas.drawBitmap(mSepMask, null, mSepMaskBounds, null);
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Checked before the model buttons. A hit returns true; any other press or action
			// returns false.
			if (mMoreBounds.contains(x, y)) {
				if (mListener != null)
					mListener.onButtonPressed(-1);
				break;
			}
			for (int i = 0; i < mItemsBounds.length; ++i) {
				if (mAvailable[i] && mItemsBounds[i].contains(x, y)) {
					if (mListener != null)
						mListener.onButtonPressed(i);
					return handled;
				}
			}
			handled = false;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	public void unload() {
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
		if (mSepMask != null) {
			mSepMask.recycle();
			mSepMask = null;
		}
		if (mItems != null) {
			for (int i = 0; i < mItems.length; ++i)
				mItems[i].recycle();
			mItems = null;
		}
		if (mMore != null) {
			mMore.recycle();
			mMore = null;
		}
	}
}
