// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2.DropboxAPI), which cannot be had:
// only the session holder that DropboxLoginActivity signs in with. No file calls.
package com.dropbox.client2;

import com.dropbox.client2.session.Session;

public class DropboxAPI<S extends Session> {

	private final S session;

	public DropboxAPI(S session) {
		this.session = session;
	}

	public S getSession() {
		return session;
	}
}
