// Stand-in for Play services auth (com.google.android.gms.auth.GoogleAuthException), which cannot
// be had.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
