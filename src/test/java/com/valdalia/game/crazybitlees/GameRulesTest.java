/*
 * Drives a single ObjectGameThread on a Robolectric surface without starting it. Tests call its
 * update, lookup and sound methods by hand, and add beetles straight into its private object list.
 * Setting the 320 by 470 size builds level 0, so the food and the title exist before every test.
 * Touch tests feed synthetic MotionEvents to the two listener classes. Played sounds are read from
 * Robolectric's SoundPool shadow.
 */
package com.valdalia.game.crazybitlees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Rules of the game thread that play rests on: finding objects, touch, animation and sound. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	private ObjectGameThread game;
	/**
	 * The thread's private Vector of objects. Beetles added here are seen by retIndex,
	 * updateObject and the touch listeners just as spawned ones are.
	 */
	private Vector<ObjectOne> objects;

	@Before
	public void levelOnASurface() {
		Context context = RuntimeEnvironment.getApplication();
		// The thread is only constructed, never started, so nothing runs in the background while
		// the tests step it by hand.
		game = new ObjectGameThread(new SurfaceView(context).getHolder(), context, new Handler(Looper.getMainLooper()));
		// the first size builds level 0: the food lies in the centre, (160, 235)
		game.setSurfaceSize(320, 470);
		// Read after setSurfaceSize so that the list already holds the level's objects.
		objects = ReflectionHelpers.getField(game, "mObjectOne");
	}

	/**
	 * pathState marks the object as one that can be given a drawn path. The path position and the
	 * draw position are set to the same point so that code reading either one finds it at (x, y).
	 */
	private ObjectOne beetle(float x, float y) {
		ObjectOne beetle = new ObjectOne();
		beetle.pathState = true;
		beetle.path.setXY(x, y);
		beetle.mDrawX = x;
		beetle.mDrawY = y;
		objects.add(beetle);
		return beetle;
	}

	@Test
	public void everyObjectOfEveryLevelFitsTheHundredImageAndSoundSlots() throws Exception {
		// Collects every object name in the raw object file, each written as "object,<name>|".
		String data = new String(AGLib.readFile(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.object)), "UTF-8");
		Matcher name = Pattern.compile("object,(\\w+)\\|").matcher(data);
		// Builds all five levels first, so that their objects count against the same slots as the
		// loads that follow.
		for (int level = 0; level < 5; level++) {
			game.setInitialGameState(level);
		}
		while (name.find()) {
			ReflectionHelpers.callInstanceMethod(game, "loadObject", ClassParameter.from(String.class, name.group(1)),
					ClassParameter.from(float.class, 1f), ClassParameter.from(float.class, 1f), ClassParameter.from(float.class, 0f));
		}
		// Every image and sound slot handed out has to stay below 100.
		assertTrue((Integer) ReflectionHelpers.getField(game, "mObjectCount") < 100);
	}

	@Test
	public void retIndexFindsTheNearestObjectWithin52Pixels() {
		ObjectOne near = beetle(20, 20);
		beetle(60, 20);
		// (30, 20) is 10 px from near and 30 px from the other beetle, so the closer one is
		// returned.
		assertSame(near, game.retIndex(30, 20));
		// The food at (160, 235) is still found 51 px away and no longer at 53, which puts the
		// limit at 52.
		assertTrue(game.retIndex(160 + 51, 235).scoreA);
		assertNull(game.retIndex(160 + 53, 235));
	}

	/**
	 * scoreP lets the beetle score, sound slot 4 gets the value 1, and the two lines give it a 28
	 * by 20 collision outline around its centre.
	 */
	private ObjectOne scoringBeetle(float x, float y) {
		ObjectOne beetle = beetle(x, y);
		beetle.scoreP = true;
		beetle.sound[4] = 1;
		beetle.dim.addLine(-14, -10, 14, -10);
		beetle.dim.addLine(14, 10, -14, 10);
		return beetle;
	}

	@Test
	public void beetlesReachingTheFoodOneAfterAnotherEachScoreWithTheirOwnSound() {
		// one at each side of the food: the newer, right one scores first, the left one in the
		// next frame, while the right one's +1 plays
		ObjectOne left = scoringBeetle(142, 235);
		// Each beetle is 18 px from the food at x = 160, so both touch it in the same frame.
		ObjectOne right = scoringBeetle(178, 235);
		// Each call is one frame of updates; only one beetle scores per frame, and the scorer
		// leaves the list.
		game.updateObject(null);
		assertEquals(1, game.gScore);
		assertFalse(objects.contains(right));
		game.updateObject(null);
		assertEquals(2, game.gScore);
		assertFalse(objects.contains(left));
		// One sound per score: the left beetle's sound starts while the right one's is still
		// playing.
		assertEquals(2, playedSounds().size());
	}

	@Test
	public void theStartTitleIsScaledToTheSurface() {
		// The title bitmap is scaled to exactly the 320 by 470 surface given in setup.
		Bitmap title = ReflectionHelpers.getField(game, "mTitleBG");
		assertEquals(320, title.getWidth());
		assertEquals(470, title.getHeight());
	}

	/**
	 * Builds one event carrying every finger, with pointer ids 0, 1, … in array order.
	 */
	private static MotionEvent event(int action, float[][] fingers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i][0];
			coords[i].y = fingers[i][1];
		}
		// Uses the full obtain overload, which is the one that can carry more than one pointer.
		return MotionEvent.obtain(0, 0, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void twoFingersDrawTwoPathsAndLiftingOneFreesOnlyItsSlot() {
		ObjectOne first = beetle(20, 20);
		ObjectOne second = beetle(300, 400);
		GameTouch touch = new GameTouch(game, 1);
		touch.onTouch(null, event(MotionEvent.ACTION_DOWN, new float[][] {{20, 20}}));
		// The pointer index goes into the action's upper bits, so this reports that pointer 1 went
		// down.
		touch.onTouch(null, event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{20, 20}, {300, 400}}));
		assertEquals(1, first.path.paintPathState);
		assertEquals(1, second.path.paintPathState);
		touch.onTouch(null, event(MotionEvent.ACTION_MOVE, new float[][] {{20, 40}, {300, 380}}));
		assertTrue(first.path.isplay && second.path.isplay);
		// each path runs to its own finger
		assertEquals(40, first.path.retY(first.path.count - 1), 0.001f);
		assertEquals(380, second.path.retY(second.path.count - 1), 0.001f);

		// Lifting pointer 1 ends only the second path (state 2), while the first stays in state 1,
		// and no object is tied to pointer id 1 any more.
		touch.onTouch(null, event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{20, 40}, {300, 380}}));
		assertEquals(2, second.path.paintPathState);
		assertEquals(1, first.path.paintPathState);
		assertEquals(-1, touch.findObjectIndex(1));
		int before = second.path.count;
		// A move with only pointer 0 still lengthens the first path, and the finished second path
		// does not grow.
		touch.onTouch(null, event(MotionEvent.ACTION_MOVE, new float[][] {{20, 60}}));
		assertTrue(first.path.count > before);
		assertEquals(before, second.path.count);
	}

	@Test
	public void theOldListenerFollowsOnePointerOnly() {
		ObjectOne beetle = beetle(20, 20);
		GameTouchOld touch = new GameTouchOld(game, 1);
		// A press at (100, 100) is more than 52 px from the beetle, so the move draws no path.
		touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 140, 0));
		assertEquals(0, beetle.path.paintPathState);
		touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// The single-pointer obtain carries one pointer only; the old listener must not let this
		// second pointer end or reset the path it follows.
		touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400, 0));
		touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 40, 0));
		assertTrue(beetle.path.isplay);
		assertEquals(1, beetle.path.paintPathState);
		touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 40, 0));
		// Lifting the one tracked pointer ends the path with state 2.
		assertEquals(2, beetle.path.paintPathState);
	}

	@Test
	public void aOnceOnlyAnimationAsksToBeRemovedAfterItsLastFrame() {
		ObjectOne loop = new ObjectOne();
		ObjectOne once = new ObjectOne();
		// With this flag set, the object is marked for removal after its last frame; without it,
		// the animation loops.
		once.setDesAni(true);
		for (int i = 0; i < 2; i++) {
			loop.addBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			once.addBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		}
		// Four rotate calls cover the two frames twice, which is more than enough for the
		// once-only animation to finish.
		for (int i = 0; i < 4; i++) {
			loop.rotate(0);
			once.rotate(0);
		}
		assertFalse(loop.destroyThis);
		assertTrue(once.destroyThis);
	}

	private List<ShadowSoundPool.Playback> playedSounds() {
		SoundPool pool = ReflectionHelpers.getField(game, "soundPool");
		// playedSounds is a private list in Robolectric's SoundPool shadow, so it is read by
		// reflection.
		return ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
	}

	@Test
	public void soundsArePannedByPosition() {
		// 192 is 32 px right of the 160 centre and 128 is 32 px left, both at the food's height.
		for (float x : new float[] {192, 128}) {
			ReflectionHelpers.callInstanceMethod(game, "playSound", ClassParameter.from(int.class, -1),
					ClassParameter.from(int.class, 1), ClassParameter.from(float.class, x), ClassParameter.from(float.class, 235));
		}
		List<ShadowSoundPool.Playback> played = playedSounds();
		// The sound on the right plays 0.4 left and 0.6 right; the mirrored position swaps the two
		// volumes.
		assertEquals(0.4f, played.get(0).leftVolume, 0.001f);
		assertEquals(0.6f, played.get(0).rightVolume, 0.001f);
		assertEquals(0.6f, played.get(1).leftVolume, 0.001f);
		assertEquals(0.4f, played.get(1).rightVolume, 0.001f);
	}
}
