/*
 * Raises or lowers a notification's priority field, which the system uses when ranking and showing
 * it.
 */
package gpc.myweb.hinet.net.TaskManager;

import android.app.Notification;

public class API_LV16 {

	public void hide_icon(Notification n) {
		n.priority = android.app.Notification.PRIORITY_MIN;
	}

	public void show_icon(Notification n) {
		n.priority = android.app.Notification.PRIORITY_HIGH;
	}

}
