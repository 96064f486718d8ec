/*
 * Entry step that sends the user to the EULA screen unless the preference eula_value equals 1, and
 * otherwise starts MainService. It then closes itself in both cases.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Loader extends Activity {
	
	public static boolean started = false;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        int eulaValue = prefs.getInt("eula_value", 0);
        // Any value other than 1, including the default 0 when the key is absent, routes to the
        // EULA.
        if( eulaValue != 1 ){
    		super.onCreate( savedInstanceState );
    	    finish();
    	    Intent intent = new Intent();
    	    intent.setClass( this, EULA.class);
    	    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    	    startActivity( intent );
        }else{
            startService(new Intent( this ,MainService.class));	
        }
    	finish();
	}
	

}
