/*
 * Part of the loopback replacement server (see ReplacementServer): the sync backend behind
 * ConnectorService.api_base_url. GET <base>/provider/<command>/<name>/<value>/..., the login
 * being the URL-encoded JSON {"<service>":{<backend_name>: value, ..., "account_name", "device_id"}}.
 *   checklogin/create_acct/<bool>/params/<login>      "true" when the credentials are an account's
 *   setsyncfolder/params/<login>/sync_folder/<folder>  "true" when the folder exists
 *   initsync/params/<login>                            rescans the sync folder, "true"
 *   getdata/params/<login>                             JSON read by ConnectorJsonParser: stats and
 *                          the songs added / removed since the last report to this app account
 *   deletedata/params/<login>                          forgets the app account, "true"
 *   updateaccount/params/<login>/new_login/<v>/old_login/<v>
 *                          "true" when old_login is the login last seen for the app account and
 *                          new_login that of the credentials given
 * An app account is a service + device_id + account_name; its sync state lives in memory.
 */
package com.gardalia.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SyncBackend implements HttpHandler {
	/** Songs sent per getdata answer at most; the rest are counted in not_synced. */
	static final int BATCH = 50;

	private static class State {
		String login;
		String folder = "";
		File account;
		AccountStore.Scan scan;
		Map<String, AccountStore.SongEntry> reported = new LinkedHashMap<String, AccountStore.SongEntry>();
	}

	private final AccountStore store;
	private final Map<String, State> states = new HashMap<String, State>();

	SyncBackend(AccountStore store) {
		this.store = store;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String[] parts = ex.getRequestURI().getRawPath().substring("/provider/".length()).split("/");
			Map<String, String> args = new HashMap<String, String>();
			for (int i = 1; i < parts.length; i += 2) {
				args.put(ReplacementServer.decode(parts[i]), i + 1 < parts.length ? ReplacementServer.decode(parts[i + 1]) : "");
			}
			String answer;
			synchronized (states) {
				answer = answer(parts[0], args);
			}
			ReplacementServer.send(ex, 200, answer.startsWith("{") ? "application/json" : "text/plain", answer);
		} catch (RuntimeException e) {
			ReplacementServer.send(ex, 400, "text/plain", "false");
		}
	}

	private String answer(String command, Map<String, String> args) {
		JSONObject login;
		String service;
		Map<String, String> creds = new HashMap<String, String>();
		try {
			login = new JSONObject(args.get("params"));
			service = login.keys().next();
			JSONObject fields = login.getJSONObject(service);
			for (Iterator<?> i = fields.keys(); i.hasNext();) {
				String key = (String) i.next();
				creds.put(key, fields.getString(key));
			}
		} catch (JSONException e) {
			return "false";
		}
		File account = store.find(service, creds);
		if (account == null) {
			return "false";
		}
		String key = service + "\n" + creds.get("device_id") + "\n" + creds.get("account_name");
		String login_value = creds.get(AccountStore.loginKey(service));
		State state = states.get(key);

		if (command.equals("deletedata")) {
			states.remove(key);
			return "true";
		}
		if (command.equals("updateaccount")) {
			if (state == null || !state.login.equals(args.get("old_login"))
					|| !login_value.equals(args.get("new_login"))) {
				return "false";
			}
			state.login = login_value;
			state.account = account;
			return "true";
		}
		if (state == null || (command.equals("checklogin") && "true".equals(args.get("create_acct")))) {
			state = new State();
			states.put(key, state);
		}
		// a check of new credentials keeps the login the account was known by, for updateaccount
		if (state.login == null || !command.equals("checklogin")) {
			state.login = login_value;
		}
		state.account = account;

		if (command.equals("checklogin")) {
			return "true";
		}
		if (command.equals("setsyncfolder")) {
			String folder = args.containsKey("sync_folder") ? args.get("sync_folder") : "";
			if (store.syncFolder(service, account, folder) == null) {
				return "false";
			}
			state.folder = folder;
			return "true";
		}
		if (command.equals("initsync")) {
			return Boolean.toString(rescan(service, state));
		}
		if (command.equals("getdata")) {
			if (state.scan == null && !rescan(service, state)) {
				return "false";
			}
			return report(state);
		}
		return "false";
	}

	private boolean rescan(String service, State state) {
		File folder = store.syncFolder(service, state.account, state.folder);
		if (folder == null) {
			return false;
		}
		state.scan = store.scan(service, state.account, folder);
		return true;
	}

	/** Songs gone since the last report, then up to BATCH new ones. */
	private String report(State state) {
		List<AccountStore.SongEntry> removed = new ArrayList<AccountStore.SongEntry>();
		for (Iterator<Map.Entry<String, AccountStore.SongEntry>> i = state.reported.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, AccountStore.SongEntry> e = i.next();
			if (!state.scan.songs.containsKey(e.getKey())) {
				removed.add(e.getValue());
				i.remove();
			}
		}
		List<AccountStore.SongEntry> added = new ArrayList<AccountStore.SongEntry>();
		int not_synced = 0;
		for (Map.Entry<String, AccountStore.SongEntry> e : state.scan.songs.entrySet()) {
			if (state.reported.containsKey(e.getKey())) {
				continue;
			}
			if (added.size() < BATCH) {
				added.add(e.getValue());
			} else {
				not_synced++;
			}
		}
		for (AccountStore.SongEntry s : added) {
			state.reported.put(s.bucket + "/" + s.song_id, s);
		}
		try {
			JSONObject stats = new JSONObject();
			stats.put("synced", 1);
			stats.put("files_scanned", state.scan.files_scanned);
			stats.put("not_synced", not_synced);
			stats.put("songs_found", state.scan.songs.size());
			JSONObject answer = new JSONObject();
			answer.put("stats", stats);
			answer.put("added", toJson(added));
			answer.put("removed", toJson(removed));
			return answer.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONArray toJson(List<AccountStore.SongEntry> songs) throws JSONException {
		JSONArray list = new JSONArray();
		for (AccountStore.SongEntry s : songs) {
			JSONObject o = new JSONObject();
			o.put("song_id", s.song_id);
			o.put("bucket", s.bucket);
			o.put("file_path", s.file_path);
			o.put("artist", s.artist);
			o.put("title", s.title);
			o.put("album", s.album);
			o.put("track", s.track);
			o.put("id3_size", s.id3_size);
			list.put(o);
		}
		return list;
	}
}
