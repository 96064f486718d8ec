/*
 * Runs as a sticky foreground service that owns a floating overlay window. The window records the
 * microphone to MP3, WAV, FLAC or AMR, plays WAV, MP3, FLAC and APE files, browses file lists and
 * starts batch conversion at a chosen MP3 bitrate. Click handlers and intents change a shared set
 * of flags (active, armed, playing, paused, converting) and then call updateControls, which
 * redraws the controls, resizes the window and reposts the notification. The blocking audio work
 * runs in the static playbackLoop and recordLoop on worker threads; they read the same fields and
 * report back to the main thread through numbered handler messages. The playbackRunning flag marks
 * a loop that still holds audio resources, and playTrack, recordLoop and onDestroy each wait for
 * it to clear first. onCreate loads preferences before anything else, because the saved position,
 * the view mode and the accepted-terms state decide whether and where the overlay is built.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MyRelativeLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dsp.SpectrumAnalyzer;

import fm.audioboo.jni.FLACStreamDecoder;
import fm.audioboo.jni.FLACStreamEncoder;

import gpc.myweb.hinet.net.SmartDialTW.SmartDialTW;
import gpc.myweb.hinet.net.TaskManager.API_LV16;
import gpc.myweb.hinet.net.TaskManager.API_LV_11;
import gpc.myweb.hinet.net.TaskManager.API_LV_5;
import gpc.myweb.hinet.net.TaskManager.API_LV_8;
import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings({ "deprecation" })
public class MainService extends Service {
	
	// Static so it can be read without a service reference; loadPreferences sets it by parsing the
	// "sort_method" preference string.
	public static int sortMethod = 0;
	// Set to the instance handler in onCreate and reset to null at the start of onDestroy, so a
	// null value means no service is running.
	public static Handler serviceHandler = null;
	
	// Subfolder of workingPath that receives every recording; loadPreferences creates it, and
	// getNewNameString and playTrack build paths from it.
	private final String recordFolderName = "AudioMaster_Record";
	// Second subfolder under workingPath, created alongside the record folder in loadPreferences.
	private final String mp3FolderName = "AudioMaster_MP3";
	
    ////////////////////////////////////////////////////////////////
	
	Service context = this;
	
	// Kept so onDestroy can unregister phoneCallListener with LISTEN_NONE.
	private TelephonyManager telephonyManager;
	private CallStateListener phoneCallListener;
	InputMethodManager inputMethodManager;
	private WindowManager windowManager;
	
	// Posts and cancels the single ongoing notification under notificationId.
	private NotificationManager notificationManager;
	AudioManager audioManager;
	// Created with the service, so it is bound to the main thread. Worker loops post numbered
	// messages (0, 44, 80, 81, 100, 201, 202) here so UI work runs on that thread.
	Handler handler = new PlaybackHandler(this);
    // Block size handed to SpectrumAnalyzer. It starts at 1024 for each session, and any loop
    // drops it to 512 once a read returns fewer than bufferSize * 2 bytes; for example a 1500-byte
    // read is below 2048 and switches to a 512-point analyzer.
    int bufferSize = 1024;
    // Display density multiplier. updateLayoutSize and clampWindowPosition turn every dp size into
    // pixels with it; 1.0 is only a placeholder until display metrics are read.
    float density = 1.0F;
    
    // Resolved by reflection in onCreate; when either lookup fails, both are nulled and the older
    // setForeground route is used instead.
    private Method startForegroundMethod = null; 
    private Method stopForegroundMethod = null; 
    
    private Method setForegroundMethod = null;
    // Argument arrays reused for each reflective call; their lengths match the signature arrays
    // below.
    private Object[] startForegroundArgs = new Object[2];
	private Object[] setForegroundArgs = new Object[1];
	private Object[] stopForegroundArgs = new Object[1];
	
    // Parameter lists used to look up startForeground(int, Notification), stopForeground(boolean)
    // and setForeground(boolean) through getMethod.
    private static final Class[] startForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class[] stopForegroundSignature = new Class[] { boolean.class };
	private static final Class[] setForegroundSignature = new Class[] { boolean.class }; 
    // First notification, built without posting so startForeground can post it itself.
    private Notification notification = null;
    
    private Typeface fontTitle, fontLabel;
    Typeface fontAlt, fontMono;
    private Animation blinkAnimation;
    // Used by code outside this file; blinkAnimation is the one this class starts and clears on
    // timeText.
    Animation pulseAnimation, flashAnimation;
    
    AudioFileFilter audioFileFilter = new AudioFileFilter();
    AudioFileOnlyFilter audioFileOnlyFilter = new AudioFileOnlyFilter();
    
    ////////////////////////////////////////////////////////////////
    // Audio Recorder
    ////////////////////////////////////////////////////////////////
    VisualizerView visualizer;
    
    AudioRecord audioRecord;
	FLACStreamEncoder flacEncoder;
	FLACStreamDecoder flacDecoder;
	SpectrumAnalyzer audioAnalyzer;
	// Per-session level buffer with capacity 255 * density, created by both loops and nulled in
	// their cleanup.
	PcmBuffer levelMeter = null;
	AudioTrack audioTrack;
	ApeDecodeThread apeDecoder = null;
	// Open only during WAV playback and positioned past the 44-byte header. seekTo moves it, and
	// playbackLoop closes it; a null value makes playbackLoop wait instead of ending.
	RandomAccessFile wavFile = null;
    // Default output format until loadPreferences maps the saved "rec_file_type" index onto it.
    AudioFormat recordFormat = AudioFormat.MP3;
    // Spectrum values for the visualizer; this file never assigns it.
    double[] spectrumData;
    
    // True while a recording or playback loop is meant to run. Clearing it is how stopMedia and
    // pauseRecording make a loop leave its while condition.
    boolean active = false;
    // True while a recording is paused. The next startRecording resumes into the same outputPath
    // instead of naming a new file, and recordLoop keeps the FLAC encoder and skips the MP3 flush.
    boolean armed = false;
    // Distinguishes playback (true) from recording (false) while active is set; startConvert also
    // sets it so that conversion counts as busy.
    boolean playing = false;
    // User pause during playback; seekTo and the notification actions read it to choose between
    // resuming and staying paused.
    boolean paused = false;
    // While set, handleIntent shows the abort dialog instead of handling the intent.
    boolean converting = false;
    // Set from stopMedia's argument and read by playbackLoop at exit, which then reports message
    // 202 with true whatever the playback outcome.
    boolean pendingStop = false;
    // Cleared by stopMedia; recordLoop checks it to decide between sending message 80 and message
    // 81.
    boolean soundDetecting = false;
    // Guards seekTo against being re-entered while a seek is in progress.
    boolean seeking = false;
    // Busy flag that a loop holds for its whole run. It is cleared only after every audio object
    // is released, so anyone waiting on it finds the device free.
    boolean playbackRunning = false;
    
    // Conversion progress text; buildNotification appends it to the title and splits it on
    // newlines into inbox lines.
    String progressText = "";
    // previousTrack holds a copy of currentTrack from before a new track replaced it; stopAll
    // clears it.
    SongInfo previousTrack = null, currentTrack;
    // Elapsed milliseconds of the current session. Loops add read / bytesPerMs per chunk, and
    // buildNotification formats it as a clock time.
    double position = 0.0;
    double peakLevel = 0.0;
    double peakFrequency = 0.0;
    private boolean showEncoding = false;
    // Recording limit in milliseconds, set in onCreate; recordLoop stops at it and clears armed.
    long maxDuration = 0L;
    long lastTick = 0L;
    // At most one analysis thread at a time: loops start a chunk processor only while this is
    // null, and clearAnalyzeThread resets it.
    Thread analyzeThread = null;
	
	// Twice the AudioRecord minimum for the chosen rate; also the size of each read and the
	// AmrWriter buffer.
	int recordBufferSize;
	// Playback fills these from the song. Recording forces channels to 1 and uses 16-bit samples.
	int channels = 1;
	// Used both as bytes per sample in position and seek arithmetic and as the format argument of
	// the AudioTrack constructor; playTrack caps it at 2.
	int encoding = 2;
	// recordSampleRate is the rate of the current session; waveSampleRate and flacSampleRate are
	// the saved choices that recordLoop copies from.
	int recordSampleRate = 44100, waveSampleRate = 44100, flacSampleRate = 44100;
    // LAME bitrate in kbps; 0 is shown as VBR by updateControls.
    int mp3Bitrate = 128;
    
    // Both temp paths are deleted before each new take; onCreate replaces these defaults.
    String tmpRawPath = "/sdcard/raw";
    String tmpRawSdPath = "/sdcard/raw";
    // Target file of the current take, set by startRecording from the folder, file name and format
    // extension.
    String outputPath = "/sdcard/0.wav";
    // Root for the record folders; loadPreferences reads it from preferences and falls back when
    // the folder cannot be created.
    String workingPath = "/sdcard";
    // File name prefix; startRecording checks it with canUseDirectory and replaces it with a
    // string resource when the check fails.
    String recordPrefix = "Record";
    
    // releaseWakeLock releases and forgets it; playbackLoop calls that during cleanup.
    private PowerManager.WakeLock wakeLock = null;
    boolean screenOff = false;
    private int headsetState = 0;
    // SCO link state, -1 until the event receiver reports one. recordLoop polls it for
    // SCO_AUDIO_STATE_CONNECTED and stops SCO when it is above 0.
    int scoState = -1;
    // One receiver instance is registered for every filter in onCreate, so a single
    // unregisterReceiver in onDestroy removes all of them.
    private BroadcastReceiver eventReceiver = new ServiceActionReceiver(this);
    
    // agcEnabled chooses level-dependent gain; with it off, boostOn applies the full agcMax gain
    // to every sample.
    boolean agcEnabled = false;
    boolean boostOn = false;
    // Extra gain in percent at silence; 200 means a quiet sample can be multiplied by up to 3.
    int agcMax = 200;
    // Level (0 to 32) at or below which a recorded chunk counts as silent.
    int soundThreshold = 1;
    boolean soundDetection = false;
    private boolean useLed = false;
    boolean smartRandom = true;
    // Start of the current silent run in wall-clock milliseconds, 0 while sound is present.
    long silenceStart = 0L;
    // Milliseconds of silence before chunks are dropped; also the minimum recorded length before
    // detection starts.
    long silenceTimeout = 3000L;
    private boolean biggerPref = false;
    boolean useSco = false;
    boolean hideShort = false;
    // Set from the license check or the unlocked flag; startConvert opens the purchase dialog when
    // it is false.
    boolean premium = false;
    
	////////////////////////////////////////////////////////////////
	// UI Layout    
	////////////////////////////////////////////////////////////////
	
    LinearLayout categoryListPanel;
    // Host of the visualizer surface; updateLayoutSize sizes it to match the list panel and gives
    // it the grid background.
    LinearLayout visualizerContainer;
    RelativeLayout controlPanel;
    RelativeLayout titlePanel;
    RelativeLayout progressPanel;
    
    ImageButton btnDragHandle;
    ImageButton btnRecord;
    ImageButton btnEject;
    ImageButton btnEjectRevert;
    ImageButton btnRepeat;
    ImageButton btnSensor;
    ImageButton btnAction;
    ImageButton btnListMode;
    ImageButton btnBoost;
    
    ImageButton btnPrev;
    ImageButton btnNext;
    ImageButton btnHome;
    ImageButton btnConvert;
    ImageButton btnEdit;
    ImageButton btnBack;
    
    AudioListAdapter listAdapter;
    TextView timeText, titleText, formatText, bitrateText;
    EditText fileNameEdit;
    MyRelativeLayout overlayLayout;
    SeekBar progressBar;
    ListView listView;
    
    // Drag state shared with MainTouchListener, which moves the overlay by changing positionX and
    // positionY.
    int dragMoves = 0;
    int touchOffsetX = 0;
    int touchOffsetY = 0;
    float touchDownX = 0.0F;
    float touchDownY = 0.0F;
    private View.OnTouchListener touchListener = new MainTouchListener(this);
    
    // Window size in pixels, computed by updateLayoutSize and used by clampWindowPosition and
    // onConfigurationChanged.
    private int windowWidth = 0;
    private int windowHeight = 0;
    private android.widget.KeyEventListener keyHandler = new KeyHandler(this);
    AdapterView.OnItemClickListener itemClickListener = new FileItemClickListener(this);
    private View.OnLongClickListener longClickListener = new ControlLongClickListener(this);
    private SeekBar.OnSeekBarChangeListener progressChangeListener = new SeekBarChangeListener(this);
    // Only 1 lets onCreate build the overlay and handleIntent act; any other value makes onCreate
    // stop the service.
    private int eulaState = 0;
    // Reserved band at the bottom of the screen, 25 dp once onCreate has read the density;
    // clampWindowPosition keeps the window above it.
    private int bottomOffset = 25;
    // Null until onCreate builds the overlay; updateLayoutSize, setOverlayFocusable and
    // clampWindowPosition return early while it is null.
    WindowManager.LayoutParams windowParams = null;
    boolean destroyed = false;
    // Mode applied by setListMode at the end of onCreate.
    boolean listModeOnStart = true;
	
    public MainService(){
    }
    
	// Tests a name by making a directory with it under the app's private files folder: it is
	// usable only if a directory then exists, and the test directory is deleted again. Null or
	// empty names fail at once; a name whose parent path does not exist fails because mkdir does
	// not create parents.
	private boolean canUseDirectory(String name){
		if (name == null || name.length() == 0) return false;
		File test = new File(context.getFilesDir() + File.separator + name);
		test.mkdir();
		boolean usable = test.exists() && test.isDirectory();
		if (usable) test.delete();
		return usable;
	}
	
	// Listeners are built once and reused, each holding this service.
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBarListener(this); 
	
	private CompoundButton.OnCheckedChangeListener checkedListener = new ServiceCheckedListener(this);
	
	////////////////////////////////////////////////////
    // UI Settings
    ////////////////////////////////////////////////////
	
	int viewMode = 4;
	int closeAction = 0;
	boolean biggerLayout = false;
	// Constant id passed to every notify, startForeground and cancel, so each update replaces the
	// same ongoing notification.
	private final int notificationId = 8465;
	boolean hidden = false;
	int selectedIndex = -1;
	// Picks the "repeat" + repeatMode drawable; recordEarlySkip only counts skips when it is 3.
	int repeatMode = 0;
	// Values 10 and above mean a sub-list titled from currentCategory; lower values index
	// listAdapter.menuItems, and 1, 3 and 4 hide the edit and convert buttons.
	int listCategory = 0;
	boolean listMode = false;
	
	SongInfo currentCategory;
	// handleIntent resets currentIndex to -1 when a file is opened directly.
	int currentIndex = -1, lastPlayedIndex = -1;
	List<SongInfo> playQueue;
	
	// Overlay position in screen pixels, clamped by clampWindowPosition and saved and restored
	// through preferences.
	protected float positionX, positionY;
	protected float savedPositionX, savedPositionY;
	
	View.OnClickListener clickListener = new ControlClickListener(this);
	
	// Only flips flags: recordLoop sees active false and leaves its read loop, and with armed
	// still set it keeps the FLAC encoder and skips the MP3 flush. WAV and AMR output is opened in
	// append mode, so the next startRecording continues the same file.
	static void pauseRecording(MainService service){
		service.armed = true;
		service.active = false;
		service.updateControls();
	}
	
	// Resuming a paused take only clears armed; a fresh take resets the clock, leaves list mode
	// and works out a new outputPath before the recording thread starts.
	static void startRecording(MainService service){
		if (service.armed){
			service.armed = false;
		}else{
			service.position = 0.0;
			service.setListMode(false);
			service.clearTextString();
			// The prefix must pass the directory test, otherwise the default record name resource
			// is used.
			if (!service.canUseDirectory(service.recordPrefix))
				service.recordPrefix = service.context.getString(R.string.record_default);
			// Prefix plus a four-digit free number, for example "Record" + "0003".
			String fileName = service.recordPrefix + service.getNewNameString();
			String editName = service.fileNameEdit.getText().toString();
			// A typed name replaces the generated one only if it passes the same test; an empty
			// field keeps the generated name.
			if (service.canUseDirectory(editName)) fileName = editName;
			
			String folder = service.workingPath + File.separator + service.recordFolderName + File.separator;
			// The extension follows the format. outputPath keeps its previous value if the format
			// matches none of the four branches.
			if (service.recordFormat == AudioFormat.WAV)
				service.outputPath = folder + fileName + ".wav";
			else if (service.recordFormat == AudioFormat.MP3)
				service.outputPath = folder + fileName + ".mp3";
			else if (service.recordFormat == AudioFormat.AMR)
				service.outputPath = folder + fileName + ".amr";
			else if (service.recordFormat == AudioFormat.FLAC)
				service.outputPath = folder + fileName + ".flac";
			
			// Old files are deleted first because the WAV and AMR writers open in append mode and
			// write a header only when the file is new or header-only; a leftover file would
			// otherwise be extended.
			new File(service.outputPath).delete();
			new File(service.tmpRawPath).delete();
			new File(service.tmpRawSdPath).delete();
			service.titleText.setText(fileName);
			service.fileNameEdit.setText(fileName);
		}
		// Flags and the silence timer are reset before updateControls, so the controls show the
		// recording state before RecordThread starts.
		service.active = true;
		service.silenceStart = 0L;
		service.lastTick = 0L;
		service.updateControls();
		new RecordThread(service).start();
	}
	
	// Tries numbers 1 to 9998, zero-padded to four digits, and returns the first one for which no
	// .wav, .mp3, .amr or .flac file with that name exists in the record folder. Example: if
	// Record0001.mp3 and Record0002.wav exist, "0003" is returned. Numbers from 1000 up get no
	// padding, and "0000" comes back when every number is taken.
	final String getNewNameString(){
		final String prefix = recordPrefix;
		for (int i=1; i<9999; i++){
			String number = String.valueOf(i);
			if (i < 10) number = "000"+i;
			else if (i < 100) number = "00"+i; 
			else if (i < 1000) number = "0"+i;
			String wavFileName = workingPath+File.separator+recordFolderName+File.separator+prefix + number+".wav";
			String mp3FileName = workingPath+File.separator+recordFolderName+File.separator+prefix + number+".mp3";
			String amrFileName = workingPath+File.separator+recordFolderName+File.separator+prefix + number+".amr";
			String flacFileName = workingPath+File.separator+recordFolderName+File.separator+prefix + number+".flac";
			if (new File(wavFileName).exists()) continue;
			if (new File(mp3FileName).exists()) continue;
			if (new File(amrFileName).exists()) continue;
			if (new File(flacFileName).exists()) continue;
			return number;
		}
		return "0000";
	}
	
	final void clearTextString(){
		// The span from index 5 shrinks the last two digits to 60 percent, so the clock reads as
		// minutes:seconds followed by small hundredths.
		final String zeroString = "00:0000";
		SpannableString span = new SpannableString(zeroString);
		span.setSpan(new RelativeSizeSpan(.6f), 5, zeroString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		timeText.setText(span);
		timeText.setTextSize(28);
		progressBar.setProgress(0);
	}
	
    /////////////////////////////////////////////////////
	
	private void updateLayoutSize(){
		if (windowParams == null) return;
    	
		RelativeLayout.LayoutParams listPanelParams = (RelativeLayout.LayoutParams) categoryListPanel.getLayoutParams();
		RelativeLayout.LayoutParams visualizerParams = (RelativeLayout.LayoutParams) visualizerContainer.getLayoutParams();
		// The drawable is looked up by name, so a viewMode without a matching "grid" drawable
		// yields id 0.
		int gridBackgroundId = context.getResources().getIdentifier("grid"+viewMode, "drawable", context.getPackageName());
		if (!listMode) visualizerContainer.setBackgroundResource(gridBackgroundId);
		else{
			visualizerContainer.setBackgroundColor(Color.TRANSPARENT);
		}
		
		
		// Base heights: list mode uses the tallest layout, and modes 1 and 2 share a height. A
		// viewMode outside 0 to 4 leaves windowHeight and the panel heights at their previous
		// values.
		if (viewMode == 0 || listMode){
			listPanelParams.height = (int) (183 * density);
			visualizerParams.height = (int) (183 * density);
			windowHeight = (int) (285 * density);
		}else if (viewMode == 1 || viewMode == 2){
			listPanelParams.height = (int) (106 * density);
			visualizerParams.height = (int) (106 * density);
			windowHeight = (int) (208 * density);
		}else if (viewMode == 3){
			listPanelParams.height = (int) (30 * density);
			visualizerParams.height = (int) (30 * density);
			windowHeight = (int) (132 * density);
		}else if (viewMode == 4){
			listPanelParams.height = (int) (0 * density);
			visualizerParams.height = (int) (0 * density);
			windowHeight = (int) (102 * density);
		}
		
		// List mode adds 18 dp net to the window and takes 20 dp from the list panel, then gives
		// 40 dp back when the progress panel is hidden and 40 more in menu mode. Example at
		// density 1 with progress hidden and no menu: window 285 + 18 = 303, list panel 183 - 20 +
		// 40 = 203.
		if (listMode){
			windowHeight = windowHeight + (int) (42 * density);

			windowHeight -= (int) (24 * density);
			listPanelParams.height -= (int) (20 * density);
			if (progressPanel.getVisibility() == View.VISIBLE) listPanelParams.height += (int) (0 * density);
			else{
				listPanelParams.height += (int) (40 * density);
				if (listAdapter != null && listAdapter.menuMode) listPanelParams.height += (int) (40 * density);
			}
			
			// The taller option applies only on tall screens: for example 1920 px at density 2.5
			// is 768 dp, which is over 710 and adds 250 dp. Screens of 600 dp or less turn
			// biggerLayout off even when the preference is on.
			biggerLayout = biggerPref;
			if (biggerPref){
				int screenHeight = windowManager.getDefaultDisplay().getHeight(); 
				if (density != 0 && ((screenHeight / density) > 710)){ // large screen
					windowHeight = windowHeight + (int) (250 * density);
					listPanelParams.height += (int) (250 * density);
				}else if (density != 0 && ((screenHeight / density) > 600)){ // normal screen
					windowHeight = windowHeight + (int) (140 * density);
					listPanelParams.height += (int) (140 * density);
				}else{
					biggerLayout = false;
				}
			}
		}else{
			// Outside list mode the extra 42 dp makes room for the progress panel that
			// updateControls shows only during playback; otherwise 10 dp is added.
			if (progressPanel.getVisibility() == View.VISIBLE){
				windowHeight = windowHeight + (int) (42 * density);
			}else{
				windowHeight = windowHeight + (int) (10 * density);
			}
		}
		
		categoryListPanel.setLayoutParams(listPanelParams);
		visualizerContainer.setLayoutParams(visualizerParams);
		// Example: a 1080 px wide screen at density 2 gives 1080 * 92 / 100 = 993, above 330 * 2 =
		// 660, so the width becomes 660.
		int width = windowManager.getDefaultDisplay().getWidth() * 92/100;
		
		if (width > (330 * density))
			width = (int) (330 * density); 
		else if (width < (270 * density))
			width = (int) (270 * density);
		
		windowWidth = width;
		windowParams.width = windowWidth;
		windowParams.height = windowHeight;
		windowManager.updateViewLayout(overlayLayout, windowParams);
	}
	
	// Central refresh. It first resets the controls to a default set, then reveals what the
	// current flags, list mode, category and menu mode call for, and ends by resizing the window
	// and reposting the notification. Callers change state first and call this afterwards.
	final void updateControls(){
		// The window starts unfocusable; only the list-mode branch below makes it focusable again.
		setOverlayFocusable(false);
		btnEjectRevert.setEnabled(false);
		btnEjectRevert.setVisibility(View.VISIBLE);
		
		btnHome.setVisibility(View.GONE);
		btnRepeat.setVisibility(View.GONE);
		btnEdit.setVisibility(View.GONE);
		btnConvert.setVisibility(View.GONE);
		btnBack.setVisibility(View.GONE);
		
		btnEject.setEnabled(false);
		btnEject.setVisibility(View.VISIBLE);

		formatText.setVisibility(View.GONE);
		bitrateText.setVisibility(View.GONE);
		
		progressPanel.setVisibility(View.GONE);
		timeText.setVisibility(View.VISIBLE);
		btnRecord.setVisibility(View.VISIBLE);
		btnListMode.setVisibility(View.GONE);
		
		controlPanel.setBackgroundColor(Color.TRANSPARENT);
		titlePanel.setBackgroundColor(Color.TRANSPARENT);
		
		int blueText = Color.rgb(0, 0xb9, 0xee);
		int orangeText = Color.rgb(0xee, 0xb9, 0);
		
		timeText.setTextColor(blueText);
		
		if (listMode)
			btnEjectRevert.setImageResource(R.drawable.btn_revert);
		else
			btnEjectRevert.setImageResource(R.drawable.btn_eject);
		
		// During a session, playback hides the sensor and boost toggles, while recording shows
		// them and turns the time orange.
		if (armed || active){
			if (playing){
				btnEjectRevert.setEnabled(true);
				
				btnSensor.setVisibility(View.GONE);
				btnBoost.setVisibility(View.GONE);
				
				formatText.setEnabled(false);
				bitrateText.setEnabled(false);
				
				if (showEncoding){
					formatText.setVisibility(View.VISIBLE);
					bitrateText.setVisibility(View.VISIBLE);
				}
			}else{
				btnSensor.setVisibility(View.VISIBLE);
				btnBoost.setVisibility(View.VISIBLE);
				timeText.setTextColor(orangeText);
			}
			formatText.setEnabled(false);
			bitrateText.setEnabled(false);
		}else{
			// Idle: the format and bitrate labels are enabled, and so clickable, only when
			// showEncoding is on.
			btnSensor.setVisibility(View.GONE);
			btnBoost.setVisibility(View.GONE);
			btnEjectRevert.setEnabled(true);
			
			if (showEncoding){
				formatText.setEnabled(true);
				bitrateText.setEnabled(true);
				formatText.setVisibility(View.VISIBLE);
				bitrateText.setVisibility(View.VISIBLE);
			}
		}
		
		// List mode replaces the title with the list name and swaps recording controls for
		// navigation; while playing, the record button stays as the play/pause control.
		if (listMode){
			btnListMode.setVisibility(View.VISIBLE);
			btnRepeat.setVisibility(View.VISIBLE);
			titleText.setText(context.getString(R.string.list_mode));
			
			if (!playing){
				btnEject.setVisibility(View.GONE);
				btnEjectRevert.setVisibility(View.GONE);
				btnHome.setVisibility(View.VISIBLE);
				btnEdit.setVisibility(View.VISIBLE);
				btnConvert.setVisibility(View.VISIBLE);
			}
			
			if (listCategory == 1 || listCategory == 3 || listCategory == 4){
				btnEdit.setVisibility(View.GONE);
				btnConvert.setVisibility(View.GONE);
			}
			
			// Sub-lists (10 and above) turn the home button into a back button.
			if (listCategory >= 10)
				btnHome.setImageResource(R.drawable.btn_back);
			else
				btnHome.setImageResource(R.drawable.btn_home);

			if ((listCategory == 2 || listCategory == 6 || listCategory == 3 || listCategory == 4) && !playing)
				btnBack.setVisibility(View.VISIBLE);
			
			// Semi-transparent dark ARGB colour behind the title and control rows in list mode.
			int color = 0x96121212;
			titlePanel.setBackgroundColor(color);
			
			if (listAdapter != null){
				if (listAdapter.menuMode){
					btnEdit.setVisibility(View.GONE);
					btnConvert.setVisibility(View.GONE);
					btnBack.setVisibility(View.GONE);
					btnHome.setVisibility(View.GONE);
					
					if (playing)
						controlPanel.setBackgroundColor(color);
					else
						btnRecord.setVisibility(View.GONE);
				}else{
					controlPanel.setBackgroundColor(color);
					
					// The title shows the list name and its item count; a non-empty filter adds a
					// marker. menuItems is indexed by listCategory, so a category below 10 must be
					// within that array.
					if (listCategory >= 10)
						titleText.setText(currentCategory.title+" ("+listAdapter.getCount()+")");
					else
						if (listAdapter.filterText != null && listAdapter.filterText.length() > 0){
							titleText.setText(listAdapter.menuItems[listCategory]+" ? ("+listAdapter.getCount()+")");
						}else{
							titleText.setText(listAdapter.menuItems[listCategory]+" ("+listAdapter.getCount()+")");
						}
					listAdapter.notifyDataSetChanged();
				}
			}
			
			if (!playing) btnRecord.setVisibility(View.GONE);
			
			// Focus is allowed in list mode so that key events and text input reach the window.
			setOverlayFocusable(true);
			formatText.setVisibility(View.GONE);
			bitrateText.setVisibility(View.GONE);
		}else{
			setOverlayFocusable(false);
			
			// Idle recorder view: the labels show the chosen format, with MP3 bitrate 0 shown as
			// VBR and WAV or FLAC showing recordSampleRate / 1000, so 44100 shows "44KHz".
			if (!active && !armed){
				titleText.setText(context.getString(R.string.app_name_english));
				if (recordFormat == AudioFormat.AMR){
					formatText.setText("AMR");
					formatText.setTextColor(Color.rgb(0xbc, 0xeb, 0x92));
					bitrateText.setText("8KHz");
				}else if (recordFormat == AudioFormat.MP3){
					formatText.setText("MP3");
					formatText.setTextColor(Color.rgb(0xbc, 0xeb, 0x92));
					if (mp3Bitrate == 0) bitrateText.setText("VBR");
					else
						bitrateText.setText(String.valueOf(mp3Bitrate)+"kbps");
				}else if (recordFormat == AudioFormat.WAV){
					formatText.setText("WAV");
					formatText.setTextColor(Color.rgb(0xea, 0xcb, 0xf8));
					bitrateText.setText(String.valueOf(recordSampleRate/1000)+"KHz");
				}else if (recordFormat == AudioFormat.FLAC){
					formatText.setText("FLAC");
					formatText.setTextColor(Color.rgb(0xea, 0xcb, 0xf8));
					bitrateText.setText(String.valueOf(recordSampleRate/1000)+"KHz");
				}
			}
		}
		
		///////////////////////////////////////////////////////
		int repeatIconId = context.getResources().getIdentifier("repeat"+repeatMode, "drawable", context.getPackageName());
		btnRepeat.setImageResource(repeatIconId);
		///////////////////////////////////////////////////////
		if (armed && !active){
			timeText.startAnimation(blinkAnimation);
		}else{
			timeText.clearAnimation();
		}
		
		// During playback the record button becomes play or pause according to the AudioTrack
		// state; a paused track shows play and blinks the clock. Recording shows pause.
		if (active){
			btnEject.setEnabled(true);
			if (playing){
				btnRepeat.setVisibility(View.VISIBLE);
				
				if (currentTrack != null)
					titleText.setText(currentTrack.title);
				
				progressBar.setEnabled(true);
				progressPanel.setVisibility(View.VISIBLE);
				timeText.clearAnimation();
				AudioTrack track = audioTrack;
				if (track != null){
					if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED){
						btnRecord.setImageResource(R.drawable.btn_play);
						timeText.startAnimation(blinkAnimation);
					}else if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
						btnRecord.setImageResource(R.drawable.btn_pause);
					}else{
						btnRecord.setImageResource(R.drawable.btn_pause);
					}
				}else{
					btnRecord.setImageResource(R.drawable.btn_pause);
				}
			}else{
				btnRecord.setImageResource(R.drawable.btn_pause);
			}
		}else{
			// Eject stays enabled while a take is paused, so it can still be finished.
			if (armed) btnEject.setEnabled(true);
			btnRecord.setImageResource(R.drawable.btn_record);
		}
		
		if (!boostOn)
			btnBoost.setImageResource(R.drawable.boost2);
		else
			btnBoost.setImageResource(R.drawable.boost);
		
		if (!soundDetection)
			btnSensor.setImageResource(R.drawable.sensor2);
		else
			btnSensor.setImageResource(R.drawable.sensor);
		
		// Resizing comes after the visibility changes above, because updateLayoutSize reads the
		// progress panel's visibility.
		updateLayoutSize();
		buildNotification(true);
	}
	
	// Preferences are saved before hiding so the position and modes survive if the service is then
	// killed; the visualizer stops drawing while hidden.
	final void hideOverlay(){
		hidden = true;
		savePreferences();
		
		setOverlayFocusable(false);
		if (visualizer != null) visualizer.stop();
		overlayLayout.setVisibility(View.GONE);
		System.gc();
	}
	
	final void showOverlay(){
		hidden = false;
		// Message 100 is posted 200 ms after the window actually becomes visible again; an already
		// visible window gets nothing.
		if (overlayLayout.getVisibility() == View.GONE){
			overlayLayout.setVisibility(View.VISIBLE);
			handler.sendMessageDelayed(handler.obtainMessage(100), 200);
		}
	}
	
	static void postListUpdate(MainService service){
		// listView.post runs the scroll after the pending layout pass, once the adapter's rows
		// exist.
		service.listView.post(new ScrollToSelectionTask(service));
	}
	
    public final void scanMediaFile(String fileName){
    	Uri uri = Uri.parse("file://"+fileName);
    	Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
    	context.sendBroadcast(intent);
    }
    
    static void applyListMode(MainService service, boolean on){
    	service.setListMode(on);
    }
    
    // The visualizer is handled on every call: entering list mode stops and hides it, and leaving
    // restarts it only if the overlay is shown and viewMode is not 4. Only a real change of mode
    // touches the panel, rebuilds the list and refreshes the controls.
    void setListMode(boolean on){
    	if (on){
    		if (visualizer != null) {
	    		visualizer.stop();
	    		visualizer.setVisibility(View.INVISIBLE);
    		}
    	}else if (visualizer != null){
    		if (!hidden && viewMode != 4){
    			visualizer.setVisibility(View.VISIBLE);
    			visualizer.start();
    		}else{
    			visualizer.stop();
    			visualizer.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    	if (on && !listMode){
    		listMode = true;
    		categoryListPanel.setVisibility(View.VISIBLE);
    		rebuildList();
    		updateControls();
    	}else if (!on && listMode){
    		listMode = false;
    		categoryListPanel.setVisibility(View.GONE);
    		updateControls();
    	}
	}
    
    final void rebuildList(){
    	// A new adapter keeps the previous menu mode; the first build, with no adapter yet, starts
    	// in menu mode.
    	boolean editMode = listAdapter != null ? listAdapter.menuMode : true;
    	listAdapter = new AudioListAdapter(this, context, editMode);
    	listView.setAdapter(listAdapter);
    	postListScroll();
    }
    
    // Can be called repeatedly; after the first call the field is null and nothing happens.
    final void releaseWakeLock(){
    	if (wakeLock != null) wakeLock.release();
    	wakeLock = null;
    }
    
    final void showAbortDialog(){
    	ConfirmClickListener listener = new ConfirmClickListener(this);
    	AlertDialog alertDialog = new API_LV_11().give_me_builder(context)
    			.setTitle(R.string.app_name)
    			.setMessage(R.string.are_you_sure_to_abort)
    			.setNegativeButton(R.string.cancel, null)
    			.setPositiveButton(R.string.ok, listener)
    			.create();
    	// A service has no activity window, so the dialog needs the system alert window type to be
    	// shown at all.
    	alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	alertDialog.show();
    }
    
    final void stopAll(){
    	// Clearing previousTrack first means the track being stopped is not kept as the previous
    	// one.
    	previousTrack = null;
    	stopMedia(false);
    }
    
    static void requestStop(MainService service, boolean stopService){
    	service.stopMedia(stopService);
    }
    
    // A paused take has no loop running, so it is finished here: the FLAC encoder is released and
    // message 201 is sent directly. In every other case, clearing active makes the running loop
    // exit and do its own cleanup, and a recording shows "Saving..." until then.
    private void stopMedia(boolean stopService){
    	pendingStop = stopService;
    	paused = false;
    	soundDetecting = false;
    	timeText.clearAnimation();
    	if (!active && armed){
    		armed = false;
    		if (flacEncoder != null) flacEncoder.release();
    		flacEncoder = null;
    		handler.sendMessage(handler.obtainMessage(201, Boolean.valueOf(false)));
    	}else{
    		active = false;
    		armed = false;
    		if (!playing)
    			timeText.setText("Saving...");
    	}
    }
    
    static void vibrate(MainService service){
    	new VibrateThread(service).start();
    }
    
    // Flips FLAG_NOT_FOCUSABLE and calls updateViewLayout only when the flag actually changes. The
    // XOR in the second branch can only clear the bit, because that branch runs only while the bit
    // is set.
    final void setOverlayFocusable(boolean focusable){
    	if (windowParams == null) return;
    	
    	if (!focusable){
    		if ((windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0){
    			windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    			windowManager.updateViewLayout(overlayLayout, windowParams);
    		}
    		// Outside list mode, losing focus also swaps the file name editor back to the title
    		// text.
    		if (!listMode){
    			fileNameEdit.setVisibility(View.GONE);
    			titleText.setVisibility(View.VISIBLE);
    		}
    	}else if ((windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0){
    		windowParams.flags ^= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    		windowManager.updateViewLayout(overlayLayout, windowParams);
    	}
    }
    
    // keeps at least part of the floating window on screen
    final void clampWindowPosition(){
    	// Bounds in pixels: the left edge may go to -70 percent of the width and the right edge
    	// must leave 30 percent visible; vertically, 80 percent may go above the top and 20
    	// percent must stay above bottomOffset. Example: with windowWidth 600 on a 1080 px screen,
    	// x is kept in -420 to 900.
    	if (windowParams == null) return;
    	
    	int screenWidth = windowManager.getDefaultDisplay().getWidth();
    	int screenHeight = windowManager.getDefaultDisplay().getHeight();
    	int minVisibleX = (int) (windowWidth * 0.3);
    	int minVisibleY = (int) (windowHeight * 0.2);
    	int minX = (int) (windowWidth * -0.7);
    	int minY = (int) (windowHeight * -0.8);
    	if (positionX < minX) positionX = minX;
    	if (positionX > screenWidth - minVisibleX) positionX = screenWidth - minVisibleX;
    	if (positionY > screenHeight - bottomOffset - minVisibleY) positionY = screenHeight - bottomOffset - minVisibleY;
    	if (positionY < minY) positionY = minY;
    	windowParams.x = (int) positionX;
    	windowParams.y = (int) positionY;
    	// Failures from updateViewLayout are swallowed so a clamp cannot throw into its caller.
    	try{
    		windowManager.updateViewLayout(overlayLayout, windowParams);
    	}catch (Exception e){}
    }
	
	///////////////////////////////////////////////////////////////////
	
	private void savePreferences(){
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    	
    	editor.putInt("play_repeat_mode", repeatMode);
    	editor.putInt("ListModeCategory", listCategory);
    	
    	editor.putFloat("positon_x", positionX);
    	editor.putFloat("positon_y", positionY);
    	
    	editor.putFloat("positon_x3", savedPositionX);
    	editor.putFloat("positon_y3", savedPositionY);
    	
    	editor.putBoolean("SoundDetection", soundDetection);
    	editor.putBoolean("AGC", boostOn);
    	
    	///////////
    	editor.putBoolean("need_restart", false);
    	///////////
    	int index = 0;
    	// Same index order as the switch in loadPreferences: MP3 0, WAV 1, FLAC 2, AMR 3. Numbers
    	// are stored as strings because loadPreferences reads them with getString and
    	// Integer.valueOf.
    	if (recordFormat == AudioFormat.MP3) index = 0;
    	else if (recordFormat == AudioFormat.WAV) index = 1;
    	else if (recordFormat == AudioFormat.FLAC) index = 2;
    	else if (recordFormat == AudioFormat.AMR) index = 3;
    	editor.putString("rec_file_type", String.valueOf(index));
		editor.putString("wave_hz", String.valueOf(waveSampleRate));
		editor.putString("flac_hz", String.valueOf(flacSampleRate));
    	editor.putString("mp3_bitrate_str", String.valueOf(mp3Bitrate));
    	
    	// commit writes synchronously, so the values are on disk before hideOverlay or onDestroy
    	// continues.
    	editor.commit();
    }
    
	@Override
    public void onCreate(){
		// Setup order matters: preferences come first because eulaState, the position and viewMode
		// decide what is built further down.
		super.onCreate();
		
		loadPreferences();
		
		serviceHandler = handler;
		Wrapper.initMPG123();

    	final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Set to true while the service runs and cleared by savePreferences.
		editor.putBoolean("need_restart", true);
		editor.commit();

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        phoneCallListener = new CallStateListener(this);
        telephonyManager=(TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // Call-state changes reach CallStateListener until onDestroy unregisters it.
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        // Needs windowManager, so it must come after the getSystemService call above.
        updateDisplayMetrics();
        
        try{
            // If either lookup throws, both are nulled and setForeground is looked up instead.
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
        }catch (Exception e){
            stopForegroundMethod = null;
            startForegroundMethod = null;

            try{
            	setForegroundMethod = getClass().getMethod("setForeground", setForegroundSignature);
            }catch (Exception e3){
            	e3.printStackTrace();
            }
        }
        
		// Built without posting so startForeground posts it; the fallback path posts it through
		// the notification manager itself.
		notification = buildNotification(false);
		// A null notification skips startForeground.
		if (startForegroundMethod != null){
	        startForegroundArgs[0] = Integer.valueOf(notificationId);
	        startForegroundArgs[1] = notification;
	        if (notification != null)
	        	invokeMethod(startForegroundMethod, startForegroundArgs);
		}else{
            setForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(setForegroundMethod, setForegroundArgs);
        	notificationManager.notify(notificationId, notification);
		}
		
        //////////////////////////////////////////////////////
        tmpRawPath = getFilesDir()+File.separator+"tmp_raw";
        tmpRawSdPath = "/sdcard/.tmp_raw";
        
        fontTitle = Typeface.createFromAsset(context.getAssets(), "1.TTF");
        fontLabel = Typeface.createFromAsset(context.getAssets(), "2.TTF");
        fontAlt = Typeface.createFromAsset(context.getAssets(), "3.TTF");
        fontMono = Typeface.createFromAsset(context.getAssets(), "4.TTF");
        
        // Blink: 160 ms fades reversing forever, used for paused states. Pulse repeats forever at
        // 480 ms, and flash plays one 250 ms fade and its reverse.
        blinkAnimation = new AlphaAnimation(1.0f, 0.1f);
        blinkAnimation.setDuration(160);
        blinkAnimation.setStartOffset(0);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        
        pulseAnimation = new AlphaAnimation(0.8f, 0.2f);
        pulseAnimation.setDuration(480);
        pulseAnimation.setStartOffset(0);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        
        flashAnimation = new AlphaAnimation(1.0f, 0.2f);
        flashAnimation.setDuration(250);
        flashAnimation.setStartOffset(0);
        flashAnimation.setRepeatMode(Animation.REVERSE);
        flashAnimation.setRepeatCount(1);
	
    	// 60 * 60 * 100 * 1000 - 1000 = 359,999,000 ms; recordLoop compares position with this.
    	maxDuration = (60L * 60L * 100L) * 1000L - 1000L; // (100 hours)
    	
    	try{
    		// The receiver is registered for each filter in turn; Show1 to Show4 and Show are the
    		// broadcasts that buildNotification's pending intents send. A failure is only printed,
    		// so the service still starts.
    		registerReceiver(eventReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
            registerReceiver(eventReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            //
            registerReceiver(eventReceiver, new IntentFilter("gpc.myweb.hinet.net.AudioMaster.Show1"));
            registerReceiver(eventReceiver, new IntentFilter("gpc.myweb.hinet.net.AudioMaster.Show2"));
            registerReceiver(eventReceiver, new IntentFilter("gpc.myweb.hinet.net.AudioMaster.Show3"));
            registerReceiver(eventReceiver, new IntentFilter("gpc.myweb.hinet.net.AudioMaster.Show4"));
            registerReceiver(eventReceiver, new IntentFilter("gpc.myweb.hinet.net.AudioMaster.Show"));
            //
            registerReceiver(eventReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
            registerReceiver(eventReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
            //
            registerReceiver(eventReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
            registerReceiver(eventReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
            
            if (MyApplication.sdkVersion >= Build.VERSION_CODES.FROYO) new API_LV_8().registerMediaButtonEventReceiver(context);
    	}catch (Exception e){
    		e.printStackTrace();
    	}

		// Without accepted terms the service stops itself and no window is built.
		if (eulaState != 1){
			context.stopSelf();
		}else{
	 		
			if (windowParams == null) windowParams = new WindowManager.LayoutParams(); 
			
			// Height 0 is a placeholder; updateLayoutSize sets the real size during
			// updateControls.
			windowParams.height = 0;
	        windowParams.width = windowWidth;
	        // Not focusable until list mode asks for focus; not touch modal, so touches outside
	        // the window go to whatever is underneath.
	        windowParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
	        		| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	        windowParams.format = PixelFormat.TRANSPARENT;
	        windowParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
	        
	        windowParams.windowAnimations = 0;
	        
	        // With top-left gravity, x and y are the window's top-left corner in pixels, the same
	        // frame clampWindowPosition uses.
	        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
	        windowParams.x = (int) positionX;
	        windowParams.y = (int) positionY;
	        
	        DisplayMetrics metrics = new DisplayMetrics();
	        windowManager.getDefaultDisplay().getMetrics(metrics);
	        density = metrics.density;
	        // 25 dp in pixels, replacing the raw default.
	        bottomOffset = (int) (metrics.density * 25);
	        
	        // Both branches set FLAG_LAYOUT_NO_LIMITS: the flag is not yet set, so the XOR on
	        // older versions sets it just as the OR does.
	        if (MyApplication.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	        	windowParams.flags = (windowParams.flags ^ WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	        else
	        	windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	        
	        if (MyApplication.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
	        	windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	        
	        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
	        
	        /* Show floating window */
	        overlayLayout = (MyRelativeLayout) LayoutInflater.from(context).inflate(R.layout.activity_main, null);
			
			overlayLayout.setKeyEventListener(keyHandler);
    		
			categoryListPanel = (LinearLayout) overlayLayout.findViewById(R.id.category_and_list);
			
			controlPanel = (RelativeLayout) overlayLayout.findViewById(R.id.linearLayout2);
			titlePanel = (RelativeLayout) overlayLayout.findViewById(R.id.title_panel);

    		btnRepeat = (ImageButton) overlayLayout.findViewById(R.id.button_repeat);
			btnDragHandle = (ImageButton) overlayLayout.findViewById(R.id.button0);
			btnListMode = (ImageButton) overlayLayout.findViewById(R.id.button7);
			btnAction = (ImageButton) overlayLayout.findViewById(R.id.button8);
			
			btnRecord = (ImageButton) overlayLayout.findViewById(R.id.button1);
			btnEject = (ImageButton) overlayLayout.findViewById(R.id.button2);
			btnEjectRevert = (ImageButton) overlayLayout.findViewById(R.id.button2_2);
			btnSensor = (ImageButton) overlayLayout.findViewById(R.id.button5);
			btnHome = (ImageButton) overlayLayout.findViewById(R.id.button_home);
			btnConvert = (ImageButton) overlayLayout.findViewById(R.id.button_convert);
			
			progressPanel = (RelativeLayout) overlayLayout.findViewById(R.id.progress_panel);
			
			btnPrev = (ImageButton) overlayLayout.findViewById(R.id.button_prev);
			btnNext = (ImageButton) overlayLayout.findViewById(R.id.button_next);
			btnEdit = (ImageButton) overlayLayout.findViewById(R.id.button11);
			btnBack = (ImageButton) overlayLayout.findViewById(R.id.button12);
			
			btnBoost = (ImageButton) overlayLayout.findViewById(R.id.button15);
			
			progressBar = (SeekBar) overlayLayout.findViewById(R.id.seekBar1);
			progressBar.setOnSeekBarChangeListener(progressChangeListener);
			
			timeText = (TextView) overlayLayout.findViewById(R.id.textview1);
			titleText = (TextView) overlayLayout.findViewById(R.id.textView2);
			formatText = (TextView) overlayLayout.findViewById(R.id.textView2_1);
			bitrateText = (TextView) overlayLayout.findViewById(R.id.textView2_2);
			
			fileNameEdit = (EditText) overlayLayout.findViewById(R.id.editText1);
			listView = (ListView) overlayLayout.findViewById(R.id.listView1);
			
			// The empty view is added to the list's parent so setEmptyView can show it whenever
			// the adapter has no rows.
			TextView emptyView = new TextView(context);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			emptyView.setText("No Files");
			emptyView.setTextColor(Color.rgb(0xc4, 0xc4, 0xc4));
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setTextSize(32);
			emptyView.setTypeface(fontMono);
			
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			listView.setOnItemClickListener(itemClickListener);
			// The same touch listener goes on the window, the list, the drag handle, the editor
			// and the title, so a drag can start from any of them.
			overlayLayout.setOnTouchListener(touchListener);
			listView.setOnTouchListener(touchListener);
			
			timeText.setTypeface(fontTitle);
			titleText.setTypeface(fontLabel);
			formatText.setTypeface(fontMono);
			bitrateText.setTypeface(fontMono);
			
			btnDragHandle.setOnTouchListener(touchListener);
			
			timeText.setShadowLayer(1.3f, 2, 2, Color.BLACK);
			titleText.setShadowLayer(1.3f, 2, 2, Color.BLACK);
			fileNameEdit.setShadowLayer(1.3f, 2, 2, Color.BLACK);
			
			fileNameEdit.setOnTouchListener(touchListener);
			fileNameEdit.setOnFocusChangeListener(new FocusKeyboardListener(this));
			
			fileNameEdit.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			
			btnAction.setOnLongClickListener(longClickListener);
			titleText.setOnLongClickListener(longClickListener);
			btnEdit.setOnLongClickListener(longClickListener);
			btnNext.setOnLongClickListener(longClickListener);
			btnPrev.setOnLongClickListener(longClickListener);
			
			titleText.setOnTouchListener(touchListener);
			
			visualizerContainer = (LinearLayout) overlayLayout.findViewById(R.id.linearLayout1); 
			
			/////////////////////////////////////////////////////////////////
			btnHome.setOnClickListener(clickListener);
			btnConvert.setOnClickListener(clickListener);
			titleText.setOnClickListener(clickListener);
			btnNext.setOnClickListener(clickListener);
			btnPrev.setOnClickListener(clickListener);
			btnRecord.setOnClickListener(clickListener);
			btnEject.setOnClickListener(clickListener);
			btnEjectRevert.setOnClickListener(clickListener);
			btnSensor.setOnClickListener(clickListener);
			btnAction.setOnClickListener(clickListener);
			btnListMode.setOnClickListener(clickListener);
			btnBoost.setOnClickListener(clickListener);
			btnRepeat.setOnClickListener(clickListener);
			formatText.setOnClickListener(clickListener);
			bitrateText.setOnClickListener(clickListener);
			btnEdit.setOnClickListener(clickListener);
			btnBack.setOnClickListener(clickListener);			
			
			/////////////////////////////////////////////////////////////////
			
            if (MyApplication.sdkVersion >= Build.VERSION_CODES.ECLAIR){
				visualizer = new VisualizerView(this, this);
				visualizer.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
				// setZOrderOnTop puts the surface above the window's views, and the transparent
				// format lets the grid background show through.
				new API_LV_5().setZOrderOnTop(visualizer);
				visualizer.getHolder().setFormat(PixelFormat.TRANSPARENT);
				visualizerContainer.addView(visualizer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
			
			// The view must be attached before updateControls, because updateLayoutSize and
			// setOverlayFocusable call updateViewLayout on it.
			windowManager.addView(overlayLayout, windowParams);
			
			/////////////////////////////////////////////////////////////////
			
        	updateControls();
        	setListMode(listModeOnStart);
        	clampWindowPosition();
		}
	}
	   
	private void updateDisplayMetrics(){
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// After a rotation, sizes are recomputed first, the window is pulled back so its far edges
		// fit the new screen, and then the normal clamp applies.
		updateDisplayMetrics();
		updateLayoutSize();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		if (positionY + windowHeight > screenHeight) positionY = screenHeight - windowHeight;
		if (positionX + windowWidth > screenWidth) positionX = screenWidth - windowWidth;
		clampWindowPosition();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    public void onDestroy(){
    	// Clearing active first makes any running loop leave its while condition, and clearing
    	// serviceHandler marks the service as gone.
    	armed = false;
    	active = false;
    	serviceHandler = null;
    	destroyed = true;
        super.onDestroy();
    	
		savePreferences();
		releaseWakeLock();
    	setOverlayFocusable(false);
    	
		if (MyApplication.sdkVersion >= Build.VERSION_CODES.FROYO) new API_LV_8().unregisterMediaButtonEventReceiver(context);
    	if (visualizer != null) visualizer.stop();
    	
    	try{
			// Mirrors onCreate: the stopForeground route when it was found, otherwise cancelling
			// the notification and calling setForeground(false).
			if (stopForegroundMethod != null){
		    	stopForegroundArgs[0] = Boolean.TRUE;
		    	invokeMethod(stopForegroundMethod, stopForegroundArgs);
			}else{
				notificationManager.cancel(notificationId);
				
				setForegroundArgs[0] = Boolean.FALSE;
		        invokeMethod(setForegroundMethod, setForegroundArgs);
			}
			
			// Unregistering once covers every filter, since one receiver instance was registered
			// for all of them. Failures here are ignored so teardown continues.
			if (eventReceiver != null){
            	unregisterReceiver(eventReceiver);
			}
			if (telephonyManager != null && phoneCallListener != null)
				telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
		}catch (Exception e){
			
		}
    	
		try{
	        if (overlayLayout != null){
	        	overlayLayout.setVisibility(View.GONE);
	        	windowManager.removeViewImmediate(overlayLayout);
	        }
		}catch (Exception e){}
    	
    	// Blocks the calling thread until a running loop has released its audio objects, which has
    	// to happen before the native libraries are destroyed below.
    	while (playbackRunning){
    		try{
        		Thread.sleep(1);
    		}catch (InterruptedException e){
    		}
    	}
    	
		if (apeDecoder != null) apeDecoder.stopDecoding();
		apeDecoder = null;
		
		playQueue = null;
		listAdapter = null;
		currentCategory = null;
		Wrapper.destroyLame();
		Wrapper.destroyMPG123();
    	System.gc();
    }
	
	///////////////////////////////////////////////////
	
	@Override
    public void onStart(Intent intent, int startId){
    	// Older entry point; both routes go through handleIntent.
    	handleIntent(intent);
        super.onStart(intent, startId);
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	handleIntent(intent);
		// START_STICKY lets the system restart the service with a null intent, which handleIntent
		// answers by posting message 100.
		return START_STICKY;
    }
    
    // Does nothing before the terms are accepted, and any start during conversion only offers to
    // abort. A boot start hides the overlay, a settings start reloads preferences and rebuilds the
    // view, a path plays the file, and anything else shows the overlay.
    private void handleIntent(Intent intent){
    	if (eulaState != 1) return;
    	
    	if (converting){
    		showAbortDialog();
    		return;
    	}
    	
    	if (intent != null){
    		boolean fromBoot = intent.getBooleanExtra("from_boot", false);
    		boolean fromSettings = intent.getBooleanExtra("from_settings", false);
    		String path = intent.getStringExtra("path");
    		
    		if (fromBoot){
        		// Returns before message 100, so a boot start leaves the overlay hidden.
        		hideOverlay();
        		return;
        	}
        	
        	if (fromSettings){
        		loadPreferences();
        		rebuildList();
        		updateControls();
        		
        		showOverlay();
        	}else if (path != null){
        		File file = new File(path);
        		// Missing or empty files are ignored without a message.
        		if (file.exists() && file.length() > 0){
        			SongInfo info = AudioFileUtils.getAudioInfo(file);
            		// A file opens only when idle or already playing, so a recording in progress
            		// is not interrupted.
            		if (info != null && (!active || playing)){
                		if (info.type.equals("wav") ||
                				info.type.equals("mp3") || info.type.equals("flac")){ // ape not supported
                			showOverlay();
                    		currentIndex = -1;
                    		// A directly opened file plays outside any list: an empty queue and
                    		// index -1.
                    		playQueue = new ArrayList<SongInfo>();
                        	playTrack(info);
                		}else{
                			Toast.makeText(context, context.getString(R.string.not_support)+"\n"+info.path, Toast.LENGTH_SHORT).show();
                		}
            		}
        		}

        	}else{ // just display service
        		showOverlay();
			}
    	}
    	// Message 100 is posted 200 ms later for every intent that reaches this point.
    	handler.sendMessageDelayed(handler.obtainMessage(100), 200);
    }
    
    static void clearActive(MainService service){
    	service.active = false;
    }
    
    static void clearPlaying(MainService service){
    	service.playing = false;
    }
    
    static void clearPlaybackRunning(MainService service){
    	service.playbackRunning = false;
    }
    
    static void clearConverting(MainService service){
    	service.converting = false;
    }
    
    static void showConvertDialog(MainService service, SongInfo[] songs){
    	// A null or empty selection opens no dialog.
    	if (songs == null || songs.length == 0) return;
    	
    	AlertDialog.Builder builder = new API_LV_11().give_me_builder(service.context);
    	builder.setTitle(service.context.getString(R.string.convert) + " [" + songs.length + "]");
    	// The listener keeps the songs; the chosen item's index is the bitrate choice passed on to
    	// startConvert.
    	BitrateClickListener listener = new BitrateClickListener(service, songs);
    	builder.setItems(service.context.getResources().getStringArray(R.array.mp3_bitrate_name), listener);
    	AlertDialog alertDialog = builder.create();
    	alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	alertDialog.show();
    }
    
    static void startConvert(MainService service, SongInfo[] songs, int bitrateIndex){
    	// Refused while any recording, playback or paused take exists.
    	if (songs == null || songs.length == 0 || service.active || service.playing || service.armed) return;
    	
    	if (!service.premium){
    		service.showPurchaseDialog();
    		return;
    	}
    	
    	// All three flags are set together so the rest of the service treats conversion as a busy
    	// session; they are rolled back if the thread fails to start.
    	service.converting = true;
    	service.active = true;
    	service.playing = true;
    	try{
    		service.buildNotification(true);
    		// The overlay is hidden during conversion, and progress appears only in the
    		// notification.
    		service.hideOverlay();
    		new ConvertThread(service, songs, bitrateIndex).start();
    	}catch (Exception e){
    		e.printStackTrace();
    		service.active = false;
    		service.playing = false;
    		service.converting = false;
    		service.buildNotification(true);
    	}
    }
    
    static void playSong(MainService service, SongInfo song){
    	service.playTrack(song);
    }
    
    // Stops whatever is running and waits until the previous loop has released its resources, then
    // sets the flags, fills the labels, records the path as most recently played and starts
    // OpenTrackThread. Any exception resets active and playing and refreshes the controls.
    void playTrack(SongInfo song){
    	if (song == null) return;
    	
    	stopAll();
    	while (playbackRunning){
    		try{
    			Thread.sleep(1);
    		}catch (InterruptedException e){}
    	}
    	active = true;
    	playing = true;
    	try{
    		clearTextString();
    		// Entries marked hidden keep the info they already carry and are addressed through url
    		// and startTime.
    		if (!song.hidden) AudioFileUtils.fillAudioInfo(song, context);
    		recordSampleRate = song.sampleRate;
    		channels = song.channels;
    		encoding = song.bytesPerSample;
    		// Sample widths above 2 bytes are treated as 2, for example a bytesPerSample of 3
    		// becomes 2.
    		if (encoding > 2) encoding = 2;
    		
    		// Indexed by the channel count: 2 shows "*", 1 shows a space. A count above 2 throws
    		// an index error, and the catch below turns that into a reset.
    		String[] channelMarks = {" ", " ", "*"};
    		formatText.setTextColor(Color.rgb(0xea, 0xcb, 0xf8));
    		formatText.setText(song.type.toUpperCase());
    		String bitRate = "";
    		// Negative bitrates are codes: -1000 becomes -1 and shows VBR, and -2000 shows ABR.
    		// For example 192000 shows "192Kbps".
    		int kbps = song.bitRate / 1000;
    		if (kbps >= 0) bitRate = kbps + "Kbps";
    		else if (kbps == -1) bitRate = "VBR";
    		else if (kbps == -2) bitRate = "ABR";
    		
    		if (song.type.equals("wav") || song.type.equals("flac") || song.type.equals("ape"))
    			bitrateText.setText(channelMarks[channels] + song.sampleRate / 1000 + "KHz");
    		else if (song.type.equals("mp3"))
    			bitrateText.setText(channelMarks[channels] + bitRate);
    		
    		// The bar counts whole seconds; a duration of 245000 ms gives a maximum of 245.
    		progressBar.setMax((int) (song.duration / 1000L));
    		// A copy is kept, so later changes to the current track object do not alter
    		// previousTrack.
    		if (currentTrack != null) previousTrack = new SongInfo(currentTrack);
    		currentTrack = song;
    		
    		// recordings are not added to the played list
    		if (!currentTrack.path.startsWith(workingPath + File.separator + recordFolderName)){
    			// Played-list order is most recent first: the path is removed if present and
    			// reinserted at the front, with hidden tracks keyed by their url.
    			loadPlayedList();
    			String path = currentTrack.path;
    			if (currentTrack.hidden) path = currentTrack.url;
    			if (playedList.contains(path)) playedList.remove(path);
    			playedList.add(0, path);
    			savePlayedList();
    		}
    		
    		new OpenTrackThread(this, song).start();
    		// In list mode the rows are reloaded so they reflect the new current track.
    		if (listMode && listAdapter != null){
    			listAdapter.loadItems();
    			postListScroll();
    		}
    		updateControls();
    	}catch (Exception e){
    		e.printStackTrace();
    		active = false;
    		playing = false;
    		updateControls();
    	}
    }
    
    // Posted so the scroll runs after the list has laid out its new rows.
    private void postListScroll(){
    	listView.post(new ScrollToEndTask(this));
    }
    
    static void clearAnalyzeThread(MainService service){
    	service.analyzeThread = null;
    }
    
    // Only one seek at a time, and only during active playback. The AudioTrack pauses while the
    // source moves, each format repositions its own decoder, and playback then resumes unless the
    // user had paused. Hidden tracks add startTime to the target.
    static void seekTo(MainService service, long time){
    	if (service.seeking || !service.active || !service.playing) return;
    	
    	service.seeking = true;
    	// Times below 1 ms are treated as 0 and the clock text is reset.
    	if (time < 1L){
    		service.clearTextString();
    		time = 0L;
    	}
    	if (service.audioTrack != null) service.audioTrack.pause();
    	
    	// APE restarts its decoder thread at the new time; this happens only when a decoder
    	// already exists.
    	if (service.currentTrack.type.equals("ape")){
    		if (service.apeDecoder != null){
    			service.apeDecoder.stopDecoding();
    			service.apeDecoder = null;
    			System.gc();
    			if (service.currentTrack.hidden)
    				service.apeDecoder = new ApeDecodeThread(service.currentTrack.path, service.currentTrack.startTime + time);
    			else
    				service.apeDecoder = new ApeDecodeThread(service.currentTrack.path, time);
    			service.apeDecoder.start();
    		}
    	}else if (service.currentTrack.type.equals("flac")){
    		if (service.flacDecoder != null){
    			// Sample index = ms / 1000 * rate: 30000 ms at 44100 Hz gives sample 1,323,000.
    			int sample = (int) (time / 1000.0F * service.recordSampleRate);
    			if (service.currentTrack.hidden)
    				sample = (int) ((service.currentTrack.startTime + time) / 1000.0F * service.recordSampleRate);
    			service.flacDecoder.seekTo(sample);
    		}
    	}else if (service.currentTrack.type.equals("mp3")){
    		// Passes a sample offset, rate * time / 1000; at 44100 Hz, 10000 ms gives 441,000.
    		Wrapper.setMP3Seek(service.recordSampleRate * time / 1000L);
    	}else if (service.currentTrack.type.equals("wav")){
    		// Byte offset = bytes per sample * channels * rate / 1000 * ms + 44 for the header.
    		// For 16-bit stereo at 44100 Hz, 176400 / 1000 = 176 bytes per ms, so 10000 ms gives
    		// 1,760,044.
    		long offset = service.encoding * service.channels * service.recordSampleRate / 1000 * time + 44L;
    		try{
    			if (service.wavFile != null) service.wavFile.seek(offset);
    		}catch (Exception e){}
    	}
    	
    	service.position = time;
    	// A track paused by the user gets message 0 instead of play, so it stays paused at the new
    	// position.
    	if (service.audioTrack != null && service.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED){
    		if (service.paused)
    			service.handler.sendEmptyMessage(0);
    		else
    			service.audioTrack.play();
    	}
    	service.lastTick = 0L;
    	service.seeking = false;
    }
    
    // type: 0 = WAV, 1 = MP3, 2 = FLAC, 3 = APE
    static void playbackLoop(MainService service, String path, int type){
    	// Runs on a worker thread. It claims playbackRunning, opens the source for the type, and
    	// writes one chunk per pass to an AudioTrack whose buffer equals the read size. Each pass
    	// advances position and posts message 0 with the peak frequency. Cleanup runs whether the
    	// loop ended or failed, and message 202 says whether the track ran out while still active.
    	service.position = 0.0;
    	service.lastTick = 0L;
    	service.playbackRunning = true;
    	// Computed in integer arithmetic before widening: 2 * 2 * 44100 / 1000 = 176, so a
    	// 4096-byte chunk advances position by about 23.27 ms.
    	double bytesPerMs = service.encoding * service.channels * service.recordSampleRate / 1000;
    	boolean finished = false;
    	try{
    		int channelConfig;
    		// Any channel count other than 1 is played as stereo.
    		if (service.channels == 1) channelConfig = android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
    		else channelConfig = android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    		
    		int minBufferSize = AudioTrack.getMinBufferSize(service.recordSampleRate, channelConfig, service.encoding);
    		int readSize;
    		// FLAC reads in the decoder's block size, and the track buffer is at least that large.
    		// A buffer that is an exact multiple of the block is read whole: minimum 8192 with
    		// block 4096 reads 8192, while 7000 with 4096 keeps 4096.
    		if (type == 2){
    			service.flacDecoder = new FLACStreamDecoder(path);
    			readSize = service.flacDecoder.minBufferSize();
    			int startSample = (int) (service.currentTrack.startTime / 1000.0F * service.recordSampleRate);
    			// Starts at currentTrack.startTime, converted to a sample index.
    			service.flacDecoder.seekTo(startSample);
    			minBufferSize = Math.max(minBufferSize, readSize);
    			if (minBufferSize % readSize == 0 || readSize == 0) readSize = minBufferSize;
    		}else if (type == 1){
    			// A non-zero load result becomes FileNotFoundException, which goes straight to
    			// cleanup.
    			if (Wrapper.loadMP3(path) != 0) throw new FileNotFoundException();
    			readSize = minBufferSize;
    		}else if (type == 0){
    			service.wavFile = new RandomAccessFile(path, "r");
    			// Skips the 44-byte header so only sample data reaches the track.
    			service.wavFile.seek(44L);
    			readSize = minBufferSize;
    		}else{
    			if (type == 3){
    				service.apeDecoder = new ApeDecodeThread(path, service.currentTrack.startTime);
    				service.apeDecoder.start();
    			}
    			readSize = minBufferSize;
    		}
    		
    		// The buffer is the size read per pass.
    		service.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, service.recordSampleRate, channelConfig, service.encoding,
    				readSize, AudioTrack.MODE_STREAM);
    		service.bufferSize = 1024;
    		service.audioAnalyzer = new SpectrumAnalyzer(service.recordSampleRate, service.bufferSize);
    		service.levelMeter = new PcmBuffer(service.channels);
    		service.levelMeter.setCapacity((int) (255.0F * service.density));
    		service.audioTrack.play();
    		
    		// The loop runs until active is cleared or a type-specific end of stream breaks out.
    		while (service.active){
    			// While the track is paused, the APE decoder is told to pause and the loop sleeps
    			// 50 ms per pass.
    			if (service.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED){
    				int read = 0;
    				if (type == 3){
    					byte[] bs = new byte[readSize];
    					service.apeDecoder.resumeReading();
    					read = service.apeDecoder.readInto(bs, readSize);
    					// Any read shorter than two analyzer blocks switches to a 512-point
    					// analyzer; the same rule repeats for each type.
    					if (read > 0 && read < service.bufferSize * 2){
    						service.bufferSize = 512;
    						service.audioAnalyzer = new SpectrumAnalyzer(service.recordSampleRate, 512);
    					}
    					if (read > 0){
    						service.audioTrack.write(bs, 0, read);
    						service.audioTrack.flush();
    					}else{
    						// For APE, 0 bytes ends the stream, while a negative count means no
    						// data yet and waits 10 ms.
    						if (read == 0) break;
    						try{
    							Thread.sleep(10L);
    						}catch (Exception e){}
    					}
    					// Analysis runs only when the visualizer can be seen and the previous
    					// analysis thread has finished.
    					if (service.viewMode != 4 && !service.screenOff && !service.hidden && !service.listMode
    							&& service.analyzeThread == null){
    						service.analyzeThread = new ApeChunkProcessor(service, bs);
    						service.analyzeThread.start();
    					}
    				}else if (type == 2){
    					// The decoder fills a direct ByteBuffer, which is then copied into a byte
    					// array for AudioTrack.
    					ByteBuffer buffer = ByteBuffer.allocateDirect(readSize);
    					byte[] bs = new byte[readSize];
    					read = service.flacDecoder.read(buffer, readSize);
    					if (read > 0 && read < service.bufferSize * 2){
    						service.bufferSize = 512;
    						service.audioAnalyzer = new SpectrumAnalyzer(service.recordSampleRate, 512);
    					}
    					if (read <= 0) break;
    					((Buffer) buffer).rewind();
    					buffer.get(bs, 0, read);
    					service.audioTrack.write(bs, 0, read);
    					service.audioTrack.flush();
    					if (service.viewMode != 4 && !service.screenOff && !service.hidden && !service.listMode
    							&& service.analyzeThread == null){
    						service.analyzeThread = new FlacChunkProcessor(service, bs);
    						service.analyzeThread.start();
    					}
    				}else if (type == 1){
    					// MP3 decodes into 16-bit samples. The request and the result are in
    					// bytes, so read / 2 samples are written.
    					short[] samples = new short[readSize / 2];
    					read = Wrapper.decodeMP3(samples.length * 2, samples);
    					if (read > 0 && read < service.bufferSize * 2){
    						service.bufferSize = 512;
    						service.audioAnalyzer = new SpectrumAnalyzer(service.recordSampleRate, 512);
    					}
    					if (read <= 0) break;
    					service.audioTrack.write(samples, 0, read / 2);
    					service.audioTrack.flush();
    					if (service.viewMode != 4 && !service.screenOff && !service.hidden && !service.listMode
    							&& service.analyzeThread == null){
    						service.analyzeThread = new ShortChunkProcessor(service, samples);
    						service.analyzeThread.start();
    					}
    				}else if (type == 0){
    					byte[] bs = new byte[readSize];
    					// -10 marks a closed file and means wait 50 ms and retry. Any other count
    					// of 0 or less, such as end of file, ends the loop.
    					if (service.wavFile == null)
    						read = -10;
    					else
    						read = service.wavFile.read(bs);
    					if (read > 0 && read < service.bufferSize * 2){
    						service.bufferSize = 512;
    						service.audioAnalyzer = new SpectrumAnalyzer(service.recordSampleRate, 512);
    					}
    					if (read > 0){
    						service.audioTrack.write(bs, 0, read);
    						service.audioTrack.flush();
    						if (service.viewMode != 4 && !service.screenOff && !service.hidden && !service.listMode
    								&& service.analyzeThread == null){
    							service.analyzeThread = new WavChunkProcessor(service, bs);
    							service.analyzeThread.start();
    						}
    					}else{
    						if (read != -10) break;
    						try{
    							Thread.sleep(50L);
    						}catch (Exception e){}
    					}
    				}
    				
    				if (service.audioAnalyzer != null && read > 0){
    					// Position grows by the chunk's length in ms; message 0 carries the peak
    					// frequency as arg2.
    					service.position = read / bytesPerMs + service.position;
    					service.peakLevel = service.audioAnalyzer.getPeakMagnitude();
    					service.peakFrequency = service.audioAnalyzer.getPeakFrequency();
    					service.handler.sendMessage(service.handler.obtainMessage(0, 0, (int) service.audioAnalyzer.getPeakFrequency()));
    				}
    			}else{
    				try{
    					if (service.apeDecoder != null) service.apeDecoder.pauseReading();
    					Thread.sleep(50L);
    				}catch (Exception e){}
    			}
    		}
    		// True only if the loop ended by itself while still active; a stop request leaves
    		// active false.
    		finished = service.active;
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	
    	// Everything is released and nulled, whether the loop ended normally or by exception.
    	if (service.audioTrack != null) service.audioTrack.release();
    	if (service.flacDecoder != null) service.flacDecoder.release();
    	if (service.apeDecoder != null) service.apeDecoder.stopDecoding();
    	// The WAV file is closed here, whether the loop ended or failed part way.
    	try{
    		if (service.wavFile != null) service.wavFile.close();
    	}catch (Exception e){}
    	service.releaseWakeLock();
    	Wrapper.closeMP3();
    	service.apeDecoder = null;
    	service.wavFile = null;
    	service.flacDecoder = null;
    	service.audioTrack = null;
    	service.audioAnalyzer = null;
    	service.levelMeter = null;
    	service.active = false;
    	service.playing = false;
    	System.gc();
    	// Cleared only after every field is nulled, so a waiter in playTrack, recordLoop or
    	// onDestroy finds the device free.
    	service.playbackRunning = false;
    	
    	// A stop request from stopMedia(true) reports true whatever the playback outcome;
    	// otherwise the result of the loop is reported.
    	if (service.pendingStop){
    		service.pendingStop = false;
    		service.handler.sendMessage(service.handler.obtainMessage(202, Boolean.valueOf(true)));
    	}else{
    		service.handler.sendMessage(service.handler.obtainMessage(202, Boolean.valueOf(finished)));
    	}
    }
    
    // Runs on a worker thread. It waits for any playback loop to finish, claims playbackRunning,
    // optionally brings up SCO, picks the sample rate, opens the recorder and the format's writer,
    // then reads chunks until stopped or the limit is reached. After that it finalizes the file,
    // releases everything and sends message 201.
    static void recordLoop(MainService service){
    	FileOutputStream stream = null;
    	try{
    		while (service.playbackRunning){
    			try{
    				Thread.sleep(1L);
    			}catch (InterruptedException e){}
    		}
    		service.playbackRunning = true;
    		// Recording is always mono, whatever the last playback used.
    		service.channels = 1;
    		service.active = true;
    		
    		if (MyApplication.sdkVersion >= Build.VERSION_CODES.FROYO && service.useSco){
    			new API_LV_8().startBluetoothSco(service.audioManager);
    			// Wait up to 50 * 30 ms = 1.5 s for the Bluetooth SCO link. If it never connects,
    			// recording falls back to the regular rate below.
    			for (int i = 0; service.scoState != AudioManager.SCO_AUDIO_STATE_CONNECTED && i < 50; i++){
    				Thread.sleep(30L);
    			}
    		}
    		
    		// Rate rules: a connected SCO link forces 8000; MP3 raises anything below 44100 to
    		// 44100 unless SCO is active; AMR uses 8000; FLAC uses flacSampleRate; WAV keeps
    		// waveSampleRate. For example MP3 with waveSampleRate 22050 records at 44100.
    		service.recordSampleRate = service.waveSampleRate;
    		boolean scoActive = false;
    		if (service.scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && service.useSco){
    			service.recordSampleRate = 8000;
    			scoActive = true;
    		}
    		
    		if (service.recordFormat == AudioFormat.MP3){
    			if (service.recordSampleRate < 44100 && !scoActive) service.recordSampleRate = 44100;
    			// The encoder is destroyed and set up again for every take, with the current rate
    			// and bitrate.
    			Wrapper.destroyLame();
    			Wrapper.initLame(1, service.recordSampleRate, service.mp3Bitrate, 1, 1);
    		}else if (service.recordFormat != AudioFormat.WAV){
    			if (service.recordFormat == AudioFormat.AMR)
    				service.recordSampleRate = 8000;
    			else if (service.recordFormat == AudioFormat.FLAC)
    				service.recordSampleRate = service.flacSampleRate;
    		}
    		
    		// Twice the platform minimum.
    		service.recordBufferSize = AudioRecord.getMinBufferSize(service.recordSampleRate,
    				android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT) * 2;
    		service.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, service.recordSampleRate,
    				android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT,
    				service.recordBufferSize);
    		// Bytes per ms of 16-bit mono: 44100 Hz gives 88.
    		double bytesPerMs = service.channels * 2 * service.recordSampleRate / 1000;
    		service.bufferSize = 1024;
    		service.audioAnalyzer = new SpectrumAnalyzer(service.recordSampleRate, service.bufferSize);
    		service.levelMeter = new PcmBuffer(service.channels);
    		service.levelMeter.setCapacity((int) (255.0F * service.density));
    		
    		// If the recorder failed to initialise, nothing is written and the cleanup below still
    		// runs.
    		if (service.audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
    			android.media.AmrWriter amrEncoder;
    			if (service.recordFormat == AudioFormat.WAV){
    				File file = new File(service.outputPath);
    				// Append mode: a resumed or existing file keeps its data, and the header is
    				// written only when the file is new or header-only.
    				stream = new FileOutputStream(file, true);
    				amrEncoder = null;
    				if (!file.exists() || file.length() <= 44L){
    					// 44-byte RIFF/WAVE header, sizes are patched when recording ends
    					long rate = service.recordSampleRate;
    					long byteRate = service.recordSampleRate * 2 * service.channels;
    					stream.write(new byte[]{82, 73, 70, 70, 0, 0, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0,
    							0, 1, 0, (byte) service.channels, 0, (byte) (0xffL & rate), (byte) (rate >> 8 & 0xffL),
    							(byte) (rate >> 16 & 0xffL), (byte) (rate >> 24 & 0xffL),
    							(byte) (0xffL & byteRate), (byte) (byteRate >> 8 & 0xffL),
    							(byte) (byteRate >> 16 & 0xffL), (byte) (byteRate >> 24 & 0xffL),
    							(byte) (2 * service.channels), 0, 16, 0, 100, 97, 116, 97, 0, 0, 0, 0}, 0, 44);
    					stream.flush();
    				}
    			}else if (service.recordFormat == AudioFormat.AMR){
    				amrEncoder = new android.media.AmrWriter(service.recordBufferSize);
    				File file = new File(service.outputPath);
    				stream = new FileOutputStream(file, true);
    				if (!file.exists() || file.length() <= 6L){
    					try{
    						// "#!AMR\n"
    						stream.write(35);
    						stream.write(33);
    						stream.write(65);
    						stream.write(77);
    						stream.write(82);
    						stream.write(10);
    						stream.flush();
    					}catch (Exception e){}
    				}
    			}else{
    				// A FLAC encoder kept from a paused take is reused, so resuming continues the
    				// same stream.
    				if (service.recordFormat == AudioFormat.FLAC && service.flacEncoder == null)
    					service.flacEncoder = new FLACStreamEncoder(service.outputPath, service.recordSampleRate, 1, 16);
    				amrEncoder = null;
    				stream = null;
    			}
    			
    			service.audioRecord.startRecording();
    			// The take ends when active is cleared or position reaches maxDuration.
    			while (service.active && service.position < service.maxDuration){
    				// A fresh array per pass keeps the buffer handed to RecordChunkProcessor from
    				// being overwritten by the next read.
    				byte[] bs = new byte[service.recordBufferSize];
    				int read = service.audioRecord.read(bs, 0, service.recordBufferSize);
    				if (read > 0){
    					service.position += read / bytesPerMs;
    					if (read < service.bufferSize * 2){
    						service.bufferSize = 512;
    						service.audioAnalyzer = new SpectrumAnalyzer(service.recordSampleRate, 512);
    					}
    					
    					// automatic gain on 16-bit little-endian samples
    					if (service.boostOn){
    						// Gain falls as the sample grows: gain = agcMax - |agcMax * 15 *
    						// sample / 327680|. With agcMax 200, sample 1000 gets gain 191 and
    						// becomes 2910, while sample 20000 gets gain 17 and becomes 23400.
    						// With agcEnabled off every sample is multiplied by 3. Results are
    						// clamped to the 16-bit range.
    						for (int i = 0; i < read; i += 2){
    							int low = bs[i] & 0xff;
    							// The high byte is signed, so the shift carries the sample's sign.
    							int sample = bs[i + 1] << 8 | low;
    							int gain = service.agcMax - Math.abs(service.agcMax * 15 * sample / 327680);
    							if (!service.agcEnabled) gain = service.agcMax;
    							if (gain < 0) gain = 0;
    							int boosted = (int) (sample * (1.0 + gain / 100.0));
    							if (boosted > 32767) boosted = 32767;
    							else if (boosted < -32768) boosted = -32768;
    							bs[i] = (byte) (boosted & 0xff);
    							bs[i + 1] = (byte) (boosted >> 8 & 0xff);
    						}
    					}
    					
    					boolean skip = false;
    					// Analysis also runs when sound detection is on, even with nothing drawn,
    					// since the silence check reads the analyzer's peak.
    					if ((service.soundDetection || (service.viewMode != 4 && !service.screenOff && !service.hidden))
    							&& service.analyzeThread == null){
    						service.analyzeThread = new RecordChunkProcessor(service, bs);
    						service.analyzeThread.start();
    					}
    					
    					if (service.audioAnalyzer != null){
    						service.peakLevel = service.audioAnalyzer.getPeakMagnitude();
    						service.peakFrequency = service.audioAnalyzer.getPeakFrequency();
    						// sound-activated recording: drop input after a silent period
    						if (service.soundDetection && service.position > service.silenceTimeout){
    							// The level is a third of the peak, capped at 32. With threshold
    							// 1, a peak of 5 gives level 1 and counts as silence, while a peak
    							// of 6 gives 2 and resets the timer. The check starts only after
    							// silenceTimeout ms have been recorded.
    							int level = (int) (service.peakLevel / 3.0);
    							if (level > 32) level = 32;
    							if (level <= service.soundThreshold){
    								if (service.silenceStart == 0L) service.silenceStart = System.currentTimeMillis();
    								if (System.currentTimeMillis() - service.silenceStart > service.silenceTimeout){
    									skip = true;
    									// Skipped chunks are taken back out of position, so the
    									// clock only counts audio that was written.
    									service.position -= read / bytesPerMs;
    									if (!service.soundDetecting) service.handler.sendEmptyMessage(80);
    								}
    							}else{
    								if (service.soundDetecting) service.handler.sendEmptyMessage(81);
    								service.silenceStart = 0L;
    							}
    						}
    						// Message 0 carries the peak frequency as arg2 and the position as a
    						// Double.
    						service.handler.sendMessage(service.handler.obtainMessage(0, 0, (int) service.audioAnalyzer.getPeakFrequency(),
    								Double.valueOf(service.position)));
    					}
    					
    					if (!skip){
    						if (service.recordFormat == AudioFormat.FLAC){
    							ByteBuffer buffer = ByteBuffer.allocateDirect(read);
    							buffer.put(bs, 0, read);
    							service.flacEncoder.write(buffer, read);
    						}else if (service.recordFormat == AudioFormat.MP3){
    							try{
    								Wrapper.encodeData2(bytesToShorts(bs), service.outputPath);
    							}catch (Exception e){}
    						}else if (service.recordFormat == AudioFormat.WAV){
    							try{
    								stream.write(bs, 0, read);
    								stream.flush();
    							}catch (Exception e){}
    						}else if (service.recordFormat == AudioFormat.AMR){
    							try{
    								amrEncoder.write(bs, stream);
    							}catch (Exception e){
    								e.printStackTrace();
    							}
    						}
    					}
    				}
    			}
    			
    			// The recorder is stopped and released before the file is finalized.
    			service.audioRecord.stop();
    			service.audioRecord.release();
    			service.audioRecord = null;
    			
    			if (service.recordFormat == AudioFormat.AMR){
    				amrEncoder.flush(stream);
    			}else if (service.recordFormat == AudioFormat.WAV){
    				// patch RIFF and data chunk sizes
    				try{
    					// File sizes are patched on pause as well, so the file stays readable
    					// between takes. Example: a file of 88,244 bytes holds 88,200 data bytes,
    					// so 88,236 is written at offset 4 and 88,200 at offset 40.
    					File file = new File(service.outputPath);
    					if (file.exists() && file.length() > 44L){
    						long dataSize = file.length() - 44L;
    						long riffSize = 36L + dataSize;
    						RandomAccessFile raf = new RandomAccessFile(file, "rws");
    						raf.seek(4L);
    						byte[] size = {(byte) (0xffL & riffSize), (byte) (riffSize >> 8 & 0xffL),
    								(byte) (riffSize >> 16 & 0xffL), (byte) (riffSize >> 24 & 0xffL)};
    						raf.write(size);
    						raf.seek(40L);
    						size[0] = (byte) (0xffL & dataSize);
    						size[1] = (byte) (dataSize >> 8 & 0xffL);
    						size[2] = (byte) (dataSize >> 16 & 0xffL);
    						size[3] = (byte) (dataSize >> 24 & 0xffL);
    						raf.write(size);
    						raf.close();
    					}
    				}catch (Exception e){
    					e.printStackTrace();
    				}
    			}else if (service.recordFormat == AudioFormat.MP3 && !service.armed){
    				Wrapper.flushFile(service.outputPath);
    			}
    		}
    	}catch (Exception e){
    		e.printStackTrace();
    		// Any failure while setting up or recording sends message 44 and then falls through to
    		// cleanup.
    		service.handler.sendEmptyMessage(44);
    	}
    	// The take's file is closed here, and a take that failed to start or write lets go of the
    	// microphone too.
    	if (service.audioRecord != null) service.audioRecord.release();
    	service.audioRecord = null;
    	try{
    		if (stream != null) stream.close();
    	}catch (Exception e){}
    	
    	// SCO is stopped only if it was requested and a state above 0 was reported.
    	if (MyApplication.sdkVersion >= Build.VERSION_CODES.FROYO && service.useSco && service.scoState > 0)
    		new API_LV_8().stopBluetoothSco(service.audioManager);
    	// The FLAC encoder outlives a paused take and is released only when recording is not
    	// armed.
    	if (service.flacEncoder != null && !service.armed) service.flacEncoder.release();
    	if (!service.armed) service.flacEncoder = null;
    	service.audioAnalyzer = null;
    	service.levelMeter = null;
    	service.peakLevel = 0.0;
    	System.gc();
    	// Reaching the limit clears both flags, so a paused state cannot resume past maxDuration.
    	if (service.position >= service.maxDuration){
    		service.armed = false;
    		service.active = false;
    	}
    	// Cleared before message 201, so the handler finds the device free.
    	service.playbackRunning = false;
    	service.handler.sendEmptyMessage(201);
    }
    
    static short[] toShorts(byte[] input){
    	return bytesToShorts(input);
    }

	//////////////////////////////////////////////////////

    static short[] bytesToShorts(byte[] input){
    	// Two little-endian bytes per sample, so bytes 0x34, 0x12 give 0x1234 (4660); an odd
    	// trailing byte is dropped.
    	short[] nSamples = new short[input.length/2];
    	ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(nSamples);
    	return nSamples;
    }
    
    static void clearPreviousTrack(MainService service){
    	service.previousTrack = null;
    }

	@Override
	public IBinder onBind(Intent intent){
		// Returning null means clients can start this service but cannot bind to it.
		return null;
	}
	
	private void loadPreferences(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Read first because onCreate and handleIntent refuse to build or act unless it is 1.
		eulaState = preferences.getInt("eula_value", 0);
		listCategory = preferences.getInt("ListModeCategory", 0);
		// A sub-list (10 and above) needs currentCategory, which is not saved.
		if (listCategory >= 10) listCategory = 0;
		repeatMode = preferences.getInt("play_repeat_mode", 0);
		// First-run defaults: window at (20, 20), saved alternate position (40, 10).
		positionX = preferences.getFloat("positon_x", 20F);
		positionY = preferences.getFloat("positon_y", 20F);
		savedPositionX = preferences.getFloat("positon_x3", 40F);
		savedPositionY = preferences.getFloat("positon_y3", 10F);
		biggerPref = preferences.getBoolean("bigger", false);
		hideShort = preferences.getBoolean("hide_short", false);
		useSco = preferences.getBoolean("use_sco", false);
		useLed = preferences.getBoolean("use_led", false);
		smartRandom = preferences.getBoolean("smart_random", false);
		
		soundDetection = preferences.getBoolean("SoundDetection", false);
		boostOn = preferences.getBoolean("AGC", false);
		agcEnabled = preferences.getBoolean("AGC_ENABLE", false); 
		showEncoding = preferences.getBoolean("show_encoding_label", false);

		// Numeric settings are stored as strings and parsed here.
		sortMethod = Integer.valueOf(preferences.getString("sort_method", "0"));
		agcMax = Integer.valueOf(preferences.getString("agc_max", "200"));
		soundThreshold = Integer.valueOf(preferences.getString("sound_detection_value", "1"));
		silenceTimeout = Integer.valueOf(preferences.getString("sound_detection_idle_value", "3000"));
		viewMode = Integer.valueOf(preferences.getString("sa_view_value", "4"));
		// Older platforms get no visualizer, matching onCreate, which creates it only from ECLAIR
		// on.
		if (MyApplication.sdkVersion < Build.VERSION_CODES.ECLAIR) viewMode = 4;
		closeAction = Integer.valueOf(preferences.getString("close_action", "0"));
		
		///////////////////////////////////////////
		workingPath = preferences.getString("working_path", workingPath);
		/////////////////////////////////////
		File recordDir = new File(workingPath+File.separator+recordFolderName);
		File mp3Dir = new File(workingPath+File.separator+mp3FolderName);
		recordDir.mkdirs();
		mp3Dir.mkdirs();

		// If the record folder cannot be created under the chosen path, both folders are tried
		// under /sdcard/ instead.
		if (!recordDir.exists() || !recordDir.isDirectory()){ // can not write
			workingPath = "/sdcard/";
			recordDir = new File(workingPath+File.separator+recordFolderName);
			mp3Dir = new File(workingPath+File.separator+mp3FolderName);
			recordDir.mkdirs();
			mp3Dir.mkdirs();
		}
		
		try{
			// Writes a one-byte .nomedia file into the record folder; any failure is ignored.
			FileOutputStream fos = new FileOutputStream(workingPath+File.separator+recordFolderName+File.separator+".nomedia");
			fos.write(0);
			fos.flush();
			fos.close();
		}catch (Exception e){}
		/////////////////////////////////////
		recordPrefix = preferences.getString("rec_prefix", context.getString(R.string.record_default));
		
		int recordType = Integer.valueOf(preferences.getString("rec_file_type", "0"));
		mp3Bitrate = Integer.valueOf(preferences.getString("mp3_bitrate_str", "128"));
		waveSampleRate = Integer.valueOf(preferences.getString("wave_hz", "44100"));
		flacSampleRate = Integer.valueOf(preferences.getString("flac_hz", "44100"));
		
		// An unknown index keeps the current recordFormat.
		switch (recordType){
			case 0:
				recordFormat = AudioFormat.MP3;
				break;
			case 1:
				recordFormat = AudioFormat.WAV;
				break;
			case 2:
				recordFormat = AudioFormat.FLAC;
				break;
			case 3:
				recordFormat = AudioFormat.AMR;
				break;
		}
		
		// The rate shown by updateControls follows the chosen format.
		recordSampleRate = recordFormat == AudioFormat.FLAC ? flacSampleRate : waveSampleRate;
		
		// The non-short-circuit OR evaluates the license check even when the unlock flag is
		// already true.
		premium = (AudioFileUtils.checkLicense(context) | MainActivity.appUnlocked);
	}
	
	static Notification updateNotification(MainService service){
		return service.buildNotification(true);
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	final Notification buildNotification(boolean notify){
		int iconId = R.drawable.notification1;
		String title = context.getString(R.string.click_to_launch_app);
		
		// Formatting in GMT makes the millisecond count read as elapsed time: 3,723,000 ms shows
		// 01:02:03.
		SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm:ss");  
    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentTime = dateFormat.format(position);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		if (converting){
			iconId = R.drawable.notification8;
			title = context.getString(R.string.file_convert)+progressText;
		}else{
			// Active and not armed covers both recording and playback; playback names the track
			// file instead of outputPath.
			if (active && !armed){
				String fileName = new File(outputPath).getName();
				if (playing){
					if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
						iconId = R.drawable.notification5;
					else
						iconId = R.drawable.notification3;
					
					if (currentTrack != null)
						fileName = new File(currentTrack.path).getName();
				}else if (soundDetecting){
					iconId = R.drawable.notification4;
					// With useLed on, sound detection flashes blue and normal recording flashes
					// red, each one second on and one second off.
					if (useLed){
						builder.setLights(Color.BLUE, 1000, 1000);
						iconId = R.drawable.notification4;
					}
				}else{
					iconId = R.drawable.notification2;
					if (useLed){
						builder.setLights(Color.RED, 1000, 1000);
					}
				}
				
				title = currentTime + "  " + fileName;
			}else if (!active && armed){
				String fileName = new File(outputPath).getName();
				iconId = R.drawable.notification3;
				title = currentTime + "  " + fileName;
			}
		}
		
		Intent notificationIntent = new Intent("gpc.myweb.hinet.net.AudioMaster.Show");
		// Tapping the notification broadcasts "Show", which the receiver registered in onCreate
		// handles.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
		
		builder.setContentText(title);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(iconId);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(context.getString(R.string.app_name));
		
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(true);
		builder.setDefaults(0);
		
		boolean extraActions = false;
		// All four actions use request code 0 but different actions, so their pending intents stay
		// distinct.
		if (MyApplication.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN){
			Intent prevIntent = new Intent("gpc.myweb.hinet.net.AudioMaster.Show1");
			PendingIntent prevAction = PendingIntent.getBroadcast(context, 0, prevIntent, 0);
			
			Intent playIntent = new Intent("gpc.myweb.hinet.net.AudioMaster.Show2");
			PendingIntent playAction = PendingIntent.getBroadcast(context, 0, playIntent, 0);
			
			Intent pauseIntent = new Intent("gpc.myweb.hinet.net.AudioMaster.Show3");
			PendingIntent pauseAction = PendingIntent.getBroadcast(context, 0, pauseIntent, 0);
			
			Intent nextIntent = new Intent("gpc.myweb.hinet.net.AudioMaster.Show4");
			PendingIntent nextAction = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
			
			if (converting){
				extraActions = true;
			}else{
				// Playback offers previous, play or pause depending on paused, and next; a
				// recording or paused take gets one button, rec while armed and pause otherwise.
				if (playing){
					extraActions = true;
					builder.addAction(android.R.drawable.ic_media_rew, context.getString(R.string.prev), prevAction);
					if (paused){
						builder.addAction(android.R.drawable.ic_media_play, context.getString(R.string.play), playAction);
					}else{
						builder.addAction(android.R.drawable.ic_media_pause, context.getString(R.string.pause), pauseAction);
					}
					builder.addAction(android.R.drawable.ic_media_ff, context.getString(R.string.next), nextAction);
				}else{
					if (active || armed)
					{
						extraActions = true;
						if (armed)
							builder.addAction(android.R.drawable.ic_media_play, context.getString(R.string.rec), playAction);
						else
							builder.addAction(android.R.drawable.ic_media_pause, context.getString(R.string.pause), pauseAction);
					}
				}
			}
		}
		
		Notification notification;
		if (extraActions){
			NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle(builder);
			if (converting){
				for (String line: progressText.split("\n"))
					bigStyle.addLine(line);
			}else if (playing && currentTrack != null){
				// The same negative bitrate codes as in playTrack: -1000 is VBR and -2000 is ABR.
				String bitRate = currentTrack.bitRate / 1000 + "KBps ";
				if (currentTrack.bitRate == -1000)
					bitRate = "VBR ";
				else if (currentTrack.bitRate == -2000)
					bitRate = "ABR ";
				bitRate = "["+currentTrack.type.toUpperCase()+"]" + " " + currentTrack.sampleRate / 1000 + "KHz " + bitRate + currentTrack.channels + "CH";
				
				// For example 60,000 ms into a 240,000 ms track gives 25 percent.
				int percent = (int) (100 * position / currentTrack.duration);
				bigStyle.addLine(currentTime + " / " + dateFormat.format(currentTrack.duration) + " [" + percent + "%]");
				bigStyle.addLine(bitRate);
				
				// Title and artist are joined by a carriage return, and each side of it gets its
				// own colour span.
				String bigText = currentTrack.title+"\r "+currentTrack.artist;
				SpannableString ss = new SpannableString(bigText);
				ss.setSpan(new ForegroundColorSpan(Color.rgb(0xfa, 0xaf, 0x9a)), 0, bigText.indexOf("\r"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(Color.rgb(0x97, 0xb4, 0xfd)), bigText.indexOf("\r"), bigText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				bigStyle.addLine(ss);
				bigStyle.addLine(currentTrack.path);
			}else if (active || armed){
				bigStyle.addLine(currentTime + " " + recordFormat + " " + recordSampleRate/1000+"KHz");
				bigStyle.addLine(new File(outputPath).getName());
				bigStyle.addLine(new File(outputPath).getAbsolutePath());
			}else{
				bigStyle.addLine(title);
			}
			notification = bigStyle.build();
			
			if (MyApplication.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN){
				new API_LV16().show_icon(notification);
			}
		}else{
			notification = builder.build();
			
			if (MyApplication.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN){
				new API_LV16().hide_icon(notification);
			}else{
				// Before Jelly Bean, the notification gets an extreme timestamp and the hide
				// drawable instead of the API_LV16 call.
				notification.when = (MyApplication.sdkVersion >= Build.VERSION_CODES.GINGERBREAD ? -9223372036854775807L : Long.MAX_VALUE);
				notification.icon = R.drawable.hide;
			}
		}
		
		if (notify) 
			notificationManager.notify(notificationId, notification);
		
		return notification;
	}
	
	private void invokeMethod(Method method, Object[] args){
		// A null method is skipped, so setForeground calls are harmless when that lookup also
		// failed; invocation errors are printed.
		if (method == null) return;
        try{
            method.invoke(this, args);
        }catch (Exception e){
        	e.printStackTrace();
        }
	}
	
	final void showPurchaseDialog(){
		try{
			// The dialog text comes from an asset; any failure is printed and no dialog appears.
			String showStr = AudioFileUtils.readAssetText("buy2.txt", "utf-8", context);
			
			ServiceDialogClickListener listener = new ServiceDialogClickListener(this);
			AlertDialog alertDialog = new API_LV_11().give_me_builder(context)
                    .setTitle(R.string.pref1_3)
                    .setMessage(showStr)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, listener)
                    .create();
			alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alertDialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// Lists of path strings, read from and written to files under dataDir.
	List favorites = null;
	List playedList = null;
	boolean pausedByCall = false;
	
	// Always leaves a non-null list; a read failure gives an empty one.
	static void loadFavorites(MainService service){
		try{
			String[] lines = SmartDialTW.fRead(MyApplication.dataDir + "/favor").split("\n");
			service.favorites = new ArrayList<String>(Arrays.asList(lines));
			service.favorites.remove(""); // an emptied list is saved as an empty file
		}catch (Exception e){
			service.favorites = null;
		}
		if (service.favorites == null) service.favorites = new ArrayList<String>();
	}
	
	static void saveFavorites(MainService service){
		// A null list leaves the file untouched, so loading must come first.
		if (service.favorites == null) return;
		
		try{
			// One path per line, each followed by a newline.
			Iterator iterator = service.favorites.iterator();
			String text = "";
			while (iterator.hasNext()){
				String name = (String) iterator.next();
				text = text + name + "\n";
			}
			SmartDialTW.fWrite(MyApplication.dataDir + "/favor", text, 0);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// Most recent first, as playTrack inserts at index 0. An empty file yields one empty string
	// entry.
	final void loadPlayedList(){
		try{
			String[] lines = SmartDialTW.fRead(MyApplication.dataDir + "/my_played_list").split("\n");
			playedList = new ArrayList<String>(Arrays.asList(lines));
		}catch (Exception e){
			playedList = null;
		}
		if (playedList == null) playedList = new ArrayList<String>();
	}
	
	final void savePlayedList(){
		// A null list leaves the file untouched.
		if (playedList == null) return;
		
		try{
			String text = "";
			// The oldest entries, at the end of the list, are the ones cut off.
			for (int i=0; i<playedList.size(); i++){
				text = text + playedList.get(i) + "\n";
				if (i >= 98) break; // keep at most 99 entries
			}
			SmartDialTW.fWrite(MyApplication.dataDir + "/my_played_list", text, 0);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// One "path\rcount" line per entry; counts of 0 or less are left out. Values must be Long or
	// the cast fails.
	public static void savePlayCounts(HashMap hashMap){
		try{
			Iterator iterator = hashMap.keySet().iterator();
			String text = "";
			while (iterator.hasNext()){
				String name = (String) iterator.next();
				Long value = (Long) hashMap.get(name);
				if (value > 0){
					text = text + name + "\r" + value + "\n";
				}
			}
			
			SmartDialTW.fWrite(MyApplication.dataDir + "/my_played_list2", text, 0);
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// Lines without exactly two fields are skipped, and an unparsable count is stored as 0. A read
	// failure returns an empty map.
	public static HashMap loadPlayCounts(){
		HashMap hashMap = new HashMap();
		System.gc();
		try{
			String[] lines = SmartDialTW.fRead(MyApplication.dataDir + "/my_played_list2").split("\n");
			
			if (lines != null && lines.length > 0){
				for (int i=0; i<lines.length; i++){
					String[] fields = lines[i].split("\r");
					if (fields != null && fields.length == 2){
						long count = 0L;
						try{
							count = Long.valueOf(fields[1]);
						}catch (Exception e){}
						
						hashMap.put(fields[0], count);
					}
				}
			}
		}catch (Exception e){}
		
		return hashMap;
	}
	
	// Same format as loadPlayCounts but from the file that recordEarlySkip writes.
	public static HashMap loadSmartPlayCounts(){
		HashMap hashMap = new HashMap();
		System.gc();
		try{
			String[] lines = SmartDialTW.fRead(MyApplication.dataDir + "/my_played_list3").split("\n");
			
			if (lines != null && lines.length > 0){
				for (int i=0; i<lines.length; i++){
					String[] fields = lines[i].split("\r");
					if (fields != null && fields.length == 2){
						long count = 0L;
						try{
							count = Long.valueOf(fields[1]);
						}catch (Exception e){}
						
						hashMap.put(fields[0], count);
					}
				}
			}
		}catch (Exception e){}
		
		return hashMap;
	}
	
	// counts tracks skipped before 36% of their length, capped at 15
	static void recordEarlySkip(MainService service){
		// Counts only during playback with repeat mode 3.
		if (!service.playing || service.currentTrack == null || service.repeatMode != 3) return;
		
		SongInfo track = service.currentTrack;
		String path = track.path;
		if (track.hidden) path = track.url;
		long duration = track.duration;
		long played = (long) service.position;
		// Percent played = position * 100 / duration: 50,000 ms of 200,000 is 25 and counts,
		// 80,000 is 40 and does not. A zero duration counts as 0 percent.
		if ((duration > 0L ? (int) (played * 100L / duration) : 0) < 36){
			HashMap hashMap = loadSmartPlayCounts();
			Long count = (Long) hashMap.get(path);
			Long next;
			if (count != null)
				next = count + 1L;
			else
				next = 1L;
			// The cap holds each count at 15: a count of 15 plus one is stored as 15 again.
			hashMap.put(path, next.longValue() >= 15L ? Long.valueOf(15L) : next);
			// The whole map is written back in the "path\rcount" line format, dropping counts of 0
			// or less.
			try{
				Iterator iterator = hashMap.keySet().iterator();
				String text = "";
				while (iterator.hasNext()){
					String name = (String) iterator.next();
					Long value = (Long) hashMap.get(name);
					if (value > 0){
						text = text + name + "\r" + value + "\n";
					}
				}
				SmartDialTW.fWrite(MyApplication.dataDir + "/my_played_list3", text, 0);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
