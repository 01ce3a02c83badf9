// Stand-in for Play services auth (com.google.android.gms.auth.GoogleAuthUtil), which cannot be
// had. getToken reaches no Google service: it returns the token a test hands in with setToken,
// and otherwise fails.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	private static String token;

	/** For tests only: the token getToken returns. */
	public static void setToken(String testToken) {
		token = testToken;
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (token == null)
			throw new GoogleAuthException("No token for " + accountName);
		return token;
	}
}
