/*
 * Result of a segment crossing test: whether the two segments cross and, if they do, where.
 */
package com.valdalia.game.crazybitlees;

public class Cross {
	public float X=0;
	public float Y=0;
	public boolean crosed=false;
}
