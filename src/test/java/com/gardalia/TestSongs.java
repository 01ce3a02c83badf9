package com.gardalia;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;

/** Writes real (silent) MP3 files with ID3v2 tags, the music the tests' device and clouds hold. */
public class TestSongs {
	/** An MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz: 417 bytes. */
	private static final byte[] FRAME = new byte[417];
	static {
		FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0x64;
	}

	public static File write(File file, String title, String artist, String album, String track) throws Exception {
		file.getParentFile().mkdirs();
		File raw = new File(file.getPath() + ".raw");
		FileOutputStream out = new FileOutputStream(raw);
		for (int i = 0; i < 40; i++) out.write(FRAME);
		out.close();
		Mp3File mp3 = new Mp3File(raw);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle(title);
		tag.setArtist(artist);
		tag.setAlbum(album);
		tag.setTrack(track);
		mp3.setId3v2Tag(tag);
		mp3.save(file.getPath());
		raw.delete();
		return file;
	}
}
