/*
 * Puts a SurfaceView's surface above the rest of its window's content.
 */
package gpc.myweb.hinet.net.TaskManager;

import android.view.SurfaceView;

public class API_LV_5 {

	
	public API_LV_5() {
	}
	
	public void setZOrderOnTop(SurfaceView surfaceView) {
		surfaceView.setZOrderOnTop(true);
	}
	
}
