/*
 * Plain holder for an explosion's current animation frame and its integer draw and cGr
 * coordinates.
 */
package com.valdalia.game.crazybitlees;

public class Explosion {
	public int mAniIndex = 0;
	public int mDrawY = 0;
	public int mDrawX = 0;
	public int cGrX = 0;
	public int cGrY = 0;
	
	
}
