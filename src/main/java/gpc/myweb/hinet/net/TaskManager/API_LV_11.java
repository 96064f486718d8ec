/*
 * Creates dialogs with the dark Holo theme when MyApplication.sdkVersion reports Honeycomb or
 * later. On older platforms, where the theme-taking constructors do not exist, it falls back to
 * the default-themed constructors.
 */
package gpc.myweb.hinet.net.TaskManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

import gpc.myweb.hinet.net.AudioMaster.MyApplication;

public class API_LV_11 {


	public AlertDialog.Builder give_me_builder(Context context){
		return MyApplication.sdkVersion >= Build.VERSION_CODES.HONEYCOMB ? new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK) : new AlertDialog.Builder(context);
	}
	public ProgressDialog give_me_pd(Context context){
		return MyApplication.sdkVersion >= Build.VERSION_CODES.HONEYCOMB ? new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK) : new ProgressDialog(context);
	}

}
