/*
 * Part of the loopback replacement server (see ReplacementServer): reads a song's tags (title,
 * artist, album, track) with mp3agic and the size of its ID3v2 tag, as the sync backend reports
 * them.
 */
package com.gardalia.replacement;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class TagReader {

	static void read(File f, AccountStore.SongEntry s) {
		s.title = "";
		s.artist = "";
		s.album = "";
		s.track = "0";
		s.id3_size = id3Size(f);
		ID3v1 tag = null;
		try {
			Mp3File mp3 = new Mp3File(f);
			if (mp3.hasId3v2Tag()) {
				tag = mp3.getId3v2Tag();
			} else if (mp3.hasId3v1Tag()) {
				tag = mp3.getId3v1Tag();
			}
		} catch (Exception e) {
			// not an MPEG file (m4a, ogg, ...) or a broken one: no tags
		}
		if (tag != null) {
			s.title = text(tag.getTitle());
			s.artist = text(tag.getArtist());
			s.album = text(tag.getAlbum());
			// "3/12" is track 3 of 12
			String track = text(tag.getTrack()).split("/")[0].trim();
			s.track = track.matches("\\d+") ? Integer.valueOf(track).toString() : "0";
		}
	}

	private static String text(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * Size of the ID3v2 tag after its 10-byte header (the header's size field, plus 10 for a
	 * footer): the player's stream starts at id3_size + 10. 0 without a tag.
	 */
	static int id3Size(File f) {
		byte[] h = new byte[10];
		try {
			RandomAccessFile in = new RandomAccessFile(f, "r");
			try {
				if (in.read(h) < 10) {
					return 0;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return 0;
		}
		if (h[0] != 'I' || h[1] != 'D' || h[2] != '3') {
			return 0;
		}
		int size = ((h[6] & 0x7f) << 21) | ((h[7] & 0x7f) << 14) | ((h[8] & 0x7f) << 7) | (h[9] & 0x7f);
		boolean footer = (h[5] & 0x10) != 0;
		return footer ? size + 10 : size;
	}
}
