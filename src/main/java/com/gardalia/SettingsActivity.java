/*
 * Builds the settings screen from an XML preference resource and binds its entries to the app's
 * own database-backed store rather than the preference framework's storage. onCreate creates three
 * database wrappers over the application's shared helper, inflates the resource, then runs a
 * series of add* methods. Most of these look up a preference by key, seed its shown value from
 * SharedPrefsDb, and attach a listener that writes changes back. The rest launch other activities,
 * clear caches or start rescans, and addAccounts generates one screen per stored account.
 * Analytics tracking follows the activity's visible lifetime.
 */
package com.gardalia;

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
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class SettingsActivity extends PreferenceActivity
{	
	/**
	 * Key-value store in the app database; every checkbox and list setting here is seeded from it
	 * and written back to it.
	 */
	private SharedPrefsDb sharedPrefs;
	/**
	 * Source of the per-account rows and enabled flags used by addAccounts.
	 */
	private AccountsDb accountsDb;
	/**
	 * Used only to purge stored album art when the album art or full cache is cleared.
	 */
	private MusicDb musicDb;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);


	    // The wrappers must exist before the add* calls below, which read sharedPrefs
	    // synchronously to seed each widget; the cast assumes the application class is ZenvaRa.
	    sharedPrefs = new SharedPrefsDb(((ZenvaRa) getApplication()).getDbHelper());
		accountsDb = new AccountsDb(((ZenvaRa) getApplication()).getDbHelper());
		musicDb = new MusicDb(((ZenvaRa) getApplication()).getDbHelper());
		
	    // Inflating first is required: findPreference returns null for a key not yet added, and
	    // the add* methods dereference its result directly.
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
	    // Runs last so the generated per-account screens are appended after the entries from the
	    // XML resource.
	    addAccounts();
    }
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    // Pairs with activityStop in onStop so analytics counts the screen only while it is
	    // visible.
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	private void addRateUs()
	{
		Preference rateUs = getPreferenceManager().findPreference("rateUs");
		
		rateUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Opens the store listing for this app's own package name through the market:
				// scheme; NO_HISTORY keeps that listing out of the back stack once the user leaves
				// it.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						   Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(i);
				
				return true;
			}
		});
	}
	
	private void addEmailUs()
	{
		Preference emailUs = getPreferenceManager().findPreference("emailUs");
		
		emailUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				PackageManager pm = getPackageManager();
			    // Lists every activity that accepts plain-text ACTION_SEND; the loop below keeps
			    // the last match of the preferred mail client, not the first.
			    List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
			    ResolveInfo best = null;
			    // Prefer the Gmail app if it is installed
			    for(final ResolveInfo info : matches)
			        if (info.activityInfo.packageName.endsWith(".gm") ||
			            info.activityInfo.name.toLowerCase().contains("gmail"))
			        {
			            best = info;
			        }
			    // Only when a preferred client was found is the intent made explicit and a
			    // recipient filled in; otherwise the implicit intent goes to the system to
			    // resolve, with no address set.
			    if (best != null)
			    {
			        intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
			        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
			    }
			    
				startActivity(intent);
				return true;
			}
		});
	}
	
	private void addWifi()
	{
        CheckBoxPreference wifi = (CheckBoxPreference) getPreferenceManager().findPreference("wifiOnly");
        
        // Seeds the checkbox from SharedPrefsDb with default false, so the shown state comes from
        // the app database.
        wifi.setChecked(sharedPrefs.getBoolean("wifiOnly", false));
        wifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{        		
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// newValue is the checkbox's Boolean, so toString gives "true" or "false"; that
				// string is stored, and returning true lets the widget take the new state. The
				// other checkbox settings below follow this pattern with their own key and
				// default.
				sharedPrefs.put("wifiOnly", (newValue.toString().equals("true")) ? "true" : "false");
				return true;
			}
		});
	}
		
	private void addAlbumArt()
	{
        CheckBoxPreference album = (CheckBoxPreference) getPreferenceManager().findPreference("albumArtDL");

        // Defaults to true, the same default addAlbumArtUpdate uses when it reads this key.
        album.setChecked(sharedPrefs.getBoolean("albumArtDL", true));
        album.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{        		
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				sharedPrefs.put("albumArtDL", (newValue.toString().equals("true")) ? "true" : "false");
				return true;
			}
		});
	}
	
	private void addArtistArt()
	{
        CheckBoxPreference artist = (CheckBoxPreference) getPreferenceManager().findPreference("artistArtDL");
   
        artist.setChecked(sharedPrefs.getBoolean("artistArtDL", true));
        artist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("artistArtDL", (newValue.toString().equals("true")) ? "true" : "false");        		
        		return true;
        	}
        });
	}
	
	private void addClearCache()
	{
		ListPreference clear_cache = (ListPreference) getPreferenceManager().findPreference("clearCache");
		
		// The choice is a one-shot action, not a stored setting, so the list is reset to "all"
		// each time the screen opens.
		clear_cache.setValue("all");
		clear_cache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Stays empty for a value matching no branch; then nothing is cleared but the
				// toast still appears.
				String delete = "";

				if(newValue.toString().equals("all"))
				{
					delete = getString(R.string.settings_cache);
					// Clears the full-size album art folder and its .small subfolder plus the art
					// stored through musicDb, then the artist and song caches.
					FileUtil.clearFolderContentsAsync(AlbumArt.CACHE_PATH);
					FileUtil.clearFolderContentsAsync(AlbumArt.CACHE_PATH + "/.small");
					musicDb.purgeAlbumArt();
					FileUtil.clearFolderContentsAsync(ArtistImageTask.ARTIST_ART_PATH);
					FileUtil.clearFolderContentsAsync(CacheManager.CACHE_PATH);
				}
				else if(newValue.toString().equals("album_art"))
				{
					delete = getString(R.string.settings_album_art);
					FileUtil.clearFolderContentsAsync(AlbumArt.CACHE_PATH);
					FileUtil.clearFolderContentsAsync(AlbumArt.CACHE_PATH + "/.small");
					musicDb.purgeAlbumArt();
				}
				else if(newValue.toString().equals("artist_art"))
				{
					delete = getString(R.string.settings_artist_art);
					FileUtil.clearFolderContentsAsync(ArtistImageTask.ARTIST_ART_PATH);							
				}
				else if(newValue.toString().equals("songs"))
				{
					delete = getString(R.string.settings_songs);
					
					// The song cache is cleared synchronously inside one background thread so the
					// local media rescan starts only after the files are gone; the other branches
					// use the async clears instead.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							FileUtil.clearFolderContents(CacheManager.CACHE_PATH);
							LocalMedia lm = new LocalMedia(SettingsActivity.this);
							lm.startUpdate();
						}						
					}).start();
				}
				
				// Built from three string resources with the chosen cache label between them, e.g.
				// the delete prefix, then the album art label, then the started suffix.
				Toast.makeText(getApplicationContext(), getString(R.string.settings_delete) + " " + delete + " " + getString(R.string.settings_started), Toast.LENGTH_LONG).show();
				
				return true;
			}
		});
	}
	
	private void addMaxCache()
	{
        ListPreference max_cache = (ListPreference) getPreferenceManager().findPreference("maxCache");

        // Stored as a string with default "20"; the listener saves the selected entry value
        // unchanged.
        max_cache.setValue(sharedPrefs.getString("maxCache", "20"));
        max_cache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("maxCache", newValue.toString());        		
        		return true;
        	}
        });
	}
	
	private void addAccounts()
	{
        // startManagingCursor ties the cursor to the activity lifecycle, which is why it is not
        // closed here.
        Cursor accounts = accountsDb.getAllAccounts();
        startManagingCursor(accounts);
        accounts.moveToFirst();        

        PreferenceManager prefMan = getPreferenceScreen().getPreferenceManager();

        // With no rows, moveToFirst leaves the cursor after the last row, so no account screens
        // are added.
        while(!accounts.isAfterLast())
        {
        	String account_name = accounts.getString(accounts.getColumnIndexOrThrow("account_name"));
            // One nested screen per row, keyed and titled by the account name, holding a single
            // enabled checkbox.
            PreferenceScreen accountScreen = prefMan.createPreferenceScreen(this);
            accountScreen.setKey(account_name);
            accountScreen.setTitle(account_name);

	        CheckBoxPreference enabled = new CheckBoxPreference(this);
	        enabled.setTitle(getString(R.string.settings_enabled));
	        enabled.setKey(account_name + "_enabled");
	        // The enabled column reads as checked only when it is 1; any other value shows
	        // unchecked.
	        enabled.setChecked((accounts.getInt(accounts.getColumnIndexOrThrow("enabled")) == 1) ? true : false);
			enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The account is recovered from the preference key: account "home" gives key
					// "home_enabled", and removing "_enabled" yields "home" for setAccountEnabled.
					accountsDb.setAccountEnabled(preference.getKey().replace("_enabled", ""), (newValue.toString().equals("true")) ? true : false);					
					return true;
				}
			});
			
			accountScreen.addPreference(enabled);			
			getPreferenceScreen().addPreference(accountScreen);
	        accounts.moveToNext();
		}
	}
	
	private void addHideDuplicates()
	{
        CheckBoxPreference dups = (CheckBoxPreference) getPreferenceManager().findPreference("hideDups");   
        dups.setChecked(sharedPrefs.getBoolean("hideDups", true));
        dups.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("hideDups", (newValue.toString().equals("true")) ? "true" : "false");        		
        		return true;
        	}
        });
	}

	private void addShowRandomArtist()
	{
        CheckBoxPreference showRandomArtist = (CheckBoxPreference) getPreferenceManager().findPreference("showRandomArtist");   
        showRandomArtist.setChecked(sharedPrefs.getBoolean("showRandomArtist", true));
        showRandomArtist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("showRandomArtist", (newValue.toString().equals("true")) ? "true" : "false");        		
        		return true;
        	}
        });
	}
	
	public void addArtistQuality()
	{
        ListPreference artist_quality = (ListPreference) getPreferenceManager().findPreference("artistQuality");

        // Default "extralarge" when nothing is stored.
        artist_quality.setValue(sharedPrefs.getString("artistQuality", "extralarge"));
        artist_quality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("artistQuality", newValue.toString());        		
        		return true;
        	}
        });
	}
	
	private void addDisableLockScreen()
	{
        CheckBoxPreference lockScreen = (CheckBoxPreference) getPreferenceManager().findPreference("lockScreen");        
        lockScreen.setChecked(sharedPrefs.getBoolean("lockScreen", false));        
        lockScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("lockScreen", (newValue.toString().equals("true")) ? "true" : "false");        		
        		return true;
        	}
        });		
	}
	
	private void addAlbumArtUpdate()
	{
		Preference albumArtUpdate = getPreferenceManager().findPreference("albumArtUpdate");
		
		albumArtUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{	
				// Reads albumArtDL with the same default true as addAlbumArt; when downloads are
				// off only a toast is shown and no scan starts.
				if(!sharedPrefs.getBoolean("albumArtDL", true))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.settings_art_disabled), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Starts the album art scan from this activity; the toast only reports that it
					// began.
					AlbumArt albumArt = new AlbumArt(null, SettingsActivity.this, true, null, null);
					albumArt.start();
					Toast.makeText(getApplicationContext(), getString(R.string.settings_art_scan), Toast.LENGTH_LONG).show();
				}
				
				return true;
			}
		});
	}
	
	private void addLocalMediaUpdate()
	{
		Preference localMediaUpdate = getPreferenceManager().findPreference("localMediaUpdate");
		
		localMediaUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{					
				LocalMedia lm = new LocalMedia(SettingsActivity.this);
				lm.startUpdate();
				Toast.makeText(getApplicationContext(), getString(R.string.settings_media_scan), Toast.LENGTH_LONG).show();
				
				return true;
			}
		});
	}
	
	private void addViewHiddenSongs()
	{
		Preference hiddenSongs = getPreferenceManager().findPreference("hiddenSongs");
		
		hiddenSongs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent i = new Intent(SettingsActivity.this, HiddenSongsActivity.class);
				startActivity(i);
				
				return true;
			}
		});
	}
	
	private void addScrobbling()
	{
		CheckBoxPreference scrobbling = (CheckBoxPreference) getPreferenceManager().findPreference("scrobbling");        
        scrobbling.setChecked(sharedPrefs.getBoolean("scrobbling", false));        
        scrobbling.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("scrobbling", (newValue.toString().equals("true")) ? "true" : "false");
               		
        		return true;
        	}
        });
	}
	
	private void addHeadsetControls()
	{
		CheckBoxPreference headsetControls = (CheckBoxPreference) getPreferenceManager().findPreference("headsetControls");        
		headsetControls.setChecked(sharedPrefs.getBoolean("headsetControls", true));        
        headsetControls.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("headsetControls", (newValue.toString().equals("true")) ? "true" : "false");       		
        		return true;
        	}
        });
	}
	
	private void addFontSize()
	{
        ListPreference font_size = (ListPreference) getPreferenceManager().findPreference("fontSize");

        // Reads and writes the store key "font_size", not the preference key "fontSize"; default
        // "Small".
        font_size.setValue(sharedPrefs.getString("font_size", "Small"));
        font_size.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		sharedPrefs.put("font_size", newValue.toString());        		
        		return true;
        	}
        });
	}
}
