/*
 * Part of the loopback replacement server (see ReplacementServer): Last.fm's album.getinfo and
 * artist.getinfo in JSON (lastfm.url = <base>/2.0/) and the images they name, from
 * <data>/lastfm/<artist>/[<album>/]<image file>. Names match without case and without the
 * characters AlbumArt strips. image[] holds the sizes small (34 px), medium (64), large (174),
 * extralarge (300) and mega (as stored), each served at <base>/lastfm-img/<size>/<id>.<ext>; with no
 * image file every "#text" is "", and an unknown artist or album is Last.fm's error 6.
 */
package com.gardalia.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LastFm implements HttpHandler {
	private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};
	private static final int[] PIXELS = {34, 64, 174, 300, 0};

	private final File root;
	private final String base_url;

	LastFm(File root, String base_url) {
		this.root = root;
		this.base_url = base_url;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			if (ex.getRequestURI().getRawPath().startsWith("/lastfm-img/")) {
				image(ex, ex.getRequestURI().getRawPath().substring("/lastfm-img/".length()));
			} else {
				ReplacementServer.send(ex, 200, "application/json", getInfo(ReplacementServer.query(ex)));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String getInfo(Map<String, List<String>> q) throws JSONException {
		String method = ReplacementServer.param(q, "method");
		String api_key = ReplacementServer.param(q, "api_key");
		if (api_key == null || api_key.equals("")) {
			return error(10, "Invalid API key - You must be granted a valid key by last.fm");
		}
		boolean album = "album.getinfo".equals(method);
		if (!album && !"artist.getinfo".equals(method)) {
			return error(3, "Invalid Method - No method with that name in this package");
		}
		File artist = find(root, ReplacementServer.param(q, "artist"));
		if (artist == null) {
			return error(6, "The artist you supplied could not be found");
		}
		File dir = artist;
		if (album) {
			dir = find(artist, ReplacementServer.param(q, "album"));
			if (dir == null) {
				return error(6, "Album not found");
			}
		}
		File image = null;
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			String n = f.getName().toLowerCase();
			if (image == null && f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"))) {
				image = f;
			}
		}
		JSONArray images = new JSONArray();
		for (String size : SIZES) {
			JSONObject img = new JSONObject();
			img.put("#text", image == null ? "" : base_url + "/lastfm-img/" + size + "/" + imageName(image));
			img.put("size", size);
			images.put(img);
		}
		JSONObject info = new JSONObject();
		info.put("name", dir.getName());
		if (album) {
			info.put("artist", artist.getName());
		}
		info.put("image", images);
		JSONObject answer = new JSONObject();
		answer.put(album ? "album" : "artist", info);
		return answer.toString();
	}

	private static String error(int code, String message) throws JSONException {
		JSONObject e = new JSONObject();
		e.put("error", code);
		e.put("message", message);
		e.put("links", new JSONArray());
		return e.toString();
	}

	/** The sub-folder whose name matches, as autocorrect would. */
	private static File find(File dir, String name) {
		File[] files = dir.listFiles();
		if (files == null || name == null) {
			return null;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory() && plain(f.getName()).equals(plain(name))) {
				return f;
			}
		}
		return null;
	}

	private static String plain(String s) {
		return s.replaceAll("['()\\[\\]`\"]", "").replaceAll("\\s+", " ").trim().toLowerCase();
	}

	/** Image URLs carry an id and the extension, as Last.fm's do: no names to escape. */
	private String imageName(File image) {
		String n = image.getName();
		return AccountStore.id(AccountStore.relPath(root, image)) + n.substring(n.lastIndexOf('.')).toLowerCase();
	}

	private void image(HttpExchange ex, String raw_rest) throws IOException {
		int slash = raw_rest.indexOf('/');
		int size = slash < 0 ? -1 : Arrays.asList(SIZES).indexOf(raw_rest.substring(0, slash));
		File file = null;
		for (File f : AccountStore.walk(root, false)) {
			if (size >= 0 && imageName(f).equals(raw_rest.substring(slash + 1))) {
				file = f;
			}
		}
		if (file == null) {
			ReplacementServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		if (PIXELS[size] == 0) {
			ReplacementServer.sendFile(ex, file);
			return;
		}
		// scaled to fit PIXELS x PIXELS, in the stored format
		BufferedImage in = ImageIO.read(file);
		double scale = Math.min((double) PIXELS[size] / in.getWidth(), (double) PIXELS[size] / in.getHeight());
		int w = Math.max(1, (int) Math.round(in.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(in.getHeight() * scale));
		boolean png = file.getName().toLowerCase().endsWith(".png");
		BufferedImage out = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(in, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, png ? "png" : "jpg", bytes);
		ex.getResponseHeaders().set("Content-Type", ReplacementServer.contentType(file.getName()));
		ex.sendResponseHeaders(200, bytes.size());
		OutputStream body = ex.getResponseBody();
		bytes.writeTo(body);
		body.close();
	}
}
