// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2.session.Session), which cannot be
// had: the session type and its access type.
package com.dropbox.client2.session;

public interface Session {

	enum AccessType { DROPBOX }
}
