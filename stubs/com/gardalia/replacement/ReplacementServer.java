/*
 * Stands in for the network services the app calls: a small working replacement, on loopback
 * (127.0.0.1), of the sync backend (ConnectorService) and of the storage / folder-listing APIs
 * of the clouds (S3, Cloud Files, Box, Dropbox, Google Drive, Live/Skydrive, SugarSync) and of
 * Last.fm's getinfo + images, for runs and tests. Everything is computed from a data folder of
 * real files:
 *
 *   <data>/<service>/<account>.properties   credentials of one cloud account (see addAccount)
 *   <data>/<service>/<account>/...          that account's files (S3: buckets, CF: containers)
 *   <data>/lastfm/<artist>/                 an artist Last.fm knows; an image file in it is the
 *                                           artist image
 *   <data>/lastfm/<artist>/<album>/         an album; an image file in it is the album cover
 *
 * <service> is the app's api_id ("aws_s3", "cf", "box", ...).
 */
package com.gardalia.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {
	private final HttpServer server;
	private final ExecutorService executor;
	private final String base_url;

	private ReplacementServer(File data, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		base_url = "http://127.0.0.1:" + server.getAddress().getPort();
		AccountStore store = new AccountStore(data, base_url);
		server.createContext("/provider/", new SyncBackend(store));
		StorageApis storage = new StorageApis(store, base_url);
		server.createContext("/s3/", storage);
		server.createContext("/cf/", storage);
		server.createContext("/box/", storage);
		NewCloudApis clouds = new NewCloudApis(store, base_url);
		server.createContext("/dropbox/", clouds);
		server.createContext("/drive/", clouds);
		server.createContext("/live/", clouds);
		server.createContext("/sugarsync/", clouds);
		LastFm lastfm = new LastFm(new File(data, "lastfm"), base_url);
		server.createContext("/2.0/", lastfm);
		server.createContext("/lastfm-img/", lastfm);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
	}

	/** Starts a server over the data folder on a free port. */
	public static ReplacementServer start(File data) throws IOException {
		return start(data, 0);
	}

	public static ReplacementServer start(File data, int port) throws IOException {
		ReplacementServer s = new ReplacementServer(data, port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** e.g. http://127.0.0.1:41234 */
	public String getBaseUrl() {
		return base_url;
	}

	/** Points every address the app reads from a system property at this server. */
	public void setSystemProperties() {
		System.setProperty("connector.url", base_url + "/provider");
		System.setProperty("s3.url", base_url + "/s3");
		System.setProperty("cloudfiles.auth.us", base_url + "/cf/us/v1.0");
		System.setProperty("cloudfiles.auth.uk", base_url + "/cf/uk/v1.0");
		System.setProperty("box.url", base_url + "/box/api/1.0/");
		System.setProperty("lastfm.url", base_url + "/2.0/");
		System.setProperty("dropbox.api.url", base_url + "/dropbox/api/1");
		System.setProperty("dropbox.content.url", base_url + "/dropbox/content/1");
		System.setProperty("googledrive.url", base_url + "/drive/v2");
		System.setProperty("skydrive.url", base_url + "/live/v5.0");
		System.setProperty("live.oauth.url", base_url + "/live/oauth20_token.srf");
		System.setProperty("sugarsync.url", base_url + "/sugarsync");
	}

	/**
	 * Creates (or rewrites) a cloud account in the data folder: its credentials as key/value
	 * pairs, keyed by the names the app sends (aws_s3: access_key, secret_key; cf: username,
	 * api_key; box: auth_token; dropbox: token_key, token_secret; googledrive: email,
	 * access_token; skydrive: refresh_token and, for the sign-in token, access_token; sugarsync:
	 * email, password). Returns the account's folder, where its files go.
	 */
	public static File addAccount(File data, String service, String account, String... keys_values)
			throws IOException {
		File dir = new File(new File(data, service), account);
		dir.mkdirs();
		Properties p = new Properties();
		for (int i = 0; i + 1 < keys_values.length; i += 2) {
			p.setProperty(keys_values[i], keys_values[i + 1]);
		}
		OutputStream out = new FileOutputStream(new File(dir.getParentFile(), account + ".properties"));
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
		return dir;
	}

	// ---- helpers shared by the handlers ----

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Query parameters, decoded; a repeated name keeps every value. */
	static Map<String, List<String>> query(HttpExchange ex) {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) {
			return params;
		}
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!params.containsKey(name)) {
				params.put(name, new ArrayList<String>());
			}
			params.get(name).add(value);
		}
		return params;
	}

	static String param(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Sends a file, honouring "Range: bytes=a-" and "bytes=a-b". */
	static void sendFile(HttpExchange ex, File file) throws IOException {
		long length = file.length();
		long from = 0;
		long to = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = r[0].isEmpty() ? length - Long.parseLong(r[1]) : Long.parseLong(r[0]);
			if (!r[0].isEmpty() && !r[1].isEmpty()) {
				to = Math.min(Long.parseLong(r[1]), length - 1);
			}
			if (from < 0 || from >= length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(ex, 416, null, "");
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = to - from + 1;
		ex.sendResponseHeaders(code, count == 0 ? -1 : count);
		OutputStream out = ex.getResponseBody();
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(from);
			byte[] buffer = new byte[64 * 1024];
			while (count > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				count -= n;
			}
		} catch (IOException e) {
			// the client went away (a player stops reading); nothing more to send
		} finally {
			in.close();
			out.close();
		}
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".m4a") || n.endsWith(".mp4") || n.endsWith(".aac")) return "audio/mp4";
		if (n.endsWith(".ogg")) return "audio/ogg";
		if (n.endsWith(".flac")) return "audio/flac";
		if (n.endsWith(".wav")) return "audio/wav";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".png")) return "image/png";
		return "application/octet-stream";
	}

	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
