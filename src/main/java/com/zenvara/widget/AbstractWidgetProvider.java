/*
 * Widget updates go through a service. Each onUpdate starts WidgetUpdateService. On start and on
 * every configuration change, that service sends SongManagerService a request carrying
 * external_request 5. Subclasses supply only a layout and their own class.
 */
package com.zenvara.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.zenvara.services.SongManagerService;

public abstract class AbstractWidgetProvider extends AppWidgetProvider {

	@Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ctx.startService(new Intent(ctx, WidgetUpdateService.class));
        super.onUpdate(ctx, appWidgetManager, appWidgetIds);
    }
	
	public abstract int getWidgetLayout();
	public abstract Class<?> getWidgetClass();

    public static class WidgetUpdateService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means no client can bind, so the service is only ever started.
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            updateViews();
        }
        
        @Override
    	public void onConfigurationChanged(Configuration newConfig) {
    		// Sends the same request as onStart whenever the device configuration changes.
    		updateViews();
        }

        public void updateViews() {
            Intent i = new Intent(this, SongManagerService.class);
            // SongManagerService receives the integer extra 5 unchanged under the key
            // external_request.
            i.putExtra("external_request", 5);
            startService(i);
        }
    }
}
