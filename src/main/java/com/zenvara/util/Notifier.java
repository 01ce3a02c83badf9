package com.zenvara.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import java.lang.reflect.Method;

/**
 * Foreground helpers. They use startForeground and stopForeground through reflection where those
 * methods exist, and otherwise fall back to setForeground plus a manually posted notification.
 */
public class Notifier {
    
    // This is the method that can be called to turn on the notification
    public static void turnOnForeground(final Service srv, final int notify_id,
    		final NotificationManager notification_manager, final Notification notify) 
    {
        try {
           // On platforms without this method, getMethod throws, which leads to the fallback
           // below.
           Method m = Service.class.getMethod("startForeground", int.class, Notification.class);
           m.invoke(srv, notify_id, notify);
            return;
        } catch (Exception e) {
            // Running on an older platform.
        	srv.setForeground(true);
			// In the fallback, the notification has to be posted separately.
			notification_manager.notify(notify_id, notify);
            return;
        } 
    }
    
    // This is the method that can be called to turn off the notification
    public static void turnOffForeground(final Service srv, final int notify_id, 
    		final NotificationManager notification_manager)
    {
        try {
            Method m = Service.class.getMethod("stopForeground", boolean.class);
            // Passing true also removes the notification, matching the cancel in the fallback.
            m.invoke(srv, true);
            return;
        } catch (Exception e) {
            // Running on an older platform.
        	srv.setForeground(false);
			notification_manager.cancel(notify_id);
            return;
        } 
    }
}
