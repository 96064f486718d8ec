/*
 * License agreement screen. It loads eula.html from assets into a WebView and hands this activity
 * to the checkbox, accept and decline listener classes. When it is launched with the boolean extra
 * "ignore", it acts as a read-only view: only the accept button is shown, and it is enabled at
 * once. finishAndSelectStorage closes the screen and opens StorageSelect when no working path is
 * stored.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

public class EULA extends Activity{
	
	WebView webView;
	CheckBox agreeCheckBox;
	Button acceptButton, declineButton;
	
	Context context = this;

	// 關閉本頁,若尚未設定工作路徑則開啟儲存位置選擇畫面
	void finishAndSelectStorage(){
		// finish only schedules the close, so the storage screen can still be started below, with
		// FLAG_ACTIVITY_NEW_TASK and the fromEULA extra.
		finish();
		String workingPath = PreferenceManager.getDefaultSharedPreferences( this ).getString( "working_path", "" );
		if( workingPath != null && workingPath.length() == 0 ){
			Intent intent = new Intent();
			intent.putExtra( "fromEULA", true );
			intent.setClass( context, StorageSelect.class );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			startActivity( intent );
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		// The theme is picked before super.onCreate: Holo above API level 10, Black otherwise.
		if( MyApplication.sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1 )
			setTheme( android.R.style.Theme_Holo );	
		else
			setTheme( android.R.style.Theme_Black );	    
	    
	    super.onCreate( savedInstanceState );
		setContentView( R.layout.eula );	
		Intent intent = getIntent();
		// Any failure while finding views or reading the asset is only printed, and the remaining
		// wiring steps are skipped.
		try{
			agreeCheckBox = (CheckBox) findViewById(R.id.checkBox1);
			acceptButton = (Button) findViewById(R.id.Button01);
			declineButton = (Button) findViewById(R.id.Button02);
			
			if( intent != null && intent.getBooleanExtra( "ignore", false)  ){
				agreeCheckBox.setVisibility( View.GONE );
				declineButton.setVisibility( View.GONE );
				acceptButton.setEnabled( true );
			}else{
				acceptButton.setEnabled( false );
			}		
			
			agreeCheckBox.setOnCheckedChangeListener( new EulaCheckListener( this ) );
			webView = (WebView) findViewById(R.id.wv1);
			String eulaText = AudioFileUtils.readAssetText("eula.html", "utf-8", context);
			webView.loadDataWithBaseURL(null, eulaText, "text/html", "utf-8", null);	
			acceptButton.setOnClickListener(new EulaAcceptListener(this));
			declineButton.setOnClickListener(new UninstallClickListener( this ));	
		}catch(Exception ex ){
			ex.printStackTrace();
		}
	}

}
