/*
 * Setup that runs at application start. It fills the static dataDir, sdkVersion and candidate
 * storage paths read elsewhere, loads the mp3lame native library, installs ACRA crash reporting
 * with a custom sender, and runs the license check.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

@ReportsCrashes( formKey="",
		mode = ReportingInteractionMode.TOAST, 
		forceCloseDialogAfterToast = false,
		resToastText = R.string.crash_toast_text)
public class MyApplication extends Application {
	
	/**
	 * This default is used until onCreate replaces it, and it is kept if resolving fails.
	 */
	public static String dataDir = "/data/data/gpc.myweb.hinet.net.AudioMaster/files/";
	public static int sdkVersion = 0;
	public static String sdCardPaths[] = new String [16];

	/**
	 * Rebuilds the files directory path with a trailing separator; for example, parent
	 * "/data/data/x" and name "files" give "/data/data/x/files/". Any exception returns the
	 * current dataDir.
	 */
	private static String resolveFilesDir(Context context) {
		String baseDir;
		String name;
		File filesDir;
		String dir = dataDir;
		try {
			filesDir = context.getFilesDir();
			baseDir = filesDir.getParent();
			name = filesDir.getName();
			dir = baseDir + File.separator + name + File.separator;
		} catch (Exception unused) {
		 
		}
		
		return dir;
	}
   
    @Override
    public void onCreate() {
    	Context context = getApplicationContext();
    	dataDir = resolveFilesDir( context );
    	// Parsed from the SDK string, sdkVersion stays 0 until this line runs, so earlier version
    	// checks see 0.
    	sdkVersion = Integer.valueOf( Build.VERSION.SDK);
		if( sdkVersion >= Build.VERSION_CODES.FROYO ){
    		sdCardPaths[0] = "/mnt/sdcard";
    	}else
    		sdCardPaths[0] = "/sdcard";
        sdCardPaths[1] = "/mnt/sdcard/_external";
        sdCardPaths[2] = "/mnt/sdcard/_ExternalSD";
        sdCardPaths[3] = "/mnt/sdcard/external_sd";
        sdCardPaths[4] = "/mnt/sdcard-ext";
        sdCardPaths[5] = "/mnt/sdcard/extStorages/SdCard";
        sdCardPaths[6] = "/emmc";
        sdCardPaths[7] = "/Removable/MicroSD";
        sdCardPaths[8] = "/mnt/Removable/MicroSD";
        sdCardPaths[9] = "/mnt/external1";
        sdCardPaths[10] = "/disk";
        sdCardPaths[11] = "/sdcard2";
        sdCardPaths[12] = "/mnt/sdcard/ext_sd";
        sdCardPaths[13] = "/mnt/extSdCard";
        sdCardPaths[14] = "/storage/sdcard0";
        sdCardPaths[15] = "/storage/UsbDriveA";
        // From API level 16, slot 0 is replaced and slot 13 moves under /storage; slots 1 to 15
        // are fixed candidate mount points.
        if( sdkVersion >= Build.VERSION_CODES.JELLY_BEAN ){
    		sdCardPaths[0] = "/disable_for_test" ;
    		sdCardPaths[13] = "/storage/extSdCard";
    	}
        
        try {
       	 System.loadLibrary( "mp3lame" );
        }catch (Exception e) {
     	   e.printStackTrace();
     	   Log.e("gpc","audio master jni load fail ...");
     	   System.exit(-1);
     	   return;
        }
        Log.i("gpc","audio master jni load pass ...");  
    		
        try {
	    	// The following line triggers the initialization of ACRA
	        ACRA.init( this );
	    	// The custom sender is attached after ACRA.init; any failure here is printed and
	    	// startup continues.
	    	ErrorReporter errorReporter = ErrorReporter.getInstance();
	    	errorReporter.setReportSender( new CrashReportSender( this ) ); 
        }catch( Exception ex ){
        	ex.printStackTrace();
        }
        
        // check pro version
		AudioFileUtils.checkLicense( context );
		
        // super.onCreate runs last, after the license check.
        super.onCreate();
    }
}
