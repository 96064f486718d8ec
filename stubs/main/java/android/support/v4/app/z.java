// Stands in for the support library's inbox style (NotificationCompat.InboxStyle) as MainService.buildNotification calls it.
package android.support.v4.app;

import android.app.Notification;

public class z {
	final Notification.InboxStyle style;

	public z(y builder) {
		style = new Notification.InboxStyle(builder.builder);
	}

	public z a(CharSequence line) {
		style.addLine(line);
		return this;
	}

	public Notification a() {
		return style.build();
	}
}
