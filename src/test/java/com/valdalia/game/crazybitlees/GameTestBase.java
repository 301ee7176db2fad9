/*
 * Base for tests that run the whole game through its launcher activity under Robolectric, with the
 * main looper paused. The game thread runs in real time, so helpers either move the looper's
 * virtual clock (idle) or poll in real time while draining the looper (waitFor). The menu, level
 * list and game-over helpers build on each other: startToMenu, then startLevel, then
 * loseWithScore. endGame stops the thread after each test.
 */
package com.valdalia.game.crazybitlees;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the game as its host does and ends its game thread after each test. */
public abstract class GameTestBase {

	/**
	 * Kept so that tests can drive the activity's lifecycle; it is replaced on each launch.
	 */
	protected ActivityController<? extends CrazyBeetles> controller;
	protected CrazyBeetles activity;

	/** Launches the manifest's launcher activity as the host does, with saved state or none. */
	protected CrazyBeetles launch(Bundle savedState) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest's launch intent rather than being named, so any
		// launcher subclass of CrazyBeetles is the one under test.
		Class<? extends CrazyBeetles> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(CrazyBeetles.class);
		controller = Robolectric.buildActivity(launcher, intent);
		if (savedState == null) {
			// setup() runs create, start and resume; the Bundle overload also restores the saved
			// state.
			controller.setup();
		} else {
			controller.setup(savedState);
		}
		activity = controller.get();
		return activity;
	}

	/** Launches the game and lets the 5 s logo pass; the surface then starts the game thread. */
	protected CrazyBeetles startToMenu() throws Exception {
		launch(null);
		// 5100 ms moves the virtual clock just past the 5 s logo.
		idle(5100);
		waitForTitle();
		return activity;
	}

	/** Waits until the game thread runs and shows the title with its level ready (state 0). */
	protected void waitForTitle() throws Exception {
		// All three must hold: the thread has started, it is in the title state, and the level has
		// been built.
		waitFor(() -> activity.mGameThread.isAlive() && activity.mGameThread.getGameState() == ObjectGameThread.STATE_PLAY
				&& activity.mGameThread.mInitialized);
	}

	@After
	public void endGame() throws Exception {
		if (activity != null && activity.mGameThread != null) {
			// The thread's loop ends once running is false; the join waits up to 3 s so that a
			// thread does not outlive its test and draw into the next.
			activity.mGameThread.setRunning(false);
			activity.mGameThread.join(3000);
		}
	}

	protected static void idle(long ms) {
		// Advances Robolectric's virtual clock and runs everything posted to the main looper that
		// becomes due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper while the game thread works in real time, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 20 s of real time; on a timeout the assert fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// The game thread posts UI work to the main looper, and that work runs only when the
			// looper is drained here.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The ImageButton of the menu (or of a screen's layout) that shows this text. */
	protected ImageButton button(int layoutId, int textId) {
		ViewGroup layout = (ViewGroup) activity.findViewById(layoutId);
		String text = activity.getString(textId);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// This ImageButton is the game's own ViewGroup, not the Android widget, and its second
			// child is the TextView that holds the label.
			if (child instanceof ImageButton && ((TextView) ((ImageButton) child).getChildAt(1)).getText().toString().equals(text)) {
				return (ImageButton) child;
			}
		}
		return null;
	}

	/** New game, then the level's thumbnail on the level list: the game runs that level. */
	protected void startLevel(int level) throws Exception {
		press(R.id.menuLayout, R.string.new_game);
		// Gives the level list time to appear before its entries are clicked.
		idle(150);
		ViewGroup levels = (ViewGroup) activity.findViewById(R.id.linearLevelSelect);
		((ViewGroup) levels.getChildAt(level)).getChildAt(1).performClick();
		waitFor(() -> activity.mGameThread.getGameState() == ObjectGameThread.STATE_RUNNING);
	}

	/** Ends the running game with this score: the game-over screen shows. */
	protected void loseWithScore(int score) throws Exception {
		activity.mGameThread.gScore = score;
		// With no lives left, the thread ends the game on its next pass and brings up the screen
		// with the highScore view.
		activity.mGameThread.gLive = 0;
		waitFor(() -> activity.findViewById(R.id.highScore) != null);
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Presses a button and lets its click arrive 200 ms later. Off the game screen the game thread
	 * sleeps 500 ms at a time, which moves the host's clock on, so this idles past that too.
	 */
	protected void press(int layoutId, int textId) {
		button(layoutId, textId).performClick();
		idle(200);
		idle(800);
	}
}
