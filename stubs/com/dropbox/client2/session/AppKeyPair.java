// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2.session.AppKeyPair), which cannot
// be had: the app's key and secret.
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {

	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
