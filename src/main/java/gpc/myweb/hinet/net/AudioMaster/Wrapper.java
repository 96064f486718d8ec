/*
 * Declares static native entry points, with no Java bodies, for audio decoding, tag reading and
 * encoding. ApeDecodeThread calls the APE group in the order loadAPE, optional setAPESeek,
 * repeated decodeAPE, then closeAPE.
 */
package gpc.myweb.hinet.net.AudioMaster;

public class Wrapper {
	public static native String getAPEInfo(String path);
	public static native int loadAPE(String path);
	public static native int setAPESeek(long seek);
	/**
	 * In ApeDecodeThread a positive result is the byte count written to result, and a value below
	 * -9 is read as the negated buffer size for a reload. Anything else ends decoding.
	 */
	public static native int decodeAPE(int length,byte[]result);
	public static native void closeAPE();
	public static native byte[] getMP3Info( String path);
	public static native String getCharset(byte[]bytes,int tagType,int langFlag);
	public static native int loadMP3( String local);
	public static native void initMPG123();
	public static native void setMP3Seek( long seek);
	public static native int decodeMP3(int length,short[]result);  
	public static native void destroyMPG123();
	public static native void closeMP3();
	public static native void setMP3Volume(double volume);
	public static native void encodeData2(short[]rawBuffer,String outFile);
	public static native void initLame(int srate,int osrate,int vbr_quality,int channels, int qualitiy);
	public static native void destroyLame();
	public static native void flushFile(String outFile);
	
}
