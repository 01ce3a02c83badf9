/*
 * Shows an expandable list of headings, each over the hidden entries filed under it, with a check
 * box per entry. The groups and children lists are parallel: children.get(g) holds the entries
 * shown under groups.get(g). Selection is stored in each HiddenSong, flipped by setChildSelected
 * and read back whenever a child row is bound. getChildren returns the same lists the adapter was
 * given, selection flags included.
 */
package com.zenvara.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardalia.HiddenSong;
import com.gardalia.R;

import java.util.ArrayList;

/**
 * Expandable list of hidden entries: one group per heading, each child a HiddenSong with a
 * check box showing whether it is selected.
 */
public class HiddenSongsAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> groups;
	/**
	 * Must have one inner list per group, because the child methods index it by group position.
	 */
	private ArrayList<ArrayList<HiddenSong>> children;
	
	/**
	 * The lists are kept by reference, not copied, so the caller and the adapter share them.
	 */
	public HiddenSongsAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<HiddenSong>> children) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.children = children;
	}
	
	public ArrayList<ArrayList<HiddenSong>> getChildren() {
		return children;
	}
	
	// Toggles the child, so a second click deselects it
	public void setChildSelected(int groupPosition, int childPosition) {
		HiddenSong song = children.get(groupPosition).get(childPosition);
		song.setSelected(!song.getSelected());
		// Makes the list rebind its visible rows, so the check box redraws from the new flag.
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids count only within a group, so children of different groups repeat them; hasStableIds
		// returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.hidden_songs_child, parent, false);
		}
		
		HiddenSong song = children.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.song_name)).setText(song.getName());
		((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(song.getSelected());
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.hidden_songs_parent, parent, false);
		}
		
		((TextView) convertView.findViewById(R.id.parent)).setText(groups.get(groupPosition));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	// Children must be selectable for onChildClick to be called
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
