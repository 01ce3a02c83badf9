package com.zenvara.util;

import android.content.Context;

import com.zenvara.database.SharedPrefsDb;
import com.gardalia.ZenvaRa;

/**
 * Decides whether to ask the user to rate the app. Counters live in SharedPrefsDb.
 */
public class AppRater {
	
	// Amount of launches until we prompt user to rate app
	private final static int LAUNCHES_UNTIL_PROMPT = 5;
	
	// Amount of days after first launch should pass to prompt user to rate app
	private final static int DAYS_UNTIL_PROMPT = 2;
	
	/* Checks if the rate app dialog should be shown.
	 * Returns true if so, false otherwise
	 */
	public static boolean showRater(Context context) {
		SharedPrefsDb sharedPrefs = new SharedPrefsDb(((ZenvaRa) context.getApplicationContext())
				.getDbHelper());
		
		// Should we ever display the rater?
		boolean show_rater = !sharedPrefs.getBoolean("prevent_rate_app_prompt", false);
		if (show_rater) {
			// First, increase launch count
			long launch_count = sharedPrefs.getLong("stats_launch_count", 0) + 1;
			sharedPrefs.put("stats_launch_count", Long.toString(launch_count));
			
			// Get first time this function was called
			Long date_firstLaunch = sharedPrefs.getLong("stats_first_launch", 0);
			// Zero means the first launch has not been recorded yet, so the current time is
			// stored.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				sharedPrefs.put("stats_first_launch", Long.toString(date_firstLaunch));
			}
			
			// Check if our values warrants showing the prompt
			if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
				// Both rules must hold: at least 5 launches, and 2 days (2*24*60*60*1000 =
				// 172,800,000 ms) since the first launch. For example, a fifth launch on day one
				// returns false, and a sixth launch on day three returns true.
				if (System.currentTimeMillis() >= date_firstLaunch + 
						(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
