/*
 * Carries one song's fields between the sync parser, the play queue, the cache and the players; it
 * holds no logic, so each getter returns what was last set.
 */
package com.gardalia;

/**
 * One song as stored in the songs table, plus the runtime-only url (set by a cloud's prepareSong)
 * and local flag (a "local" copy exists, set by MusicDb.getSong).
 */
public class Song {

	/**
	 * The account name and song id together fix the song's cache file name, and
	 * CloudMusicPlayer.holds compares only the song id.
	 */
	private String accountName;
	private String bucketName;
	private String songId;
	/**
	 * An extension after the last slash is kept, lowercased, on the cache name: "a/Song.MP3" gives
	 * ".mp3".
	 */
	private String filePath;
	private String artist;
	private String title;
	private String album;
	private String track;
	private int id3Size;
	/**
	 * The nine-argument constructor sets neither this nor artistId, so both stay 0 until their
	 * setters run.
	 */
	private int albumId;
	private int artistId;
	private String url;
	/**
	 * CloudMusicPlayer.playSong looks for a local path only while this is true.
	 */
	private boolean local = false;

	/**
	 * Leaves every field null, 0 or false for the setters to fill.
	 */
	public Song() {
	}

	public Song(String accountName, String bucketName, String songId, String filePath,
			String artist, String title, String album, String track, int id3Size) {
		this.accountName = accountName;
		this.bucketName = bucketName;
		this.songId = songId;
		this.filePath = filePath;
		this.artist = artist;
		this.title = title;
		this.album = album;
		this.track = track;
		this.id3Size = id3Size;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public int getId3Size() {
		return id3Size;
	}

	public void setId3Size(int id3Size) {
		this.id3Size = id3Size;
	}

	public int getAlbumId() {
		return albumId;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	public int getArtistId() {
		return artistId;
	}

	public void setArtistId(int artistId) {
		this.artistId = artistId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
}
