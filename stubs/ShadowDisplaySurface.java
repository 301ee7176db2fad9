/*
 * Stand-in for the device's display surface, for the test host only (Robolectric). Robolectric's
 * own SurfaceView never creates a surface: its holder calls no callback and lockCanvas gives null,
 * so a game thread that a SurfaceView starts would never start or draw. This shadow of SurfaceView
 * (registered in src/test/resources/robolectric.properties) gives the view a holder that keeps its
 * callbacks, creates the surface at the view's size once the view is attached and laid out
 * (surfaceCreated, then surfaceChanged), hands out a Canvas on a bitmap of that size at most once
 * a display frame (16 ms), and destroys the surface (surfaceDestroyed) when the view is detached.
 * Without a surface, lockCanvas gives null after waiting up to 500 ms for one.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowView {

	@RealObject
	private SurfaceView surfaceView;
	private final DisplayHolder holder = new DisplayHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		surfaceView.removeOnLayoutChangeListener(holder);
		surfaceView.addOnLayoutChangeListener(holder);
		surfaceView.removeOnAttachStateChangeListener(holder);
		surfaceView.addOnAttachStateChangeListener(holder);
	}

	private static class DisplayHolder implements SurfaceHolder, View.OnLayoutChangeListener,
			View.OnAttachStateChangeListener {

		private static final long FRAME_MS = 16;
		private static final long NO_SURFACE_WAIT_MS = 500;

		private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		private final Rect frame = new Rect();
		private volatile boolean created = false;
		private int fixedWidth = 0;
		private int fixedHeight = 0;
		private long lastFrame = 0;

		public void onLayoutChange(View v, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
			int width = fixedWidth > 0 ? fixedWidth : right - left;
			int height = fixedHeight > 0 ? fixedHeight : bottom - top;
			if (width <= 0 || height <= 0 || (created && frame.width() == width && frame.height() == height)) {
				return;
			}
			synchronized (this) {
				frame.set(0, 0, width, height);
			}
			if (!created) {
				synchronized (this) {
					created = true;
					notifyAll();
				}
				for (Callback callback : callbacks) {
					callback.surfaceCreated(this);
				}
			}
			for (Callback callback : callbacks) {
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		public void onViewAttachedToWindow(View v) {
		}

		public void onViewDetachedFromWindow(View v) {
			if (created) {
				for (Callback callback : callbacks) {
					callback.surfaceDestroyed(this);
				}
				created = false;
			}
		}

		public void addCallback(Callback callback) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		/**
		 * Always false here, whereas Android's holder reports true while the surfaceCreated and
		 * surfaceChanged callbacks are running.
		 */
		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
			fixedWidth = width;
			fixedHeight = height;
		}

		public void setSizeFromLayout() {
			fixedWidth = 0;
			fixedHeight = 0;
		}

		/**
		 * The format is ignored here, and so is the keep-screen-on request below, whereas
		 * Android's holder applies both to the surface.
		 */
		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		/**
		 * The dirty rectangle is neither used nor updated here, unlike Android, which can widen it
		 * to the area actually locked.
		 */
		public synchronized Canvas lockCanvas(Rect dirty) {
			long wait = created ? lastFrame + FRAME_MS - System.currentTimeMillis() : NO_SURFACE_WAIT_MS;
			if (wait > 0) {
				try {
					wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			lastFrame = System.currentTimeMillis();
			if (!created) {
				return null;
			}
			return new Canvas(Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888));
		}

		/**
		 * Does nothing, so what is drawn never reaches the view; on Android this call posts the
		 * canvas to the surface.
		 */
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		public synchronized Rect getSurfaceFrame() {
			return new Rect(frame);
		}

		/**
		 * Null here; Android's holder returns the view's Surface.
		 */
		public Surface getSurface() {
			return null;
		}
	}
}
