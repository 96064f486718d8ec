// The start: plays Android's part under Robolectric (the host). It grants the manifest's permissions,
// launches Loader, then builds each activity and service the app asks for, prints each as it comes up
// and saves a picture of the top window to target/screen.png. Not a test: it asserts nothing.
package gpc.myweb.hinet.net.AudioMaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		host.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		File card = new File(System.getProperty("card", "target/card"));
		card.mkdirs();
		MyApplication.sdCardPaths[14] = card.getAbsolutePath();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		View top = null;
		while (next != null) {
			Class<?> cls = Class.forName(next.getComponent().getClassName());
			if (Activity.class.isAssignableFrom(cls)) {
				Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
				System.out.println("activity up: " + cls.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
				if (!activity.isFinishing()) top = activity.getWindow().getDecorView();
			} else {
				Robolectric.buildService(cls.asSubclass(Service.class), next).create().startCommand(0, 1);
				System.out.println("service up: " + cls.getSimpleName());
				List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
				if (!windows.isEmpty()) top = windows.get(windows.size() - 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
			next = host.getNextStartedActivity();
			if (next == null) next = host.getNextStartedService();
		}
		if (top != null) save(top, new File("target/screen.png"));
	}

	static void save(View view, File file) throws Exception {
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + file);
	}
}
