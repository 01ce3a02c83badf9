package com.dalvilio.cloud.files.api.client.http;

import android.content.Context;

import com.dalvilio.cloud.files.api.client.Account;
import com.dalvilio.cloud.files.api.client.CustomHttpClient;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Cloud Files v1.0 authentication: the username and API key are sent to the account's auth
 * server, and the tokens and addresses of the answer's headers are stored in the account.
 */
public class Authentication {

	public Authentication() {}

	/**
	 * Log in to account.getAuthServer() on the calling thread.
	 * 
	 * @param account Account with username, API key and auth server; filled on success
	 * @param context Context of calling application
	 * @return true when the server accepted the credentials
	 */
	public boolean authenticate(Account account, Context context) {
		HttpGet get = new HttpGet(account.getAuthServer());
		get.addHeader("X-Auth-User", account.getUsername());
		get.addHeader("X-Auth-Key", account.getApiKey());
		HttpResponse response;
		try {
			response = new CustomHttpClient(context).execute(get);
		} catch (IOException e) {
			return false;
		}
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status > 299)
			return false;
		
		account.setAuthToken(getHeader(response, "X-Auth-Token"));
		account.setStorageUrl(getHeader(response, "X-Storage-Url"));
		account.setCdnManagementUrl(getHeader(response, "X-CDN-Management-Url"));
		account.setServerUrl(getHeader(response, "X-Server-Management-Url"));
		// Without a separate storage token the auth token serves the storage calls.
		String storage_token = getHeader(response, "X-Storage-Token");
		account.setStorageToken(storage_token != null ? storage_token : account.getAuthToken());
		return true;
	}
	
	private String getHeader(HttpResponse response, String name) {
		Header header = response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}
}
