package com.gardalia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the sync server's getdata answer:
 * {"stats":{"synced":..,"files_scanned":..,"not_synced":..,"songs_found":..},
 *  "added":[song, ...], "removed":[song, ...]}
 * where a song is {"song_id","bucket","file_path","artist","title","album","track","id3_size"}.
 */
public class ConnectorJsonParser {
	private static final String[] STATS = {"synced", "files_scanned", "not_synced", "songs_found"};
	private static final String[] LISTS = {"added", "removed"};

	public ConnectorJsonParser() {}

	/**
	 * The four counters are always in the map; an empty or unreadable answer leaves them at 0.
	 */
	public Map<String, Integer> decodeStats(String json) {
		Map<String, Integer> stats = new HashMap<String, Integer>();
		for (String key : STATS) {
			stats.put(key, 0);
		}
		try {
			JSONObject json_stats = new JSONObject(json).getJSONObject("stats");
			for (String key : STATS) {
				stats.put(key, json_stats.getInt(key));
			}
		} catch (JSONException e) {}
		return stats;
	}

	/**
	 * "added" and "removed" are always in the map; songs belong to the given account.
	 */
	public Map<String, ArrayList<Song>> decodeSongs(AccountDetails ad, String json) {
		Map<String, ArrayList<Song>> songs = new HashMap<String, ArrayList<Song>>();
		for (String list : LISTS) {
			songs.put(list, new ArrayList<Song>());
		}
		try {
			JSONObject data = new JSONObject(json);
			for (String list : LISTS) {
				JSONArray items = data.getJSONArray(list);
				for (int i = 0; i < items.length(); i++) {
					JSONObject s = items.getJSONObject(i);
					songs.get(list).add(new Song(ad.getAccountName(), s.getString("bucket"),
							s.getString("song_id"), s.getString("file_path"), s.getString("artist"),
							s.getString("title"), s.getString("album"), s.getString("track"),
							s.getInt("id3_size")));
				}
			}
		} catch (JSONException e) {}
		return songs;
	}
}
