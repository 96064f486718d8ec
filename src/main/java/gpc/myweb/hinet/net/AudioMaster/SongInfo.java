/*
 * Holds one audio file's metadata and play statistics. compareTo reads the static
 * MainService.sortMethod on every comparison. Methods 0 through 5 put higher play counts first and
 * break ties by title (0 ascending, 1 descending), by last modified (2 newest first, 3 oldest
 * first) or by duration (4 shortest first, 5 longest first). Title ascending is the final
 * tiebreak, and any other value sorts by title alone.
 */
package gpc.myweb.hinet.net.AudioMaster;

public final class SongInfo implements Comparable {
	public boolean scanned = false;
	public String title = "";
	public String path = "";
	public long bufferSize = 0;
	public long lastModified = 0;
	public int sampleRate = 0;
	public int bytesPerSample = 2;
	public int channels = 0;
	public long duration = 0;
	public String type = "";
	public int bitRate = 0;
	public long length = 0;
	public boolean selected = false;
	public String artist = "";
	public String genre = "";
	public String year = "";
	public long createdTime = 0;
	public long playCount = 0;
	public long startTime = 0;
	public boolean hidden = false;
	public String url = "";
	
	@Override
	public final int compareTo(Object another) {
		int result = -1;
		// An unchecked cast: comparing with anything other than a SongInfo throws
		// ClassCastException.
		SongInfo si = (SongInfo) another;
		
		int sortMethod = MainService.sortMethod;
		
		if(sortMethod == 0) {
			if(this.playCount > si.playCount) {
				result = -1;
			} else if(this.playCount < si.playCount) {
				result = 1;
			} else {
				result = compareByName(si);
			}
		} else if(sortMethod == 1) {
			if(this.playCount > si.playCount) {
				result = -1;
			} else if(this.playCount < si.playCount) {
				result = 1;
			} else {
				// Example with equal counts: Apple versus banana compares lower ignoring case, so
				// the result is 1 and Apple sorts after banana.
				if(this.title.compareToIgnoreCase(si.title) < 0) {
					result = 1;
				} else if(this.title.compareToIgnoreCase(si.title) > 0) {
					result = -1;
				} else {
					result = 0;
				}
			}
		} else if(sortMethod == 5) {
			if(this.playCount > si.playCount) {
				result = -1;
			} else if(this.playCount < si.playCount) {
				result = 1;
			} else {
				if(this.duration > si.duration) {
					result = -1;
				} else if(this.duration < si.duration) {
					result = 1;
				} else {
					result = compareByName(si);
				}
			}
		} else if(sortMethod == 4) {
			if(this.playCount > si.playCount) {
				result = -1;
			} else if(this.playCount < si.playCount) {
				result = 1;
			} else {
				if(this.duration > si.duration) {
					result = 1;
				} else if(this.duration < si.duration) {
					result = -1;
				} else {
					result = compareByName(si);
				}
			}
		} else if(sortMethod == 3) {
			if(this.playCount > si.playCount) {
				result = -1;
			} else if(this.playCount < si.playCount) {
				result = 1;
			} else {
				if(this.lastModified > si.lastModified) {
					result = 1;
				} else if(this.lastModified < si.lastModified) {
					result = -1;
				} else {
					result = compareByName(si);
				}
			}
		} else if(sortMethod == 2) {
			if(this.playCount > si.playCount) {
				result = -1;
			} else if(this.playCount < si.playCount) {
				result = 1;
			} else {
				if(this.lastModified > si.lastModified) {
					result = -1;
				} else if(this.lastModified < si.lastModified) {
					result = 1;
				} else {
					result = compareByName(si);
				}
			}
		} else {
			result = compareByName(si);
		}
		
		return result;
	}
	
	public SongInfo() {
	}
	
	/**
	 * Copies all 21 fields from si. A field added to the class must also be copied here, or copies
	 * keep its default.
	 */
	public SongInfo(SongInfo si) {
		this.scanned = si.scanned;
		this.title = si.title;
		this.path = si.path;
		this.bufferSize = si.bufferSize;
		this.lastModified = si.lastModified;
		this.sampleRate = si.sampleRate;
		this.bytesPerSample = si.bytesPerSample;
		this.channels = si.channels;
		this.duration = si.duration;
		this.type = si.type;
		this.bitRate = si.bitRate;
		this.length = si.length;
		this.selected = si.selected;
		this.artist = si.artist;
		this.genre = si.genre;
		this.year = si.year;
		this.createdTime = si.createdTime;
		this.playCount = si.playCount;
		this.startTime = si.startTime;
		this.hidden = si.hidden;
		this.url = si.url;
	}
	
	/**
	 * Case-insensitive ascending title order, normalized to -1, 0 or 1; titles that differ only in
	 * case compare as 0.
	 */
	private int compareByName(SongInfo si) {
		int result = -1;
		
		if(this.title.compareToIgnoreCase(si.title) < 0) {
			result = -1;
		} else if(this.title.compareToIgnoreCase(si.title) > 0) {
			result = 1;
		} else {
			result = 0;
		}
		
		return result;
	}
}
