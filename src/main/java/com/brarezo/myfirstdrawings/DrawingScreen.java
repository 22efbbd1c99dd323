/*
 * Runs a screen where the user either traces a model step by step (drawing mode) or colors freely
 * with a palette (coloring mode). Finger strokes go into an off-screen layer that is saved per
 * model to private files. init computes a layout in 768x1024 reference units and load allocates
 * the bitmaps; setModel only raises flags, and the next doDraw runs reset, which reloads the saved
 * layers, then redraw, which paints the buttons into the background and sets up the stroke paint.
 * onTouchEvent maps touches to reference units for button hits and to layer pixels for strokes,
 * while save, clear and export write, erase or publish the layer.
 */
package com.brarezo.myfirstdrawings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The drawing screen
 */
public class DrawingScreen extends ScreenAbstract {

	/**
	 * Prefixes for the private file names, with the model index appended; for example, model 2 in
	 * drawing mode uses "DRAWING2".
	 */
	public static final String COLORING_FILENAME = "COLORING";
	public static final String DRAWING_FILENAME = "DRAWING";

	/**
	 * Stroke width in pixels for drawing mode, which shows no size picker.
	 */
	private static final int DRAWSIZE = 6;
	
	/**
	 * Stroke widths for coloring mode, indexed in step with SIZE_RES and mSizeBounds; the default
	 * index 1 gives 9.
	 */
	private static final int[] SIZES = { 3, 9, 15, 21, 30, 45 };
	/**
	 * Palette for coloring mode; its 15 entries line up with COLOR_RES, SEL_COLOR_RES and
	 * mColorBounds, so all four must keep the same length and order.
	 */
	private static final int[] COLORS = {
		Color.rgb(255, 240,   0),
		Color.rgb(255, 168,   0),
		Color.rgb(255,  90,   0),
		Color.rgb(255,   0, 108),
		Color.rgb(255,   0, 210),
		Color.rgb(198,   0, 255),
		Color.rgb( 96,   0, 255),
		Color.rgb(  0, 162, 255),
		Color.rgb( 34, 214,  72),
		Color.rgb(161, 227,   3),
		Color.rgb(202, 136, 190),
		Color.rgb(228, 168, 149),
		Color.rgb(134, 134, 134),
		Color.rgb(0, 0, 0),
		Color.rgb(255, 255, 255)
	};
	/**
	 * Fixed stroke color for drawing mode.
	 */
	private static final int DRAWCOLOR = Color.rgb( 85, 199, 200);
	/**
	 * Unselected palette images; redraw paints the matching SEL_COLOR_RES image over the chosen
	 * entry.
	 */
	private static final int[] COLOR_RES = {
		R.drawable.couleur_01_01, R.drawable.couleur_02_01,
		R.drawable.couleur_03_01, R.drawable.couleur_04_01,
		R.drawable.couleur_05_01, R.drawable.couleur_06_01,
		R.drawable.couleur_07_01, R.drawable.couleur_08_01,
		R.drawable.couleur_09_01, R.drawable.couleur_10_01,
		R.drawable.couleur_11_01, R.drawable.couleur_12_01,
		R.drawable.couleur_13_01, R.drawable.couleur_14_01,
		R.drawable.couleur_15_01
	};
	private static final int[] SEL_COLOR_RES = {
		R.drawable.couleur_01_02, R.drawable.couleur_02_02,
		R.drawable.couleur_03_02, R.drawable.couleur_04_02,
		R.drawable.couleur_05_02, R.drawable.couleur_06_02,
		R.drawable.couleur_07_02, R.drawable.couleur_08_02,
		R.drawable.couleur_09_02, R.drawable.couleur_10_02,
		R.drawable.couleur_11_02, R.drawable.couleur_12_02,
		R.drawable.couleur_13_02, R.drawable.couleur_14_02,
		R.drawable.couleur_15_02
	};
	/**
	 * Unselected size images, one per SIZES entry, with SEL_SIZE_RES holding the highlighted
	 * variants.
	 */
	private static final int[] SIZE_RES = {
		R.drawable.trait_06_01, R.drawable.trait_05_01,
		R.drawable.trait_04_01, R.drawable.trait_03_01,
		R.drawable.trait_02_01, R.drawable.trait_01_01
	};
	private static final int[] SEL_SIZE_RES = {
		R.drawable.trait_06_02, R.drawable.trait_05_02,
		R.drawable.trait_04_02, R.drawable.trait_03_02,
		R.drawable.trait_02_02, R.drawable.trait_01_02
	};
	/**
	 * Step buttons shown in drawing mode, with NUMBERS_HI marking the current step; both have four
	 * entries, matching mNumberBounds.
	 */
	private static final int[] NUMBERS_RES = {
		R.drawable.bouton_01_off, R.drawable.bouton_02_off,
		R.drawable.bouton_03_off, R.drawable.bouton_04_off
	};
	private static final int[] NUMBERS_HI = { 
		R.drawable.bouton_01_on, R.drawable.bouton_02_on,
		R.drawable.bouton_03_on, R.drawable.bouton_04_on
	};
	
	/**
	 * Canvas-pixel y where the stroke and overlay layers begin. It is derived from the vertical
	 * ratio alone, not from mScale.
	 */
	private int mDrawingTopLimit;
	/**
	 * Current step within Constants.MODELS[mModelIdx], changed by the previous and next buttons.
	 */
	private int mSketchIdx;
	private int mModelIdx;
	/**
	 * True for tracing a model and false for coloring; it picks the buttons, the file prefix and
	 * where each saved file is loaded.
	 */
	private boolean mDrawingMode;

	/**
	 * Raised by setModel and by touches, and consumed by doDraw on its next call, so bitmap work
	 * runs only when something changed.
	 */
	private boolean mRedrawNeeded;
	private boolean mResetNeeded;
	
	/**
	 * Opaque full-screen picture of the page and its buttons, rebuilt by redraw.
	 */
	private Bitmap mBackground;
	/**
	 * Layer that receives finger strokes, covering mDrawingTopLimit to the bottom; save writes it
	 * and export composes it.
	 */
	private Bitmap mDrawingBitmap;
	private Canvas mDrawingCanvas;
	/**
	 * Transparent layer drawn above the strokes; it holds the separation mask and, in coloring
	 * mode, the saved tracing.
	 */
	private Bitmap mOverlay;
	
	/**
	 * Ratio from reference units to canvas pixels; touches are divided by it before any hit test.
	 */
	private float mScale;
	private int mSelColorIdx = 0;
	private int mSelSizeIdx = 1;
	private Paint mDrawingPaint = new Paint();
	/**
	 * Previous stroke point in layer pixels; -1 marks a touch that began on a button, so moves
	 * must not draw.
	 */
	private float mLastX;
	private float mLastY;
	/**
	 * True while there is nothing to save; save writes only when it is false.
	 */
	private boolean mIsEmpty;

	/**
	 * All rectangles are in reference units except mSepMaskBounds, which is in canvas pixels
	 * because the overlay is drawn unscaled.
	 */
	private Rect mSepMaskBounds;
	private Rect mClearBounds;
	private Rect mBackBounds;
	private Rect mClearBoundsAlt;
	private Rect mExportBounds;
	private Rect mPrevBounds;
	private Rect mNextBounds;
	private Rect[] mNumberBounds;
	private Rect[] mColorBounds;
	private Rect[] mSizeBounds;
	private Rect mFinishedBounds;
	
	private int mFinishSnd;
	private int mButtonClickedSnd;
	
	/**
	 * Sets the round stroke style once and loads both sound effects, keeping their ids for
	 * SoundManager.play.
	 */
	public DrawingScreen(ScreenSwitcher parent) {
		super(parent);
		mDrawingPaint.setStyle(Style.STROKE);
		mDrawingPaint.setStrokeCap(Cap.ROUND);
		mFinishSnd = SoundManager.load(mParent.getContext(), R.raw.applaud);
		mButtonClickedSnd = SoundManager.load(mParent.getContext(), R.raw.button);
	}

	/**
	 * Builds the layout from the canvas size, and load relies on the mDrawingTopLimit set here, so
	 * init must run first. For an 800x1280 canvas, mScale is about 1.042, margin_x is 0, margin_y
	 * is round(1228.8 - 1024) / 2 = 102, and mDrawingTopLimit is round(472 * 1.25) = 590.
	 */
	@Override
	public void init() {
		final int cvWidth = mParent.getActualWidth();
		final int cvHeight = mParent.getActualHeight();
		final Resources res = mParent.getResources();

		// Compute scale
		final float xScale = cvWidth / 768.0f;
		final float yScale = cvHeight / 1024.0f;
		// Taking the smaller ratio keeps the whole reference layout on screen; the space left on
		// the other axis becomes margin.
		mScale = Math.min(xScale, yScale);
		
		// Compute margin
		final int margin_x = (Math.round(cvWidth / mScale - 768.0f) / 2);
		final int margin_y = (Math.round(cvHeight / mScale - 1024.0f) / 2);
		// Reference width including both side margins, used to right-align the next arrow and the
		// finished badge.
		final int w = (768 + (2 * margin_x));
		
		mDrawingTopLimit = Math.round(472.0f * yScale);
		
		// With inJustDecodeBounds set, decoding returns no bitmap and only fills outWidth and
		// outHeight; the same options object is reused for every button below.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mParent.getResources(), R.drawable.masque_separation_horizontal, opt);
		// Spans the full canvas width and scales only vertically, because the overlay is drawn
		// without the canvas scale.
		mSepMaskBounds = new Rect(0, 0, cvWidth, Math.round(opt.outHeight * yScale));
		
		BitmapFactory.decodeResource(res, R.drawable.bouton_effacer, opt);
		mClearBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		// Drawing mode places its clear button under the sketch, while coloring mode uses the
		// alternate spot in the top row beside export.
		mClearBounds.offset(margin_x + 10, margin_y + 510);
		mClearBoundsAlt = new Rect(0, 0, opt.outWidth, opt.outHeight);
		mClearBoundsAlt.offset(margin_x + 460, margin_y/2 + 10);
		
		BitmapFactory.decodeResource(res, R.drawable.bouton_cadrephoto, opt);
		mExportBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		mExportBounds.offset(margin_x + 600, margin_y/2 + 10);
		
		BitmapFactory.decodeResource(res, R.drawable.bouton_retour, opt);
		mBackBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		mBackBounds.offset(margin_x + 10, 0);
		
		BitmapFactory.decodeResource(res, R.drawable.bouton_gauche, opt);
		mPrevBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		// Centers the arrow vertically within the upper 472 reference units plus the margin.
		mPrevBounds.offset(0, (margin_y + 472 - mPrevBounds.bottom) / 2);
		
		BitmapFactory.decodeResource(res, R.drawable.bouton_droite, opt);
		mNextBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		mNextBounds.offset(w - mNextBounds.right, (margin_y + 472 - mNextBounds.bottom) / 2);
		
		BitmapFactory.decodeResource(res, R.drawable.finished, opt);
		mFinishedBounds = new Rect(0, 0, opt.outWidth, opt.outHeight);
		// The finished badge takes the next arrow's place on the last step.
		mFinishedBounds.offset(w - mFinishedBounds.right, (margin_y + 472 - mFinishedBounds.bottom) / 2);
		
		mNumberBounds = new Rect[NUMBERS_RES.length];
		for (int i = 0;  i < mNumberBounds.length; i++) {
			mNumberBounds[i] = new Rect(0, 0, 48, 48);
			// Step buttons sit at fixed reference positions with no margin added.
			mNumberBounds[i].offset(570 + i * 45, 10);
		}
		
		mColorBounds = new Rect[COLOR_RES.length];
		for (int i = 0; i < mColorBounds.length; i++) {
			mColorBounds[i] = new Rect(0, 0, 91, 91);
			// Uses four columns at 90-unit steps with 91-unit rectangles, so neighbors overlap by
			// one unit. For example, index 5 goes to column 1, row 1, at (130 + margin_x, 160 +
			// margin_y/2).
			mColorBounds[i].offset(40 + (i % 4) * 90 + margin_x, 70 + (i / 4) * 90 + margin_y/2);
		}
		mSizeBounds = new Rect[SIZE_RES.length];
		for (int i = 0; i < mSizeBounds.length; i++) {
			mSizeBounds[i] = new Rect(0, 0, 264, 63);
			mSizeBounds[i].offset(margin_x + 450, 120 + i * 50 + margin_y/2);
		}
		// The last two size rows are pushed down a further 10 and 30 units beyond the 50-unit
		// step.
		mSizeBounds[4].offset(0, 10);
		mSizeBounds[5].offset(0, 30);
	}

	/**
	 * Allocates the three bitmaps from the canvas size. The stroke and overlay layers are
	 * ARGB_8888 so their transparent pixels let the background show through, while the background
	 * uses RGB_565, which has no alpha.
	 */
	@Override
	public void load() {
		final int cvWidth = mParent.getActualWidth();
		final int cvHeight = mParent.getActualHeight();

		mBackground = Bitmap.createBitmap(cvWidth, cvHeight, Config.RGB_565);
		mDrawingBitmap = Bitmap.createBitmap(cvWidth, cvHeight - mDrawingTopLimit, Config.ARGB_8888);
		mDrawingCanvas = new Canvas(mDrawingBitmap);
		mOverlay = Bitmap.createBitmap(cvWidth, cvHeight - mDrawingTopLimit, Config.ARGB_8888);
	}
	
	/**
	 * Redraw required
	 */
	public void setModel(boolean drawingMode, int modelIdx) {
		// Reset state
		mSketchIdx = 0;
		// Only flags change here, so the bitmaps from load must exist before the next doDraw
		// performs reset and redraw.
		mModelIdx = modelIdx;
		mDrawingMode = drawingMode;
		mResetNeeded = true;
		mRedrawNeeded = true;

		// Redraw next time
	}

	/**
	 * Clears both layers, then loads the DRAWING file into the stroke layer in drawing mode or
	 * into the overlay in coloring mode, adds the separation mask to the overlay and, in coloring
	 * mode, loads the COLORING file into the stroke layer. A missing file sets mIsEmpty, and in
	 * coloring mode the second load settles its final value.
	 */
	private void reset() {
		final Canvas c = new Canvas(mOverlay);
		c.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		
		// Erase drawing layer
		mDrawingCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

		Bitmap bmp;
		try {
			FileInputStream in;
			if (mDrawingMode) {
				in = mParent.getContext().openFileInput(DRAWING_FILENAME + mModelIdx);
				// decodeStream yields null when the file content is not a decodable image.
				bmp = BitmapFactory.decodeStream(in);
				if (bmp != null) {
					mDrawingCanvas.drawBitmap(bmp, 0, 0, mParent.mPaint);
				}
			} else {
				in = mParent.getContext().openFileInput(DRAWING_FILENAME + mModelIdx);
				bmp = BitmapFactory.decodeStream(in);
				if (bmp != null) {
					c.drawBitmap(bmp, 0, 0, mParent.mPaint);
				}
			}
			// An unreadable file decodes to null and leaves the layer empty.
			if (bmp != null) {
				bmp.recycle();
			}
			in.close();
			// Any file that opens, even one that decodes to null, marks the layer as non-empty.
			mIsEmpty = false;
		} catch (FileNotFoundException e) {
			mIsEmpty = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Config.ARGB_8888;
		bmp = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.masque_separation_horizontal, opt);
		// Drawn after the tracing, so the mask lies over it in the top band of the overlay.
		c.drawBitmap(bmp, null, mSepMaskBounds, mParent.mPaint);
		bmp.recycle();

		if (!mDrawingMode) {
			try {
				final FileInputStream in = mParent.getContext().openFileInput(COLORING_FILENAME + mModelIdx);
				bmp = BitmapFactory.decodeStream(in);
				if (bmp != null) {
					mDrawingCanvas.drawBitmap(bmp, 0, 0, mParent.mPaint);
					bmp.recycle();
				}
				in.close();
				mIsEmpty = false;
			} catch (FileNotFoundException e) {
				mIsEmpty = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Repaints mBackground from scratch and sets the stroke paint for the mode. The page image
	 * fills the canvas in pixels, and everything after the scale call is placed in reference
	 * units, so the rectangles from init land correctly.
	 */
	private void redraw() {
		final Resources res = mParent.getResources();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Config.ARGB_8888;

		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.fond_page, opt);
		Canvas c = new Canvas(mBackground);
		c.drawBitmap(bmp, null, new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight()), mParent.mPaint);
		bmp.recycle();

		final int sc = c.save();
		c.scale(mScale, mScale);

		bmp = BitmapFactory.decodeResource(res, R.drawable.bouton_retour);
		c.drawBitmap(bmp, null, mBackBounds, mParent.mPaint);
		bmp.recycle();
		
		if (mDrawingMode) {
			bmp = BitmapFactory.decodeResource(res, R.drawable.bouton_effacer);
			c.drawBitmap(bmp, null, mClearBounds, mParent.mPaint);
			bmp.recycle();
			for(int i = 0; i < NUMBERS_RES.length; i++) {
				bmp = BitmapFactory.decodeResource(res, NUMBERS_RES[i]);
				c.drawBitmap(bmp, null, mNumberBounds[i], mParent.mPaint);
				bmp.recycle();
			}
			// The current sketch is drawn at the reference origin, so it scales along with the
			// buttons.
			bmp = BitmapFactory.decodeResource(mParent.getResources(), Constants.MODELS[mModelIdx][mSketchIdx]);
			c.drawBitmap(bmp, 0, 0, mParent.mPaint);
			bmp.recycle();
			
			if (mSketchIdx > 0) {
				bmp = BitmapFactory.decodeResource(res, R.drawable.bouton_gauche);
				c.drawBitmap(bmp, null, mPrevBounds, mParent.mPaint);
				bmp.recycle();
			}
			
			// Every step but the last shows the next arrow and highlights its number, and the last
			// shows the finished badge. Here mSketchIdx indexes the four-entry NUMBERS_HI and
			// mNumberBounds, so it must stay below four.
			if (mSketchIdx < Constants.MODELS[mModelIdx].length - 1) {
				bmp = BitmapFactory.decodeResource(res, R.drawable.bouton_droite);
				c.drawBitmap(bmp, null, mNextBounds, mParent.mPaint);
				bmp.recycle();
				bmp = BitmapFactory.decodeResource(mParent.getResources(), NUMBERS_HI[mSketchIdx]);
				c.drawBitmap(bmp, null, mNumberBounds[mSketchIdx], mParent.mPaint);
				bmp.recycle();
			} else {
				bmp = BitmapFactory.decodeResource(res, R.drawable.finished);
				c.drawBitmap(bmp, null, mFinishedBounds, mParent.mPaint);
				bmp.recycle();
			}

			mDrawingPaint.setColor(DRAWCOLOR);
			mDrawingPaint.setStrokeWidth(DRAWSIZE);
		} else {
			for (int i = 0; i < mColorBounds.length; i++) {
				bmp = BitmapFactory.decodeResource(res, COLOR_RES[i]);
				c.drawBitmap(bmp, null, mColorBounds[i], mParent.mPaint);
				bmp.recycle();
			}
			for (int i = 0; i < mSizeBounds.length; i++) {
				bmp = BitmapFactory.decodeResource(res, SIZE_RES[i]);
				c.drawBitmap(bmp, null, mSizeBounds[i], mParent.mPaint);
				bmp.recycle();
			}
			
			// The highlighted image is drawn over the plain one at the same rectangle.
			bmp = BitmapFactory.decodeResource(res, SEL_COLOR_RES[mSelColorIdx]);
			c.drawBitmap(bmp, null, mColorBounds[mSelColorIdx], mParent.mPaint);
			bmp.recycle();
			
			bmp = BitmapFactory.decodeResource(res , SEL_SIZE_RES[mSelSizeIdx]);
			c.drawBitmap(bmp, null, mSizeBounds[mSelSizeIdx], mParent.mPaint);
			bmp.recycle();
			
			bmp = BitmapFactory.decodeResource(res, R.drawable.bouton_effacer);
			c.drawBitmap(bmp, null, mClearBoundsAlt, mParent.mPaint);
			bmp.recycle();
			bmp = BitmapFactory.decodeResource(res, R.drawable.bouton_cadrephoto);
			c.drawBitmap(bmp, null, mExportBounds, mParent.mPaint);
			bmp.recycle();

			// The paint is set again from the selection indexes on each redraw, because drawing
			// mode overwrites it with DRAWCOLOR and DRAWSIZE.
			mDrawingPaint.setColor(COLORS[mSelColorIdx]);
			mDrawingPaint.setStrokeWidth(SIZES[mSelSizeIdx]);
		}
		// Undoes the scale so later draws on mBackground would use pixels again.
		c.restoreToCount(sc);
	}
	
	@Override
	public void setListener(NavigationListener listener) {
		// onTouchEvent checks this listener for null before calling onBack.
		mListener = listener;
	}

	/**
	 * Save
	 */
	public void save() {
		// Writes the stroke layer as a PNG to the mode's private file, for example COLORING3; the
		// quality argument has no effect for PNG. While mIsEmpty is true, nothing is written.
		if (!mIsEmpty) {
			try {
				FileOutputStream out = mParent.getContext().openFileOutput((mDrawingMode ? DRAWING_FILENAME : COLORING_FILENAME) + mModelIdx, Context.MODE_PRIVATE);
				mDrawingBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
				out.close();
			} catch (FileNotFoundException e) {
				Log.e(getClass().getName(), "Unable to save bitmap", e);
			} catch (IOException e) {
				Log.e(getClass().getName(), "Unable to close saved bitmap file", e);
			}
		}
	}
	
	/**
	 * Erase
	 */
	public void clear() {
		// Erase drawing layer
		mDrawingCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		// The coloring file is deleted in both modes but the drawing file only in drawing mode, so
		// clearing while coloring keeps the tracing for the next reset.
		mParent.getContext().deleteFile(COLORING_FILENAME + mModelIdx);
		if(mDrawingMode) {
			mParent.getContext().deleteFile(DRAWING_FILENAME + mModelIdx);
		}
		mIsEmpty = true;
	}
	
	/**
	 * Export into the media store and display it
	 */
	private void export() {
		// Inserts a media store row, resolves its file path and creates the parent folder, then
		// streams a white-backed PNG through the resolver and opens it in a viewer. Errors not
		// handled by the inner catches, such as one from resolving the path, are logged by the
		// outer catch.
		try {
			String filename = String.valueOf(System.currentTimeMillis());
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, filename);
			values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

			final ContentResolver reslvr = mParent.getContext().getContentResolver(); 
			Uri uri = reslvr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			File file = new File(getRealPathFromURI(uri));
			file.getParentFile().mkdirs();

			// White background
			Bitmap export = Bitmap.createBitmap(mDrawingBitmap.getWidth(),
					mDrawingBitmap.getHeight(), Config.RGB_565);
			Canvas exportCanvas = new Canvas(export);
			exportCanvas.drawColor(Color.WHITE);

			//build up bitmap
			OutputStream outStream = null;
			try {
				outStream = reslvr.openOutputStream(uri);

				//paint the drawing on top of the coloring
				exportCanvas.drawBitmap(mDrawingBitmap, 0, 0, mParent.mPaint);
				
				// In coloring mode, the saved tracing is laid over the coloring as the overlay
				// shows it. If no DRAWING file exists, the FileNotFoundException path below
				// deletes the new row.
				if(!mDrawingMode) {
					FileInputStream in = mParent.getContext().openFileInput(DRAWING_FILENAME + mModelIdx);
					Bitmap bmp = BitmapFactory.decodeStream(in);
					if (bmp != null) {
						exportCanvas.drawBitmap(bmp, 0, 0, mParent.mPaint);
						bmp.recycle();
					}
					in.close();
				}

				// The stream is flushed and closed before the viewer is started, so the image is
				// complete when it opens.
				export.compress(Bitmap.CompressFormat.PNG, 0, outStream);
				outStream.flush();
				outStream.close();

				//launch intent to open the image.
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);			
				mParent.getContext().startActivity(intent);
			} catch (FileNotFoundException e) {
				// No image is left behind in the media store.
				reslvr.delete(uri, null, null);
				Log.e(getClass().getName(), "Unable to export bitmap", e);
			} catch (IOException e) {
				Log.e(getClass().getName(), "Unable to close exported bitmap file", e);
			} finally {
				if (outStream != null) {
					outStream.close();
				}
			}
		} catch(Throwable t) {
			Log.e(getClass().getName(), "Unable to export drawing", t);
		}
	} 

	/**
	 * Resolves the file path of a media store content URI
	 */
	private String getRealPathFromURI(Uri contentUri) {
		// Reads the DATA column from the first row for the URI; the finally block closes the
		// cursor even when the lookup throws.
		Cursor cursor = null;
		try { 
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = mParent.getContext().getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Runs pending work before blitting; reset must come before redraw, and its flag is only
	 * checked inside the redraw flag, which setModel always raises with it. The layers are drawn
	 * in the order background, strokes, overlay, so the mask and tracing stay above the strokes.
	 */
	@Override
	public void doDraw(Canvas canvas) {
		if (mRedrawNeeded) {
			if(mResetNeeded) {
				reset();
				mResetNeeded = false;
			}
			redraw();
			mRedrawNeeded = false;
		}
		
		// Draw background
		canvas.drawBitmap(mBackground, 0, 0, mParent.mPaint);
		canvas.drawBitmap(mDrawingBitmap, 0, mDrawingTopLimit, mParent.mPaint);
		canvas.drawBitmap(mOverlay, 0, mDrawingTopLimit, mParent.mPaint);
	}

	/**
	 * On a down, the first matching button wins; otherwise a dot is drawn and its point stored so
	 * that moves extend the stroke. Only a move sets mIsEmpty to false, so a single tap does not
	 * make the layer savable.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		final int x = Math.round(event.getX() / mScale);
		final int y = Math.round(event.getY() / mScale);
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The -1 sentinel keeps later moves from drawing when this touch lands on a button.
			mLastY = -1;
			mLastX = -1;
			
			if(mBackBounds.contains(x, y)) {
				if(mListener != null) {
					mListener.onBack();
				}
				ret = true;
			} else if (mDrawingMode) {
				if (mClearBounds.contains(x, y)) {
					SoundManager.play(mButtonClickedSnd);
					clear();
					ret = true;
				} else if (mSketchIdx > 0 && mPrevBounds.contains(x, y)) {
					SoundManager.play(mButtonClickedSnd);
					mSketchIdx--;
					mRedrawNeeded = true;
					ret = true;
				} else if (mSketchIdx < Constants.MODELS[mModelIdx].length - 1 && mNextBounds.contains(x, y)) {
					SoundManager.play(mButtonClickedSnd);
					mSketchIdx++;
					mRedrawNeeded = true;
					// Reaching the last step plays the applause on top of the click.
					if (mSketchIdx == Constants.MODELS[mModelIdx].length - 1) {
						SoundManager.play(mFinishSnd);
					}
					ret = true;
				} else {
					mLastX = event.getX();
					// Converts to layer pixels by subtracting the layer top; a touch above the
					// layer gives a negative y, which the move check rejects.
					mLastY = event.getY() - mDrawingTopLimit;
					mDrawingCanvas.drawPoint(mLastX, mLastY, mDrawingPaint);
					ret = true;
				}
			} else {
				if (mClearBoundsAlt.contains(x, y)) {
					SoundManager.play(mButtonClickedSnd);
					clear();
					ret = true;
				} else if (mExportBounds.contains(x, y)) {
					SoundManager.play(mButtonClickedSnd);
					export();
					ret = true;
				} else {
					for (int i = 0; i < mColorBounds.length; i++) {
						// Returns right away after updating the paint, so the next stroke uses the
						// new choice even before redraw moves the highlight.
						if (mColorBounds[i].contains(x, y)) {
							SoundManager.play(mButtonClickedSnd);
							mSelColorIdx = i;
							mRedrawNeeded = true;
							mDrawingPaint.setColor(COLORS[mSelColorIdx]);
							return true;
						}
					}
					for (int i = 0; i < mSizeBounds.length; i++) {
						if (mSizeBounds[i].contains(x, y)) {
							SoundManager.play(mButtonClickedSnd);
							mSelSizeIdx = i;
							mRedrawNeeded = true;
							mDrawingPaint.setStrokeWidth(SIZES[mSelSizeIdx]);
							return true;
						}
					}
					mLastX = event.getX();
					mLastY = event.getY() - mDrawingTopLimit;
					mDrawingCanvas.drawPoint(mLastX, mLastY, mDrawingPaint);
					ret = true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Both coordinates must be positive, so touches that began on a button or above the
			// layer add nothing. Java reads the first two arguments before the assignments run, so
			// the line goes from the old point to the new one, which becomes the next start.
			if(mLastX > 0 && mLastY > 0) {
				mIsEmpty = false;
				mDrawingCanvas.drawLine(mLastX, mLastY, mLastX = event.getX(), mLastY = event.getY() - mDrawingTopLimit, mDrawingPaint);
			}
			ret = true;
			break;
		}
		return ret;
	}

	@Override
	public void unload() {
		// Each bitmap is recycled and nulled, so repeated calls do nothing; load must run again
		// before the next doDraw.
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
		if (mDrawingBitmap != null) {
			mDrawingBitmap.recycle();
			mDrawingBitmap = null;
		}
		if (mOverlay != null) {
			mOverlay.recycle();
			mOverlay = null;
		}
	}
}
