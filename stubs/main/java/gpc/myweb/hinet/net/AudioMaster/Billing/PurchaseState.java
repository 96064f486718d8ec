// Stands in for the app store billing's purchase states.
package gpc.myweb.hinet.net.AudioMaster.Billing;

public enum PurchaseState {
	PURCHASED
}
