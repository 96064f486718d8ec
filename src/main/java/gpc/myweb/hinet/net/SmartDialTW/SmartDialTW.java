/*
 * Declares static native entry points whose bodies live in native code, plus one pure-Java helper,
 * byte2hex. Because every native is static, none of them reads instance state; the ones that need
 * an Android context receive it as an Object argument.
 */
package gpc.myweb.hinet.net.SmartDialTW;

import android.content.Context;

public class SmartDialTW {

	Context context;

	public SmartDialTW(Context context) {
		this.context = context;
	}

	public SmartDialTW() {

	}

	public static native int runCmd(String cmd);

	public static native String setupFTP(Object context_class);

	public static native String setupDonation(Object context_class);

	public static native int isGood();

	public static native int getPM(Object context_class);

	public static native String getString2(int a);

	public static native long parser(String path, int kill);

	public static native String getPhone(Object con);

	public static native int isTimeout(int mode);

	public static native int SPM(int tool);

	public static native String getCpuMem(int c);

	public static native byte[] getFrameBuffer(int c);

	public static native long procMem(int c);

	public static native int getValue(String value);

	public static native String getScript(String script,int args);

	public static native String fRead(String path);

	public static native String getType(String type);

	public static native int fWrite(String path, String data, long offset);
	
	public static native int fCopy(String src, String dest);
	
	public static native String getCode(String code, String path, Object obj, int mode);

	public static native int fEnc(String args,int mode,String dir);

	public static native String[] getPROJ();

	public static native int isRW();

	/**
	 * Turns each byte into exactly two uppercase hex digits. Masking with 0xFF maps negative bytes
	 * to 0–255, and single-digit results get a leading zero. For example, {0x0A, (byte) 0xFF}
	 * gives "0AFF", and an empty array gives an empty string.
	 */
	public static String byte2hex(byte[] b) {
		String hs = "";
		for (int n = 0; n < b.length; n++) {
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) hs += "0";
			hs += stmp;
		}
		return hs.toUpperCase();
	}


}
