/*
 * Holds a user's name, API key and region, plus tokens and URLs that are filled in later through
 * setters. The constructor stores the three inputs and clears the token and URL fields. It then
 * calls configure, which picks the auth server URL from the region: a system property if one is
 * set, otherwise a built-in default.
 */
package com.dalvilio.cloud.files.api.client;

/**
 * This is basic information needed for the authentication layer
 */
public class Account {
	private String authToken;
	private String serverUrl;
	private String storageUrl;
	private String storageToken;
	private String cdnManagementUrl;
	private String authServer;
	private String username;
	private String apiKey;
	private String region;
	
	public Account(String _username, String _apiKey, String _region){
		setUsername(_username);
		setApiKey(_apiKey);
		setRegion(_region);
		this.authToken = null;
		this.serverUrl = null;
		this.storageUrl = null;
		this.storageToken = null;
		this.cdnManagementUrl = null;
		// configure must run after setRegion, because it reads the region that setRegion stores.
		this.configure();
	}
	
	/**
	 * Only an exact, case-sensitive "US" or "UK" sets authServer. Any other region leaves it
	 * unchanged, so it stays null after construction.
	 */
	public void configure(){
		if (getRegion().equals("US")){
			setAuthServer(System.getProperty("cloudfiles.auth.us", "https://auth.api.rackspacecloud.com/v1.0"));
		} else if (getRegion().equals("UK")){
			setAuthServer(System.getProperty("cloudfiles.auth.uk", "https://lon.auth.api.rackspacecloud.com/v1.0"));
		}
	}
	
	public String getServerUrl() {
		return serverUrl;
	}
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getStorageUrl() {
		return storageUrl;
	}

	public String getStorageToken() {
		return storageToken;
	}

	public void setStorageUrl(String storageUrl) {
		this.storageUrl = storageUrl;
	}
	public String getCdnManagementUrl() {
		return cdnManagementUrl;
	}
	public void setCdnManagementUrl(String cdnManagementUrl) {
		this.cdnManagementUrl = cdnManagementUrl;
	}
	public String getAuthToken() {
		return authToken;
	}
	public void setAuthToken(String authToken){
		this.authToken = authToken;
	}
	public String getAuthServer() {
		return authServer;
	}
	public void setAuthServer(String authServer) {
		this.authServer = authServer;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	public String getRegion() {
		return region;
	}
	/**
	 * A null region falls back to "US", so configure never calls equals on null through this path.
	 */
	public void setRegion(String region) {
		if (region == null) {
			region = "US";
		}
		this.region = region;
	}

	public void setStorageToken(String storageToken) {
		this.storageToken = storageToken;
	}
}
