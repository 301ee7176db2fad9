/*
 * Checks Dimensions.crossLine on pairs of segments given as x1, y1, x2, y2. Each expected crossing
 * is asserted with the segments in both orders, and the point must match to within 0.001. The
 * cases cover a vertical segment, two sloped segments, parallel segments and an endpoint that only
 * touches.
 */
package com.valdalia.game.crazybitlees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Crossing points of collision segments: spin and push take their strength from them. */
public class DimensionsTest {

	/**
	 * Running each case twice with the segments swapped catches any formula that only handles a
	 * vertical segment in one argument position.
	 */
	private static void assertCross(float x, float y, float[] a, float[] b) {
		for (int swap = 0; swap < 2; swap++) {
			float[] p = swap == 0 ? a : b;
			float[] q = swap == 0 ? b : a;
			Cross cross = Dimensions.crossLine(p[0], p[1], p[2], p[3], q[0], q[1], q[2], q[3]);
			assertTrue(cross.crosed);
			assertEquals(x, cross.X, 0.001f);
			assertEquals(y, cross.Y, 0.001f);
		}
	}

	@Test
	public void crossingWithAVerticalSegment() {
		assertCross(3, 5, new float[] {0, 5, 10, 5}, new float[] {3, 0, 3, 10});
		// Here the vertical segment comes first and the diagonal y = x second, meeting at x = 5.
		assertCross(5, 5, new float[] {5, 0, 5, 10}, new float[] {0, 0, 10, 10});
	}

	@Test
	public void crossingOfTwoSlopedSegments() {
		// The diagonals of the 8 by 8 square cross at its centre.
		assertCross(4, 4, new float[] {0, 0, 8, 8}, new float[] {0, 8, 8, 0});
	}

	@Test
	public void segmentsThatMissOrOnlyTouchDoNotCross() {
		// Both segments have slope 1 and lie 6 apart in x, so they never meet.
		assertFalse(Dimensions.crossLine(0, 0, 4, 4, 6, 0, 10, 4).crosed);
		// The vertical segment only starts on the horizontal one, at (5, 0), and a touching end
		// does not count as a crossing.
		assertFalse(Dimensions.crossLine(0, 0, 10, 0, 5, 0, 5, 10).crosed);
	}
}
