package com.zenvara.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zenvara.services.SongManagerService;
import com.gardalia.ZenvaRa;

public class MediaButtonReceiver extends BroadcastReceiver {
	private Context ctx;
	private final long MEDIA_DOUBLE_CLICK = 250; // 250ms for double click on
													// media button
	private KeyEvent event;

	// false while a long press has already fired until the key is released
	private boolean enabled = true;

	// called by the system every time a broadcast is caught
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		// request ids: -1 none, 1 play/pause, 2 next, 3 previous, 4 stop
		int origin = -1;

		String intentAction = intent.getAction();

		// checks if the origin of the request
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			// extracts the key event (play button pressed)
			event = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null) {
				int keyAction = event.getAction(); // key event
				int keyCode = event.getKeyCode(); // key code (play, pause, next
													// track)
				long eventTime = System.currentTimeMillis();

				// check if it's a media button
				switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					origin = 1;
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					origin = 4;
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					origin = 2;
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					origin = 3;
					break;
				}

				// check for long-pres or double-click
				if (origin == -1) {
					switch (keyAction) {
					case KeyEvent.ACTION_DOWN:
						// checks if the button was pressed shortly after the last release
						if (((eventTime - ((ZenvaRa) ctx
								.getApplicationContext()).headsetButtonLastClick) < MEDIA_DOUBLE_CLICK)
								&& (event.getRepeatCount() == 0)) {
							// The interval is less than MEDIA_DOUBLE_CLICK! so
							// it's a double click
							origin = 2;
						} else if (event.getRepeatCount() == 0) {
							// play button
							origin = 1;
						} else if (enabled && event.getRepeatCount() > 2) {
							// pay attention! here we use ">" and not "<", so we
							// fire the event only one time, after
							// event.getRepeatCount() is Greater than 2
							origin = 3;
							// ignore further repeats until the user
							// releases the key
							enabled = false;
						}
						break;
					case KeyEvent.ACTION_UP:
						enabled = true;
						((ZenvaRa) ctx.getApplicationContext()).headsetButtonLastClick = eventTime;
						break;
					}
				} else if (keyAction != KeyEvent.ACTION_DOWN) {
					// a press of a named key sends its request once, on key down
					origin = -1;
				}

				if (isOrderedBroadcast())
					abortBroadcast();

				// send the play, pause, previous, next media button
				sendPlayerRequest(origin);
			}
		}
	}

	/*
	 * starts the SongManagerService with the given external request
	 */
	private void sendPlayerRequest(int request) {
		if (request != -1) {
			Intent player_intent = new Intent(ctx, SongManagerService.class);
			player_intent
					.putExtra("external_request",
							request);
			ctx.startService(player_intent);
		}
	}
}
