/*
 * Checks how PathCB lays points, plays them at a set speed, ends play by stop, reflect or reaching
 * the end, and applies impulses only while nothing plays. Each test builds its own path, mostly
 * with the line and walked helpers.
 */
package com.valdalia.game.crazybitlees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The path a beetle follows: how points are laid, played, stopped, reversed and pushed. */
public class PathCBTest {

	/**
	 * The path starts at the origin, so a path of length n holds n+1 points, one per whole x.
	 */
	private static PathCB line(float length) {
		PathCB path = new PathCB();
		path.addPoint(0, 0);
		path.addPoint(length, 0);
		return path;
	}

	/** A path of the given length, played the given number of steps. */
	private static PathCB walked(float length, int steps) {
		PathCB path = line(length);
		path.play();
		for (int i = 0; i < steps; i++) {
			path.nextPlay();
		}
		return path;
	}

	@Test
	public void alignSegmentLaysEachMoveOutAPointAPixelUpToTheAddedPoint() {
		PathCB path = line(2);
		// The points are at x 0, 1 and 2; adding x 10 fills in x 3 to 9 and then the new point.
		assertEquals(3, path.count);
		path.addPoint(10, 0);
		assertEquals(11, path.count);
		for (int i = 0; i < path.count; i++) {
			assertEquals(i, path.retX(i), 0.001f);
		}
	}

	@Test
	public void aPathHoldsAThousandPointsWhenAlignedAndRefusesAnotherWhenFull() {
		PathCB path = line(30);
		path.addPoint(30, 10);
		// The path has 41 points before aligning and 1000 after, still ending on the last added
		// point.
		path.alignPath();
		assertEquals(1000, path.count);
		assertEquals(30, path.retX(999), 0.001f);
		assertEquals(10, path.retY(999), 0.1f);

		// This path has 999 points, and the point a pixel up makes exactly 1000.
		PathCB full = line(998);
		full.addPoint(998, 1);
		assertEquals(1000, full.count);
		full.insertPoint(1, 0.5f, 0);
		assertEquals(1000, full.count);
		assertEquals(1, full.retY(999), 0.001f);
	}

	@Test
	public void nextPlayMovesBySpeedAndStopsAtTheEnd() {
		PathCB slow = line(20);
		slow.play();
		slow.setSpeed(0.4f, 1);
		slow.nextPlay();
		assertEquals(0, slow.playIndex);
		slow.nextPlay();
		slow.nextPlay();
		assertEquals(1, slow.playIndex);

		PathCB fast = line(20);
		fast.play();
		fast.setSpeed(1, 3);
		assertTrue(fast.nextPlay());
		assertEquals(3, fast.playIndex);
		for (int i = 0; i < 6; i++) {
			fast.nextPlay();
		}
		// Play ended on x 18, the last multiple of 3 before the end at x 20, and the path keeps
		// only that point.
		assertFalse(fast.nextPlay());
		assertFalse(fast.isplay);
		assertEquals(1, fast.count);
		assertEquals(18, fast.retPlayX(), 0.001f);
	}

	@Test
	public void stopKeepsTheCurrentPointOnly() {
		PathCB path = walked(20, 5);
		path.stop();
		assertFalse(path.isplay);
		assertEquals(1, path.count);
		// At default speed each step moves one point, so five steps stand on x 5.
		assertEquals(5, path.retPlayX(), 0.001f);
	}

	@Test
	public void reflectReversesTheWalkedPartAndDropsTheRest() {
		PathCB path = walked(20, 3);
		path.reflect();
		// Only x 0 to 3 were walked; they remain in reverse order, with play back at the start.
		assertEquals(4, path.count);
		assertEquals(0, path.playIndex);
		assertEquals(3, path.retX(0), 0.001f);
		assertEquals(0, path.retX(3), 0.001f);
	}

	@Test
	public void impulsesPushAndSpinOnlyWhileNotPlaying() {
		PathCB path = new PathCB();
		path.setXY(100, 100);
		path.setImpulseM(0, 1);
		path.updateImpulse();
		// An angle of 0 pushes toward smaller x.
		assertEquals(100 - 0.9025f, path.retPlayX(), 0.001f);
		assertTrue(path.ismove);
		path.setImpulseR(90, 1);
		path.updateImpulse();
		assertEquals(-0.9025f, path.retAngle(), 0.001f);

		PathCB playing = line(20);
		playing.play();
		playing.setImpulseM(0, 1);
		playing.updateImpulse();
		// While playing, the impulse neither moves the point nor sets ismove.
		assertFalse(playing.ismove);
		assertEquals(0, playing.retPlayX(), 0.001f);
	}
}
