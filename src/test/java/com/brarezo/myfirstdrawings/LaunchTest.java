/*
 * Launches the app through stubs.Phone and checks the first screen: the intro on a 768x1024
 * surface, its start button, its sky colour and the intro music playing.
 */
package com.brarezo.myfirstdrawings;

import static com.brarezo.myfirstdrawings.Screens.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheIntroWithItsStartButtonAndMusic() {
        Phone phone = new Phone().start();
        assertTrue(phone.switcher.getCurrentScreen() instanceof IntroScreen);
        assertEquals(768, phone.window.screen.getWidth());
        assertEquals(1024, phone.window.screen.getHeight());
        // The start button (green, blinking) is drawn at the bottom of the sky-blue intro.
        int button = phone.window.screen.getPixel(250, 830);
        // Only green above blue by more than 40 is required, so any shade of the button passes
        // whatever frame is caught.
        assertTrue(Color.green(button) > Color.blue(button) + 40);
        assertShows(phone.window.screen, 384, 500, 0x87CEEB);
        // mCurMusic is SoundManager's private static player; its shadow tells which raw resource
        // it was created from.
        MediaPlayer music = ReflectionHelpers.getStaticField(SoundManager.class, "mCurMusic");
        assertEquals(R.raw.intro, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying());
    }
}
