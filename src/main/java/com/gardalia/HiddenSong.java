package com.gardalia;

/**
 * A hidden song, artist or album as listed on the hidden songs screen. type: 1 song, 2 artist,
 * 3 album; id is the row id in that table.
 */
public class HiddenSong {

	private String name;
	private int id;
	private int type;
	private boolean selected;

	public HiddenSong(String name, int id, int type, boolean selected) {
		this.name = name;
		this.id = id;
		this.type = type;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
