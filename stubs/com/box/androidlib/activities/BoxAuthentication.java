// Stand-in for the Box Android library's sign-in screen (com.box.androidlib.activities.BoxAuthentication,
// API v1.0), which cannot be had. It shows no Box login: it answers result 1 with the "AUTH_TOKEN"
// a test puts in its intent, and otherwise result 2 (login failed).
package com.box.androidlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BoxAuthentication extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = getIntent().getStringExtra("AUTH_TOKEN");
		if (token == null)
			setResult(2);
		else
			setResult(1, new Intent().putExtra("AUTH_TOKEN", token));
		finish();
	}
}
