package com.belrator.fetchcam.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the background service when the device has booted (NativeCrashRestart sends the same
 * action after a native crash).
 */
public class OnOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			ctx.startService(new Intent(ctx, BackgroundService.class));
		}
	}
}
