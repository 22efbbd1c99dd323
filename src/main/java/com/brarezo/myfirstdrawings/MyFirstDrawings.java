/*
 * Hosts the app. It puts four screens into the ScreenSwitcher and wires listeners that move
 * between them, plays a click sound on navigation, and opens store or more games pages. Navigation
 * runs intro, then menu, then selection, then drawing. Back returns from selection to the menu,
 * and from drawing to selection after saving. Sound is muted on pause and unmuted on resume only
 * once the device is unlocked. Depending on MARCHE, the more games page is either an embedded
 * WebView, shown and hidden through mMoreHandler, or an external browser.
 */
package com.brarezo.myfirstdrawings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;

/**
 * Applications Mes premiers dessins
 * 
 * 
 */
public class MyFirstDrawings extends Activity {
	private ScreenSwitcher mSwitcher;
	private IntroScreen mIntro;
	private MenuScreen mMenu;
	private SelectionScreen mSelection;
	private DrawingScreen mDrawing;
	private ProgressBar mLoading;
	private WebView mMore;
	private BroadcastReceiver mUnlockedReceiver;

	/**
	 * Positions in mSwitcher.mScreens, where the intro screen sits at 0; the array order below
	 * must match.
	 */
	private static final int MENU_IDX = 1, SELECT_IDX = 2, DRAW_IDX = 3;

	// marché de distribution ciblé par cette version
	private static final String MARCHE = "play";

	/**
	 * True when the menu's first button opened the selection screen, false for the second. It is
	 * kept so the selection screen gets the same mode back after drawing.
	 */
	private boolean mDrawingMode = true;
	private int mButtonClickedSnd;

	private Handler mMoreHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(getClass().getName(), "onCreate");
		super.onCreate(savedInstanceState);

		// Charge l'interface visuelle depuis le fichier XML associé
		setContentView(R.layout.main);

		// Registered in onStart and removed in onStop. It re-runs onResume on unlock, because
		// onResume skips unmuting while the keyguard is up.
		mUnlockedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onResume();
			}
		};

		// charge les effets sonores et la musique de fond
		SoundManager.init(this);
		mButtonClickedSnd = SoundManager.load(getApplicationContext(), R.raw.button);

		// associe l'interface graphique à l'écran de tracé
		mSwitcher = findViewById(R.id.switcher);
		mMore = findViewById(R.id.more);
		mLoading = findViewById(R.id.loading);
		WebViewClient cl = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links to the store's web host are taken over: the id query parameter names the
				// app, which is handed to the store, and returning true stops the WebView from
				// loading the page. Other links return false and load in the WebView.
				boolean handled = false;
				Uri uri = Uri.parse(url);
				if ("market.android.com".equals(uri.getHost())) {
					String app = uri.getQueryParameter("id");
					if (MARCHE.equals("fuhu")) {
						Intent i = new Intent("com.fuhu.fkappzone.SHOWAPP").putExtra("id", app);
						sendBroadcast(i);
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + app));
						// The intent starts only if some activity resolves it; otherwise a toast
						// is shown, since startActivity would throw with no handler.
						List<ResolveInfo> activities = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
						if (activities.size() > 0)
							startActivity(i);
						else
							Toast.makeText(MyFirstDrawings.this, R.string.marketNotFound, Toast.LENGTH_SHORT).show();
					}
					handled = true;
				}
				return handled;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoading.setVisibility(View.INVISIBLE);
			}
		};
		setupWebView();
		mMore.setWebViewClient(cl);
		// Visibility changes arrive as messages carrying the target value under "viz". Making the
		// view visible first loads the more games URL.
		mMoreHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int viz = msg.getData().getInt("viz");
				if (viz == View.VISIBLE)
					mMore.loadUrl(BuildConfig.MORE_GAMES_URL);
				mMore.setVisibility(viz);
			}
		};

		// Enregistre les écouteurs d'évènements associés aux boutons
		// d'interface associés à la navigation
		mSwitcher.mScreens = new Screen[] { mIntro = new IntroScreen(mSwitcher), mMenu = new MenuScreen(mSwitcher), mSelection = new SelectionScreen(mSwitcher),
				mDrawing = new DrawingScreen(mSwitcher) };
		mIntro.setListener(new NavigationListener() {
			public void onButtonPressed(int index) {
				SoundManager.play(mButtonClickedSnd);
				mMenu.checkModelAvailability();
				mSwitcher.switchScreen(MENU_IDX);
			}

			public void onBack() {
			}
		});
		mMenu.setListener(new NavigationListener() {
			public void onButtonPressed(int index) {
				SoundManager.play(mButtonClickedSnd);
				if (index == -1)
					showMoreGames();
				else {
					// Index 0 sets drawing mode and index 1 clears it; -1 comes from the more
					// games button.
					mSelection.setDrawingMode(mDrawingMode = (index == 0));
					mSwitcher.switchScreen(SELECT_IDX);
				}
			}

			public void onBack() {
			}
		});
		mSelection.setListener(new NavigationListener() {
			public void onButtonPressed(int index) {
				SoundManager.play(mButtonClickedSnd);
				// UNLOCK_ID opens this app's store page for the store named by MARCHE.
				if (index == SelectionScreen.UNLOCK_ID) {
					if (MARCHE.equals("fuhu")) {
						Intent i = new Intent("com.fuhu.fkappzone.SHOWAPP");
						i.putExtra("id", "com.brarezo.myfirstdrawings");
						sendBroadcast(i);
					} else if (MARCHE.equals("amazon")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.brarezo.myfirstdrawings")));
					} else if (MARCHE.equals("kurio")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("kurio://details/com.brarezo.myfirstdrawings")));
					} else if (MARCHE.equals("cisco")) {
						showMoreGames();
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.brarezo.myfirstdrawings"));
						List<ResolveInfo> activities = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
						if (activities.size() > 0)
							startActivity(i);
						else
							Toast.makeText(MyFirstDrawings.this, R.string.marketNotFound, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Any other index is a model index. It is passed with the current mode before
					// switching to the drawing screen.
					mDrawing.setModel(mDrawingMode, index);
					mSwitcher.switchScreen(DRAW_IDX);
				}
			}

			public void onBack() {
				SoundManager.play(mButtonClickedSnd);
				mMenu.checkModelAvailability();
				mSwitcher.switchScreen(MENU_IDX);
			}
		});
		mDrawing.setListener(new NavigationListener() {
			public void onButtonPressed(int index) {
			}

			public void onBack() {
				SoundManager.play(mButtonClickedSnd);
				mDrawing.save();
				mSelection.setDrawingMode(mDrawingMode);
				mSwitcher.switchScreen(SELECT_IDX);
			}
		});
	}

	@Override
	protected void onStart() {
		Log.d(getClass().getName(), "onStart");

		registerReceiver(mUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(getClass().getName(), "onStop");

		super.onStop();

		unregisterReceiver(mUnlockedReceiver);
	}

	@Override
	protected void onPause() {
		Log.d(getClass().getName(), "onPause");
		super.onPause();
		SoundManager.mute();
	}

	@Override
	protected void onResume() {
		Log.d(getClass().getName(), "onResume");
		super.onResume();
		if (SoundManager.isMuted()) {
			// Sound stays muted while the keyguard restricts input; the unlock receiver calls this
			// method again later.
			boolean isLocked = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
			if (!isLocked)
				SoundManager.unmute();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(getClass().getName(), "onDestroy");
		SoundManager.unload(mButtonClickedSnd);
		SoundManager.stopMusic();
		// Errors from release are printed and swallowed, so super.onDestroy still runs.
		try {
			mSwitcher.release();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// While the switcher animates, keys are reported unhandled without reaching super;
		// otherwise every key plays the click.
		if (mSwitcher.isAnimating())
			return handled;

		SoundManager.play(mButtonClickedSnd);

		// A first back press is consumed in this order: a visible more games page is hidden,
		// otherwise the drawing or selection screen handles its own back. On the intro or menu
		// screen, and for other keys, default activity handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			final Screen current = mSwitcher.getCurrentScreen();
			if (mMore.getVisibility() == View.VISIBLE) {
				hideMoreGames();
				return true;
			} else if (current == mDrawing) {
				mDrawing.back();
				return true;
			} else if (current == mSelection) {
				mSelection.back();
				return true;
			}
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	private void hideMoreGames() {
		if (MARCHE.equals("fuhu")) {
			Message msg = mMoreHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("viz", View.GONE);
			msg.setData(b);
			mMoreHandler.sendMessage(msg);
		}
	}

	@TargetApi(7)
	private void setupWebView() {
		if (MARCHE.equals("fuhu")) {
			WebSettings settings = mMore.getSettings();
			try {
				// The reflection lookup means that when the platform lacks the method, only a
				// warning is logged instead of calling it.
				WebSettings.class.getMethod("setLoadWithOverviewMode", boolean.class);
				settings.setLoadWithOverviewMode(true);
			} catch (NoSuchMethodException e) {
				Log.w("WebView", "Does not support setLoadWithOverviewMode (API Level < 7");
			}
			settings.setUseWideViewPort(true);
		}
	}

	private void showMoreGames() {
		// Only one distribution target shows the page inside the WebView through the handler; the
		// rest open the URL in an external activity.
		if (MARCHE.equals("fuhu")) {
			Message msg = mMoreHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("viz", View.VISIBLE);
			msg.setData(b);
			mMoreHandler.sendMessage(msg);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.MORE_GAMES_URL)));
		}
	}
}
