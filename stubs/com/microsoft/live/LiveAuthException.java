// Stand-in for the Live SDK for Android (com.microsoft.live.LiveAuthException), which cannot be
// had: a failed sign-in.
package com.microsoft.live;

public class LiveAuthException extends Exception {

	public LiveAuthException(String error) {
		super(error);
	}
}
