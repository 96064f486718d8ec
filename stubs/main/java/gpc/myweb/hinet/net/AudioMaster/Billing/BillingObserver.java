// Stands in for the app store billing's purchase observer: its callbacks arrive through the given Handler.
package gpc.myweb.hinet.net.AudioMaster.Billing;

import android.app.Activity;
import android.os.Handler;

public abstract class BillingObserver {
	final Activity activity;
	final Handler handler;

	public BillingObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String productId);

	public abstract void onRequestResponse(ResponseCode responseCode);

	public abstract void onPurchaseResponse(ResponseCode responseCode);
}
