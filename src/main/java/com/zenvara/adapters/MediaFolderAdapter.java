package com.zenvara.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalia.R;

/**
 * Adapter over MusicDb.getFolders: folder rows (is_folder 1) show the folder name and a folder
 * icon, song rows show the title, "artist - album" and a note icon.
 */
public class MediaFolderAdapter extends SimpleCursorAdapter {

	public MediaFolderAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}
	
	public boolean isFolder(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor.getInt(cursor.getColumnIndexOrThrow("is_folder")) == 1;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		ImageView image = (ImageView) view.findViewById(R.id.item_image);
		TextView details = (TextView) view.findViewById(R.id.item_details);
		
		if(cursor.getInt(cursor.getColumnIndexOrThrow("is_folder")) == 1) {
			// item_name already holds the folder name, which FoldersFragment opens on a click
			image.setImageResource(R.drawable.folder);
			details.setVisibility(View.GONE);
		} else {
			((TextView) view.findViewById(R.id.item_name)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			details.setText(cursor.getString(cursor.getColumnIndexOrThrow("artist")) + " - " + cursor.getString(cursor.getColumnIndexOrThrow("album")));
			details.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.music_note);
		}
	}
}
