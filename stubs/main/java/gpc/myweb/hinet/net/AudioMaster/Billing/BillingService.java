// Stands in for the app store billing service; it answers unpaid: nothing is bought or restored unless a test calls purchaseForTest.
package gpc.myweb.hinet.net.AudioMaster.Billing;

import android.content.Context;

/**
 * Posts each answer to the PurchaseObserverRegistry observer through its Handler, and does nothing
 * while none is registered; unbind is empty.
 */
public class BillingService {
	Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public void start() {
		final BillingObserver observer = PurchaseObserverRegistry.observer;
		if (observer == null) return;
		observer.handler.post(new Runnable() {
			public void run() {
				observer.onBillingSupported(true);
			}
		});
	}

	public void requestPurchase(String productId) {
		final BillingObserver observer = PurchaseObserverRegistry.observer;
		if (observer == null) return;
		observer.handler.post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(ResponseCode.RESULT_USER_CANCELED);
			}
		});
	}

	public void restoreTransactions() {
		final BillingObserver observer = PurchaseObserverRegistry.observer;
		if (observer == null) return;
		observer.handler.post(new Runnable() {
			public void run() {
				observer.onRequestResponse(ResponseCode.RESULT_OK);
			}
		});
	}

	public void unbind() {
	}

	public static void purchaseForTest(final String productId) {
		final BillingObserver observer = PurchaseObserverRegistry.observer;
		if (observer == null) return;
		observer.handler.post(new Runnable() {
			public void run() {
				observer.onPurchaseStateChange(PurchaseState.PURCHASED, productId);
			}
		});
	}
}
