// Stand-in for the Live SDK for Android (com.microsoft.live.LiveConnectSession), which cannot be
// had: the tokens of a sign-in.
package com.microsoft.live;

public class LiveConnectSession {

	private final String accessToken;
	private final String refreshToken;

	LiveConnectSession(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
