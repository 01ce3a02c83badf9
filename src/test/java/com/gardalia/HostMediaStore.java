package com.gardalia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's side of the device under Robolectric: a media store ("media" authority) whose
 * audio rows are the files put into it, with the tags read from each file, as a device's
 * media scanner would list them.
 */
public class HostMediaStore extends ContentProvider {
	static final List<File> files = new ArrayList<File>();

	/** Registers the provider; the media store then lists these files. */
	public static void install(List<File> songs) {
		files.clear();
		files.addAll(songs);
		org.robolectric.Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(projection);
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			ID3v1 tag = null;
			try {
				Mp3File mp3 = new Mp3File(f);
				tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
			} catch (Exception e) {
				// no tags: the media store reports <unknown>
			}
			Object[] row = new Object[projection.length];
			for (int p = 0; p < projection.length; p++) {
				String col = projection[p];
				if (col.equals(MediaStore.Audio.Media._ID)) row[p] = i + 1;
				else if (col.equals(MediaStore.Audio.Media.DATA)) row[p] = f.getAbsolutePath();
				else if (col.equals(MediaStore.Audio.Media.TITLE)) row[p] = tag == null ? f.getName() : tag.getTitle();
				else if (col.equals(MediaStore.Audio.Media.ARTIST)) row[p] = tag == null ? MediaStore.UNKNOWN_STRING : tag.getArtist();
				else if (col.equals(MediaStore.Audio.Media.ALBUM)) row[p] = tag == null ? MediaStore.UNKNOWN_STRING : tag.getAlbum();
				else if (col.equals(MediaStore.Audio.Media.TRACK)) row[p] = tag == null ? "0" : tag.getTrack();
				else if (col.equals(MediaStore.Audio.Media.IS_MUSIC)) row[p] = 1;
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
