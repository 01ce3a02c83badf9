/*
 * Part of the loopback replacement server (see ReplacementServer): the cloud accounts of the data
 * folder, their credentials, their files and folders, and the songs a sync of a folder finds.
 */
package com.gardalia.replacement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class AccountStore {
	/** The credentials each service sends and this server checks, by backend name. */
	private static final Map<String, String[]> CREDENTIALS = new HashMap<String, String[]>();
	static {
		CREDENTIALS.put("aws_s3", new String[] {"access_key", "secret_key"});
		CREDENTIALS.put("cf", new String[] {"username", "api_key"});
		CREDENTIALS.put("box", new String[] {"auth_token"});
		CREDENTIALS.put("dropbox", new String[] {"token_key", "token_secret"});
		CREDENTIALS.put("googledrive", new String[] {"email", "access_token"});
		CREDENTIALS.put("skydrive", new String[] {"refresh_token"});
		CREDENTIALS.put("sugarsync", new String[] {"email", "password"});
	}
	private static final String[] AUDIO = {".mp3", ".m4a", ".mp4", ".aac", ".ogg", ".flac", ".wav", ".wma"};

	private final File data;
	private final String base_url;

	AccountStore(File data, String base_url) {
		this.data = data;
		this.base_url = base_url;
	}

	/** Known services: those whose credentials the server checks. */
	static boolean knows(String service) {
		return CREDENTIALS.containsKey(service);
	}

	/** The credential the app identifies the account by (Box: token; S3: access key; CF: user; ...). */
	static String loginKey(String service) {
		return CREDENTIALS.get(service)[0];
	}

	/**
	 * The folder of the account whose stored credentials equal the given ones (every credential of
	 * the service must be given), or null.
	 */
	File find(String service, Map<String, String> given) {
		File[] files = new File(data, service).listFiles();
		if (files == null || !knows(service)) {
			return null;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (!f.getName().endsWith(".properties")) {
				continue;
			}
			Properties p = credentials(f);
			boolean match = true;
			for (String key : CREDENTIALS.get(service)) {
				String value = given.get(key);
				match &= value != null && value.equals(p.getProperty(key));
			}
			if (match) {
				String name = f.getName();
				return new File(f.getParentFile(), name.substring(0, name.length() - ".properties".length()));
			}
		}
		return null;
	}

	/** The folder of the account with that one credential (an S3 access key, a Box token), or null. */
	File findBy(String service, String key, String value) {
		File[] files = new File(data, service).listFiles();
		if (files == null || value == null) {
			return null;
		}
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (name.endsWith(".properties") && value.equals(credentials(f).getProperty(key))) {
				return new File(f.getParentFile(), name.substring(0, name.length() - ".properties".length()));
			}
		}
		return null;
	}

	/** The stored credentials of an account folder. */
	static Properties credentials(File account_or_properties) {
		File f = account_or_properties.getName().endsWith(".properties") ? account_or_properties
				: new File(account_or_properties.getParentFile(), account_or_properties.getName() + ".properties");
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {}
		return p;
	}

	/** Every entry under dir (depth first, sorted), skipping hidden ones. */
	static List<File> walk(File dir, boolean folders) {
		List<File> out = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files == null) {
			return out;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				if (folders) {
					out.add(f);
				}
				out.addAll(walk(f, folders));
			} else if (!folders) {
				out.add(f);
			}
		}
		return out;
	}

	static String relPath(File root, File f) {
		return root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
	}

	/** A stable numeric id for an entry of an account, from its path (Box file and folder ids). */
	static String id(String rel_path) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(rel_path.getBytes("UTF-8"));
			long id = 0;
			for (int i = 0; i < 6; i++) {
				id = (id << 8) | (d[i] & 0xff);
			}
			return Long.toString(id + 1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The id a service gives a file or folder of an account: a path for S3, CF (rel) and Dropbox
	 * ("/" + rel), else a stable id from the path (SugarSync: a ref URL on this server).
	 */
	String idOf(String service, String rel, boolean folder) {
		if (service.equals("aws_s3") || service.equals("cf")) {
			return rel;
		}
		if (service.equals("dropbox")) {
			return "/" + rel;
		}
		if (service.equals("skydrive")) {
			return (folder ? "folder." : "file.") + id(rel);
		}
		if (service.equals("sugarsync")) {
			return base_url + "/sugarsync/" + (folder ? "folder/" : "file/") + id(rel);
		}
		return id(rel);
	}

	/** The file or folder of an account with that id, or null. */
	File byId(String service, File account, String id, boolean folder) {
		for (File f : walk(account, folder)) {
			if (idOf(service, relPath(account, f), folder).equals(id)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The folder a sync folder value (a folder id of the service) names; "" and the service's own
	 * name of the root are the whole account. Null when there is no such folder.
	 */
	File syncFolder(String service, File account, String folder) {
		if (folder.equals("") || (folder.equals("0") && service.equals("box")) || (folder.equals("/") && service.equals("dropbox"))
				|| (folder.equals("root") && service.equals("googledrive")) || (folder.equals("me/skydrive") && service.equals("skydrive"))) {
			return account;
		}
		return byId(service, account, folder.replaceAll("/+$", ""), true);
	}

	/** A song as the sync backend reports it. */
	static class SongEntry {
		String song_id, bucket, file_path, artist, title, album, track;
		int id3_size;
	}

	/** Result of scanning a sync folder. */
	static class Scan {
		int files_scanned;
		Map<String, SongEntry> songs = new java.util.LinkedHashMap<String, SongEntry>();
	}

	/**
	 * Scans a sync folder: every file counts as scanned, every audio file becomes a song whose ids
	 * and path are what the service's cloud class builds its URL from (S3: bucket + key path; CF:
	 * container + object path; Dropbox: its path; the others: the file id).
	 */
	Scan scan(String service, File account, File folder) {
		Scan scan = new Scan();
		for (File f : walk(folder, false)) {
			scan.files_scanned++;
			if (!isAudio(f)) {
				continue;
			}
			String rel = relPath(account, f);
			SongEntry s = new SongEntry();
			if (service.equals("aws_s3") || service.equals("cf")) {
				// S3 buckets and CF containers are the top folders; a file outside them is no object
				if (rel.indexOf('/') < 0) {
					continue;
				}
				s.bucket = rel.substring(0, rel.indexOf('/'));
			} else {
				s.bucket = service;
			}
			s.song_id = idOf(service, rel, false);
			s.file_path = service.equals("dropbox") ? s.song_id : rel;
			TagReader.read(f, s);
			scan.songs.put(s.bucket + "/" + s.song_id, s);
		}
		return scan;
	}

	static boolean isAudio(File f) {
		String n = f.getName().toLowerCase();
		for (String ext : AUDIO) {
			if (n.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
}
