/*
 * Tests the motion-notification settings screen against a NotificationServer started for each test
 * with two address records. setUp points RecreationManager.GET_MOTION_EMAIL at that server, puts
 * the server's credentials in system properties and clears the RecordSettings singleton. Each
 * screen is opened the way the viewer opens it: intentFromViewer types an address into
 * WebCamViewerActivity, taps its button and takes the intent it started. open then polls until the
 * loading thread is done. tearDown clears the paid flag, stops the server and destroys any open
 * screen.
 */
package com.belrator.fetchcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obmetra.recreation.RecreationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.billing.BillingService;
import standin.notify.NotificationServer;

@RunWith(RobolectricTestRunner.class)
public class MotionNotificationSettingsActivityTest
{
	NotificationServer _server;
	ActivityController<MotionNotificationSettingsActivity> _controller;

	//-------------------------------------------------
	@Before
	public void setUp() throws Exception
	{
		// The first record belongs to the address that intentFromViewer types. Its fields come
		// back on screen in showsTheAddressStatusFromTheServer.
		_server = new NotificationServer(0, "reg", "secret", Arrays.asList(
				"anna@example.org 1 1 120 2026-07-30T14:02:11 Delivered",
				"ben@example.org 0 1 3 -"));
		_server.start();
		RecreationManager.GET_MOTION_EMAIL = "http://127.0.0.1:" + _server.getPort() + NotificationServer.PATH_STATUS;
		System.setProperty("recreation.user", "reg");
		System.setProperty("recreation.pass", "secret");
		// The singleton is cleared so each test builds its settings afresh rather than reusing an
		// earlier test's.
		RecordSettings.g_singleton = null;
	}

	//-------------------------------------------------
	@After
	public void tearDown() throws Exception
	{
		// g_bPaid is static, so it is cleared here; otherwise a purchase in one test would carry
		// into the next.
		setPaid(false);
		_server.stop();
		// _controller stays null when a test fails before any screen was built.
		if (_controller != null)
			_controller.pause().stop().destroy();
	}

	//-------------------------------------------------
	/** Only a test may record a purchase with the billing stand-in. */
	static void setPaid(boolean bPaid) throws Exception
	{
		Field field = BillingService.class.getDeclaredField("g_bPaid");
		field.setAccessible(true);
		field.set(null, bPaid);
	}

	//-------------------------------------------------
	/** Types the address into the viewer, opens the screen from its button and waits until its loading has ended. */
	MotionNotificationSettingsActivity open() throws Exception
	{
		_controller = Robolectric.buildActivity(MotionNotificationSettingsActivity.class, intentFromViewer()).setup();
		// Waits at most 200 passes of 25 ms, about 5 s. Idling each pass applies the results the
		// loading thread posts to the main looper.
		for (int i = 0; i < 200 && _controller.get()._threadLoading != null; i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return _controller.get();
	}

	//-------------------------------------------------
	static Intent intentFromViewer()
	{
		WebCamViewerActivity viewer = Robolectric.buildActivity(WebCamViewerActivity.class).setup().get();
		((EditText) viewer.findViewById(R.id.motion_email)).setText("anna@example.org");
		viewer.findViewById(R.id.motion_notifications).performClick();
		// Robolectric records the intent the button started instead of opening the screen, and
		// this hands it back.
		return shadowOf(viewer).getNextStartedActivity();
	}

	//-------------------------------------------------
	static String text(MotionNotificationSettingsActivity activity, int iId)
	{
		return ((TextView) activity.findViewById(iId)).getText().toString();
	}

	//-------------------------------------------------
	@Test
	public void showsTheAddressStatusFromTheServer() throws Exception
	{
		MotionNotificationSettingsActivity activity = open();
		assertEquals("anna@example.org", text(activity, R.id.email_address));
		assertEquals("E-mail address: Verified", text(activity, R.id.email_address_label));
		assertEquals("2026-07-30 14:02:11 Delivered", text(activity, R.id.last_notif));
		assertEquals("120", text(activity, R.id.notif_available));
	}

	//-------------------------------------------------
	@Test
	public void loadEndingWhilePausedIsShownOnResume() throws Exception
	{
		// The screen is created and started but not resumed. The join waits up to 5 s for loading
		// to end, and the idle after pause delivers the result while paused. Resume must then show
		// it and no loading dialog.
		_controller = Robolectric.buildActivity(MotionNotificationSettingsActivity.class, intentFromViewer()).create().start();
		_controller.get()._threadLoading.join(5000);
		_controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		_controller.resume();
		assertEquals("2026-07-30 14:02:11 Delivered", text(_controller.get(), R.id.last_notif));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	//-------------------------------------------------
	@Test
	public void buyMoreOnlyWhenPaid() throws Exception
	{
		assertFalse(open().findViewById(R.id.add_more).isEnabled());

		setPaid(true);
		// The first screen is destroyed and a new one opened, so the purchase is read when the new
		// screen is created.
		_controller.pause().stop().destroy();
		MotionNotificationSettingsActivity activity = open();
		assertTrue(activity.findViewById(R.id.add_more).isEnabled());
		activity.findViewById(R.id.add_more).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecreationManager.EMAIL_NOTIF_PAYMENT_LINK + "?email=anna@example.org", intent.getStringExtra(WebActivity.EXTRA_URL));
	}

	//-------------------------------------------------
	@Test
	public void serverDownShowsLoadingFailed() throws Exception
	{
		// With the server stopped before opening, loading fails: a toast gives the loading-failed
		// text and the last notification stays empty.
		_server.stop();
		MotionNotificationSettingsActivity activity = open();
		assertEquals(activity.getString(R.string.motion_notif_loading_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(activity, R.id.last_notif));
	}
}
