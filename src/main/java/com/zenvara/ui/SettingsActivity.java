/*
 * Builds the settings screen from the preferences_settings resource, then wires each entry to app
 * storage or to an action. Checkbox and list entries start from values in SharedPrefsDb and write
 * every change back there as a string. Plain entries run actions: opening the store page or an
 * email composer, clearing caches, rescanning media or album art, and showing hidden songs.
 * Account rows come from AccountsDb and are added at runtime as nested screens, and their enabled
 * flag is saved straight to that table. All three database wrappers share the application's
 * database helper.
 */
package com.zenvara.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.zenvara.clouds.LocalMedia;
import com.zenvara.database.AccountsDb;
import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.util.FileUtil;
import com.gardalia.AlbumArt;
import com.gardalia.ArtistImageTask;
import com.gardalia.CacheManager;
import com.gardalia.ZenvaRa;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * These wrappers are created in onCreate before any add method runs, since every add method
	 * and listener reads or writes through them.
	 */
	private AccountsDb accountsDb;
	private MusicDb musicDb;
	private SharedPrefsDb sharedPrefs;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) getApplication()).getDbHelper());
		accountsDb = new AccountsDb(((ZenvaRa)getApplication()).getDbHelper());
		musicDb = new MusicDb(((ZenvaRa)getApplication()).getDbHelper());
		// The resource must be loaded before the add methods, because each one looks up its entry
		// by key in this hierarchy. If a key is missing from the resource, findPreference returns
		// null and the next call on it throws.
		addPreferencesFromResource(R.layout.preferences_settings);
		addRateUs();
		addEmailUs();
		addWifi();
		addAlbumArt();
		addArtistArt();
		addClearCache();
		addMaxCache();
		addHideDuplicates();
		addShowRandomArtist();
		addArtistQuality();
		addDisableLockScreen();
		addAlbumArtUpdate();
		addLocalMediaUpdate();
		addViewHiddenSongs();
		addScrobbling();
		addHeadsetControls();
		addFontSize();
		// This runs last, so the account screens are appended after every entry that came from the
		// resource.
		addAccounts();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Paired with activityStop in onStop, so the analytics library records the span while this
		// screen is visible.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	//Launches the android market.
	private void addRateUs(){
		Preference rateUs = getPreferenceManager().findPreference("rateUs");
		
		rateUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getApplicationContext().getPackageName()));
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(i);				
				return true;
			}
		});
	}
	
	//Launches an email client to send feedback
	private void addEmailUs(){
		Preference emailUs = getPreferenceManager().findPreference("emailUs");
		
		emailUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference){
				 Intent intent = new Intent(Intent.ACTION_SEND);
				 intent.setType("text/plain");
				 PackageManager pm = getPackageManager();
				 // Lists every activity that can send plain text. The loop keeps the last match
				 // whose package ends in ".gm" or whose class name contains "gmail", so when
				 // several match, the later one wins.
				 List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
			     ResolveInfo best = null;
			     for (ResolveInfo info : matches) {
			    	 if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")){
			    		 best = info;
			    	 }
			     }
			     // With a match, the intent is aimed at that activity and the recipient is filled
			     // in. With no match it stays an open ACTION_SEND, so the system lets the user
			     // pick an app and no recipient is set.
			     if (best != null){
			    	 intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
			    	 intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@music.example"});
			     }
			     startActivity(intent);
			return true;
			}
		});
	}
	
	private void addWifi(){
		CheckBoxPreference wifi = (CheckBoxPreference) getPreferenceManager().findPreference("wifiOnly");
		// Every checkbox entry follows this pattern. The box starts from SharedPrefsDb with a
		// default per key (here false), and the listener stores "true" or "false". The new value
		// is a Boolean, so toString yields one of those two words, and returning true lets the box
		// keep its new state.
		wifi.setChecked(sharedPrefs.getBoolean("wifiOnly", false));
		wifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("wifiOnly", newValue.toString().equals("true") ? "true" : "false");
				return true;
			}
		});
	}

	private void addAlbumArt(){
		CheckBoxPreference album_art = (CheckBoxPreference) getPreferenceManager().findPreference("albumArtDL");
		// The default is true, so art downloads are on until unchecked. addAlbumArtUpdate reads
		// this same key with the same default.
		album_art.setChecked(sharedPrefs.getBoolean("albumArtDL", true));
		album_art.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("albumArtDL", newValue.toString().equals("true") ? "true" : "false");
				return true;
			}
		});
	}
	
	private void addArtistArt(){
		CheckBoxPreference artist_art = (CheckBoxPreference) getPreferenceManager().findPreference("artistArtDL");
		artist_art.setChecked(sharedPrefs.getBoolean("artistArtDL", true));
		artist_art.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("artistArtDL", newValue.toString().equals("true") ? "true" : "false");
				return true;
			}
		});
	}
	
	private void addClearCache(){
		ListPreference clear_cache = (ListPreference) getPreferenceManager().findPreference("clearCache");
		// The value is reset to "all" on every open, so it names the last choice rather than a
		// stored setting. The clearing happens only in the listener, when the user picks an entry.
		clear_cache.setValue("all");
		clear_cache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				// delete holds the label used in the toast. A value that matches none of the four
				// branches clears nothing, but the toast is still shown.
				String delete = "";
				 if (newValue.toString().equals("all")) {
					delete = getString(R.string.settings_cache);
					// Each folder is cleared in the background and the call returns at once. "all"
					// performs the album art steps, the artist art step and the song cache step
					// together.
					FileUtil.clearFolderContentsAsync(AlbumArt.CACHE_PATH);
					FileUtil.clearFolderContentsAsync(AlbumArt.CACHE_PATH + "/.small");
					musicDb.purgeAlbumArt();
					FileUtil.clearFolderContentsAsync(ArtistImageTask.ARTIST_ART_PATH);
					FileUtil.clearFolderContentsAsync(CacheManager.CACHE_PATH);
				 }
				 else if (newValue.toString().equals("album_art")) {
					 delete = getString(R.string.settings_album_art);
					 FileUtil.clearFolderContentsAsync(AlbumArt.CACHE_PATH);
					 // Thumbnails sit in a ".small" subfolder that is cleared separately.
					 FileUtil.clearFolderContentsAsync(AlbumArt.CACHE_PATH + "/.small");
					 musicDb.purgeAlbumArt();
				 } 
				 else if (newValue.toString().equals("artist_art")) {
					 delete = getString(R.string.settings_artist_art);
					 FileUtil.clearFolderContentsAsync(ArtistImageTask.ARTIST_ART_PATH);
				 } 
				 else if (newValue.toString().equals("songs")) {
					 delete = getString(R.string.settings_songs);
					 // The song cache is cleared synchronously on its own thread. This keeps the
					 // UI thread free and lets the local media update start only after the folder
					 // has been emptied.
					 Thread clear_cache = new Thread(new Runnable(){
							public void run(){
								FileUtil.clearFolderContents(CacheManager.CACHE_PATH);
								LocalMedia lm = new LocalMedia(SettingsActivity.this);
								lm.startUpdate();
							}
						});
						clear_cache.start();
				 }
				 Toast.makeText(getApplicationContext(),  
						 getString(R.string.settings_delete)+" "+delete+" "+getString(R.string.settings_started) ,Toast.LENGTH_LONG).show();
				return true;
			}
		});
	}
	
	private void addMaxCache(){
		ListPreference max_cache = (ListPreference) getPreferenceManager().findPreference("maxCache");
		// The value is stored and restored as a plain string, with "20" used when nothing was
		// saved.
		max_cache.setValue(sharedPrefs.getString("maxCache", "20"));
		max_cache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("maxCache", newValue.toString());
				return true;
			}
		});
	}
	
	private void addAccounts(){
		// Each row of the accounts table becomes a nested screen. startManagingCursor ties the
		// cursor to this activity's lifecycle. On an empty table moveToFirst fails and isAfterLast
		// is true, so no screens are added.
		Cursor accounts = accountsDb.getAllAccounts();
		startManagingCursor(accounts);
		accounts.moveToFirst(); 
		
		PreferenceManager prefMan = getPreferenceScreen().getPreferenceManager();
		
		while(!accounts.isAfterLast()){
			String account_name = accounts.getString(accounts.getColumnIndexOrThrow("account_name"));
			PreferenceScreen accountScreen = prefMan.createPreferenceScreen(this);
			// The account name serves as both the key and the title of its screen.
			accountScreen.setKey(account_name);
			accountScreen.setTitle(account_name);
			
			CheckBoxPreference enabled = new CheckBoxPreference(this);
			enabled.setTitle(this.getString(R.string.settings_enabled));
			// The checkbox key is the account name plus "_enabled", and the listener strips that
			// suffix to find the row. For example, "Home" becomes "Home_enabled" and then "Home"
			// again.
			enabled.setKey(account_name+"_enabled");
			// The enabled column holds an int, and only the value 1 checks the box.
			enabled.setChecked(accounts.getInt(accounts.getColumnIndexOrThrow("enabled"))==1);
			enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
					// The flag is written to AccountsDb, not SharedPrefsDb, so it stays with the
					// account row.
					accountsDb.setAccountEnabled(preference.getKey().replace("_enabled", ""), newValue.toString().equals("true"));
					return true;
				}
			});
			
			accountScreen.addPreference(enabled);
			getPreferenceScreen().addPreference(accountScreen);
			// Advancing the cursor here is what ends the loop once the last row has been passed.
			accounts.moveToNext();
		}
	}
	
	private void addHideDuplicates(){
		CheckBoxPreference dups = (CheckBoxPreference) getPreferenceManager().findPreference("hideDups");
		// The default is true, so duplicates stay hidden until the box is unchecked.
		dups.setChecked(sharedPrefs.getBoolean("hideDups", true));
		dups.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("hideDups", newValue.toString().equals("true") ? "true" : "false");
				return true;
			}
		});
	}
	
	private void addShowRandomArtist(){
		CheckBoxPreference showRandomArtist = (CheckBoxPreference) getPreferenceManager().findPreference("showRandomArtist");
		showRandomArtist.setChecked(sharedPrefs.getBoolean("showRandomArtist", true));
		showRandomArtist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("showRandomArtist", newValue.toString().equals("true") ? "true" : "false");
				return true;
			}
		});
	}
	
	public void addArtistQuality(){
		ListPreference artist_quality = (ListPreference) getPreferenceManager().findPreference("artistQuality");
		// The value is stored as chosen, and "extralarge" is used when nothing was saved.
		artist_quality.setValue(sharedPrefs.getString("artistQuality", "extralarge"));
		artist_quality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("artistQuality", newValue.toString());
				return true;
			}
		});
	}
	
	private void addDisableLockScreen(){
		CheckBoxPreference lockScreen = (CheckBoxPreference) getPreferenceManager().findPreference("lockScreen");
		// The default is false, so this box starts unchecked until the user sets it.
		lockScreen.setChecked(sharedPrefs.getBoolean("lockScreen", false));
		lockScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("lockScreen", newValue.toString().equals("true") ? "true" : "false");
				return true;
			}
		});
	}
	
	private void addAlbumArtUpdate(){
		Preference albumArtUpdate = getPreferenceManager().findPreference("albumArtUpdate");
		
		albumArtUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference){
				// This reads the same albumArtDL key and default as addAlbumArt. While downloads
				// are off, the scan is refused and a toast explains why.
				if (!sharedPrefs.getBoolean("albumArtDL", true)){
					Toast.makeText(getApplicationContext(), getString(R.string.settings_art_disabled), Toast.LENGTH_LONG).show();
				} else {
					// Each click creates and starts a new AlbumArt. The toast only reports that
					// the scan has begun.
					AlbumArt albumArt = new AlbumArt(null,SettingsActivity.this,true,null,null);
					albumArt.start();
					Toast.makeText(getApplicationContext(), getString(R.string.settings_art_scan), Toast.LENGTH_LONG).show();
				}		
				return true;
			}
		});
	}

	private void addLocalMediaUpdate() {
		Preference localMediaUpdate = getPreferenceManager().findPreference("localMediaUpdate");
		
		localMediaUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference){
					// Each click starts a new LocalMedia update, and the toast appears without
					// waiting for it to finish.
					LocalMedia lm = new LocalMedia(SettingsActivity.this);
					lm.startUpdate();
					Toast.makeText(getApplicationContext(), getString(R.string.settings_media_scan), Toast.LENGTH_LONG).show();			
				return true;
			}
		});
		
	}
	
	private void addViewHiddenSongs(){
		Preference hiddenSongs = getPreferenceManager().findPreference("hiddenSongs");
		
		hiddenSongs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference){
					// Opens HiddenSongsActivity. Returning true marks the click as handled.
					Intent i = new Intent(SettingsActivity.this,HiddenSongsActivity.class);
					startActivity(i);		
				return true;
			}
		});
	}
	
	private void addScrobbling(){
		CheckBoxPreference scrobbling = (CheckBoxPreference) getPreferenceManager().findPreference("scrobbling");
		// Scrobbling defaults to off.
		scrobbling.setChecked(sharedPrefs.getBoolean("scrobbling", false));
		scrobbling.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("scrobbling", newValue.toString().equals("true") ? "true" : "false");
				return true;
			}
		});
	}
	
	private void addHeadsetControls(){
		CheckBoxPreference headsetControls = (CheckBoxPreference) getPreferenceManager().findPreference("headsetControls");
		// Headset controls default to on.
		headsetControls.setChecked(sharedPrefs.getBoolean("headsetControls", true));
		headsetControls.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("headsetControls", newValue.toString().equals("true") ? "true" : "false");
				return true;
			}
		});
	}
	
	private void addFontSize(){
		ListPreference font_size = (ListPreference) getPreferenceManager().findPreference("fontSize");
		// The list entry's key is "fontSize", but its value is read and written under "font_size"
		// in SharedPrefsDb, with "Small" as the default.
		font_size.setValue(sharedPrefs.getString("font_size", "Small"));
		font_size.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, java.lang.Object newValue){
				sharedPrefs.put("font_size", newValue.toString());
				return true;
			}
		});
	}
}
