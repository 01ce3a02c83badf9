// Stand-in for the Live SDK for Android (com.microsoft.live.LiveAuthListener), which cannot be
// had: the sign-in callbacks.
package com.microsoft.live;

public interface LiveAuthListener {

	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
