// Stand-in for Play services auth (com.google.android.gms.auth.UserRecoverableAuthException),
// which cannot be had: a token refusal that a consent screen can mend.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
