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
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences( this );
        int i = setting.getInt("eula_value", 0);
        if( i != 1 ){
    		super.onCreate( savedInstanceState );
    	    finish();
    	    Intent openme = new Intent();
    	    openme.setClass( this, EULA.class);
    	    openme.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    	    startActivity( openme );
        }else{
            startService(new Intent( this ,MainService.class));	
        }
    	finish();
	}
	

}
