package com.zenvara.clouds;

import android.content.Context;

import com.gardalia.CloudMusicPlayer;

public class CloudFactory {

	/**
	 * Return the correct CloudMusicPlayer object based on the supplied service_id.
	 * 
	 * @param service_id Unique string associated with a supported cloud service
	 * @param context Context of calling application
	 * @return Subclass of CloudMusicPlayer, or null for an unknown service_id
	 */
	public static CloudMusicPlayer getService(String service_id, Context context) {
		// Ids are compared exactly as written, and an unknown id returns null. A null service_id
		// throws NullPointerException.
		return service_id.equals(AmazonS3.SERVICE_ID) ? new AmazonS3(context) : 
	    	service_id.equals(CloudFiles.SERVICE_ID) ? new CloudFiles(context) :
	    		service_id.equals("dropbox") ? new Dropbox(context) :
	    			service_id.equals(Box.SERVICE_ID) ? new Box(context) :
	    				service_id.equals("sugarsync") ? new SugarSync(context) :
	    					service_id.equals("skydrive") ? new Skydrive(context) :
	    						service_id.equals("googledrive") ? new GoogleDrive(context) : 
	    							service_id.equals("local") ? new LocalMedia(context) : 
	    								null;
	}
}
