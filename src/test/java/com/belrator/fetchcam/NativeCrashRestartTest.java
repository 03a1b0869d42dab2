/*
 * Checks that a native crash on a worker thread makes the app schedule its own restart through
 * AlarmManager. The viewer and a record view are started first, so the viewer's later restart
 * intent carries RECORD_VIEW. A native audio call then overruns its input on its own thread. The
 * AlarmManager shadow must then hold two alarms: a broadcast to OnOffReceiver that marks a
 * native-crash restart, and a relaunch of WebCamViewerActivity as a fresh task on the record view.
 */
package com.belrator.fetchcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.belrator.fetchcam.background.OnOffReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashRestartTest
{
	//-------------------------------------------------
	@Test
	public void crashInANativeLibrarySchedulesServiceAndLastViewRestart() throws Exception
	{
		// a new process: the start sets the listener up again
		NativeCrashRestart.g_bSetupCalled = false;
		WebCamViewerActivity viewer = Robolectric.buildActivity(WebCamViewerActivity.class).setup().get();
		Robolectric.buildActivity(RecordViewActivity.class).setup();

		// the audio library reads past its input buffer on a thread of its own
		Thread thread = new Thread(() -> com.obmetra.audio.NativeLib.getNativeLib().g711_ulaw2linearBlock(new byte[1], 0, 2, new short[2]));
		// Joining waits for the crash handling on that thread to end, so both alarms are scheduled
		// before they are read below.
		thread.start();
		thread.join();

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) viewer.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Exactly two alarms; their order is fixed, with the service broadcast at index 0 and the
		// activity at index 1.
		assertEquals(2, alarms.size());
		Intent intentActivity = shadowOf(alarms.get(1).operation).getSavedIntent();
		assertEquals(WebCamViewerActivity.class.getName(), intentActivity.getComponent().getClassName());
		assertEquals("RECORD_VIEW", intentActivity.getStringExtra("selectView"));
		// Masking with the three flags checks that each one is set, and still lets the intent
		// carry other flags.
		int iTaskFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(iTaskFlags, intentActivity.getFlags() & iTaskFlags);

		// the first alarm is a broadcast to the receiver that starts the service
		assertTrue(shadowOf(alarms.get(0).operation).isBroadcastIntent());
		Intent intentService = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(OnOffReceiver.class.getName(), intentService.getComponent().getClassName());
		assertTrue(intentService.getBooleanExtra("nativeCrashRestart", false));
	}
}
