/*
 * ACRA sender that posts a crash summary to a remote script. send acts only when the fc_enable
 * preference is on and Loader.started is false. It builds a header of package, version, Android
 * version, manufacturer, model, device id and time, appends the stack trace, and sends everything
 * as one form field named raw. Reports whose trace does not mention this app's package are
 * dropped, as are reports containing either of two excluded vendor names.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public final class CrashReportSender implements ReportSender {
	Context context = null;

	public CrashReportSender(Context context) {
		this.context = context;
	} //ctor

	@Override
	public final void send(CrashReportData crashReportData) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = pref.getBoolean("fc_enable", false);
		
		if(!Loader.started && enabled) {
			Date date = new Date();
	
			StringBuilder content = new StringBuilder();
			content.append("Package: " + crashReportData.get(ReportField.PACKAGE_NAME) + "\n");
			content.append("Version: " + crashReportData.get(ReportField.APP_VERSION_CODE) + "\n");
			content.append("Android: " + crashReportData.get(ReportField.ANDROID_VERSION) + "\n");
			content.append("Manufacturer: " + getManufacturer() + "\n");
			content.append("Model: " + crashReportData.get(ReportField.PHONE_MODEL) + "\n");
			content.append("ID: " + crashReportData.get(ReportField.DEVICE_ID) + "\n");
			content.append("Date: " + date + "\n");
			content.append("\n");

			String report = null;
	
			String packageName = context.getPackageName();
			String stacktrace = crashReportData.get(ReportField.STACK_TRACE);
			
			// A trace that does not name the package leaves report null, so nothing is sent.
			if(stacktrace != null && stacktrace.contains(packageName)) {
				report = content.append(stacktrace).toString();
			}
	
			// The whole report, header included, is lowercased here, so the excluded names also
			// match the manufacturer line.
			if(report != null && !report.toLowerCase().contains("bluestacks") && !report.toLowerCase().contains("amazon")) {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost("http://reports.example/crash/crash_am.php");
			
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("raw", report));
			
					post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			
					// The response is ignored. Failures are printed and swallowed, and a failed
					// send is not retried.
					client.execute(post);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads Build.MANUFACTURER by reflection and returns it lowercased, or unknown if the lookup
	 * throws. The Build instance only fills Field.get's object argument, which is ignored for a
	 * static field.
	 */
	private static final String getManufacturer() {
		String manufacturer = "unknown";

		try {
			Build build = new Build();
			Class clazz = Build.class;
			Field field = clazz.getField("MANUFACTURER");
			Object object = field.get(build);
			manufacturer = object.toString();
			manufacturer = manufacturer.toLowerCase();
		} catch(Exception e) {
		}

		return manufacturer;
	} //getManufacturer
}
