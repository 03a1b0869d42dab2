package com.belrator.fetchcam.background;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belrator.fetchcam.RecordSettings;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

/**
 * The app's background service: records the camera chosen in the viewer while it is started, and
 * keeps which of the app's activities was shown last.
 */
public class BackgroundService extends Service {

	static volatile Class<? extends Activity> g_appActivityClass;

	BackgroundRecord _record;

	/** Called by each of the app's screens when it is shown. */
	public static void setAppActivityClass(Class<? extends Activity> cls) {
		g_appActivityClass = cls;
	}

	public static boolean isAppActivitySet() {
		return g_appActivityClass != null;
	}

	public static Class<? extends Activity> getAppActivityClass() {
		return g_appActivityClass;
	}

	/** Records the camera from now on, also after a reboot, until stopRecording. */
	public static void startRecording(Context ctx, CameraInterface camera) {
		RecordSettings.getSingleton(ctx).setRecordCamera(new String[] { camera.getProvider().getCameraMakeModel(),
				camera.getUrlRoot(), camera.getUsername(), camera.getPassword(), camera.getCamInstance() });
		ctx.startService(new Intent(ctx, BackgroundService.class));
	}

	public static void stopRecording(Context ctx) {
		RecordSettings.getSingleton(ctx).setRecordCamera(null);
		ctx.stopService(new Intent(ctx, BackgroundService.class));
	}

	/** Folder name of the camera's recorded frames. */
	public static String getCameraDirName(CameraInterface camera) {
		return BackgroundRecord.getCameraDirName(camera.getProvider().getCameraMakeModel(), camera.getUrlRoot(), camera.getCamInstance());
	}

	/** (Re)starts the recording of the camera in the record settings. */
	@Override
	public int onStartCommand(Intent intent, int iFlags, int iStartId) {
		stopRecord();
		String[] arrCamera = RecordSettings.getSingleton(this).getRecordCamera();
		CameraInterface camera = (arrCamera == null) ? null
				: CameraFactory.getSingleton().createCamera(this, arrCamera[0], arrCamera[1], arrCamera[2], arrCamera[3], arrCamera[4]);
		if (camera == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		_record = new BackgroundRecord(this, camera, BackgroundRecord.getCameraDir(this, getCameraDirName(camera)), new RecordStatus());
		_record.start();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopRecord();
		super.onDestroy();
	}

	void stopRecord() {
		if (_record != null) {
			_record.stop();
			_record = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
