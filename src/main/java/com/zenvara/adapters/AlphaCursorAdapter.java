package com.zenvara.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardalia.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** 
 * Cursor adapter that adds alphabetical section headers to the list.
 * Section headers are calculated on instantiation, so given a cursor, all we have to 
 * do is find the item needed for the getItem methods, and return the view with inflated text.
 */
public class AlphaCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private AlphabetIndexer mIndexer;
	private Context context;
	private Map<Integer, Integer> sectionToPosition;
	private Map<Integer, Integer> sectionToOffset;
	private int[] usedSectionNumbers;
	
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_COUNT = 2;
	
	/**
	 * Constructor
	 * 
	 * @param context Instantiating Context.
	 * @param layout Layout to be used for each item in the list.
	 * @param c Cursor containing entries with the target key given in keyIndexName.
	 * @param from Array of database columns matching entries in layout.
	 * @param to Array of layout views matching entries in from.
	 * @param keyIndexName KeyIndexColumn name
	 */
	@SuppressLint("UseSparseArrays")
	public AlphaCursorAdapter(Context context, int layout, Cursor c, String from[], int to[],
	    String keyIndexName) {
		
		super(context, layout, c, from, to, 0);
		mIndexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow(keyIndexName), 
		    "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();
		this.context = context;
		
		int sectionNumber;
		int offset;
		
		// Map each used section to the cursor position of its first item
		for(int i = super.getCount() - 1; i >= 0; i--) {
			sectionNumber = mIndexer.getSectionForPosition(i);
			sectionToPosition.put(sectionNumber, i);
		}
		
		// Offset of a section is the number of headers placed before it
		usedSectionNumbers = new int[sectionToPosition.keySet().size()];
		offset = 0;
		// TreeMap iterates in ascending order, so offset counts the headers that come before each
		// section. Used sections 1, 3, 5 get offsets 0, 1, 2.
		for(int i : sectionToPosition.keySet()) {
			sectionToOffset.put(i, offset);
			usedSectionNumbers[offset] = i;
			offset++;
		}
		// Shift the section start positions to list positions including headers
		for(int i : sectionToPosition.keySet()) {
			// Gives the header's list position. Example: A covers cursor rows 0–3 and C rows 4–6.
			// A's header sits at 0 with items at 1–4; C's header sits at 4 + 1 = 5 with items at
			// 6–8.
			sectionToPosition.put(i, sectionToPosition.get(i) + sectionToOffset.get(i));
		}
	}

	/**
	 * Adds one row per used section header. An empty cursor shows no headers.
	 */
	public int getCount() {
		if(super.getCount() != 0)
			return super.getCount() + usedSectionNumbers.length;
		else
			return 0;
	}

	public Object getItem(int position) {
		// Header rows have no cursor row behind them, so they return null.
		if(getItemViewType(position) == TYPE_NORMAL)
			return super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1);
		else
			return null;
	}

	public long getItemId(int position) {
		// Mapped to the cursor row as in getItem; header rows have no id.
		if(getItemViewType(position) == TYPE_NORMAL)
			return super.getItemId(position - sectionToOffset.get(getSectionForPosition(position)) - 1);
		else
			return -1;
	}

	/**
	 * For a section with no items, this returns the header of the next used section, or getCount()
	 * if none follows.
	 */
	public int getPositionForSection(int section) {
		int position;
		
		if(!sectionToOffset.containsKey(section)) {
			int i = 0;
			int max = usedSectionNumbers.length;
			
			while(i < max && section > usedSectionNumbers[i])
				i++;
			
			if(i == max)
				position = getCount();
			else {
				position = mIndexer.getPositionForSection(usedSectionNumbers[i])
						+ sectionToOffset.get(usedSectionNumbers[i]);
			}
		}
		else {
			position = mIndexer.getPositionForSection(section) + sectionToOffset.get(section);
		}
		
		return position;
	}

	/**
	 * Returns the last used section whose header position is at or before position.
	 */
	public int getSectionForPosition(int position) {
		int i = 0;
		int max = usedSectionNumbers.length;
		
		while(i < max && position >= sectionToPosition.get(usedSectionNumbers[i]))
			i++;
		
		return usedSectionNumbers[i - 1];
	}

	public Object[] getSections() {
		return mIndexer.getSections();
	}
	
	public int getItemViewType(int position) {
		// A row is a header exactly when it sits on its own section's header position.
		if(position == getPositionForSection(getSectionForPosition(position))) {
			return TYPE_HEADER;
		}
		else {
			return TYPE_NORMAL;
		}
	}
	
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	public boolean isEnabled(int position) {
		if(getItemViewType(position) == TYPE_HEADER) {
			return false;
		}
		return true;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if(getItemViewType(position) == TYPE_HEADER) {
			if(convertView == null) {
				// Two view types keep recycled header views apart from item views, so convertView
				// here is always a header.
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.section_header, parent, false);
			}
			TextView txtSection = (TextView) convertView.findViewById(R.id.section_header);
			// Section numbers index the indexer's sections, with "#" at 0 and "A" at 1.
			txtSection.setText((String) getSections()[getSectionForPosition(position)]);
		}
		else {
			// Removes the headers up to and including this section's own. Example: list row 6 in
			// section C (offset 1) gives 6 − 1 − 1 = cursor row 4.
			position -= sectionToOffset.get(getSectionForPosition(position)) + 1;
			convertView = super.getView(position, convertView, parent);
		}
		return convertView;
	}
}
