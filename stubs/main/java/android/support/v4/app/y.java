// Stands in for the support library's notification builder (NotificationCompat.Builder) as MainService.buildNotification calls it.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class y {
	final Notification.Builder builder;

	public y(Context context) {
		builder = new Notification.Builder(context);
	}

	public y a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	public y a(long when) {
		builder.setWhen(when);
		return this;
	}

	public y a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	public y b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	public y a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	public y b(int argb) {
		builder.setLights(argb, 1000, 1000);
		return this;
	}

	public y a() {
		builder.setOngoing(true);
		return this;
	}

	public y b() {
		builder.setOnlyAlertOnce(true);
		return this;
	}

	public y c() {
		builder.setAutoCancel(false);
		return this;
	}

	public y d() {
		builder.setDefaults(0);
		return this;
	}

	public y a(int icon, CharSequence title, PendingIntent intent) {
		builder.addAction(icon, title, intent);
		return this;
	}

	public Notification e() {
		return builder.build();
	}
}
