package com.zenvara.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.gardalia.R;

/**
 * Cursor adapter for rows that carry a service's api_id (services and accounts). Each row's tag
 * is set to the api_id, and its icon to the drawable of the same name.
 */
public class ServiceCursorAdapter extends SimpleCursorAdapter {

	public ServiceCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		String api_id = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));
		view.setTag(api_id);
		
		// Service drawables are named after the api ids (local, dropbox, aws_s3, ...)
		ImageView icon = (ImageView) view.findViewById(R.id.service_icon);
		icon.setImageResource(context.getResources().getIdentifier(api_id, "drawable", context.getPackageName()));
	}
}
