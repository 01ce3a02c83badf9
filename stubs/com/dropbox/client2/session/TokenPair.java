// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2.session.TokenPair), which cannot be
// had: an OAuth1 key and secret.
package com.dropbox.client2.session;

public class TokenPair {

	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
