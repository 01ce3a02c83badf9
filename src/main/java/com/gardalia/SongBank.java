/*
 * Saves and restores the last played position as one comma-joined string in SharedPrefsDb, turning
 * it back into a SongBankItem.
 */
package com.gardalia;

import android.content.Context;

import com.zenvara.database.SharedPrefsDb;

public class SongBank
{
	private SharedPrefsDb sharedPrefs;
	
	public SongBank(Context context)
	{
		// The application object must be a ZenvaRa, or this cast throws.
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
	}

	public void saveLastPlayed(int list_type, int position, int song_id, int playlist_id)
	{
		// Order is list type, position, song id, playlist id; e.g. 1, 4, 57, 0 gives "1,4,57,0".
		String last_played = list_type + "," +
						     position + "," +
						     song_id + "," +
						     playlist_id;
		
	    sharedPrefs.put("last_played", last_played);
	}
	
	public SongBankItem getLastPlayed()
	{
		SongBankItem item;
		String collection = sharedPrefs.getString("last_played", "");
		
		// Nothing saved yet yields null, so callers must check.
		if(collection.equals(""))
		{
			item = null;
		}
		else
		{
			String[] last_played = collection.split(",");
			
			item = new SongBankItem();
			// Fields are parsed by index in the order saveLastPlayed wrote them.
			item.setListType(Integer.parseInt(last_played[0]));
			item.setPosition(Integer.parseInt(last_played[1]));
			item.setSongId(Integer.parseInt(last_played[2]));
			item.setPlaylistId(Integer.parseInt(last_played[3]));
		}
		
		return item;
	}	
}
