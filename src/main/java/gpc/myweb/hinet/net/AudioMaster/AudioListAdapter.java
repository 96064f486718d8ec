/*
 * Backs an Android list that shows either a fixed menu of nine library sections or the rows of the
 * section chosen in MainService. loadItems clears items and refills it for service.listCategory.
 * It draws from a folder listing, MediaStore queries, or the service's played list, play-count map
 * and favorites, removing stale entries and saving those lists when they change. It then finds the
 * row of the playing track and notifies the list. getView draws each row, filling song details on
 * first display and choosing icon, colours and the side button from the selection flags, favorites
 * and playback state, while collectFolders walks a directory tree into folders and the two
 * selection helpers read and reset each row's selected flag.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * In menu mode loadItems skips its switch, so items ends empty and getCount, getItem and getView
 * read menuItems; in list mode they read items, a raw List whose entries are cast to SongInfo at
 * each use.
 */
final class AudioListAdapter extends BaseAdapter {
	/**
	 * Limits recursion in collectFolders: the root is depth 0 and a folder reached at depth 5 is
	 * listed but not entered, so files up to five folder levels below the root are found.
	 */
	private int maxDepth=5;
	/**
	 * Receives distinct folder paths from collectFolders; it must hold a list before a scan
	 * starts, because a null list makes the scan return at once.
	 */
	List folders;
	/**
	 * One calendar is shared by every getView call and reset to the row's lastModified before that
	 * row's date text is built.
	 */
	private Calendar calendar=Calendar.getInstance();
	/**
	 * These flags only change getView's side column; selectAllMode is tested first, so it wins
	 * when both are set.
	 */
	public boolean selectFilesMode=false;
	public boolean selectAllMode=false;
	final MainService service;
	/**
	 * Search text for categories 2, 3, 4 and 6; it is uppercased and wrapped in % so it matches
	 * anywhere in an uppercased column, ignoring case. Null or an empty string applies no filter.
	 */
	public String filterText="";
	/**
	 * Row n of the menu loads its icon from the drawable named folder followed by n, and getView
	 * maps service.currentIndex values 10 to 15 back onto rows 1, 3, 4 and 5.
	 */
	String[] menuItems={"Voice Record","Audio Folder","Music Library","Album Library","Artist Library","My Favorite","Recently Added ","Recently Played ","Top 25 Most Played"};
    /**
     * Adds each folder under currentPath that directly holds a file accepted by audioFileFilter,
     * skipping any folder that contains a .nomedia file or whose name starts with a dot, together
     * with everything inside it. A parent path is added only when contains finds it absent, so
     * each folder appears once however many audio files it holds. Setting service.destroyed ends
     * the walk at the next entry visited.
     */
    final void collectFolders(String currentPath, int depth) {
        if (folders == null) return;

        // A null listing, from a missing or unreadable folder, ends this level without touching
        // folders.
        File[] files = new File(currentPath).listFiles(service.audioFileFilter);
        if (files == null) return;
        for (File file : files) {
            if (service.destroyed) return;

            if (file.isFile()) {
                String parent = file.getParent();
                if (!folders.contains(parent)) folders.add(parent);
            } else if (file.isDirectory()) {
                String path = file.getAbsolutePath();
                File nomediaFile = new File(path + "/.nomedia");
                if (!nomediaFile.exists()) {
                    // Depth is tested before recursing, not on entry, so a folder at depth
                    // maxDepth still has its files recorded.
                    if (!new File(path).getName().startsWith(".") && depth < maxDepth) {
                        collectFolders(path, depth + 1);
                    }
                }
            }
        }
    }

    /**
     * Starts a walk at depth 0; results are added to whatever adapter.folders already holds.
     */
    static void scanFolders(AudioListAdapter adapter, String path) {
        adapter.collectFolders(path, 0);
    }

	   /**
	    * Rebuilds items for service.listCategory, marks the playing row and notifies the list. In
	    * menu mode the switch is skipped and only the playing-row step runs on an empty list; a
	    * category with no case, such as 9, also leaves items empty.
	    */
	   public final void loadItems(){
	        items.clear();
	        long now;
	        if(!menuMode){
	            // Favorites are reloaded for every list category, because getView reads them in
	            // each category above 0 to draw the favourite marker.
	            MainService.loadFavorites(service);
	            switch(service.listCategory) {
	            case 0: // '\0'
	                // Category 0 lists the AudioMaster_Record folder inside workingPath, without
	                // entering its subfolders.
	                File recordFiles[] = new File(service.workingPath + File.separator + "AudioMaster_Record").listFiles(service.audioFileOnlyFilter);
	                if(recordFiles != null)
	                {
	                    for(File item : recordFiles)
	                    {
	                        SongInfo songInfo = AudioFileUtils.getAudioInfo(item);
	                        if(songInfo != null)
	                            items.add(songInfo);
	                    }

	                }
	                try
	                {
	                    // The order comes from SongInfo's own comparison; an exception from the
	                    // sort is swallowed so the branch still finishes, and the later sorts
	                    // treat failure the same way.
	                    Collections.sort(items);
	                }
	                catch(Exception excption) { }
	                break;

	            // Category 1 sets the empty view to Loading and starts a ScanThread that receives
	            // this adapter; returning here skips the playing-row search and
	            // notifyDataSetChanged below, leaving items empty for now.
	            case 1: // '\001'
					((TextView)service.listView.getEmptyView()).setText("Loading");
	            	new ScanThread(this).start();
	                return;

	            case 11: // '\013'
	            case 10: // '\n'
	                // Categories 10 and 11 list the single folder at currentCategory.path without
	                // entering subfolders.
	                File folderList[] = new File(service.currentCategory.path).listFiles(service.audioFileOnlyFilter);
	                // listFiles gives null for a missing or unreadable folder: it lists nothing.
	                if(folderList != null)
	                for(File file : folderList)
	                {
	                    SongInfo songInfo = AudioFileUtils.getAudioInfo(file);
	                    // The extension test lowercases the path, so .CUE also matches; a cue
	                    // sheet expands into one row per track from parseCueSheet and its own
	                    // getAudioInfo result is not used. Other files are added only when
	                    // getAudioInfo returns non-null.
	                    if(file.getAbsolutePath().toLowerCase().endsWith(".cue"))
	                    {
	                        SongInfo[] cueTracks = AudioFileUtils.parseCueSheet(file.getAbsolutePath(), service.context);
	                        if(cueTracks != null)
	                        {
	                            for(SongInfo cueInfo : cueTracks)
	                                items.add(cueInfo);
	                        }
	                    }
	                    else if(songInfo != null)
	                        items.add(songInfo);
	                }

	                try
	                {
	                    Collections.sort(items);
	                }
	                catch(Exception excption1) { }
	                break;

	            // Categories 2 and 6 query MediaStore for audio whose path ends in one of eight
	            // extensions; 6 then keeps only files aged under a week.
	            case 2: // '\002'
	            case 6: // '\006'
	            	String filter="";
	                // hideShort keeps rows whose duration is 0 or from 60000 to 600000 ms, one to
	                // ten minutes; a 30-second clip or a 12-minute track is left out.
	                if(service.hideShort)
	                    filter = "( duration==0 OR   (duration>=60000  AND duration<=600000   )  ) AND ";
	                // The eight patterns bind in order to the eight _data LIKE ? placeholders, so
	                // this array and the selection text must change together.
	                String[] mediaArgs = new String[] {
	                    "%.mp3", "%.wav", "%.MP3", "%.WAV", "%.flac", "%.FLAC", "%.ape", "%.APE"
	                };
	                if(filterText!=null && filterText.length()>0) {
	                    filter = filter + "( upper(title) LIKE ? OR  upper(_data) LIKE ? ) AND ";
	                    // the search text is passed as arguments, ahead of the extension patterns
	                    String pattern = "%" + filterText.toUpperCase() + "%";
	                    // Example: filterText love gives %LOVE% in slots 0 and 1 and the eight
	                    // extension patterns in slots 2 to 9, ten arguments for ten placeholders.
	                    String[] withFilter = new String[mediaArgs.length + 2];
	                    withFilter[0] = pattern;
	                    withFilter[1] = pattern;
	                    System.arraycopy(mediaArgs, 0, withFilter, 2, mediaArgs.length);
	                    mediaArgs = withFilter;
	                }
	                // The projection order fixes the indexes read below: 0 path, 1 title, 2
	                // artist, 3 album, 4 duration.
	                Cursor cursor = service.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
	                    "_data", "title", "artist", "album", "duration"
	                }, filter + " (_data LIKE ? OR _data LIKE ? OR _data LIKE ? OR _data LIKE ?  OR _data LIKE ? OR _data LIKE ? OR _data LIKE ? OR _data LIKE ? ) ", mediaArgs, null);
	                // now is read once so every row of category 6 is aged against the same
	                // instant.
	                now=Calendar.getInstance().getTimeInMillis();
	                if(cursor != null && cursor.getCount() > 0)
	                    while(cursor.moveToNext()) 
	                    {
		                    // Each row is still built from the file on disk, so a path MediaStore
		                    // lists but getAudioInfo returns null for is dropped.
		                    SongInfo songInfo = AudioFileUtils.getAudioInfo(new File(cursor.getString(0)));
	                        boolean toAdd=true;
		                    if(songInfo != null) {
			                    // "Recently Added" keeps only files from the last week
			                    if(service.listCategory==6 ) {
			                      // lastModified holds a millisecond timestamp, and the
			                      // difference is truncated to whole hours. Two days ago gives 48
			                      // and is kept. Eight days gives 192 and a future timestamp gives
			                      // a negative value; both are dropped.
			                      long ageHours=(now-songInfo.lastModified)/1000/3600;
			                      toAdd=(ageHours>=0 && ageHours<24*7);
			                    }
		                    	if(toAdd) {
		                        songInfo.scanned = false;
				                // The columns land in differently named fields: title into artist,
				                // artist into genre, album into year, and the duration in
				                // milliseconds into duration. getView formats duration as the
				                // track length and shows the detailed subtitle only when it is
				                // above zero.
				                songInfo.artist = cursor.getString(1);
				                songInfo.genre = cursor.getString(2);
				                songInfo.year = cursor.getString(3);
				                songInfo.duration = cursor.getLong(4);
				                songInfo.sampleRate = 0;
				                items.add(songInfo);
		                		}
		                    }
	                    }

	                if(cursor != null)
	                    cursor.close();
	                try
	                {
	                    Collections.sort(items);
	                }
	                catch(Exception exception) { }
	                break;

	            case 12: // '\f'
	            case 13: // '\r'
	            case 14: // '\016'
	            case 15: // '\017'
	                // Categories 12 and 13 list the tracks of one album and 14 and 15 those of one
	                // artist, named by currentCategory.title; filterText plays no part here.
	                String categoryTitle = service.currentCategory.title;
	                String matchClause = " (album LIKE ? ) ";
	                if(service.listCategory == 14 || service.listCategory == 15)
	                    matchClause = " (artist LIKE ? ) ";
	                String likeHide= "";
	                if(service.hideShort)
	                    likeHide = "( duration==0 OR   (duration>=60000  AND duration<=600000   )  ) AND ";
	                // categoryTitle is the first argument because matchClause comes before the
	                // extension placeholders; without % around it, LIKE matches the whole album or
	                // artist value rather than a substring.
	                Cursor categoryCursor = service.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
	                    "_data", "title", "artist", "album", "duration"
	                }, likeHide + matchClause + "  AND  (_data LIKE ? OR _data LIKE ? OR _data LIKE ? OR _data LIKE ?  OR _data LIKE ? OR _data LIKE ? OR _data LIKE ? OR _data LIKE ? ) ", new String[] {
	                    categoryTitle, "%.mp3", "%.wav", "%.MP3", "%.WAV", "%.flac", "%.FLAC", "%.ape", "%.APE"
	                }, null);
	                if(categoryCursor != null && categoryCursor.getCount() > 0)
	                    while(categoryCursor.moveToNext()) 
	                    {
		                    SongInfo songInfo = AudioFileUtils.getAudioInfo(new File(categoryCursor.getString(0)));
		                    if(songInfo != null) {
		                        songInfo.scanned = false;
				                songInfo.artist = categoryCursor.getString(1);
				                songInfo.genre = categoryCursor.getString(2);
				                songInfo.year = categoryCursor.getString(3);
				                songInfo.duration = categoryCursor.getLong(4);
				                songInfo.sampleRate = 0;
				                items.add(songInfo);
		                    }
	                    }
                    
	                if(categoryCursor != null)
	                    categoryCursor.close();
	                try
	                {
	                    Collections.sort(items);
	                }
	                catch(Exception exception2) { }
	                break;

	            // Category 4 builds artist rows from MediaStore's artist table alone, with no file
	            // on disk behind them.
	            case 4: // '\004'
	                String artistsLike = "";
	                String[] artistArgs = null;
	                if(filterText!=null && filterText.length()>0) {
	                	artistsLike = "( upper(artist) LIKE ? )  ";
	                	artistArgs = new String[] { "%" + filterText.toUpperCase() + "%" };
	                }
	                Cursor artistCursor = service.context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
	                    "artist", "number_of_albums", "number_of_tracks"
	                }, artistsLike, artistArgs, null);
	                if(artistCursor != null && artistCursor.getCount() > 0)
	                    while(artistCursor.moveToNext()) 
	                    {
	                        String artistName = artistCursor.getString(0);
	                        String albumCount = artistCursor.getString(1);
	                        int trackCount = artistCursor.getInt(2);
			                SongInfo songInfo = new SongInfo();
			                songInfo.length = trackCount;
			                // The path packs name, track count and album count between ARTIST_
			                // markers, which category 5 splits apart. Example: artist Foo with 12
			                // tracks and 3 albums gives ARTIST_FooARTIST_12ARTIST_3, and splitting
			                // on ARTIST_ yields an empty first part, then Foo, 12 and 3.
			                songInfo.path = "ARTIST_" + artistName + "ARTIST_" + trackCount + "ARTIST_" + albumCount;
			                // artist carries the album count and length the track count; getView's
			                // directory_artist subtitle prints them under the file and album
			                // labels.
			                songInfo.artist = albumCount;
			                songInfo.lastModified = 0L;
			                songInfo.title = artistName;
			                songInfo.type = "directory_artist";
			                songInfo.scanned = true;
			                items.add(songInfo);
	                    }
	                if(artistCursor != null)
	                    artistCursor.close();
	                try
	                {
	                    Collections.sort(items);
	                }
	                catch(Exception exception3) { }
	                break;

	            // Category 3 builds album rows the same way; the filter matches album or artist
	            // name, so the pattern is passed twice.
	            case 3: // '\003'
	            	String albumsLike="";
	            	String[] albumArgs = null;
	                if(filterText!=null && filterText.length()>0) {
	                	albumsLike = "( upper(album) LIKE ? OR  upper(artist) LIKE ? )  ";
	                	String pattern = "%" + filterText.toUpperCase() + "%";
	                	albumArgs = new String[] { pattern, pattern };
	                }
	                Cursor albumCursor = service.context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
	                    "album", "numsongs", "artist"
	                }, albumsLike, albumArgs, null);
	                if(albumCursor != null && albumCursor.getCount() > 0)
	                    while(albumCursor.moveToNext()) 
	                    {
	                        String albumName = albumCursor.getString(0);
	                        int trackCount = albumCursor.getInt(1);
	                        String albumArtist = albumCursor.getString(2);
		                    SongInfo songInfo = new SongInfo();
		                    songInfo.length = trackCount;
		                    // Same packing as artist rows with ALBUM_ markers, except the last
		                    // part is the album artist, which category 5 restores into artist.
		                    songInfo.path = "ALBUM_" + albumName + "ALBUM_" + trackCount + "ALBUM_" + albumArtist;
		                    songInfo.artist = albumArtist;
		                    songInfo.lastModified = 0L;
		                    songInfo.title = albumName;
		                    songInfo.type = "directory_album";
		                    songInfo.scanned = true;
		                    items.add(songInfo);
	                    }
	                if(albumCursor != null)
	                    albumCursor.close();
	                try
	                {
	                    Collections.sort(items);
	                }
	                catch(Exception exception4) { }
	                break;

	            case 8: // '\b'
	            case 7: // '\007'
	            	boolean playedListChanged=false;
	            	// Category 7 reloads the played list and walks it from the last entry to the
	            	// first, so rows appear in reverse stored order; unlike the other categories
	            	// this branch does not sort.
	            	if(service.listCategory==7) {
	            		
		                service.loadPlayedList();
		                int k = service.playedList.size() - 1;
		                while(k >= 0) {
			                String name = (String)service.playedList.get(k);
			                // cue tracks are stored as "<cue path>*<track key>"
			                if(name.contains("*")) {
			                    String parts[] = name.split("\\*");
			                    if(parts != null && parts.length >= 2) {
			                        try {
			                            SongInfo cueTracks[] = AudioFileUtils.parseCueSheet(parts[0], service.context);
			                            long trackStart=Long.parseLong(parts[1]);
			                            for(int y=0;y<cueTracks.length;y++) {
			                                // A track is picked when the key after "*" equals its
			                                // startTime. A bad number or a null parse result
			                                // drops the entry, and the list is saved once after
			                                // the loop. Entries splitting into fewer than two
			                                // parts stay as they are.
			                                if(cueTracks[y].startTime == trackStart) {
			                                	items.add(cueTracks[y]);
			                                }
			                            	
			                            }
			                        }
			                        catch(Exception exception11) {
			                            service.playedList.remove(name);
			                            playedListChanged=true;
			                        }
			                    }
			                } else {
				                // A plain path that getAudioInfo returns null for is removed from
				                // the played list.
				                SongInfo songInfo = AudioFileUtils.getAudioInfo(new File(name));
				                if(songInfo != null)
				                	items.add(songInfo);
				                else {
				                    service.playedList.remove(name);
				                    playedListChanged=true;
				                }
			                }
			                k--;
		                }
		                if(playedListChanged) service.savePlayedList();
	            	} else {
	            		// Each key is a file path or a "<cue path>*<key>" entry mapped to its
	            		// count. The count goes into playCount, which getView shows as the play
	            		// counter. Entries that fail to load are skipped but stay in the map.
	            		HashMap playCounts=MainService.loadPlayCounts();
	            		Iterator keys=playCounts.keySet().iterator();
	            		while(keys.hasNext()) {
	            			String pathStr=(String) keys.next();
	            			Long count=(Long) playCounts.get(pathStr);
			                if(pathStr.contains("*")) {
			                    String parts[] = pathStr.split("\\*");
			                    if(parts != null && parts.length >= 2) {
			                        try {
			                            SongInfo cueTracks[] = AudioFileUtils.parseCueSheet(parts[0], service.context);
			                            long trackStart=Long.parseLong(parts[1]);
			                            for(int y=0;y<cueTracks.length;y++) {
			                                if(cueTracks[y].startTime == trackStart) {
			                                	cueTracks[y].playCount=count;	
				                                items.add(cueTracks[y]);
			                                }
			                            	
			                            }
			                        }
			                        catch(Exception exception11) {
			                        }
			                    }
			                } else {
				                SongInfo songInfo = AudioFileUtils.getAudioInfo(new File(pathStr));
				                if(songInfo != null) {
				                	songInfo.playCount=count;
				                	items.add(songInfo);
				                }
			                }
	            		
	            		}
		                
			                try
			                {
			                    Collections.sort(items);
			                }
			                catch(Exception ee) { }
	            	}
	                break;

	            case 5: // '\005'
	            	boolean favoritesChanged=false;
	                // Entries are told apart by prefix and content: ALBUM_ and ARTIST_ rows
	                // rebuilt from their packed text, cue tracks containing *, and plain file
	                // paths. A failed parse, a null cue result or a null getAudioInfo result
	                // removes the entry; a cue entry splitting into fewer than two parts stays.
	                if(service.favorites != null) {
		                for(int j = service.favorites.size() - 1; j >= 0; j--) {
			                String entry = (String)service.favorites.get(j);
			                if(entry.startsWith("ALBUM_")) {
				                try {
				                    String parts[] = entry.split("ALBUM_");
				                    SongInfo songInfo = new SongInfo();
					                // Example: ALBUM_BlueALBUM_10ALBUM_X splits into an empty
					                // part, Blue, 10 and X, giving title Blue, length 10 and
					                // artist X; a non-numeric count or fewer than four parts
					                // throws and drops the entry.
					                songInfo.length = Integer.valueOf(parts[2]).intValue();
					                songInfo.path = entry;
					                songInfo.artist = parts[3];
					                songInfo.lastModified = 0L;
					                songInfo.title = parts[1];
					                songInfo.type = "directory_album";
					                songInfo.scanned = true;
					                items.add(songInfo);
				                } catch(Exception exception) {
				                	service.favorites.remove(entry);
				                	favoritesChanged=true;
				                }
			                } 
			                else if(entry.startsWith("ARTIST_")) {
				                try {
				                    String parts[] = entry.split("ARTIST_");
				                    SongInfo songInfo = new SongInfo();
					                songInfo.length = Integer.valueOf(parts[2]).intValue();
					                songInfo.path = entry;
					                songInfo.artist = parts[3];
					                songInfo.lastModified = 0L;
					                songInfo.title = parts[1];
					                songInfo.type = "directory_artist";
					                songInfo.scanned = true;
					                items.add(songInfo);
				                } catch(Exception exception_1) {
				                	service.favorites.remove(entry);
				                	favoritesChanged=true;
				                }
			                }
			                else if(entry.contains("*")) {
			                    String parts[] = entry.split("\\*");
			                    if(parts != null && parts.length >= 2) {
			                        try {
			                            SongInfo cueTracks[] = AudioFileUtils.parseCueSheet(parts[0], service.context);
			                            long trackStart=Long.parseLong(parts[1]);
			                            for(int y=0;y<cueTracks.length;y++) {
			                                if(cueTracks[y].startTime == trackStart) {
			                                	items.add(cueTracks[y]);
			                                }
			                            	
			                            }
			                        }
			                        catch(Exception exception11) {
			                            service.favorites.remove(entry);
			                            favoritesChanged=true;
			                        }
			                    }
			                } else {
			                SongInfo songInfo = AudioFileUtils.getAudioInfo(new File(entry));
			                if(songInfo != null)
			                	items.add(songInfo);
			                else {
			                    service.favorites.remove(entry);
			                    favoritesChanged=true;
			                }}
		                }

	                }
	                try
	                {
	                    Collections.sort(items);
	                }
	                catch(Exception exception12) { }
	                // Favorites are written back after the sort and only when an entry was
	                // removed.
	                if(favoritesChanged)  MainService.saveFavorites(service);
	                break;
	            }
	        }
	        // Recomputed on every load; it stays -1 when nothing plays or the track is not among
	        // items.
	        playingPosition = -1;
	        int i=0;
	        if (service.currentTrack != null && service.playing) {
	        	while (i<items.size()) {
	        		// Hidden tracks are matched by title and others by path; the first match wins,
	        		// so of two hidden rows sharing a title only the earlier is marked.
	        		if(service.currentTrack.hidden) {
	        			if (service.currentTrack.title.equals(((SongInfo)items.get(i)).title)) {playingPosition = i; break;}
	        		}  else
	        			if (service.currentTrack.path.equals(((SongInfo)items.get(i)).path)) {playingPosition = i; break;}
	        		i++;
	        	}

				// In menu mode items is empty, so the row comes from currentIndex instead: 10
				// marks row 1, Audio Folder, and 11 marks row 5, My Favorite; other indexes are
				// used as they are.
				if(menuMode) {
		        	playingPosition = service.currentIndex;
					if(playingPosition==10) playingPosition=1;
					else if(playingPosition==11) playingPosition=5;
				}
	        }
	        // Makes the list redraw its rows through getView, which reads items, playingPosition
	        // and the mode flags set above.
	        notifyDataSetChanged();
	    }

	
	
	AudioListAdapter adapter=this;
    /**
     * Created by its field initializer, which runs before the constructor body, so the
     * constructor's loadItems call finds a list to clear.
     */
    List items=new ArrayList();
    
	/**
	 * Sets menuMode before loadItems so the first load takes the right branch, and sets the
	 * service's edit and convert button images as a side effect of creating the adapter.
	 */
	public AudioListAdapter(MainService service,Context context,boolean menuMode) {
	     this.service = service;
	     this.menuMode=menuMode;
	     service.btnEdit.setImageResource(R.drawable.btn_delete_idle);
	     service.btnConvert.setImageResource(R.drawable.btn_convert);
	     inflater = LayoutInflater.from(context);
	     loadItems();

	}

	/**
	 * Row to highlight as playing, -1 for none; written by loadItems and read by getView.
	 */
	protected int playingPosition=-1;
	
	@Override
	public final int getCount() {
	    	// Menu mode reports the nine menuItems rows whatever items holds.
	    	return (menuMode? menuItems.length:(items==null? 0:items.size()));
	    }

    @Override
    public final Object getItem(int position) {
    	// position is not range-checked here; an index outside the rows throws from the array or
    	// the list.
    	return (menuMode? menuItems[position]:(items==null? null:items.get(position)));
    }

    @Override
    public final long getItemId(int position) {
    	// Ids are positions, so they change whenever items is reloaded or reordered.
    	return position;
    }
    
    /**
     * The true default is replaced by the constructor's argument before first use.
     */
    boolean menuMode=true;
    private LayoutInflater inflater;

    
    /**
     * Reuses convertView through the holder stored in its tag, then draws a menu row or a song
     * row. Title style, subtitle visibility and row background are set on both branches because a
     * recycled view keeps what its previous row left.
     */
    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.listitem, null);
            holder = new ItemViewHolder(this);
            holder.title = (TextView) convertView.findViewById(R.id.textView1);
            holder.subtitle = (TextView) convertView.findViewById(R.id.textView2);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.ImageView02);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        if(menuMode) {
	        convertView.setBackgroundColor(Color.TRANSPARENT);
	        holder.title.setText(menuItems[position]);
	        holder.title.setTypeface(service.fontMono);
	        holder.title.setGravity(Gravity.CENTER_VERTICAL);
	        holder.title.setTextSize(20f);
	        holder.subtitle.setVisibility(View.GONE);
	        // Icons are found by name, folder0 to folder8, so a new menu entry needs a matching
	        // drawable.
	        int icon_id = service.context.getResources().getIdentifier("folder" + position, "drawable", service.context.getPackageName());
            holder.icon.setImageResource(icon_id);
            // 5 dp and 1 dp converted with the service's density; at density 2 they are 10 and 2
            // pixels.
            int iPadding=(int)(5*service.density);
            int iPadding2=(int)(1*service.density);
            holder.checkBox.setBackgroundResource(R.drawable.btn_dial5);
            holder.checkBox.setPadding(iPadding,iPadding,iPadding,iPadding);
	        // Only while nothing plays, row 0's side button becomes a record button with its own
	        // click listener and the smaller padding.
	        if (position==0 && !service.playing) {
	        	holder.checkBox.setVisibility(View.VISIBLE);
		        holder.checkBox.setImageResource(R.drawable.btn_record);
       	 		holder.checkBox.setBackgroundColor(Color.TRANSPARENT);
                holder.checkBox.setPadding(iPadding2,iPadding2,iPadding2,iPadding2);
       	 		holder.checkBox.setOnClickListener(new ActionClickListener(this));
	        } else if (
	        		( position!=service.currentIndex && !(position==1 && service.currentIndex==10) && !(position==3 && service.currentIndex==12) && !(position==4 && service.currentIndex==14) && !(position==5 && (service.currentIndex==11 || service.currentIndex==13 || service.currentIndex==15) )) ||
	        		!service.playing
	        		)
	        		holder.checkBox.setVisibility(View.GONE);
	        	else {
	        			// The check mark shows only while playing, on the row equal to
	        			// currentIndex or mapped from it: 10 to row 1, 12 to row 3, 14 to row 4,
	        			// and 11, 13 and 15 to row 5. Example: currentIndex 14 while playing marks
	        			// Artist Library.
	        			holder.checkBox.setVisibility(View.VISIBLE);
	        		    holder.checkBox.setImageResource(R.drawable.btn_check_buttonless_on);
	        	}
        } else {
	        // Song rows undo the menu styling a recycled menu view may carry.
	        holder.title.setGravity(Gravity.LEFT);
	        holder.title.setTypeface(null);
	        holder.title.setTextSize(16f);
	        holder.subtitle.setVisibility(View.VISIBLE);
	        holder.checkBox.setVisibility(View.VISIBLE);
	        SongInfo song = (SongInfo) items.get(position);
	        // Set before the subtitle is built; each subtitle form that prints a date reads this
	        // calendar.
	        calendar.setTimeInMillis(song.lastModified);
	        // Rows not yet scanned get their details loaded on first display; album and artist
	        // rows are created scanned and skip this.
	        if(!song.scanned){
	            AudioFileUtils.fillAudioInfo(song, service.context);
	          }
	        holder.title.setText(song.title);
	        // Only rows with a positive duration get the detailed subtitle; otherwise artist rows
	        // show track and album counts, album rows the track count and artist, directory rows
	        // the count, date and path, and other rows the date alone.
	        if(song.duration>0) { 
                // Integer kHz: 44100 shows as 44 and 22050 as 22.
                int sampleRateKhz = song.sampleRate / 1000;
                String sizeText = AudioFileUtils.formatSize(song.length);
                String durationText="";
                if(song.duration>0) {
                  // The milliseconds are formatted as a time of day in GMT, so 205000 shows
                  // 00:03:25; lengths of 24 hours or more wrap, 25 hours showing 01:00:00.
                  SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                  simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));                  
                  durationText=simpleDateFormat.format(song.duration);
                }
                String bitrateText = "";
                // Integer division truncates toward zero. 320000 gives "320Kbps", and any bitRate
                // from -999 to 999 gives 0 and "????Kbps". The -1 and -2 cases need bitRate in
                // -1000..-1999 and -2000..-2999.
                int kbps=song.bitRate/1000;
                if(kbps>0)
                	bitrateText=kbps+"Kbps";
                else if(kbps==-1)
                	bitrateText="VBR";
                else if(kbps==-2)
                	bitrateText="ABR";
                else if(kbps==0)
                	bitrateText="????Kbps";
                String counter="";
                if(song.playCount>0) counter=service.context.getString(R.string.play_counter) + " " + 
                    song.playCount+"  ";
	      		// Bitrate, sample rate, duration and size are joined by \r, then \r\n leads into
	      		// the play counter and date, and a second \r\n into the path; the span ranges
	      		// below are found by searching for these separators.
	      		String details=bitrateText+"\r"+"" + sampleRateKhz + "KHz"+"\r"+durationText+"\r"+sizeText+"\r\n"+counter +		
	      		calendar.getTime().toLocaleString()
	      		+"\r\n"+song.path;
	      		SpannableString styledDetails=  new SpannableString(details);
	      		// Five colour runs: 0 to the first \r for the bitrate, through KHz\r for the
	      		// sample rate, up to the next \r for the duration, up to the first \r\n for the
	      		// size, and the rest. Example: 320Kbps\r44KHz\r... gives runs 0 to 7 and 7 to 14.
	      		styledDetails.setSpan(new ForegroundColorSpan(Color.rgb(250,175,154)), 0, details.indexOf("\r"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体颜色
	      		styledDetails.setSpan(new ForegroundColorSpan(Color.rgb(202,252,152)), details.indexOf("\r"), details.indexOf("KHz\r")+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	styledDetails.setSpan(new ForegroundColorSpan(Color.rgb(151,180,253)), details.indexOf("KHz\r")+4, details.indexOf("\r",details.indexOf("KHz\r")+4), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	styledDetails.setSpan(new ForegroundColorSpan(Color.rgb(151,220,253)), details.indexOf("\r",details.indexOf("KHz\r")+4), details.indexOf("\r\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	styledDetails.setSpan(new ForegroundColorSpan(Color.rgb(202,202,202)), details.indexOf("\r\n"), details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
	      		holder.subtitle.setText(styledDetails);
	         }
	        else
	        	if(song.type.equals("directory_artist"))
	               holder.subtitle.setText(service.context.getString(R.string.file_counter) + " " + 
	                    song.length+"\n"+service.context.getString(R.string.album_counter) + " " + 
	                    song.artist); else
	                if(song.type.equals("directory_album"))
	                    holder.subtitle.setText(service.context.getString(R.string.file_counter) + " " + 
	                        song.length+"\n"+service.context.getString(R.string.artist) + " " + 
	                        song.artist); else
	                    if(song.type.equals("directory"))
	                        holder.subtitle.setText(service.context.getString(R.string.file_counter) + " " + 
	                            song.length+"\n"+calendar.getTime().toLocaleString()+"\n"+song.path);
	                    	else
	                    		holder.subtitle.setText(calendar.getTime().toLocaleString());
	        // The icon follows type; flac and ape rows marked hidden get the cue variants, and a
	        // type with no icon clears the image.
	        if(song.type.equals("mp3"))
	            holder.icon.setImageResource(R.drawable.file_mp3);
	        else
	            if(song.type.equals("wav"))
	                holder.icon.setImageResource(R.drawable.file_wav);
	            else
	                if(song.type.equals("flac")) {
		                if(song.hidden)
		                	holder.icon.setImageResource(R.drawable.file_flac_cue);
		                else
	                    holder.icon.setImageResource(R.drawable.file_flac);
		                }
	                else
	                    if(song.type.equals("amr"))
	                        holder.icon.setImageResource(R.drawable.file_amr);
	                    else
	                        if(song.type.equals("ape")) {
		                if(song.hidden)
		                	holder.icon.setImageResource(R.drawable.file_ape_cue);
		                else
		                    holder.icon.setImageResource(R.drawable.file_ape);
	                    }
	                    else {
	                        // This must be tested before the generic "directory" check, since that
	                        // folder also carries type "directory".
	                        if(song.title.equals("AudioMaster_MP3") && song.type.equals("directory"))
	                            holder.icon.setImageResource(R.drawable.folder_convert);
	                        else
	                            if(song.type.equals("directory"))
		                            holder.icon.setImageResource(R.drawable.folder_music);
	                            else
	                                if(song.type.equals("directory_album"))
	                                    holder.icon.setImageResource(R.drawable.file_album);
	                                else
	                                    if(song.type.equals("directory_artist"))
	                                        holder.icon.setImageResource(R.drawable.file_artist);
	                                    else
	                                    	holder.icon.setImageBitmap(null);
	                        }
	        // While playing, the row at playingPosition gets a pause or play icon in place of its
	        // type icon and a translucent green background; other rows are reset to transparent
	        // for recycled views.
	        if(service.playing) {
	        	if(position==playingPosition) {
		            if(service.paused)
	                    holder.icon.setImageResource(R.drawable.file_pause);
		            else
	                    holder.icon.setImageResource(R.drawable.file_play);
		            convertView.setBackgroundColor(Color.argb(64, 120, 230, 120));
	        	} else {
			        convertView.setBackgroundColor(Color.TRANSPARENT);
	        	}
	        } else {
	        	convertView.setBackgroundColor(Color.TRANSPARENT);
	        }
	        // The side column is shown or hidden by width, 40 dp or 0, applied once through
	        // setLayoutParams at the end.
	        RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) holder.checkBox.getLayoutParams();
	        // Select-all shows the box on each row whose type does not start with directory, cue
	        // tracks included.
	        if(selectAllMode) {
	        	if(!song.type.startsWith("directory")) {
	        		 params.width= (int)(40*service.density);
	        	     if(song.selected)
	        	    	 holder.checkBox.setImageResource(R.drawable.btn_check_on);
	        	     else
	        	    	 holder.checkBox.setImageResource(R.drawable.btn_check_off);
	        	} else {
		        	params.width=0;
	        	}
	        } else {
	        	if(selectFilesMode) {
		        	// Select-files also collapses the box for hidden tracks, so cue tracks cannot
		        	// be picked in this mode.
		        	if((song.hidden ||song.type.startsWith("directory")) ) {
		        		params.width=0;
		        	} else {
			        	 params.width= (int)(40*service.density);
				           if(song.selected)
			         	    	 holder.checkBox.setImageResource(R.drawable.btn_check_on);
			         	     else
			         	    	 holder.checkBox.setImageResource(R.drawable.btn_check_off);
		        	}	   
	        	} else {
	        		// Outside the selection modes category 0 has no side column; other categories
	        		// show the favourite marker, looked up by url for hidden tracks and by path
	        		// otherwise.
	        		if(service.listCategory>0) {
	        			params.width= (int)(40*service.density);	
		        	            if((service.favorites!=null && 
		        	            		((!song.hidden && service.favorites.contains(song.path))
		        	            		||(song.hidden && service.favorites.contains(song.url)) 
		        	            		))) {
		        	              	holder.checkBox.setImageResource(R.drawable.favor1);
		        	             
		        	            }
		        	            else {
		        	            		holder.checkBox.setImageResource(R.drawable.favor0);
		        	            }
	        		} else {
	        			params.width=0;
	        		}
	        	}
	        }
	        holder.checkBox.setLayoutParams(params);
	        // A new listener is made on each bind so it carries this row's position rather than
	        // that of the view's earlier row.
	        holder.checkBox.setOnClickListener(new RowCheckListener(this, position));
        }

        return convertView;
    }
    
    /**
     * Returns at the first selected row; a null items list reports false.
     */
    static boolean hasCheckedItems(AudioListAdapter adapter) {
        if(adapter.items!=null)
        {
            for(int i=0;i<adapter.items.size();i++) {
                // In the selection modes the selected flag is what draws a row as checked.
                if(((SongInfo)(adapter.items.get(i))).selected)
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Collects the paths of selected rows in list order and clears each selected flag as it goes,
     * so a second call returns an empty array; nothing notifies the list, so checks stay drawn
     * until rows are next bound. A null items list returns null.
     */
    public final String[] getCheckedPaths(){
        if(items!=null)
        {
            List list = new ArrayList();
            for(int i=0;i<items.size();i++) {
                if(((SongInfo)(items.get(i))).selected) 
                {
                  ((SongInfo)(items.get(i))).selected = false;
                  list.add(((SongInfo)(items.get(i))).path);
                }
            }
            return (String[])list.toArray(new String[list.size()]);
        } else
        {
            return null;
        }
    }

}
