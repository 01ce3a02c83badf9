package com.gardalia;

/**
 * Playback events SongManagerService sends to its listeners. Calls may come from any thread.
 * Status codes: 1 loading, 2 playing, 3 paused, 4 stopped.
 */
public interface MusicPlayerInterface {

	public void onSongUpdate(int status, Song song);

	public void onProgressUpdate(int currentMillisecond, int totalMilliseconds);

	public void onBufferUpdate(int percent);

	public void onError(String message);
}
