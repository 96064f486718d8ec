// Stands in for the app store billing's registry of the observer that gets its answers.
package gpc.myweb.hinet.net.AudioMaster.Billing;

public final class PurchaseObserverRegistry {
	static BillingObserver observer;

	public static void register(BillingObserver billingObserver) {
		observer = billingObserver;
	}
}
