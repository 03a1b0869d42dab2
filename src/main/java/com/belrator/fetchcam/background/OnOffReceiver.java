package com.belrator.fetchcam.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrator.fetchcam.RecordSettings;

/**
 * On BOOT_COMPLETED starts the background service again when recording was on.
 */
public class OnOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && RecordSettings.getSingleton(ctx).getRecordCamera() != null) {
			ctx.startService(new Intent(ctx, BackgroundService.class));
		}
	}
}
