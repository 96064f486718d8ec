// Stands in for the display surface a device gives each SurfaceView (Robolectric's holder has none):
// the canvas it lends draws into a bitmap of the view's size, and the last posted one is kept.
package gpc.myweb.hinet.net.AudioMaster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewSurface extends ShadowSurfaceView {
	@RealObject SurfaceView view;
	private final Surface surface = new Surface() {
		@Override
		public boolean isValid() {
			return true;
		}
	};
	private Bitmap drawing;
	volatile Bitmap posted;
	/** Set by a test: the next lock finds the surface destroyed since its validity was checked, and gets no canvas. */
	volatile boolean lost;

	private final SurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			if (lost) {
				lost = false;
				return null;
			}
			drawing = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted = drawing;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
