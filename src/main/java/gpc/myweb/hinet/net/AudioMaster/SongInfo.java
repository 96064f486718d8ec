package gpc.myweb.hinet.net.AudioMaster;

public final class SongInfo implements Comparable {
	public boolean checked = false;
	public String title = "";
	public String path = "";
	public long fileSize = 0;
	public long playCount = 0;
	public int rating = 0;
	public int order = 2;
	public int priority = 0;
	public long addedTime = 0;
	public String album = "";
	public int trackNo = 0;
	public long length = 0;
	public boolean favorite = false;
	public String artist = "";
	public String genre = "";
	public String year = "";
	public long createdTime = 0;
	public long modifiedTime = 0;
	public long lastAccess = 0;
	public boolean hidden = false;
	public String url = "";
	
	@Override
	public final int compareTo(Object another) {
		int result = -1;
		SongInfo si = (SongInfo) another;
		
		int sortMethod = MainService.sortMethod;
		
		if(sortMethod == 0) {
			if(this.modifiedTime > si.modifiedTime) {
				result = -1;
			} else if(this.modifiedTime < si.modifiedTime) {
				result = 1;
			} else {
				result = compareByName(si);
			}
		} else if(sortMethod == 1) {
			if(this.modifiedTime > si.modifiedTime) {
				result = -1;
			} else if(this.modifiedTime < si.modifiedTime) {
				result = 1;
			} else {
				if(this.title.compareToIgnoreCase(si.title) < 0) {
					result = 1;
				} else if(this.title.compareToIgnoreCase(si.title) > 0) {
					result = -1;
				} else {
					result = 0;
				}
			}
		} else if(sortMethod == 5) {
			if(this.modifiedTime > si.modifiedTime) {
				result = -1;
			} else if(this.modifiedTime < si.modifiedTime) {
				result = 1;
			} else {
				if(this.addedTime > si.addedTime) {
					result = -1;
				} else if(this.addedTime < si.addedTime) {
					result = 1;
				} else {
					result = compareByName(si);
				}
			}
		} else if(sortMethod == 4) {
			if(this.modifiedTime > si.modifiedTime) {
				result = -1;
			} else if(this.modifiedTime < si.modifiedTime) {
				result = 1;
			} else {
				if(this.addedTime > si.addedTime) {
					result = 1;
				} else if(this.addedTime < si.addedTime) {
					result = -1;
				} else {
					result = compareByName(si);
				}
			}
		} else if(sortMethod == 3) {
			if(this.modifiedTime > si.modifiedTime) {
				result = -1;
			} else if(this.modifiedTime < si.modifiedTime) {
				result = 1;
			} else {
				if(this.playCount > si.playCount) {
					result = 1;
				} else if(this.playCount < si.playCount) {
					result = -1;
				} else {
					result = compareByName(si);
				}
			}
		} else if(sortMethod == 2) {
			if(this.modifiedTime > si.modifiedTime) {
				result = -1;
			} else if(this.modifiedTime < si.modifiedTime) {
				result = 1;
			} else {
				if(this.playCount > si.playCount) {
					result = -1;
				} else if(this.playCount < si.playCount) {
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
	
	public SongInfo(SongInfo si) {
		this.checked = si.checked;
		this.title = si.title;
		this.path = si.path;
		this.fileSize = si.fileSize;
		this.playCount = si.playCount;
		this.rating = si.rating;
		this.order = si.order;
		this.priority = si.priority;
		this.addedTime = si.addedTime;
		this.album = si.album;
		this.trackNo = si.trackNo;
		this.length = si.length;
		this.favorite = si.favorite;
		this.artist = si.artist;
		this.genre = si.genre;
		this.year = si.year;
		this.createdTime = si.createdTime;
		this.modifiedTime = si.modifiedTime;
		this.lastAccess = si.lastAccess;
		this.hidden = si.hidden;
		this.url = si.url;
	}
	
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
