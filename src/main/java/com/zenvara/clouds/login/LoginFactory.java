/*
 * Maps a service id to its login activity and starts it. service_id is always passed, and
 * account_name only when one is given.
 */
package com.zenvara.clouds.login;

import android.content.Context;
import android.content.Intent;

public class LoginFactory {	
	public static void startLogin (Context context, String service_id, String account_name){ 
		Intent i = null;
		if (service_id.equals("aws_s3")){
			i = new Intent(context, AmazonS3LoginActivity.class);
		} else if (service_id.equals("cf")){
			i = new Intent(context, CloudFilesLoginActivity.class);
		} else if (service_id.equals("dropbox")){
			i = new Intent(context, DropboxLoginActivity.class);
		} else if (service_id.equals("box")){
			i = new Intent(context, BoxLoginActivity.class);
		} else if (service_id.equals("skydrive")){
			i = new Intent(context, SkydriveLoginActivity.class);
		} else if (service_id.equals("sugarsync")){
			i = new Intent(context, SugarSyncLoginActivity.class);
		} else if (service_id.equals("googledrive")){
			i = new Intent(context, GoogleDriveLoginActivity.class);
		}
		i.putExtra("service_id", service_id);
		// Leaving account_name out makes the login screen treat the request as a new account.
		if (account_name != null){
			i.putExtra("account_name", account_name);
		}
		context.startActivity(i);
	}
}
