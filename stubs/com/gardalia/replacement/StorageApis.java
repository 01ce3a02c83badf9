/*
 * Part of the loopback replacement server (see ReplacementServer): the storage and folder-listing
 * calls of the S3, Cloud Files and Box cloud classes.
 *   S3 (s3.url = <base>/s3): GET /s3/<path>?AWSAccessKeyId=&Expires=&Signature= where <path> is
 *     the URL-encoded "bucket/key"; the signature is Base64 HMAC-SHA1, with the account's
 *     secret_key, of "GET\n\n\n<Expires>\n/<path as sent>"; an expired or wrong one is refused.
 *   Cloud Files v1.0 (cloudfiles.auth.us / .uk = <base>/cf/us/v1.0, <base>/cf/uk/v1.0): GET with
 *     X-Auth-User / X-Auth-Key gives X-Auth-Token, X-Storage-Token and X-Storage-Url
 *     (<base>/cf/v1/<account>); GET <storage url>/<"container/object", encoded or not> with
 *     X-Auth-Token.
 *   Box (box.url = <base>/box/api/1.0/): rest?action=get_account_tree&auth_token=&folder_id=
 *     (one level of folders, the XML BoxXmlParser reads) and download/<auth token>/<file id>.
 * File bytes honour Range.
 */
package com.gardalia.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes each GET by path prefix to one of three handlers. S3 and Box look up the account in the
 * AccountStore by a credential from the query, while Cloud Files first authenticates by headers,
 * stores a random token mapped to the account folder in cf_tokens, and later requests present that
 * token. Each route ends by streaming a file from the account folder through sendFile or by
 * writing a Box folder listing, and any RuntimeException becomes a 400.
 */
class StorageApis implements HttpHandler {
	private final AccountStore store;
	private final String base_url;
	/** Cloud Files tokens handed out, and the account folder each opens. */
	private final Map<String, File> cf_tokens = new ConcurrentHashMap<String, File>();

	StorageApis(AccountStore store, String base_url) {
		this.store = store;
		this.base_url = base_url;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			// Only GET is served here; the real S3 and Cloud Files APIs also accept uploads,
			// deletes and other methods, which this stub answers with 405.
			if (!ex.getRequestMethod().equals("GET")) {
				ReplacementServer.send(ex, 405, "text/plain", "method not allowed");
			} else if (path.startsWith("/s3/")) {
				s3(ex, path.substring("/s3".length()));
			} else if (path.equals("/cf/us/v1.0") || path.equals("/cf/uk/v1.0")) {
				cfAuth(ex);
			} else if (path.startsWith("/cf/v1/")) {
				cfGet(ex, path.substring("/cf/v1/".length()));
			} else if (path.equals("/box/api/1.0/rest")) {
				boxRest(ex);
			} else if (path.startsWith("/box/api/1.0/download/")) {
				boxDownload(ex, path.substring("/box/api/1.0/download/".length()));
			} else {
				ReplacementServer.send(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			ReplacementServer.send(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	// ---- S3 ----

	private void s3(HttpExchange ex, String raw_path) throws IOException {
		Map<String, List<String>> q = ReplacementServer.query(ex);
		String key = ReplacementServer.param(q, "AWSAccessKeyId");
		String expires = ReplacementServer.param(q, "Expires");
		String signature = ReplacementServer.param(q, "Signature");
		File account = store.findBy("aws_s3", "access_key", key);
		if (account == null) {
			s3Error(ex, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
			return;
		}
		if (expires == null || signature == null) {
			s3Error(ex, 403, "AccessDenied", "Query-string authentication requires the Signature and Expires parameters");
			return;
		}
		String secret = AccountStore.credentials(account).getProperty("secret_key");
		String expected = hmacSha1(secret, "GET\n\n\n" + expires + "\n" + raw_path);
		if (!MessageDigest.isEqual(expected.getBytes("UTF-8"), signature.getBytes("UTF-8"))) {
			s3Error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
			return;
		}
		if (Long.parseLong(expires) < System.currentTimeMillis() / 1000) {
			s3Error(ex, 403, "AccessDenied", "Request has expired");
			return;
		}
		File file = new File(account, ReplacementServer.decode(raw_path).substring(1));
		// A path that names a bucket with no key gets NoSuchKey here, whereas S3 answers a GET on
		// a bucket with a listing of its keys.
		if (!file.isFile() || !inside(account, file) || ReplacementServer.decode(raw_path).indexOf('/', 1) < 0) {
			s3Error(ex, 404, "NoSuchKey", "The specified key does not exist.");
			return;
		}
		ReplacementServer.sendFile(ex, file);
	}

	private static String hmacSha1(String secret, String to_sign) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(to_sign.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void s3Error(HttpExchange ex, int code, String error, String message) throws IOException {
		ReplacementServer.send(ex, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Error><Code>" + error + "</Code><Message>" + message + "</Message></Error>");
	}

	// ---- Cloud Files ----

	private void cfAuth(HttpExchange ex) throws IOException {
		Map<String, String> given = new java.util.HashMap<String, String>();
		given.put("username", ex.getRequestHeaders().getFirst("X-Auth-User"));
		given.put("api_key", ex.getRequestHeaders().getFirst("X-Auth-Key"));
		File account = store.find("cf", given);
		if (account == null) {
			ReplacementServer.send(ex, 401, "text/plain", "Bad username or password");
			return;
		}
		String token = UUID.randomUUID().toString();
		// Tokens here never expire and are lost only when the server stops; real Cloud Files
		// tokens lapse after a time and then require a fresh authentication.
		cf_tokens.put(token, account);
		ex.getResponseHeaders().set("X-Auth-Token", token);
		ex.getResponseHeaders().set("X-Storage-Token", token);
		ex.getResponseHeaders().set("X-Storage-Url", base_url + "/cf/v1/" + ReplacementServer.encode(account.getName()));
		ReplacementServer.send(ex, 204, null, "");
	}

	private void cfGet(HttpExchange ex, String raw_rest) throws IOException {
		String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
		File account = token == null ? null : cf_tokens.get(token);
		int slash = raw_rest.indexOf('/');
		if (account == null || slash < 0 || !account.getName().equals(ReplacementServer.decode(raw_rest.substring(0, slash)))) {
			ReplacementServer.send(ex, 401, "text/plain", "Unauthorized");
			return;
		}
		String object = ReplacementServer.decode(raw_rest.substring(slash + 1));
		File file = new File(account, object);
		if (object.indexOf('/') < 0 || !file.isFile() || !inside(account, file)) {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		ReplacementServer.sendFile(ex, file);
	}

	// ---- Box ----

	private void boxRest(HttpExchange ex) throws IOException {
		Map<String, List<String>> q = ReplacementServer.query(ex);
		if (!"get_account_tree".equals(ReplacementServer.param(q, "action"))) {
			boxStatus(ex, "wrong_input");
			return;
		}
		File account = store.findBy("box", "auth_token", ReplacementServer.param(q, "auth_token"));
		if (account == null) {
			boxStatus(ex, "not_logged_in");
			return;
		}
		String folder_id = ReplacementServer.param(q, "folder_id");
		File folder = folder_id == null ? null : store.syncFolder("box", account, folder_id);
		if (folder == null) {
			boxStatus(ex, "e_folder_id");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' ?>\n<response><status>listing_ok</status><tree>");
		xml.append("<folder id=\"").append(folder_id).append("\" name=\"")
				.append(folder == account ? "" : xml(folder.getName())).append("\"><folders>");
		File[] children = folder.listFiles();
		java.util.Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory() && !child.getName().startsWith(".")) {
				xml.append("<folder id=\"").append(store.idOf("box", AccountStore.relPath(account, child), true))
						.append("\" name=\"").append(xml(child.getName())).append("\"/>");
			}
		}
		xml.append("</folders></folder></tree></response>");
		ReplacementServer.send(ex, 200, "text/xml", xml.toString());
	}

	private static void boxStatus(HttpExchange ex, String status) throws IOException {
		ReplacementServer.send(ex, 200, "text/xml", "<?xml version='1.0' encoding='UTF-8' ?>\n<response><status>"
				+ status + "</status></response>");
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void boxDownload(HttpExchange ex, String raw_rest) throws IOException {
		String[] parts = raw_rest.split("/");
		File account = parts.length == 2 ? store.findBy("box", "auth_token", ReplacementServer.decode(parts[0])) : null;
		if (account == null) {
			ReplacementServer.send(ex, 401, "text/plain", "not_logged_in");
			return;
		}
		File file = store.byId("box", account, ReplacementServer.decode(parts[1]), false);
		if (file == null) {
			ReplacementServer.send(ex, 404, "text/plain", "file not found");
			return;
		}
		ReplacementServer.sendFile(ex, file);
	}

	/** No path may leave the account ("../"). */
	private static boolean inside(File account, File file) throws IOException {
		return file.getCanonicalPath().startsWith(account.getCanonicalPath() + File.separator);
	}
}
