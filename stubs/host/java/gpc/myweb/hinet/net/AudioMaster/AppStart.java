// The start: plays Android's part under Robolectric (the host). It grants the manifest's permissions,
// launches Loader, then builds each activity and service the app asks for, prints each as it comes up
// and saves a picture of the top window to target/screen.png. It registers the media store and AMR
// encoder stand-ins and plays the media scanner over the card. Not a test: it asserts nothing.
package gpc.myweb.hinet.net.AudioMaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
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
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		AmrEncoderStandIn.register();
		index(app, card);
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

	// Each audio file on the card goes into the media store with its path, and its file name as title.
	static void index(Context context, File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory()) {
				index(context, file);
			} else if (file.getName().toLowerCase().matches(".*\\.(mp3|wav|flac|ape)")) {
				ContentValues row = new ContentValues();
				row.put("_data", file.getAbsolutePath());
				row.put("title", file.getName());
				context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
			}
		}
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
