/*
 * Gathers audio file metadata and shows simple dialogs. getAudioInfo builds a basic SongInfo from
 * the file system. fillAudioInfo then adds format details by type: APE and MP3 through Wrapper,
 * FLAC through FLACStreamDecoder, WAV from its header and AMR from fixed values. parseCueSheet
 * chains both steps to split one FLAC or APE file into timed tracks. The shared keyListener lets
 * showMessage dialogs close on Back, and readAssetText picks a locale section out of an asset.
 */
package gpc.myweb.hinet.net.TaskManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import fm.audioboo.jni.FLACStreamDecoder;

import gpc.myweb.hinet.net.AudioMaster.AudioFileOnlyFilter;
import gpc.myweb.hinet.net.AudioMaster.Loader;
import gpc.myweb.hinet.net.AudioMaster.MainActivity;
import gpc.myweb.hinet.net.AudioMaster.MyApplication;
import gpc.myweb.hinet.net.AudioMaster.R;
import gpc.myweb.hinet.net.AudioMaster.SongInfo;
import gpc.myweb.hinet.net.AudioMaster.Wrapper;
import gpc.myweb.hinet.net.SmartDialTW.SmartDialTW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility methods for reading audio files and showing dialogs.
 */
public final class AudioFileUtils {
	/** Filter to scan for music files */
	private static AudioFileOnlyFilter fileFilter = new AudioFileOnlyFilter();
	/** Listener to catch the 'escape' key */
	public static DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent evt) {
			// Back dismisses the dialog and returns true so the key is consumed; every other key
			// returns false and gets the dialog's default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				evt.startTracking();
				dlg.dismiss();
				return true;
			}
			return false;
		}
	};

	/**
	 * Formats a file size in bytes to a nice human-readable unit (KB, MB, etc)
	 * 
	 * @param size
	 *            File size, in bytes
	 * @return A formatted string representing the file size
	 */
	public static String formatSize(long size) {
		// Zero or negative sizes return "0" with no unit, which also keeps log10 away from
		// non-positive input.
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// digitGroups is the floor of log base 1024 of the size. For 1536 it is 1, giving 1536 /
		// 1024 = "1.5KB"; for 1023 it is 0, giving "1,023B". The format keeps at most one decimal
		// and groups thousands.
		final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups))
				+ units[digitGroups];
	}

	/**
	 * Reads the first 44 bytes as a canonical WAV header and returns
	 * "sampleRate,channels,bitRate,bytesPerSample". It returns null when the file is shorter than
	 * 44 bytes or reading throws.
	 */
	private static String readWavInfo(String song_path) {
		String wav_info = null;
		File file = new File(song_path);
		// READ WAV FILE INFO
		if (file.length() >= 44) {
			try {
				FileInputStream fis = new FileInputStream(file);
				byte[] header = new byte[44];
				fis.read(header);
				// Assembles a little-endian 32-bit value from offsets 24–27; bytes 44 AC 00 00
				// give 0xAC44 = 44100.
				int sample_rate = (header[24] & 0xff) + (header[25] & 0xff) * 0x100 + (header[26] & 0xff)
						* 0x100 * 0x100 + (header[27] & 0xff) * 0x100 * 0x100 * 0x100;
				int byte_rate = (header[28] & 0xff) + (header[29] & 0xff) * 0x100 + (header[30] & 0xff)
						* 0x100 * 0x100 + (header[31] & 0xff) * 0x100 * 0x100 * 0x100;
				// Converts the byte rate at offsets 28–31 into bits per second, e.g. 176400
				// becomes 1411200.
				byte_rate *= 8;
				byte channels = header[22];
				byte bytes_per_sample = (byte) (header[34] / 8);
				wav_info = sample_rate + "," + channels + "," + byte_rate + "," + bytes_per_sample;
				fis.close();
			} catch (Exception e) {
				wav_info = null;
			}
		}
		return wav_info;
	}

	/**
	 * Scans a file/directory for audio metadata.
	 * 
	 * @param file
	 *            File or directory to scan
	 * @return The basic metadata of the file or directory, or null for empty
	 *         files and cue sheets
	 */
	public static SongInfo getAudioInfo(File file) {
		if (file == null) {
			return null;
		}
		SongInfo song = new SongInfo();
		// For a directory, length holds the number of entries accepted by fileFilter (0 when
		// listing fails) rather than a byte size.
		if (file.isDirectory()) {
			File[] files = file.listFiles(fileFilter);
			// listFiles gives null for a directory that cannot be read.
			song.length = files == null ? 0 : files.length;
			song.path = file.getAbsolutePath();
			song.lastModified = file.lastModified();
			song.title = file.getName();
			song.type = "directory";
		} else {
			song.length = file.length();
			// Zero-byte files return null, so callers never see an empty regular file.
			if (song.length == 0) {
				return null;
			} else {
				song.path = file.getAbsolutePath();
				song.lastModified = file.lastModified();
				song.title = file.getName();
				// The type is the text after the last dot, in lower case. "Song.FLAC" gives type
				// "flac" and title "Song"; a name with no dot uses the whole name as its type.
				song.type = file.getName().substring(song.title.lastIndexOf(".") + 1).toLowerCase();
				if (song.title.contains(".")) {
					song.title = song.title.substring(0, song.title.lastIndexOf("."));
				}
			}
		}
		// Cue sheets are kept out of plain listings; parseCueSheet turns them into tracks instead.
		if (song.type != null && song.type.equals("cue")) {
			return null;
		}
		return song;
	}

	/**
	 * Reads a cue sheet, finds the audio file named by its first FILE line and, for FLAC or APE,
	 * returns one SongInfo per track with start time and duration. It returns null for a null
	 * path, a directory, an empty file, fewer than four lines, a missing audio file or another
	 * format.
	 */
	public static SongInfo[] parseCueSheet(String cuesheet_path, Context context) {
		if (cuesheet_path == null) {
			return null;
		}
		File file = new File(cuesheet_path);
		SongInfo song = new SongInfo();
		if (file.isDirectory()) {
			song = null;
		} else {
			song.length = file.length();
			if (song.length == 0) {
				return null;
			} else {
				song.path = file.getAbsolutePath();
				song.lastModified = file.lastModified();
				song.title = file.getName();
				song.type = file.getName().substring(song.title.lastIndexOf(".") + 1).toLowerCase();
				if (song.title.contains(".")) {
					song.title = song.title.substring(0, song.title.lastIndexOf("."));
				}
			}
		}
		if (song == null) {
			return null;
		}
		List<SongInfo> tracks = null;
		try {
			FileInputStream fis = new FileInputStream(song.path);
			// The whole cue sheet is read into a buffer sized by available().
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
			String encoding = PreferenceManager.getDefaultSharedPreferences(context).getString(
					"subtitle_encoding", "AUTO");
			String content;
			// With the "subtitle_encoding" preference at AUTO, Wrapper.getCharset picks the
			// charset. BIG5 is used when detection yields null or an empty name.
			if (encoding.equals("AUTO")) {
				String encoding_mode = Wrapper.getCharset(buf, 0, buf.length);
				content = new String(buf, "BIG5");
				if (encoding_mode != null && encoding_mode.length() > 0) {
					content = new String(buf, encoding_mode);
				}
			} else {
				content = new String(buf, encoding);
			}
			// Splits on LF with an optional CR before it, so both Unix and Windows line endings
			// work.
			String lines[] = content.split("\r?\n");
			if (lines != null && lines.length > 3) {
				String title = "";
				String performer = "";
				String file_name = "";
				// Only PERFORMER and TITLE lines before the first FILE line are read here, since
				// the loop stops at FILE. Each substring start (11, 7, 6) is the length of the
				// keyword plus its opening quote.
				for (String line : lines) {
					line = line.trim();
					if (line.startsWith("PERFORMER \"")) {
						performer = line.substring(11, line.indexOf("\"", 11));
					} else if (line.startsWith("TITLE \"")) {
						title = line.substring(7, line.indexOf("\"", 7));
					} else if (line.startsWith("FILE \"")) {
						file_name = line.substring(6, line.indexOf("\"", 6));
						break;
					}
				}
				// The FILE name is tried as given first; if it is not an existing regular file, it
				// is taken as relative to the cue sheet's folder.
				File referencedFile = new File(file_name);
				if (!referencedFile.exists() || !referencedFile.isFile()) {
					// resolve the audio file relative to the cue sheet's folder
					file_name = new File(song.path).getParentFile().getPath() + File.separator
							+ file_name;
				}
				File audioFile = new File(file_name);
				if (audioFile.exists()) {
					SongInfo audioInfo = getAudioInfo(audioFile);
					audioInfo = fillAudioInfo(audioInfo, context);
					// The album performer and title are stored in the parent's genre and year
					// fields, and every track below is built from this parent with new
					// SongInfo(audioInfo).
					audioInfo.genre = performer;
					audioInfo.year = title;
					audioInfo.hidden = true;
					if (audioInfo.type.equals("flac") || audioInfo.type.equals("ape")) {
						tracks = new ArrayList<SongInfo>();
						int trackCount = 0;
						for (int i = 0; i < lines.length; i++) {
							String trackLine = lines[i].trim();
							// For each "TRACK nn AUDIO" line, the first later TITLE line and the
							// first INDEX 01 line after it supply the track's name and start.
							if (trackLine.startsWith("TRACK ") && trackLine.endsWith("AUDIO")) {
								for (int j = i + 1; j < lines.length; j++) {
									String trackTitle = lines[j].trim();
									if (trackTitle.startsWith("TITLE \"")) {
										for (int k = j + 1; k < lines.length; k++) {
											String indexTime = lines[k].trim();
											if (indexTime.startsWith("INDEX 01 ")) {
												indexTime = indexTime.substring(9);
												// The track number is the text between "TRACK " and
												// the next space, so "TRACK 03 AUDIO" gives "03".
												String trackNumber = trackLine.substring(6,
														trackLine.indexOf(" ", 6));
												trackTitle = trackTitle.substring(7,
														trackTitle.indexOf("\"", 7));
												// INDEX 01 mm:ss:ff, ff in frames of 1/75 s
												String[] index = indexTime.split(":");
												SongInfo track = new SongInfo(audioInfo);
												// set track name
												track.title = "(" + trackNumber + ")" + " " + performer + " - "
														+ trackTitle;
												// Start in ms is (mm*60 + ss)*1000 + ff*1000/75. For
												// INDEX 01 03:15:30 that is 195000 + 400 = 195400.
												track.startTime = (Long.parseLong(index[0]) * 60 + Long.parseLong(index[1])) * 1000
														+ Long.parseLong(index[2]) * 1000 / 75;
												// The url joins the cue path and start time with
												// "*", e.g. "/music/a.cue*195400".
												track.url = song.path + "*" + track.startTime;
												tracks.add(track);
												trackCount++;
												// Each new track fixes the duration of the track
												// before it, at index trackCount - 2, as the gap
												// between their starts.
												if (trackCount > 1) { // set previous track duration
													SongInfo previous = tracks.get(trackCount - 1 - 1);
													previous.duration = track.startTime - previous.startTime;
												}
												break;
											}
										}
										break;
									}
								}
							}
						}
						// The last track runs from its start to the end of the whole file, using
						// the duration fillAudioInfo found.
						if (trackCount > 0) { // set last track duration
							SongInfo last = tracks.get(trackCount - 1);
							last.duration = (audioInfo.duration - last.startTime);
						}
					} else {
						Log.w("gpc", "Not support format of the mother file" + audioInfo.type);
					}
				} else {
					tracks = null;
					Log.w("gpc", "Not exist mapping file" + file_name);
				}
			}
		} catch (Exception e) {
			// After an exception the result depends on how far tracks was built: null if never
			// created, otherwise the tracks added so far.
			e.printStackTrace();
		}
		if (tracks == null) {
			return null;
		} else {
			return tracks.toArray(new SongInfo[tracks.size()]);
		}
	}

	/**
	 * Marks the song as scanned and fills rate, channels, sample size, duration and bitrate
	 * according to song_info.type, which must be non-null. Types other than ape, flac, wav, mp3
	 * and amr only get the scanned flag.
	 */
	public static SongInfo fillAudioInfo(SongInfo song_info, Context context) {
		if (song_info == null) {
			return null;
		} else {
			song_info.scanned = true; // Mark for metadata be scanned.
			if (song_info.type.equals("ape")) {
				try {
					// Wrapper.getAPEInfo fields are separated by ",;,": 0 is the sample rate, 1
					// the channels, 3 the bits per sample and 4 the total samples, while field 2
					// feeds the buffer size.
					String[] audio_info = Wrapper.getAPEInfo(song_info.path).split(",;,");
					song_info.sampleRate = Integer.valueOf(audio_info[0]);
					song_info.channels = Integer.valueOf(audio_info[1]);
					song_info.bytesPerSample = Integer.valueOf(audio_info[3]) / 8;
					// Duration in ms is 1000 * total samples / sample rate, so 7,938,000 samples
					// at 44100 Hz gives 180000 ms.
					song_info.duration = 1000 * Long.valueOf(audio_info[4]) / song_info.sampleRate;
					int byte_depth = song_info.bytesPerSample;
					// The depth used for the buffer is capped at 2 bytes even for deeper audio.
					if (byte_depth > 2) {
						byte_depth = 2;
					}
					// With field 2 equal to 1, stereo and 16-bit, this gives 1 * 4608 * 2 * 2 / 16
					// = 1152.
					song_info.bufferSize = Integer.valueOf(audio_info[2]) * 4608L * song_info.channels
							* byte_depth / 16;
					// Bitrate in bits per second is 8 * 1000 * bytes / ms, so 20,000,000 bytes
					// over 180000 ms gives 888888.
					song_info.bitRate = (int) (8 * 1000 * song_info.length / song_info.duration);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (song_info.type.equals("flac")) {
				FLACStreamDecoder decoder = null;
				try {
					// The decoder is opened only to read stream info and is released on success
					// and on IllegalArgumentException. The duration check keeps a zero-length
					// stream from dividing by zero.
					decoder = new FLACStreamDecoder(song_info.path);
					song_info.sampleRate = decoder.sampleRate();
					song_info.channels = decoder.channels();
					song_info.bytesPerSample = decoder.bitsPerSample() / 8;
					song_info.duration = 1000L * decoder.totalSamples() / song_info.sampleRate;
					if (song_info.duration != 0) {
						song_info.bitRate = (int) (8 * 1000 * song_info.length / song_info.duration);
					}
					decoder.release();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					if (decoder != null) {
						decoder.release();
					}
				}
			} else if (song_info.type.equals("wav")) {
				// If readWavInfo returns null, split throws inside the try and the fields keep
				// their previous values.
				String wav_info = readWavInfo(song_info.path);
				try {
					String[] audio_info = wav_info.split(",");
					song_info.sampleRate = Integer.valueOf(audio_info[0]);
					song_info.channels = Integer.valueOf(audio_info[1]);
					song_info.bitRate = Integer.valueOf(audio_info[2]);
					song_info.bytesPerSample = Integer.valueOf(audio_info[3]);
					// Data bytes (length minus the 44-byte header) * 8000 / bitRate. A
					// 10,584,044-byte file at 1411200 bps gives 60000 ms.
					song_info.duration = 8 * 1000 * (song_info.length - 44) / song_info.bitRate;
				} catch (Exception e) {
				}
			} else if (song_info.type.equals("mp3")) {
				String mp3Info = "";
				try {
					// MP3 tag text is decoded with the detected charset, or BIG5 when none is
					// detected.
					byte[] buf = Wrapper.getMP3Info(song_info.path);
					String encoding_mode = Wrapper.getCharset(buf, 0, buf.length);
					mp3Info = new String(buf, "BIG5");
					if (encoding_mode != null && encoding_mode.length() > 0) {
						mp3Info = new String(buf, encoding_mode);
					}
				} catch (Exception e) {
				}
				try {
					// Fields are separated by ",;,": 0 is the rate, 1 the channels, 3 the bitrate
					// in kbps (hence ×1000) and 4 the total samples. Fields 5–7 are the fallback
					// values for artist, genre and year.
					String[] audio_info = mp3Info.split(",;,");
					song_info.bytesPerSample = 2;
					song_info.sampleRate = Integer.valueOf(audio_info[0]);
					song_info.channels = Integer.valueOf(audio_info[1]);
					song_info.bitRate = Integer.valueOf(audio_info[3]) * 1000;
					song_info.duration = 1000 * Long.valueOf(audio_info[4]) / song_info.sampleRate;
					// Only when artist is empty, the MediaStore row with the same file path
					// supplies its TITLE, ARTIST and ALBUM columns in that order, into artist,
					// genre and year.
					if (song_info.artist == null || song_info.artist.length() <= 0) {
						Cursor cursor = context.getContentResolver().query(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Audio.Media.TITLE,
										MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM },
								MediaStore.Audio.Media.DATA + "=?", new String[] { song_info.path }, null);
						if (cursor != null && cursor.moveToFirst()) {
							song_info.artist = cursor.getString(0);
							song_info.genre = cursor.getString(1);
							song_info.year = cursor.getString(2);
						} else {
							song_info.artist = audio_info[5];
							song_info.genre = audio_info[6];
							song_info.year = audio_info[7];
						}
						if (cursor != null) {
							cursor.close();
						}
					}
				} catch (Exception e) {
				}
			} else if (song_info.type.equals("amr")) {
				// AMR gets fixed values of 8000 Hz, mono and 1 byte per sample, with no duration.
				song_info.sampleRate = 8000;
				song_info.channels = 1;
				song_info.bytesPerSample = 1;
			}
		}
		return song_info;
	}

	/**
	 * Returns true only when the stored "have_number" preference equals the hex string followed by
	 * the octal string of the number that SmartDialTW.getCode returns, and that string is longer
	 * than six characters. The mode passed to getCode is 19 when Loader.started is set, else 9.
	 */
	public static boolean checkLicense(Context context) {
		boolean isGood = false;
		try {
			String have_inapp = PreferenceManager.getDefaultSharedPreferences(context).getString(
					"have_number", "0");
			int mode = 0;
			if (Loader.started) {
				mode = 10;
			}
			mode += 9;
			String good_code = SmartDialTW.getCode(have_inapp, "0", context, mode);
			if (good_code != null) {
				// inc a hex and octal.
				String mail_code = Long.toHexString(Long.valueOf(good_code))
						+ Long.toOctalString(Long.valueOf(good_code));
				if (mail_code.length() > 6 && mail_code.equals(have_inapp)) {
					isGood = true;
				} else {
					isGood = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a match, the "inapp" file in MyApplication.dataDir is split on CR and
		// de-duplicated, and MainActivity.appUnlocked is set from whether "app1" is listed. The
		// return value stays false in this branch.
		if (!isGood) {// not buy, so check inapp purchase
			List<String> foo = new ArrayList<String>();
			String app_names = SmartDialTW.fRead(MyApplication.dataDir + "inapp");
			if (app_names != null && app_names.length() > 0) {
				String[] app_list = app_names.split("\r");
				if (app_list != null && app_list.length > 0) {
					for (String app_name : app_list) {
						if (!foo.contains(app_name)) {
							foo.add(app_name);
						}
					}
					MainActivity.appUnlocked = foo.contains("app1");
				}
			}
		}
		return isGood;
	}

	/**
	 * Shows a non-cancelable alert whose web URLs are clickable; only OK or Back (through
	 * keyListener) closes it. Any exception while building it is printed and the dialog is
	 * skipped.
	 */
	public static void showMessage(Context context, String text) {
		String title = context.getString(R.string.pref1_4);
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(title);
			final SpannableString message = new SpannableString(text);
			Linkify.addLinks(message, Linkify.WEB_URLS);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialogBuilder.setOnKeyListener(keyListener);
			AlertDialog alert = alertDialogBuilder.show();
			((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod
					.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a whole asset as text in the given encoding, keeps one "LOCALE"-separated section and
	 * strips CR characters. It returns null on any failure.
	 */
	public static String readAssetText(String filename, String encoding, Context context) {
		String ret = null;
		try {
			InputStream is = context.getAssets().open(filename);
			byte[] buf = new byte[is.available()];
			is.read(buf);
			is.close();
			ret = new String(buf, encoding);
			if (ret.contains("LOCALE")) {
				String[] segs = ret.split("LOCALE");
				int segmentCount = segs.length;
				// Two sections are read as English then Chinese, and three as English, Chinese,
				// Russian. Matching uses contains on the locale string, so "zh_TW" picks section
				// 1. Any other count keeps the full text, markers included.
				if (segmentCount == 2) {// zh follow US
					if (Locale.getDefault().toString().contains("zh")) {// return zh
						ret = segs[1];
					} else {
						ret = segs[0]; // return en
					}
				} else if (segmentCount == 3) {// follow US and ZH
					String locale = Locale.getDefault().toString();
					if (locale.contains("ru")) {// return ru
						ret = segs[2];
					} else if (locale.contains("zh")) {// return zh
						ret = segs[1];
					} else {// return en
						ret = segs[0];
					}
				}
			}
			ret = ret.replaceAll("\r", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}


}
