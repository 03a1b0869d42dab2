/*
 * Stand-in for the Android device that hosts the app: runs WebCamViewerActivity in Robolectric,
 * applies the user's actions from a file, prints the screen's texts and saves a PNG of the screen
 * where the file says so. It does the host's part and no more.
 *
 *   mvn -B -q test -Dtest=HostRunner -Dactions=FILE
 *
 * Action lines ('#' starts a comment):
 *   choose <make/model>        pick the make/model in the spinner
 *   type <field> <text>        type into url, user, password, channel, preset, motion_email, or
 *                              port:<name> (the chosen driver's port override of that name)
 *   tap <button>               tap connect, probe, home, preset_go, preset_set, relay_on, relay_off,
 *                              listen, talk, record, export, motion_notifications, supported_cameras,
 *                              the check boxes record_motion_only, jpeg_only, full_duplex and mirror,
 *                              or extra:<n> (the camera's n-th extra button);
 *                              a disabled button is not tapped
 *   hold <button> <millis>     press and hold pan_left/right/up/down or zoom_in/out
 *   wait <millis>              let the app run
 *   show <name>                print the screen's texts (a web page's text too) and what AudioTrack
 *                              received since the last show, save target/host/<name>.png
 *   select <spinner> <label>   pick the label in a spinner of the shown screen (rotate, exportFormat, duration)
 *   pref <key> <value>         set one of the app's settings ("SharedPrefs")
 *   crash                      make the native audio library crash, print the alarms scheduled
 *   back                       the device's back key: the shown screen finishes
 *
 * Buttons and fields are named by their ids, on whichever screen is shown: an activity the app
 * starts (Export opens the export screen: back, exportPath, exportFile, btnExport, ...) is shown
 * until it finishes, then the one before gets its result. Services the app starts run here (Record
 * starts the background service). The device's external storage is target/host/storage, so the
 * recorded frames are under target/host/storage/Android/data/... after the run.
 * The microphone (AudioRecord) hears a 700 Hz tone (HostAudio).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrator.fetchcam.R;
import com.belrator.fetchcam.WebCamViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class HostRunner
{
	Activity _activity;
	List<ActivityController<? extends Activity>> _lstScreens = new ArrayList<ActivityController<? extends Activity>>();
	List<Intent> _lstScreenIntents = new ArrayList<Intent>();
	ServiceController<? extends Service> _service;

	//-------------------------------------------------
	@Test
	public void run() throws Exception
	{
		ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target/host/storage").toAbsolutePath());
		HostAudio.setUp();
		ActivityController<WebCamViewerActivity> controller = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		_activity = controller.get();
		_lstScreens.add(controller);
		_lstScreenIntents.add(null);
		for (String strLine : Files.readAllLines(Paths.get(System.getProperty("actions"))))
		{
			strLine = strLine.trim();
			if (strLine.isEmpty() || strLine.startsWith("#"))
				continue;
			System.out.println("> " + strLine);
			String[] arrParts = strLine.split(" ", 2);
			String strArg = (arrParts.length > 1) ? arrParts[1] : "";
			switch (arrParts[0])
			{
			case "choose": choose(strArg); break;
			case "type": ((EditText) find(strArg.split(" ", 2)[0])).setText(strArg.contains(" ") ? strArg.split(" ", 2)[1] : ""); break;
			case "tap": tap(strArg); break;
			case "hold": hold(find(strArg.split(" ")[0]), Long.parseLong(strArg.split(" ")[1])); break;
			case "wait": runFor(Long.parseLong(strArg)); break;
			case "show": show(strArg); break;
			case "select": select((Spinner) find(strArg.split(" ", 2)[0]), strArg.split(" ", 2)[1]); break;
			case "pref": _activity.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).edit().putString(strArg.split(" ", 2)[0], strArg.split(" ", 2)[1]).commit(); break;
			case "crash": crash(); break;
			case "back": _activity.onBackPressed(); break;
			default: throw new IllegalArgumentException("unknown action: " + strLine);
			}
			runFor(0);
		}
		while (!_lstScreens.isEmpty())
			_lstScreens.remove(_lstScreens.size() - 1).pause().stop().destroy();
		if (_service != null)
			_service.destroy();
	}

	//-------------------------------------------------
	/**
	 * The device's part: runs the services the app starts and stops, shows the activity it starts,
	 * and when the shown one finishes, goes back to the one before with its result.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void host() throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			if (_service == null)
				_service = Robolectric.buildService((Class) Class.forName(intent.getComponent().getClassName()), intent).create();
			_service.withIntent(intent).startCommand(0, 0);
		}
		if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && _service != null)
		{
			_service.destroy();
			_service = null;
		}
		ShadowActivity.IntentForResult started = shadowOf(_activity).getNextStartedActivityForResult();
		if (started != null)
		{
			_lstScreens.get(_lstScreens.size() - 1).pause();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class) Class.forName(started.intent.getComponent().getClassName()), started.intent).setup();
			_lstScreens.add(controller);
			_lstScreenIntents.add(started.intent);
			_activity = controller.get();
		}
		else if (_activity.isFinishing() && _lstScreens.size() > 1)
		{
			Activity finished = _activity;
			_lstScreens.remove(_lstScreens.size() - 1).pause().stop().destroy();
			Intent intentRequest = _lstScreenIntents.remove(_lstScreenIntents.size() - 1);
			_activity = _lstScreens.get(_lstScreens.size() - 1).resume().get();
			shadowOf(_activity).receiveResult(intentRequest, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
	}

	//-------------------------------------------------
	void tap(String strName)
	{
		View button = find(strName);
		if (button == null)
			System.out.println("  no such button: " + strName);
		else if (button.isEnabled())
			button.performClick();
		else
			System.out.println("  (disabled: not tapped)");
	}

	//-------------------------------------------------
	/**
	 * A crash in the native audio library (a read past its buffer, on a thread of its own); prints
	 * the alarms the app then has scheduled.
	 */
	void crash() throws InterruptedException
	{
		Thread thread = new Thread(() -> com.obmetra.audio.NativeLib.getNativeLib().g711_ulaw2linearBlock(new byte[1], 0, 2, new short[2]));
		thread.start();
		thread.join();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
		{
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			System.out.println("  alarm in " + (alarm.triggerAtTime - System.currentTimeMillis()) + " ms: "
					+ (shadowOf(alarm.operation).isBroadcastIntent() ? "broadcast " : "activity ") + intent.getComponent().getShortClassName()
					+ " " + intent.getAction() + " flags 0x" + Integer.toHexString(intent.getFlags()) + " " + intent.getExtras());
		}
	}

	//-------------------------------------------------
	void select(Spinner spinner, String strLabel)
	{
		for (int i = 0; i < spinner.getCount(); i++)
			if (strLabel.equals(String.valueOf(spinner.getItemAtPosition(i))))
			{
				spinner.setSelection(i);
				return;
			}
		System.out.println("  not in the list: " + strLabel);
	}

	//-------------------------------------------------
	View find(String strName)
	{
		if (strName.startsWith("extra:"))
			return ((LinearLayout) _activity.findViewById(R.id.extra_buttons)).getChildAt(Integer.parseInt(strName.substring(6)));
		// a port override field, by its name
		LinearLayout layoutPorts = (LinearLayout) _activity.findViewById(R.id.port_overrides);
		for (int i = 0; strName.startsWith("port:") && i < layoutPorts.getChildCount(); i++)
			if (((EditText) layoutPorts.getChildAt(i)).getHint().toString().equals(strName.substring(5)))
				return layoutPorts.getChildAt(i);
		return _activity.findViewById(_activity.getResources().getIdentifier(strName, "id", _activity.getPackageName()));
	}

	//-------------------------------------------------
	void choose(String strMakeModel)
	{
		select((Spinner) _activity.findViewById(R.id.make_model), strMakeModel);
	}

	//-------------------------------------------------
	void hold(View button, long lMillis) throws Exception
	{
		long lDown = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, 1, 1, 0));
		runFor(lMillis);
		button.dispatchTouchEvent(MotionEvent.obtain(lDown, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	//-------------------------------------------------
	/**
	 * Lets background threads work while the main looper runs what they post.
	 */
	void runFor(long lMillis) throws Exception
	{
		long lEnd = System.currentTimeMillis() + lMillis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		while (System.currentTimeMillis() < lEnd);
		shadowOf(Looper.getMainLooper()).idle();
		host();
		shadowOf(Looper.getMainLooper()).idle();
	}

	//-------------------------------------------------
	void show(String strName) throws Exception
	{
		View root = _activity.getWindow().getDecorView();
		printTexts(root, "  ");
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("  AudioTrack received " + HostAudio.describeReceived());
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1000);
		Bitmap bitmap = Bitmap.createBitmap(480, 1000, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffffffff);
		root.draw(new Canvas(bitmap));
		File file = new File("target/host/" + strName + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("  saved " + file.getAbsolutePath());
	}

	//-------------------------------------------------
	void printTexts(View view, String strIndent)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(strIndent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)")
					+ ((view instanceof android.widget.CompoundButton) ? (((android.widget.CompoundButton) view).isChecked() ? " (on)" : " (off)") : ""));
		else if (view instanceof EditText && ((EditText) view).getHint() != null)
			System.out.println(strIndent + "EditText: (" + ((EditText) view).getHint() + ")");
		else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null)
			System.out.println(strIndent + "Spinner: " + ((Spinner) view).getSelectedItem());
		else if (view instanceof ImageView)
		{
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable instanceof BitmapDrawable)
			{
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				System.out.println(strIndent + "ImageView: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " picture");
			}
		}
		else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
		{
			// the page's text, a line a row
			System.out.println(strIndent + "WebView:");
			for (String strLine : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("<tr>|<h3>|</h3>", "\n$0").replaceAll("<[^>]*>", " ").split("\n"))
				if (!strLine.trim().isEmpty())
					System.out.println(strIndent + "  " + Html.fromHtml(strLine, Html.FROM_HTML_MODE_LEGACY).toString().trim());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), strIndent);
	}
}
