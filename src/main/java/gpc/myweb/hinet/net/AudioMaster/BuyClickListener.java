/*
 * Handles the buy dialog's button. It seeds the activity's purchased-item list with a fixed entry
 * when the list is still null, then requests the purchase of product app1. When no billing service
 * exists, it instead shows a failure toast and closes the activity.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

final class BuyClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	BuyClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(activity.purchasedItems == null) {
			activity.purchasedItems = new ArrayList<String>();
			activity.purchasedItems.add("tHUIYdcxl90e8*AKLScxsakI*OUIOUIOUIUhjcvx10365&%4");
		}

		if(activity.billingService == null) {
			Toast.makeText(activity.context, activity.context.getString(R.string.buy_inapp_fail), Toast.LENGTH_SHORT).show();
			activity.finish();
		} else {
			activity.billingService.requestPurchase("app1");
		}
	}
}
