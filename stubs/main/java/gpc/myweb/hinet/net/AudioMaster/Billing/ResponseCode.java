// Stands in for the app store billing's response codes.
package gpc.myweb.hinet.net.AudioMaster.Billing;

public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ERROR
}
