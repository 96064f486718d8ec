/*
 * Fetches a remote reply, decodes it as BIG5 and turns it into a number string saved under
 * have_number in default preferences. fetchUrl connects only when some network reports connected,
 * and applies the carrier proxy when the active network is not Wi-Fi. loadNumber parses the reply,
 * and a static busy flag makes an overlapping call return 0 at once. Depending on the reply and on
 * checkLicense, loadNumber may kill the app's own process.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import gpc.myweb.hinet.net.SmartDialTW.SmartDialTW;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NumberChecker {
	private static boolean busy = false;
	
	@SuppressWarnings("deprecation")
	private static String fetchUrl(Context context, String url, String charset) {
		String data = null;
		boolean isConnected = false;

		ConnectivityManager conMgr = null;
		NetworkInfo[] networkInfo = null;
		conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(conMgr != null) {
			networkInfo = conMgr.getAllNetworkInfo();
		}

		if(networkInfo != null) {
			// One connected interface is enough; the loop still visits every entry.
			for (int i = 0; i < networkInfo.length; i++) {
				if(networkInfo[i].isConnected()) {
					isConnected = true;
				}
			}
		}
		
		if(isConnected) {
			try {
				conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				if(conMgr != null) {
					// No active network, a missing type name, or any type other than WIFI is
					// handled as mobile, where the carrier proxy is applied.
					if(conMgr.getActiveNetworkInfo() == null || conMgr.getActiveNetworkInfo().getTypeName() == null || !(conMgr.getActiveNetworkInfo().getTypeName().equals("WIFI"))) {
						String host = Proxy.getDefaultHost();
						int port = Proxy.getDefaultPort();

						// These are JVM-wide system properties, so they also apply to later
						// HttpURLConnections in the process, and nothing here clears them.
						if(host != null && port != -1) {
							java.lang.System.setProperty("http.proxyHost", host);
							java.lang.System.setProperty("http.proxyPort", Integer.toString(port));
						}					
					}
				}
				
				HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
				connection.setRequestProperty("Content-type", "text/html; charset=" + charset);
				connection.setRequestProperty("Accept-Language", "zh-tw");
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);
				connection.connect();
				
	    		InputStream instream = connection.getInputStream();

	    		if(instream != null) {
					// Each read grows content by copying into a new array of total + r bytes; for
					// example, reads of 64 and then 10 bytes give arrays of 64 and then 74 bytes.
					byte[] buf = new byte[64], content = new byte[0], temp = null;
					int r = 0, total = 0;

					while((r = instream.read(buf)) > 0) {
						temp = new byte[total + r];
						System.arraycopy(content, 0, temp, 0, content.length);
						System.arraycopy(buf, 0, temp, content.length, r);
						content = temp;
						total += r;
	    			}

					data = new String(content, charset);
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return data;
	}
	
	public static String loadNumber(Context context, boolean checkLicense) {
		// Default result, also returned when busy, when the fetch fails, and for unrecognized
		// replies.
		String number = "0";

		if(busy) {
			return number;
		} else {
			busy = true;

			boolean update = false, fuckOff = false;
			
			String url = SmartDialTW.getString2(16);
			// Blocks the calling thread, with 9-second connect and read timeouts.
			String data = fetchUrl(context, url, "BIG5");

			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// The device id locates this device's entry in a header-list reply.
				String deviceId = tm.getDeviceId();

				if(data == null) {
					update = false;
					number = "0";
					fuckOff = false;
				} else {
					int index = -1;

					// The reply is either a header list holding this device's entry or starts with a status letter
					if((index = data.indexOf("I am a header")) >= 0) {
						if((index = data.indexOf(deviceId)) >= 0) {
							data = data.substring(data.indexOf(deviceId));
							int i = data.indexOf(",");
							String s = data.replace("<br>", "\r\n");
							int j = s.indexOf("\n");
							// Worked example: data ABC,42<br> becomes ABC,42\r\n, giving i = 3 and
							// j = 7. substring(4, 6) yields 42, because j - 1 drops the \r.
							s = s.substring(i + 1, j - 1);
							number = s;

							update = true;
							fuckOff = false;
						} else {
							update = true;
							number = "0";
							fuckOff = true;
						}
					} else if(data.startsWith("X")) {
						update = true;
						number = "0";
						fuckOff = true;

						checkLicense = true;
					} else if(data.startsWith("Z")) {
						update = true;
						number = "0";
						fuckOff = true;
					} else if(data.startsWith("Y")) {
						update = true;
						number = data.substring(1);
						fuckOff = false;
					} else {
						update = false;
						number = "0";
						fuckOff = false;
					}

					// Every flagged branch already set number to 0, so this only restates it.
					if(fuckOff && checkLicense) {
						number = "0";
					}
				}

				// Only recognized replies overwrite have_number; a failed fetch or an unknown
				// reply keeps the stored value.
				if(update) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putString("have_number", number);
					editor.commit();
				}

				if(fuckOff && checkLicense) {
					// Kills the app's own process, so the busy reset and the return below are not
					// reached.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Reached after parsing or after a caught exception inside the try, so a parse failure
			// does not leave busy set.
			busy = false;
		}

		return number;
	}
}
