package com.zenvara.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardalia.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists a cloud account's folders (id -> name, in the map's order). Each row has a check box
 * that reports to the CheckboxListener when it is checked; a tap on the rest of the row goes to
 * the list's item click.
 */
public class FolderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> keys;
	private ArrayList<String> names;
	private CheckboxListener listener;
	
	public interface CheckboxListener {
		void checkboxSelected(CheckBox checkbox, int position);
	}
	
	// A null map (a failed listing) shows as an empty list
	public FolderAdapter(Context context, LinkedHashMap<String, String> folders) {
		this.inflater = LayoutInflater.from(context);
		this.keys = new ArrayList<String>();
		this.names = new ArrayList<String>();
		if(folders != null) {
			keys.addAll(folders.keySet());
			names.addAll(folders.values());
		}
	}
	
	public void setListener(CheckboxListener listener) {
		this.listener = listener;
	}
	
	// The folder id of the row
	public String getItemKey(int position) {
		return keys.get(position);
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	// The folder name of the row
	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.folder_item, parent, false);
		}
		
		((TextView) convertView.findViewById(R.id.folder_name)).setText(names.get(position));
		
		final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
		// Keeps the row focusable so a tap on it still reaches onListItemClick
		checkbox.setFocusable(false);
		// A recycled row must not show the check of the folder it showed before
		if(!Integer.valueOf(position).equals(checkbox.getTag())) {
			checkbox.setChecked(false);
			checkbox.setTag(position);
		}
		checkbox.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(checkbox.isChecked()) {
					listener.checkboxSelected(checkbox, position);
				}
			}
		});
		
		return convertView;
	}
}
