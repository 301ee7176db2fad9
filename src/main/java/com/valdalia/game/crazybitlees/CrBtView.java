/*
 * Links the surface's lifecycle to the game thread, which the activity must assign to thread
 * before any callback arrives. A new surface starts the thread only if it has never been started,
 * and every size change is passed on to it. Destroying the surface leaves the thread running.
 */
package com.valdalia.game.crazybitlees;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game surface of main.xml. The activity hands it the game thread, which starts once, when the
 * first surface is created, and keeps running while views come and go; exit() stops it.
 */
public class CrBtView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Dereferenced by every callback without a null check, so it must be set before the view's
	 * surface is first created.
	 */
	public ObjectGameThread thread;

	public CrBtView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A thread can be started only once, and a second start() throws
		// IllegalThreadStateException; checking for NEW lets later surfaces reuse the running
		// thread.
		if (thread.getState() == Thread.State.NEW) {
			thread.setRunning(true);
			thread.start();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.setSurfaceSize(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	static class GameEvent {
	}
}
