package com.dalvilio.cloud.files.api.client;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client of the Cloud Files calls: the default client with its default settings.
 */
public class CustomHttpClient extends DefaultHttpClient {

	public CustomHttpClient(Context context) {
		super();
	}
}
