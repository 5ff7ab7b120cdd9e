/*
 * Stand-in for the device's display: Robolectric's SurfaceView holder gives no canvas, so the
 * player could not draw. This shadow's holder locks a canvas over a bitmap the size of the view
 * and keeps the last frame posted, so that a run can look at it. Registered in
 * robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final DrawingHolder holder = new DrawingHolder();
	private volatile Bitmap posted;
	private int postedFrames;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The last frame posted, or null. */
	public Bitmap getPostedBitmap() {
		return posted;
	}

	public synchronized int getPostedFrames() {
		return postedFrames;
	}

	class DrawingHolder extends FakeSurfaceHolder {
		private Bitmap bitmap;

		/** The view's laid-out size, else the size its layout asks for. */
		@Override
		public synchronized Canvas lockCanvas() {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int w = view.getWidth() > 0 ? view.getWidth() : lp == null ? 0 : lp.width;
			int h = view.getHeight() > 0 ? view.getHeight() : lp == null ? 0 : lp.height;
			if (w <= 0 || h <= 0)
				return null;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(android.graphics.Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (ShadowDrawingSurfaceView.this) {
				posted = bitmap;
				postedFrames++;
			}
		}
	}
}
