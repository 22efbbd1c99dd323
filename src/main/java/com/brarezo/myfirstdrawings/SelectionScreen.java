/*
 * Shows a gallery of drawing slots laid out in a fixed 768 by 1024 design space that is scaled to
 * fit the screen. init computes every bound in design units, and load allocates a full-screen
 * background bitmap. redraw rebuilds that background only from doDraw after setDrawingMode has
 * flagged it, so setDrawingMode must run at least once before anything but a blank background
 * appears. In drawing mode every item is shown and can be pressed; otherwise only slots with a
 * saved drawing file are painted and can be pressed. Touches are mapped back into design units and
 * reported to the listener as back, unlock or an item index.
 */
package com.brarezo.myfirstdrawings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SelectionScreen extends ScreenAbstract 
{

	/**
	 * Passed to onButtonPressed for the full-version button; being negative it cannot clash with
	 * an item index, which is 0 or more.
	 */
	public static final int UNLOCK_ID = -2;
	
	private Canvas mBackgroundCanvas;
	private Bitmap mBackground;
	private Bitmap mBack;
	
	private Rect[] mItemsBounds;
	private Rect[] mSubItemsBounds;
	/**
	 * Filled only by a redraw outside drawing mode; onTouchEvent then lets a slot be pressed only
	 * when its drawing file existed.
	 */
	private boolean[] mIsAvailable;
	private Rect mBackBounds;
	private Rect mFullBounds;
	private Rect mModeBounds;
	
	private boolean mDrawingMode;
	private boolean mRedrawNeeded;
	
	private float mScale;
	
	public SelectionScreen(ScreenSwitcher parent)
	{
		super(parent);
	}

	@Override
	public void init() 
	{
		int cvWidth = mParent.getActualWidth();
		int cvHeight = mParent.getActualHeight();
		// Compute canvas scale
		mScale = Math.min(cvWidth / 768.0f, cvHeight / 1024.0f);
		// The design space is widened on the longer axis so it fills the screen at mScale; e.g.
		// 800 by 1280 gives mScale about 1.0417, deltaX = 0 and deltaY = round(204.8) / 2 = 102,
		// so the space becomes 768 by 1228.
		int deltaX = Math.round(cvWidth / mScale - 768.0f) / 2;
		int deltaY = Math.round(cvHeight / mScale - 1024.0f) / 2;
		int width = 768 + 2 * deltaX;
		int height = 1024 + 2 * deltaY;
		// Load only one image just to get the size
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// allocated; the same options object is reused, so each decode overwrites the previous
		// size.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_retour, opt);
		// Compute locations
		mBackBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		mBackBounds.offset(10 + deltaX, 0);
		BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_menu_01, opt);
		mModeBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		// Right-aligned 20 units from the right edge; right still equals the image width before
		// the offset.
		mModeBounds.offset(width - 20 - mModeBounds.right, 0);
		BitmapFactory.decodeResource(mParent.getResources(), R.drawable.buy_fullversion, opt);
		mFullBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		// Centred horizontally, and centred vertically on two thirds of the height.
		mFullBounds.offset((width - mFullBounds.right) / 2, 2 * height / 3 - mFullBounds.bottom / 2);
		
		mItemsBounds = new Rect[Constants.ITEMS.length];
		mSubItemsBounds = new Rect[mItemsBounds.length];
		// Every slot takes the size of the first item image.
		BitmapFactory.decodeResource(mParent.getResources(), Constants.ITEMS[0], opt);
		int itemSpace = width / 4;
		int itemShift = (itemSpace - opt.outWidth) / 2;
		for (int i = 0; i < mItemsBounds.length; ++i)
		{
			mItemsBounds[i] = new Rect(0, 0, opt.outWidth, opt.outHeight);
			// Four columns each width / 4 wide, with the image centred in its column; rows are
			// stacked by image height from y = 200 + deltaY, so e.g. i = 5 sits in column 1 of row
			// 1.
			mItemsBounds[i].offset(i % 4 * itemSpace + itemShift, 
								   200 + deltaY + (i / 4) * mItemsBounds[i].bottom);
			// Inset 8 units on every side so saved pictures sit inside the frame images.
			mSubItemsBounds[i] = new Rect(mItemsBounds[i].left + 8, mItemsBounds[i].top + 8, 
					mItemsBounds[i].right - 8, mItemsBounds[i].bottom - 8);
		}
		mIsAvailable = new boolean[Constants.ITEMS.length];
	}

	@Override
	public void load() 
	{
		// Sized in real pixels, not design units; RGB_565 carries no alpha.
		mBackground = Bitmap.createBitmap(mParent.getActualWidth(), 
				mParent.getActualHeight(), 
				Bitmap.Config.RGB_565);
		mBackgroundCanvas = new Canvas(mBackground);
		// Only the back button stays decoded between redraws; every other image is decoded and
		// recycled inside redraw.
		mBack = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_retour);
	}

	public void setDrawingMode(boolean mode)
	{
		mDrawingMode = mode;
		mRedrawNeeded = true;
	}
	
	private void redraw()
	{
		// Restart with background
		Resources res = mParent.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.fond_page_gallerie);
		// Drawn before the scale is applied, so the background image is stretched over the whole
		// screen in pixels.
		mBackgroundCanvas.drawBitmap(bmp, null, new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight()), mParent.mPaint);
		bmp.recycle();
		
		// Then all normal items
		int sc = mBackgroundCanvas.save();
		mBackgroundCanvas.scale(mScale, mScale);
		bmp = BitmapFactory.decodeResource(res, R.drawable.buy_fullversion);
		mBackgroundCanvas.drawBitmap(bmp, null, mFullBounds, mParent.mPaint);
		bmp.recycle();
		mBackgroundCanvas.drawBitmap(mBack, null, mBackBounds, mParent.mPaint);
		if (mDrawingMode)
		{
			bmp = BitmapFactory.decodeResource(res, R.drawable.bouton_menu_01);
			mBackgroundCanvas.drawBitmap(bmp, null, mModeBounds, mParent.mPaint);
			bmp.recycle();
			for (int i = 0; i < Constants.ITEMS.length; ++i)
			{
				bmp = BitmapFactory.decodeResource(res, Constants.ITEMS[i]);
				mBackgroundCanvas.drawBitmap(bmp, null, mItemsBounds[i], mParent.mPaint);
				bmp.recycle();
			}
		}
		else
		{
			// Draw boutons
			bmp = BitmapFactory.decodeResource(res, R.drawable.bouton_menu_02);
			mBackgroundCanvas.drawBitmap(bmp, null, mModeBounds, mParent.mPaint);
			bmp.recycle();
			// And empty frames
			Bitmap frame1 = BitmapFactory.decodeResource(res, R.drawable.vignette_vide);
			Bitmap frame2 = BitmapFactory.decodeResource(res, R.drawable.vignette_vide_2);
			for (int i = 0; i < Constants.ITEMS.length; ++i)
			{
				try 
				{
					// Cleared first so a missing drawing file leaves the slot unselectable.
					mIsAvailable[i] = false;
					// Only checks that the drawing exists
					mParent.getContext().openFileInput(DrawingScreen.DRAWING_FILENAME + i).close();
					
					mIsAvailable[i] = true;
					// Draw first frame, then coloring, then drawing, and at last second frame
					mBackgroundCanvas.drawBitmap(frame1, null, mItemsBounds[i], mParent.mPaint);
					FileInputStream in;
					try
					{
						in = mParent.getContext().openFileInput(DrawingScreen.COLORING_FILENAME + i);
						bmp = BitmapFactory.decodeStream(in);
						// An unreadable file decodes to null and leaves its frame empty.
						if (bmp != null)
						{
							mBackgroundCanvas.drawBitmap(bmp, null, mSubItemsBounds[i], mParent.mPaint);
							bmp.recycle();
						}
						in.close();
					}
					catch (FileNotFoundException e) { /* there might not bet any coloring*/ }
					catch (IOException e)
					{
						e.printStackTrace();
					}
					in = mParent.getContext().openFileInput(DrawingScreen.DRAWING_FILENAME + i);
					bmp = BitmapFactory.decodeStream(in);
					if (bmp != null)
					{
						mBackgroundCanvas.drawBitmap(bmp, null, mSubItemsBounds[i], mParent.mPaint);
						bmp.recycle();
					}
					in.close();
					mBackgroundCanvas.drawBitmap(frame2, null, mItemsBounds[i], mParent.mPaint);
				} 
				catch (FileNotFoundException e) { /* no drawing in file, leave space empty */ } 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			frame1.recycle();
			frame2.recycle();
		}
		mBackgroundCanvas.restoreToCount(sc);
	}
	
	@Override
	public void doDraw(Canvas c)
	{
		// The background is rebuilt from the draw function, only when needed.
		if (mRedrawNeeded)
		{
			redraw();
			mRedrawNeeded = false;
		}
		// Painted at the pixel origin with no scale, since the background already matches the
		// screen size.
		c.drawBitmap(mBackground, 0, 0, mParent.mPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
		// Screen pixels are divided by mScale to land in the design units that every bound uses.
		int x = Math.round(e.getX() / mScale);
		int y = Math.round(e.getY() / mScale);
		switch (e.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			// Only ACTION_DOWN acts; buttons are tested as back, then unlock, then items, and the
			// first hit consumes the event.
			if (mBackBounds.contains(x, y))
			{
				if (mListener != null)
					mListener.onBack();
				return true;
			} 
			else if (mFullBounds != null && mFullBounds.contains(x, y))
			{
				if (mListener != null)
					mListener.onButtonPressed(UNLOCK_ID);
				return true;
			}
			else
				for (int i = 0; i < Constants.ITEMS.length; ++i)
					if ((mDrawingMode || mIsAvailable[i]) && mItemsBounds[i].contains(x, y))
					{
						if (mListener != null)
							mListener.onButtonPressed(i);
						return true;
					}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void unload() 
	{
		if (mBackground != null)
		{
			// After unload, load must run again before doDraw uses the background or the back
			// button.
			mBackground.recycle();
			mBackground = null;
		}
		if (mBack != null)
		{
			mBack.recycle();
			mBack = null;
		}
	}

}
