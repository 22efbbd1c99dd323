/*
 * Checks the app's links to the store and the games page, and how its sound follows pause, resume
 * and the lock screen. The buy tests reach the button at 384,682 through the menu's Play.
 * Robolectric's package manager resolves an intent only when a ResolveInfo is registered for it,
 * which is how the two tests give the phone a store app or none. Sound state is read from
 * SoundManager's private statics by reflection.
 */
package com.brarezo.myfirstdrawings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StoreAndSoundTest {
    /**
     * The registered intent must equal the one the app sends, action and uri both, for the package
     * manager to resolve it.
     */
    private static final Uri STORE_PAGE = Uri.parse("market://details?id=com.brarezo.myfirstdrawings");

    private final Phone phone = new Phone().start();

    private void buyFullVersion() {
        phone.tap(384, 879);
        phone.tap(234, 775);
        phone.tap(384, 682);
    }

    @Test
    public void buyFullVersionOpensTheStorePageWhereAStoreAppResolvesIt() {
        // Any package and activity name will do; only the match against the intent matters.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "StorePage";
        shadowOf(phone.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, STORE_PAGE), store);
        buyFullVersion();
        Intent opened = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(STORE_PAGE, opened.getData());
    }

    @Test
    public void buyFullVersionWithoutAStoreAppShowsMarketNotFound() {
        buyFullVersion();
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
        // With nothing to resolve the intent, no activity starts, and a toast with the
        // marketNotFound string shows instead.
        assertEquals(phone.activity.getString(R.string.marketNotFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreGamesOpensTheGamesPage() {
        phone.tap(384, 879);
        phone.tap(384, 974);
        Intent opened = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The expected uri comes from BuildConfig, so the test follows the build's setting.
        assertEquals(Uri.parse(BuildConfig.MORE_GAMES_URL), opened.getData());
    }

    @Test
    public void pauseMutesAndResumeOrUnlockUnmutes() {
        MediaPlayer music = ReflectionHelpers.getStaticField(SoundManager.class, "mCurMusic");
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "m_pool");
        phone.controller.pause();
        assertFalse(music.isPlaying());
        phone.tap(384, 879);
        // While paused, a tap on the start button plays no click.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.button));
        phone.controller.resume();
        assertTrue(music.isPlaying());

        phone.controller.pause();
        KeyguardManager keyguard = (KeyguardManager) phone.activity.getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard in restricted input mode, resume leaves the music stopped and
        // SoundManager muted.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        phone.controller.resume();
        assertFalse(music.isPlaying());
        assertTrue(SoundManager.isMuted());
        shadowOf(keyguard).setinRestrictedInputMode(false);
        phone.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The ACTION_USER_PRESENT broadcast is delivered only when the main looper runs, and only
        // then does the music play again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(music.isPlaying());
        assertFalse(SoundManager.isMuted());
    }
}
