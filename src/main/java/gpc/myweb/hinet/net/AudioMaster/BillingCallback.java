/*
 * Forwards billing events to MainActivity. Confirmed support triggers a purchase reload, and each
 * purchase state change is reported as a product id plus a purchased flag. A failed request
 * unbinds the billing service.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import gpc.myweb.hinet.net.AudioMaster.Billing.BillingObserver;
import gpc.myweb.hinet.net.AudioMaster.Billing.PurchaseState;
import gpc.myweb.hinet.net.AudioMaster.Billing.ResponseCode;

final class BillingCallback extends BillingObserver {
	final MainActivity activity;

	public BillingCallback(MainActivity activity, Activity a, Handler h) {
		super(a, h);
		this.activity = activity;
	}

	@Override
	public final void onBillingSupported(boolean supported) {
		if(supported) {
			activity.loadPurchases(true);
		}
	}

	@Override
	public final void onPurchaseStateChange(PurchaseState purchaseState, String productId) {
		boolean paySuccess = false;

		// Only PURCHASED counts as paid; any other state reports false.
		if(purchaseState == PurchaseState.PURCHASED) {
			paySuccess = true;
		}

		activity.updatePurchase(productId, paySuccess);
	}

	@Override
	public final void onRequestResponse(ResponseCode responseCode) {
		if (responseCode != ResponseCode.RESULT_OK) {
			// Only these two codes unbind; other non-OK codes leave the service bound.
			if (responseCode == ResponseCode.RESULT_ERROR || responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE) {
				activity.billingService.unbind();
			}
		}
	}

	@Override
	public final void onPurchaseResponse(ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_OK) {
			// On an OK response a fixed product id is recorded with a false flag before the toast.
			// In this class the purchased flag is set only through onPurchaseStateChange.
			activity.updatePurchase("this_is_a_test_ap", false);
			Toast.makeText(activity.context, activity.context.getString(R.string.buy_inapp_ok), Toast.LENGTH_SHORT).show();
		} else {
			// Non-OK responses are only logged.
			Log.w("app", "responseCode=" + responseCode);
		}
	}
}
