/*
 * Accepts readable, non-empty regular files with an audio or cue-sheet extension whose lowercased
 * name contains nameFilter when it is set; every other entry, directories included, is rejected.
 */
package gpc.myweb.hinet.net.AudioMaster;

import java.io.File;
import java.io.FilenameFilter;

public final class AudioFileOnlyFilter implements FilenameFilter {
	/**
	 * Compared with the lowercased file name, so a value holding capitals never matches; null
	 * skips the name test.
	 */
	String nameFilter = null;
	
	@Override
	public final boolean accept(File dir, String filename) {
		boolean result = false;

		File f = new File(dir.getAbsolutePath() + "/" + filename);
		
		if(f.isFile() && f.canRead() && f.length() > 0 && (nameFilter == null || filename.toLowerCase().contains(nameFilter))) {
			if(filename != null && filename.length() != 0) {
				String lower = filename.toLowerCase();

				if(lower.endsWith(".mp3") || lower.endsWith(".flac") || lower.endsWith(".wav") || lower.endsWith(".ape") || lower.endsWith(".amr") || lower.endsWith(".cue")) {
					result = true;
				}
			}
		} else if(f.isDirectory() && f.canRead() && f.listFiles().length > 0) {
			result = false;
		}
		
		return result;		
	} //accept
}
