/*
 * Dialog button handler that opens the homepage through the activity's context, ignoring any
 * failure, and then finishes MainActivity whether or not the launch worked.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class WebsiteClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	WebsiteClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://homepage.example"));
			activity.context.startActivity(intent);
		} catch (Exception e) {
		}

		activity.finish();
	}
}
