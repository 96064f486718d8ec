/*
 * Decline handler for the EULA. It opens the system uninstall screen for this app's own package,
 * ignoring any launch failure, and then always finishes the EULA activity.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class UninstallClickListener implements View.OnClickListener {
	final EULA eula;
	
	UninstallClickListener(EULA eula) {
		this.eula = eula;
	} //ctor

	@Override
	public final void onClick(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + eula.context.getPackageName()));
			intent.putExtra("com.android.settings.changed", true);
			intent.putExtra("chg", true);
			eula.startActivity(intent);
		} catch(Exception e) {
		}

		eula.finish();
	}
}
