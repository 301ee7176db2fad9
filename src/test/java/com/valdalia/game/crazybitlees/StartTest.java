/*
 * Robolectric tests drive the game from launch to its main menu and then through single menu
 * actions, using the GameTestBase helpers to advance time and press buttons. Each test checks what
 * the activity shows, which intent it starts, a flag in AGLib, or the state of the game thread at
 * fixed moments. The idle steps pin down the game's delays: the menu appears between 4900 ms and
 * about 5100 ms after launch, a clicked button acts between 150 ms and 200 ms after the click, and
 * the music volume is read again between 400 ms and 500 ms after a volume key.
 */
package com.valdalia.game.crazybitlees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestBase {

	@Test
	public void logoThenMainMenuWithRunningGameThread() throws Exception {
		launch(null);
		assertNotNull(activity.findViewById(R.id.imageView1));
		// At 4900 ms the menu must still be absent, and the next 200 ms must bring it, so a change
		// in how long the logo stays breaks one side of this check.
		idle(4900);
		assertNull(activity.findViewById(R.id.menuLayout));
		idle(200);
		waitForTitle();
		for (int text : new int[] {R.string.new_game, R.string.high_scores, R.string.buy_app, R.string.about, R.string.exit}) {
			assertEquals(View.VISIBLE, button(R.id.menuLayout, text).getVisibility());
		}
		// On a first start Resume and Stop Game must be hidden while the other menu entries are
		// visible.
		assertEquals(View.GONE, button(R.id.menuLayout, R.string.resume).getVisibility());
		assertEquals(View.GONE, button(R.id.menuLayout, R.string.stop_game).getVisibility());
		assertTrue(activity.findViewById(R.id.ObjectGameView) instanceof CrBtView);
	}

	@Test
	public void restartWithSavedStateSkipsTheLogo() throws Exception {
		Bundle saved = new Bundle();
		// A saved bundle with gShowLogo set must bring the menu within 100 ms, with no wait for
		// the logo.
		saved.putBoolean("gShowLogo", true);
		launch(saved);
		idle(100);
		assertNotNull(activity.findViewById(R.id.menuLayout));
	}

	@Test
	public void aboutOpensTheWebPageAfterTheClickArrives() throws Exception {
		startToMenu();
		ImageButton about = button(R.id.menuLayout, R.string.about);
		about.performClick();
		// Right after the click the button must show its pressed look: white text and the
		// menu_press image.
		TextView word = (TextView) about.getChildAt(1);
		assertEquals(Color.WHITE, word.getCurrentTextColor());
		assertEquals(R.drawable.menu_press, shadowOf(((ImageView) about.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// At 150 ms the text is black again but the about page is not shown yet; it must appear by
		// 200 ms, so the click's action comes only after the press feedback ends.
		idle(150);
		assertEquals(Color.BLACK, word.getCurrentTextColor());
		assertNull(activity.findViewById(R.id.aboutLayout));
		idle(50);
		assertNotNull(activity.findViewById(R.id.aboutLayout));
		press(R.id.aboutLayout, R.string.about);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://design.studio.example/cb/about.html?sale=trial_market", intent.getDataString());
	}

	@Test
	public void buyOpensTheStorePage() throws Exception {
		startToMenu();
		press(R.id.menuLayout, R.string.buy_app);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + AGLib.packageStrBuy, intent.getDataString());
		// After the press the demo flag in AGLib must be set.
		assertTrue(AGLib.statusDemo);
	}

	@Test
	public void exitFinishesAndStopsTheGameThread() throws Exception {
		startToMenu();
		press(R.id.menuLayout, R.string.exit);
		assertTrue(activity.isFinishing());
		// The 3000 ms limit on join makes a game thread that never stops fail the test instead of
		// hanging it.
		activity.mGameThread.join(3000);
		assertFalse(activity.mGameThread.isAlive());
	}

	@Test
	public void volumeKeyRereadsTheMusicVolume() throws Exception {
		startToMenu();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float before = activity.mGameThread.gVolume;
		// Setting the stream volume alone is not enough; the key release starts a delayed read,
		// and gVolume must become volume over max, for example 3 / 15 = 0.2 if the music stream's
		// maximum were 15.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		idle(400);
		assertEquals(before, activity.mGameThread.gVolume, 0.001f);
		idle(100);
		assertEquals(3f / max, activity.mGameThread.gVolume, 0.001f);
	}
}
