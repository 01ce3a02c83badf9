/*
 * Holds the four integers of a last-played entry that SongBank.getLastPlayed fills; each field
 * stays 0 until set, and no setter validates its value.
 */
package com.gardalia;

public class SongBankItem
{
	private int list_type;
	private int position;
	private int song_id;
	private int playlist_id;

	public void setListType(int list_type)
	{
		this.list_type = list_type;
	}
	
	public int getListType()
	{		
		return list_type;
	}
	
	public void setPosition(int position)
	{
		this.position = position;
	}
	
	public int getPosition()
	{
		return position;
	}
		
	public void setSongId(int song_id)
	{
		this.song_id = song_id;
	}
	
	public int getSongId()
	{
		return song_id;
	}
	
	public void setPlaylistId(int playlist_id)
	{
		this.playlist_id = playlist_id;
	}
	
	public int getPlaylistId()
	{
		return playlist_id; 
	}
}
