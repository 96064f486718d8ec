// Stands in for Android's media provider (authority "media"): the audio files the media scanner indexed, with the artists and albums over them.
package gpc.myweb.hinet.net.AudioMaster;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT DEFAULT '<unknown>', album TEXT DEFAULT '<unknown>', duration INTEGER DEFAULT 0)");
		db.execSQL("CREATE VIEW artists AS SELECT artist, COUNT(DISTINCT album) AS number_of_albums, COUNT(*) AS number_of_tracks FROM media GROUP BY artist");
		db.execSQL("CREATE VIEW albums AS SELECT album, COUNT(*) AS numsongs, artist FROM media GROUP BY album");
		return true;
	}

	// .../audio/media, .../audio/artists and .../audio/albums name the table or view by their last segment.
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("media", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
