// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2.android.AndroidAuthSession), which
// cannot be had. startAuthentication opens no Dropbox app or browser: the sign-in answer is the
// token pair a test hands in with setSignInResult. Without one, no sign-in ever succeeds.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

public class AndroidAuthSession implements Session {

	// What the sign-in screen would hand back, kept statically like the SDK's own result.
	private static TokenPair signInResult;

	private boolean authenticating;
	private TokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	/** For tests only: the token pair the next sign-in returns. */
	public static void setSignInResult(String key, String secret) {
		signInResult = new TokenPair(key, secret);
	}

	public void startAuthentication(Context context) {
		authenticating = true;
	}

	public boolean authenticationSuccessful() {
		return authenticating && signInResult != null;
	}

	public void finishAuthentication() {
		if (!authenticationSuccessful())
			throw new IllegalStateException("No finished sign-in");
		accessTokenPair = signInResult;
		signInResult = null;
		authenticating = false;
	}

	public TokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void unlink() {
		accessTokenPair = null;
	}
}
