package com.gardalia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zenvara.database.MusicDb;
import com.zenvara.services.SongManagerService;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of every cloud: the cloud part (urls, headers, logins, folders) is abstract, and the
 * player part plays one song. SongManagerService builds a new player for each song and drops it
 * with stop().
 *
 * A song plays from its local copy if there is one, else from the song cache, else it is streamed
 * through StreamProxy on loopback. Status codes: 1 loading, 2 playing, 3 paused, 4 stopped or
 * failed.
 *
 * Construction only stores the context: clouds are also built just for logins, folder lists and
 * downloads, on threads without a Looper. The MediaPlayer is made in playSong.
 */
public abstract class CloudMusicPlayer implements StreamProxy.PrepNextPlayerListener {

	private static final int PROGRESS_PERIOD = 1000;

	protected Context context;

	/**
	 * isPrepared: the song can start at once. fullyBuffered: the whole song is (nearly) here, so
	 * the next one may be prebuffered.
	 */
	public volatile boolean isPrepared = false;
	public volatile boolean fullyBuffered = false;

	private SongManagerService service;
	private MediaPlayer mediaPlayer;
	private StreamProxy proxy;
	private Timer progressTimer;
	private Song song;
	private volatile int status = 1;
	private volatile boolean sendUpdates = false;

	public CloudMusicPlayer(Context context) {
		this.context = context;
	}

	public abstract Song prepareSong(Song song);

	public abstract HashMap<String, String> getAuthHeader();

	public abstract String getLoginValue(AccountDetails ad);

	public abstract LinkedHashMap<String, String> getFolderList(String account_name, String path);

	public abstract String getServiceId();

	public abstract boolean rebuildHeaders();

	public abstract void clearSharedPrefs(AccountDetails ad);

	/**
	 * "false" lets ConnectorService build the login JSON from the account's fields.
	 */
	public String getJsonLoginCreds(AccountDetails ad, String device_id) {
		return "false";
	}

	public void setService(SongManagerService service) {
		this.service = service;
	}

	/**
	 * Starts preparing the song; onPrepared tells the service, which starts it. Nothing is done
	 * once the player has been stopped.
	 */
	public void playSong(Song song) {
		this.song = song;
		String path = null;
		if (song.isLocal()) {
			if (song.getAccountName().equals("local")) {
				path = song.getFilePath();
			} else {
				MusicDb musicDb = new MusicDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
				path = musicDb.getLocalFilePath(song.getTitle(), song.getArtistId(), song.getAlbumId());
			}
		}
		CacheManager cacheManager = new CacheManager(context);
		if (path == null && cacheManager.isSongCached(song)) {
			path = new File(CacheManager.CACHE_PATH, cacheManager.generateFileName(song)).getPath();
		}
		HashMap<String, String> headers = (path == null) ? getAuthHeader() : null;

		String error = null;
		synchronized (this) {
			if (status == 4) {
				return;
			}
			status = 1;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			mediaPlayer.setOnErrorListener(errorListener);
			try {
				if (path != null) {
					mediaPlayer.setDataSource(path);
				} else {
					proxy = new StreamProxy();
					proxy.init(headers, song, this, cacheManager, context);
					proxy.start();
					String name = new File(song.getFilePath()).getName();
					mediaPlayer.setDataSource("http://127.0.0.1:" + proxy.getPort() + "/"
							+ URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
				}
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				error = e.getMessage() != null ? e.getMessage() : context.getString(R.string.error_playback);
			}
		}
		if (error != null) {
			onError(error);
		}
	}

	public synchronized void start() {
		if (mediaPlayer != null && isPrepared) {
			mediaPlayer.start();
			status = 2;
		}
	}

	public synchronized void pause() {
		if (mediaPlayer != null && status == 2) {
			mediaPlayer.pause();
		}
		if (status != 4) {
			status = 3;
		}
	}

	/**
	 * Releases the MediaPlayer, the proxy (which deletes its partial cache file) and the progress
	 * timer. Safe to call more than once, before playSong, and from any thread.
	 */
	public void stop() {
		MediaPlayer player;
		StreamProxy oldProxy;
		synchronized (this) {
			status = 4;
			isPrepared = false;
			setSendUpdates(false);
			player = mediaPlayer;
			mediaPlayer = null;
			oldProxy = proxy;
			proxy = null;
		}
		if (oldProxy != null) {
			oldProxy.stop();
		}
		if (player != null) {
			player.release();
		}
	}

	public synchronized void seekTo(int millisecond) {
		if (mediaPlayer != null && isPrepared) {
			mediaPlayer.seekTo(millisecond);
		}
	}

	/**
	 * 0 until the song is prepared and after stop().
	 */
	public synchronized int getCurrentPosition() {
		if (mediaPlayer == null || !isPrepared) {
			return 0;
		}
		try {
			return mediaPlayer.getCurrentPosition();
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	public synchronized int getDuration() {
		if (mediaPlayer == null || !isPrepared) {
			return 0;
		}
		try {
			return mediaPlayer.getDuration();
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	public int getStatus() {
		return status;
	}

	/** Whether this player was given that song to play. */
	public boolean holds(Song other) {
		return song != null && song.getSongId().equals(other.getSongId());
	}

	/**
	 * While on, progress goes to the service about once a second, and buffer changes as they
	 * come. A player that is prebuffering the next song stays silent.
	 */
	public synchronized void setSendUpdates(boolean send) {
		sendUpdates = send;
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (send) {
			if (fullyBuffered) {
				service.onBufferUpdate(100);
			}
			progressTimer = new Timer(true);
			progressTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (sendUpdates && isPrepared) {
						service.onProgressUpdate(getCurrentPosition(), getDuration());
					}
				}
			}, 0, PROGRESS_PERIOD);
		}
	}

	/**
	 * Called by StreamProxy at about 95 % of the stream, and by the player itself for local and
	 * cached songs: the next song may be prebuffered now.
	 */
	public void onPrepNext() {
		fullyBuffered = true;
		service.prepareNextPlayer();
	}

	/**
	 * Called by StreamProxy when it gives up, and by the player on a MediaPlayer error. Nothing is
	 * reported once the player has been stopped.
	 */
	public void onError(String message) {
		synchronized (this) {
			if (status == 4) {
				return;
			}
			status = 4;
			isPrepared = false;
			setSendUpdates(false);
		}
		service.onError(message);
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			boolean streaming;
			synchronized (CloudMusicPlayer.this) {
				if (mp != mediaPlayer || status == 4) {
					return;
				}
				isPrepared = true;
				streaming = proxy != null;
				if (!streaming) {
					fullyBuffered = true;
				}
				// Under the lock, so an error or a stop comes wholly before the start or after it.
				service.onPrepared(song);
			}
			if (!streaming && sendUpdates) {
				// No proxy counts the bytes of a local or cached song. The service may fetch the
				// next song's url, so this leaves the callback thread. Only the player that started
				// (onPrepared began it) asks: a prebuffered one asks once it is promoted.
				new Thread(new Runnable() {
					public void run() {
						onPrepNext();
					}
				}).start();
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			synchronized (CloudMusicPlayer.this) {
				if (mp != mediaPlayer || status == 4) {
					return;
				}
				status = 4;
				setSendUpdates(false);
			}
			service.songFinished();
		}
	};

	private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (sendUpdates) {
				service.onBufferUpdate(percent);
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == mediaPlayer) {
				CloudMusicPlayer.this.onError(context.getString(R.string.error_playback));
			}
			return true;
		}
	};
}
