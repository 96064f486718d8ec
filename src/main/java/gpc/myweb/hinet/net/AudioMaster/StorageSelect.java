/*
 * Shows a single-choice dialog of storage roots for choosing the working path. It keeps only those
 * roots from MyApplication.sdCardPaths that exist as readable directories and labels them from the
 * sdcard_name array. It preselects the saved working_path. The choice and cancel handling belong
 * to StorageSelectClickListener and StorageSelectCancelListener, which receive this activity.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageSelect extends Activity {

	Context context=this;
	int selectedIndex = 0;
	String workingPath = "";
	List dirPaths;
	private List dirLabels;
	boolean fromEula = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature are set before super.onCreate and before any content,
		// since Android needs requestWindowFeature before content is added.
		if(MyApplication.sdkVersion>Build.VERSION_CODES.GINGERBREAD_MR1)
			setTheme(android.R.style.Theme_Holo_Dialog);	
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    Intent intent = getIntent();
	    if(intent!=null)
	    {
	    	// When opened from the EULA flow, the dialog below cannot be cancelled.
	    	fromEula = intent.getBooleanExtra("fromEULA",false);
	    }
		
		super.onCreate(savedInstanceState);
		
		
		// saved working path
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		workingPath = prefs.getString("working_path", workingPath);
		
		String sdCardPaths[]=MyApplication.sdCardPaths; 
		// find SD card label
	    String sdcardNames[] = context.getResources().getStringArray(R.array.sdcard_name);
	    
		dirLabels = new ArrayList();
		dirPaths = new ArrayList();
		for(int i=0;i<sdCardPaths.length;i++)
		{
			File root=new File(sdCardPaths[i]);
			if(root.exists() && root.canRead() && root.isDirectory())
			{
				// Labels are taken by the root's index in sdCardPaths, not by its place in the
				// filtered list, so a root keeps its own name when an earlier one is skipped.
				dirLabels.add(sdcardNames[i]);
				dirPaths.add(sdCardPaths[i]);
			}
		}
		
		// A saved path that is not among the readable roots gives -1 and falls back to the first
		// entry; with roots A and B and saved path C, index 0 is checked.
		selectedIndex = dirPaths.indexOf(workingPath);
		if(selectedIndex==-1||selectedIndex>=dirPaths.size())
			selectedIndex=0;

		AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);

		alBuilder.setTitle(R.string.pref4_3);
		alBuilder.setSingleChoiceItems((CharSequence[])dirLabels.toArray(new String[dirLabels.size()]),selectedIndex,new StorageSelectClickListener(this));
		
		alBuilder.setOnCancelListener(new StorageSelectCancelListener(this));
		if(fromEula)
		{
			alBuilder.setCancelable(false);
			alBuilder.setOnKeyListener(AudioFileUtils.keyListener);
		}
		alBuilder.show();
		
	}

}
