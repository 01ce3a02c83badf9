// Stand-in for the Live SDK for Android (com.microsoft.live.LiveAuthClient), which cannot be had.
// login shows no sign-in dialog: it completes with the tokens a test hands in with
// setSignInResult, and otherwise reports an error.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {

	private static LiveConnectSession signInResult;

	public LiveAuthClient(Context context, String clientId) {
	}

	/** For tests only: the tokens the next sign-in returns. */
	public static void setSignInResult(String accessToken, String refreshToken) {
		signInResult = new LiveConnectSession(accessToken, refreshToken);
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		LiveConnectSession session = signInResult;
		signInResult = null;
		if (session == null)
			listener.onAuthError(new LiveAuthException("access_denied"), null);
		else
			listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
	}
}
