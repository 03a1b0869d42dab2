/*
 * Stand-in for the Android device that hosts the app: runs WebCamViewerActivity in Robolectric,
 * applies the user's actions from a file, prints the screen's texts and saves a PNG of the screen
 * where the file says so. It does the host's part and no more.
 *
 *   mvn -B -q test -Dtest=HostRunner -Dactions=FILE
 *
 * Action lines ('#' starts a comment):
 *   choose <make/model>        pick the make/model in the spinner
 *   type <field> <text>        type into url, user, password, channel or preset
 *   tap <button>               tap connect, home, preset_go, preset_set, relay_on, relay_off,
 *                              listen, talk, or extra:<n> (the camera's n-th extra button)
 *   hold <button> <millis>     press and hold pan_left/right/up/down or zoom_in/out
 *   wait <millis>              let the app run
 *   show <name>                print the screen's texts and what AudioTrack received since the
 *                              last show, save target/host/<name>.png
 * The microphone (AudioRecord) hears a 700 Hz tone (HostAudio).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class HostRunner
{
	Activity _activity;

	//-------------------------------------------------
	@Test
	public void run() throws Exception
	{
		HostAudio.setUp();
		ActivityController<WebCamViewerActivity> controller = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		_activity = controller.get();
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
			case "tap": find(strArg).performClick(); break;
			case "hold": hold(find(strArg.split(" ")[0]), Long.parseLong(strArg.split(" ")[1])); break;
			case "wait": runFor(Long.parseLong(strArg)); break;
			case "show": show(strArg); break;
			default: throw new IllegalArgumentException("unknown action: " + strLine);
			}
			runFor(0);
		}
		controller.pause().stop().destroy();
	}

	//-------------------------------------------------
	View find(String strName)
	{
		if (strName.startsWith("extra:"))
			return ((LinearLayout) _activity.findViewById(R.id.extra_buttons)).getChildAt(Integer.parseInt(strName.substring(6)));
		return _activity.findViewById(_activity.getResources().getIdentifier(strName, "id", _activity.getPackageName()));
	}

	//-------------------------------------------------
	void choose(String strMakeModel)
	{
		Spinner spinner = (Spinner) _activity.findViewById(R.id.make_model);
		for (int i = 0; i < spinner.getCount(); i++)
			if (strMakeModel.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
	}

	//-------------------------------------------------
	void hold(View button, long lMillis) throws InterruptedException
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
	void runFor(long lMillis) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + lMillis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		while (System.currentTimeMillis() < lEnd);
		shadowOf(Looper.getMainLooper()).idle();
	}

	//-------------------------------------------------
	void show(String strName) throws Exception
	{
		View root = _activity.getWindow().getDecorView();
		printTexts(root, "  ");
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
			System.out.println(strIndent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
					+ ((view instanceof android.widget.ToggleButton) ? (((android.widget.ToggleButton) view).isChecked() ? " (on)" : " (off)") : ""));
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
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), strIndent);
	}
}
