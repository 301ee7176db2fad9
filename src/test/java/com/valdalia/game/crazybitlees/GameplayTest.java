/*
 * Plays the game as a user would: it opens the menu, picks a level and draws paths with dispatched
 * touch events on the game view. Lists of objects are snapshots taken from the game thread's
 * private Vector, and beetles are the objects with pathState set. lead() steers the newest beetle
 * along a lane at the screen's edge before heading for its targets. The tests then wait in real
 * time for the thread's explosions, scores, banner changes, pause states and the buy dialog.
 */
package com.valdalia.game.crazybitlees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Level select, play, pause and the buy alert, on the game surface as the host shows it. */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest extends GameTestBase {

	private static final String[] NAMES = {"Kitchen table", "Bakery", "Office desk", "Football", "Restaurant"};
	/**
	 * The same five levels in the order of the English list, as shown under the ru locale.
	 */
	private static final String[] NAMES_RU = {"Кухонный стол", "Булочная", "Офисный стол", "Футбол", "Ресторан"};
	/**
	 * Thumbnail resources in level order, compared with the resource each ImageView was created
	 * from.
	 */
	private static final int[] IMAGES = {R.drawable.level_first, R.drawable.level_bread, R.drawable.level_comp,
			R.drawable.level_football, R.drawable.level_rest};

	private void assertLevelList(String[] names) throws Exception {
		startToMenu();
		press(R.id.menuLayout, R.string.new_game);
		ViewGroup levels = (ViewGroup) activity.findViewById(R.id.linearLevelSelect);
		assertEquals(5, levels.getChildCount());
		for (int i = 0; i < 5; i++) {
			LinearLayout level = (LinearLayout) levels.getChildAt(i);
			// Child 0 of each entry is its name; child 1 is the thumbnail.
			assertEquals(names[i], ((TextView) level.getChildAt(0)).getText().toString());
			assertEquals(IMAGES[i], shadowOf(((ImageView) level.getChildAt(1)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void levelListShowsEveryLevelAndTheChosenOneRuns() throws Exception {
		assertLevelList(NAMES);
		// Gives the level list time to appear before a thumbnail is clicked.
		idle(150);
		ViewGroup levels = (ViewGroup) activity.findViewById(R.id.linearLevelSelect);
		((ViewGroup) levels.getChildAt(2)).getChildAt(1).performClick();
		waitFor(() -> activity.mGameThread.getGameState() == ObjectGameThread.STATE_RUNNING);
		assertEquals(2, activity.mGameThread.gSelectLeve);
		// The menu's new-game and exit buttons are hidden once a level is running.
		assertEquals(View.GONE, button(R.id.menuLayout, R.string.new_game).getVisibility());
		assertEquals(View.GONE, button(R.id.menuLayout, R.string.exit).getVisibility());
		// the office desk's food lies right of the centre and above it
		assertTrue(activity.mGameThread.retIndex(230, 125).scoreA);
	}

	@Test
	@Config(qualifiers = "ru")
	public void levelNamesAreRussianOnARussianDevice() throws Exception {
		assertLevelList(NAMES_RU);
	}

	private List<ObjectOne> objects() {
		Vector<ObjectOne> objects = ReflectionHelpers.getField(activity.mGameThread, "mObjectOne");
		// Copied into a new list so that callers loop over a snapshot while the game thread goes
		// on changing the Vector.
		return new ArrayList<ObjectOne>(objects);
	}

	private List<ObjectOne> beetles() {
		List<ObjectOne> beetles = new ArrayList<ObjectOne>();
		for (ObjectOne object : objects()) {
			if (object.pathState) {
				beetles.add(object);
			}
		}
		return beetles;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down time of now keeps the events in the looper clock's order.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Dispatched through the game view, so the listener the activity installed handles the
		// event.
		activity.findViewById(R.id.ObjectGameView).dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Draws a path with a finger from the newest beetle: along its edge to a lane clear of the
	 * level's things, along the lane, then through the given points.
	 */
	private ObjectOne lead(float... points) throws Exception {
		// Beetles come in on the thread's own timing, so this waits until at least one exists.
		waitFor(() -> !beetles().isEmpty());
		List<ObjectOne> beetles = beetles();
		// The last beetle in the list is the newest.
		ObjectOne beetle = beetles.get(beetles.size() - 1);
		float x = beetle.mDrawX;
		float y = beetle.mDrawY;
		// The lane is 30 px from the edge on the side the beetle is on, with x = 160 as the
		// dividing line.
		float lane = x < 160 ? 30 : 290;
		float[] route = new float[points.length + 4];
		route[0] = lane;
		route[1] = y;
		route[2] = lane;
		// The route first goes across to the lane at the beetle's height, then along the lane to
		// the first target's height. For a beetle at (20, 100) and lead(160, 235), the route is
		// (30, 100), (30, 235), (160, 235).
		route[3] = points[1];
		System.arraycopy(points, 0, route, 4, points.length);
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 0; i < route.length; i += 2) {
			float dx = route[i] - x;
			float dy = route[i + 1] - y;
			// Moves are at most 4 px apart, so the drawn path has no gaps; a leg of 10 px takes
			// ceil(2.5) = 3 moves.
			int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy) / 4);
			for (int s = 1; s <= steps; s++) {
				touch(MotionEvent.ACTION_MOVE, x + dx * s / steps, y + dy * s / steps);
			}
			// The next leg starts from the exact target, so rounding errors do not add up across
			// legs.
			x = route[i];
			y = route[i + 1];
		}
		touch(MotionEvent.ACTION_UP, x, y);
		return beetle;
	}

	@Test
	public void beetlesLedIntoTheKnifeExplodeAndToTheFoodScore() throws Exception {
		startToMenu();
		startLevel(0);
		ObjectGameThread game = activity.mGameThread;
		// The route ends at (90, 365), where the beetle runs into the knife.
		ObjectOne exploded = lead(160, 300, 90, 365);
		// the explosion plays where the beetle met the knife, and a life is lost
		waitFor(() -> objects().stream().anyMatch(o -> o.thisAni
				&& Math.abs(o.mDrawX - exploded.mDrawX) < 5 && Math.abs(o.mDrawY - exploded.mDrawY) < 5));
		// The test reads one life lost as 4 left.
		assertEquals(4, game.gLive);
		waitFor(() -> !objects().contains(exploded));

		// Set to 2 so that one more scored beetle makes 3, the score from which two beetles come
		// in at once.
		game.gScore = 2;
		ObjectOne scored = lead(160, 235);
		// the plus-one animation plays where the beetle reached the food
		waitFor(() -> objects().stream().anyMatch(o -> o.thisAni && Math.abs(o.mDrawX - 160) < 40 && Math.abs(o.mDrawY - 235) < 40));
		assertEquals(3, game.gScore);
		waitFor(() -> !objects().contains(scored));
		waitFor(() -> "Score: 3".equals(text(R.id.textScore)));
		// from 3 points on, two beetles come in at once
		waitFor(() -> beetles().size() == 2);

		// With no lives left, the game ends, and the game-over screen shows the final 3.
		game.gLive = 0;
		waitFor(() -> activity.findViewById(R.id.highScore) != null);
		assertEquals("3", text(R.id.highScore));
	}

	@Test
	public void theBannerHidesWhileABeetleIsUnderIt() throws Exception {
		startToMenu();
		startLevel(0);
		View banner = activity.findViewById(R.id.reklamaLayout);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// A lane to (100, 30) brings the beetle up under the banner at the top.
		lead(100, 30);
		waitFor(() -> banner.getVisibility() == View.GONE);
	}

	@Test
	public void backPausesResumeGoesOnStopEndsBackOnTheMenuExits() throws Exception {
		startToMenu();
		startLevel(4);
		// Back while playing pauses the game, and the menu shows Resume and Stop instead of New
		// game.
		activity.onBackPressed();
		assertEquals(ObjectGameThread.STATE_PAUSE, activity.mGameThread.getGameState());
		assertEquals(View.VISIBLE, button(R.id.menuLayout, R.string.resume).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.menuLayout, R.string.stop_game).getVisibility());
		assertEquals(View.GONE, button(R.id.menuLayout, R.string.new_game).getVisibility());
		press(R.id.menuLayout, R.string.resume);
		assertEquals(ObjectGameThread.STATE_RUNNING, activity.mGameThread.getGameState());
		assertEquals(View.GONE, button(R.id.menuLayout, R.string.exit).getVisibility());
		activity.onBackPressed();
		// Stop returns to the title state, where New game shows again; one more back on the menu
		// finishes the activity.
		press(R.id.menuLayout, R.string.stop_game);
		assertEquals(ObjectGameThread.STATE_PLAY, activity.mGameThread.getGameState());
		assertEquals(View.VISIBLE, button(R.id.menuLayout, R.string.new_game).getVisibility());
		assertEquals(View.GONE, button(R.id.menuLayout, R.string.resume).getVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fiftyPointsPauseTheGameAndOfferTheFullVersion() throws Exception {
		startToMenu();
		startLevel(3);
		// Reaching 50 points makes the thread pause and raise the buy alert.
		activity.mGameThread.gScore = 50;
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(ObjectGameThread.STATE_PAUSE, activity.mGameThread.getGameState());
		assertEquals(View.VISIBLE, button(R.id.menuLayout, R.string.resume).getVisibility());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// The positive button opens the market page for the package named by packageStrBuy.
		assertEquals("market://details?id=" + AGLib.packageStrBuy, shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
