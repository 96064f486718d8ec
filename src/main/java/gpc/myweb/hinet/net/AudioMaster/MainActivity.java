/*
 * Settings screen built from R.xml.pref. It wires the preferences to shared click and change
 * listeners, shows the changelog, the device id and the purchase state, and enables only the
 * options that fit the chosen recording format. Purchased product ids are kept in purchasedItems
 * and in a "\r"-separated file under dataDir. updatePurchase writes that file and loadPurchases
 * rereads it, but loadPurchases only does so once startBilling has created billingService.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import gpc.myweb.hinet.net.AudioMaster.Billing.BillingService;
import gpc.myweb.hinet.net.AudioMaster.Billing.PurchaseObserverRegistry;
import gpc.myweb.hinet.net.SmartDialTW.SmartDialTW;
import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.util.ArrayList;

public class MainActivity extends PreferenceActivity{
	
	/**
	 * Static flags read across the app: running is true between onCreate and onDestroy.
	 * appUnlocked is cleared by startBilling and set by loadPurchases from whether the stored list
	 * holds "app1".
	 */
	public static boolean running = false;
	public static boolean appUnlocked = false;
	
    ListPreference recFileTypePref,
    				mp3BitratePref,
    				wavHzPref,
    				flacHzPref;
    PreferenceScreen workingPathPref,
    				 aboutPref, 
    					clearPlayedPref,
    				     clearPlayCountsPref,
    					 moreAppsPref,
    					 restorePref,
    				     whatsNewPref;
	ListPreference saViewPref;
	
	TelephonyManager telephonyManager;
	
	/**
	 * Raw list of product id strings. Its first entry is always the fixed marker string added by
	 * updatePurchase and loadPurchases, and it stays null until one of them runs.
	 */
	ArrayList purchasedItems;
	
	BillingService billingService;
	BillingCallback billingObserver;
	
	Context context = this;
	
	String changelog = "";
	
    private Preference.OnPreferenceChangeListener fileTypeChangeListener = new PreferenceChangeListener(this);
    
	private Preference.OnPreferenceClickListener preferenceClickListener
	= new PreferenceClickListener(this);
   
    DialogInterface.OnClickListener purchaseClickListener = new BuyClickListener(this);
    
    Handler handler = new ActivationHandler(this);
    
    ProgressDialog progressDialog = null;
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// running is cleared, MainService is started with a from_settings extra, and billing is
    	// unbound only if startBilling created a service.
    	running = false;
        Intent intent = new Intent( this , MainService.class );
        intent.putExtra( "from_settings" , true );
        startService( intent );
    	if( billingService != null )
    		billingService.unbind();
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
    	
    	running = true;
    	
    	changelog = AudioFileUtils.readAssetText("changelog.txt", "utf-8", context );	    
	    // The changelog is read and the theme is set before super.onCreate inflates anything.
	    if( MyApplication.sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1 )
			setTheme( android.R.style.Theme_Holo );	
		else
			setTheme( android.R.style.Theme_Black );	    
    	
        super.onCreate(savedInstanceState);
        
        telephonyManager = ( TelephonyManager ) this. getSystemService(Context.TELEPHONY_SERVICE);

        addPreferencesFromResource(R.xml.pref);    
        
        aboutPref = ( PreferenceScreen ) findPreference( "pref1_1" );
        moreAppsPref = ( PreferenceScreen ) findPreference( "pref1_2" );
        restorePref = ( PreferenceScreen ) findPreference( "pref1_3" );
        whatsNewPref = ( PreferenceScreen ) findPreference( "pref1_4" );
        clearPlayedPref = ( PreferenceScreen ) findPreference( "pref8_2" );
        clearPlayCountsPref = ( PreferenceScreen ) findPreference( "pref8_3" );
        saViewPref = (ListPreference) findPreference( "sa_view_value" );
        recFileTypePref = (ListPreference) findPreference( "rec_file_type" );
        mp3BitratePref = (ListPreference) findPreference( "mp3_bitrate_str" );
        wavHzPref = (ListPreference) findPreference( "wave_hz" );
        flacHzPref = (ListPreference) findPreference( "flac_hz" );
        workingPathPref = (PreferenceScreen) findPreference( "working_path" );
        
        String changelogLines[] = changelog.split("\n");
        // For a non-null changelog, split returns at least one element, so "1.0 notes\nmore" gives
        // the About summary "1.0 notes".
        if( changelogLines != null && changelogLines.length > 0)
        	aboutPref.setSummary( changelogLines[0] );
        
        whatsNewPref.setOnPreferenceClickListener( preferenceClickListener );
        workingPathPref.setOnPreferenceClickListener( preferenceClickListener );
        moreAppsPref.setOnPreferenceClickListener( preferenceClickListener );
        restorePref.setOnPreferenceClickListener( preferenceClickListener );  
        aboutPref.setOnPreferenceClickListener( preferenceClickListener );   
        clearPlayedPref.setOnPreferenceClickListener( preferenceClickListener );
        clearPlayCountsPref.setOnPreferenceClickListener( preferenceClickListener );   
        recFileTypePref.setOnPreferenceChangeListener( fileTypeChangeListener );
        
        String imei = telephonyManager.getDeviceId();
        // A device id that is null or shorter than 12 characters shows the pro_fail text;
        // otherwise the summary reads "IMEI: " followed by the id.
        if( imei == null 
        	|| imei.length() < 12 )
        	imei = context.getString(R.string.pro_fail);
        else
        	imei = "IMEI: " + imei;        
        restorePref.setSummary( imei );
        
        // The sa_view option is turned off below API level 5.
        if( MyApplication.sdkVersion < Build.VERSION_CODES.ECLAIR )
     	   saViewPref.setEnabled( false );
     
        boolean isPayPal = AudioFileUtils.checkLicense(context);
        
        updatePurchaseStatus();
        
        updateRecordFormat( recFileTypePref.getValue() );
        
        // WorkerThread runs only when neither the license check nor the static appUnlocked grants
        // access.
        if( appUnlocked == false && isPayPal == false ){
        	WorkerThread wt = new WorkerThread( this );
        	wt.start();
        }                        
    }
    
    /**
     * The first match wins: a passing license check, then appUnlocked. Either one disables the
     * restore item and adds a suffix to the About title; otherwise restore stays enabled and the
     * title is plain.
     */
    final void updatePurchaseStatus(){
    	if( AudioFileUtils.checkLicense(context) ){
    		restorePref.setEnabled( false );
    		aboutPref.setTitle( context.getString(R.string.pref1_1) + " " + context.getString(R.string.pro_paypal));
    	}else if(appUnlocked){
    		restorePref.setEnabled( false );
    		aboutPref.setTitle( context.getString(R.string.pref1_1) + " " + context.getString(R.string.pro_google ) );
    	}else{
    		restorePref.setEnabled( true );
    		aboutPref.setTitle( context.getString(R.string.pref1_1));
    	}
    }
    
    void updateRecordFormat( String value ){ 
    	// value must be a decimal index into rec_file_type_name, and a non-numeric string makes
    	// Integer.valueOf throw. For "1", the title gets names[1] and only the WAV rate stays
    	// enabled.
    	int formatIndex = Integer.valueOf(value);
    	String[] names = context.getResources().getStringArray(R.array.rec_file_type_name);
        
    	recFileTypePref.setTitle( context.getString(R.string.pref5_2) + " (" + names[formatIndex] + ")" );
    	switch(formatIndex){
    		case 0: // mp3
    			mp3BitratePref.setEnabled( true );
    			wavHzPref.setEnabled( false );
    			flacHzPref.setEnabled( false );
    			break;
    		case 1: // pcm wav	    			
    			mp3BitratePref.setEnabled( false );
    			wavHzPref.setEnabled( true );
    			flacHzPref.setEnabled( false );
    			break;
    		case 2: // flac
    			mp3BitratePref.setEnabled( false );
    			wavHzPref.setEnabled( false );
    			flacHzPref.setEnabled( true );
    			break;
    		// Index 3 disables all three format options. Indexes past 3 that still fit the names
    		// array leave the enabled states untouched.
    		case 3:
    			mp3BitratePref.setEnabled( false );
    			wavHzPref.setEnabled( false );
    			flacHzPref.setEnabled( false );
    			break;
    	}
    }
    
    // 更新已購買項目清單並寫回檔案
    void updatePurchase( String productId, boolean purchased ){
    	// The list is created lazily with the fixed marker first, matching the list that
    	// loadPurchases builds.
    	if( purchasedItems == null ){
    		purchasedItems = new ArrayList();
    		purchasedItems.add( "tHUIYdcxl90e8*AKLScxsakI*OUIOUIOUIUhjcvx10365&%4" );
    	}
    	// Adding skips duplicates and removing an absent id does nothing, so repeated calls with
    	// the same arguments write the same file.
    	if( purchased ){
    		if( !purchasedItems.contains( productId ) )
    			purchasedItems.add( productId );
    	}else if( purchasedItems.contains( productId ) ){
    		purchasedItems.remove( productId );
    	}
    	String info = "";
    	// Each id is followed by "\r"; for example, the marker and "app1" become
    	// "<marker>\rapp1\r", the format that loadPurchases splits.
    	for( String item : (ArrayList<String>) purchasedItems )
    		info = info + item + "\r";
    	SmartDialTW.fWrite( MyApplication.dataDir + "inapp", info, info.length() );
    	// Rereading the file updates appUnlocked from the new list, but the call returns at once
    	// if billingService is null.
    	loadPurchases( false );
    }
    
    void loadPurchases( boolean isUpdate ){
    	if( billingService == null  ) return;
    	purchasedItems = new ArrayList();
    	purchasedItems.add( "tHUIYdcxl90e8*AKLScxsakI*OUIOUIOUIUhjcvx10365&%4" );
    	String info = SmartDialTW.fRead( MyApplication.dataDir + "inapp" );
    	if( info != null && info.length() > 0 ){
    		// split drops the trailing empty string left by the last "\r", and ids already present
    		// are skipped.
    		String buf[] = info.split("\r");
    		for( int i = 0 ; i < buf.length; i++ ){
    			if( !purchasedItems.contains( buf[i] ) )
    				purchasedItems.add( buf[i] );
    		}
    		appUnlocked = purchasedItems.contains("app1");
    		// The screen is refreshed only when unlocked, so a list without "app1" clears the flag
    		// but leaves the titles as they were.
    		if( appUnlocked )
    			updatePurchaseStatus();
    	}else{
    		// An empty or missing file asks billing to restore transactions, but only when the
    		// caller passes isUpdate.
    		if( isUpdate )
    			billingService.restoreTransactions();
    	}
    }
    
    void showRestoreProgress(){
    	String message = context.getString( R.string.plz );
    	if( progressDialog != null && progressDialog.isShowing() )
    		progressDialog.dismiss();
    	progressDialog = null;
    	progressDialog = new ProgressDialog( context );
    	progressDialog.setTitle( R.string.pref1_3 );
    	progressDialog.setMessage( message );
    	progressDialog.setOnKeyListener( AudioFileUtils.keyListener );
    	progressDialog.setCancelable( false );
    	progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
    	// Errors from show are ignored and NumberFetchThread still starts. The spinner cannot be
    	// cancelled, so it stays until it is dismissed in code.
    	try{
    		progressDialog.show();
    	}catch( Exception ex ){
    	}
    	new NumberFetchThread( this ).start();
    }
    
    void showBuyDialog(){
    	try{
    		String text = AudioFileUtils.readAssetText( "buy1.txt", "utf-8", context );
    		AlertDialog.Builder builder = new AlertDialog.Builder( context );
    		builder.setTitle( R.string.app_name );
    		SpannableString message = new SpannableString( text );
    		// Web URLs in the asset text are linkified. After show, the message view gets
    		// LinkMovementMethod so the links can be tapped, since that view exists only once the
    		// dialog is shown.
    		Linkify.addLinks( message, Linkify.WEB_URLS );
    		builder.setMessage( message );
    		builder.setCancelable( true );
    		// The positive button uses purchaseClickListener and the neutral button a
    		// WebsiteClickListener; cancel has no listener and only closes.
    		builder.setPositiveButton( "Google Play", purchaseClickListener );
    		builder.setNeutralButton( "PayPal", new WebsiteClickListener( this ) );
    		builder.setNegativeButton( R.string.cancel, null );
    		builder.setOnKeyListener( AudioFileUtils.keyListener );
    		((TextView) builder.show().findViewById( android.R.id.message ))
    				.setMovementMethod( LinkMovementMethod.getInstance() );
    	}catch( Exception ex ){
    		ex.printStackTrace();
    	}
    }
    
    void startBilling(){
    	// Billing is set up only above API level 3, and appUnlocked is cleared before anything
    	// else.
    	if( MyApplication.sdkVersion > 3 ){
    		try{
    			appUnlocked = false;
    			billingObserver = new BillingCallback( this, this, handler );
    			billingService = new BillingService();
    			billingService.setContext( context );
    			// The observer is registered before start. Any exception leaves billingService
    			// null, so loadPurchases then returns at once.
    			PurchaseObserverRegistry.register( billingObserver );
    			billingService.start();
    		}catch( Exception ex ){
    			billingService = null;
    		}
    	}
    }
}
