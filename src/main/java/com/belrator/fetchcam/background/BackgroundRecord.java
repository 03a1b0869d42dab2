package com.belrator.fetchcam.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.belrator.fetchcam.RecordSettings;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Records a camera's frames as JPEG files: <camera folder>/<yyyy-MM-dd>/<HH>/<time>[_M].jpg, the
 * time from imageNameDateFormat. Each frame is saved under a ".tttemppp" name (or in a native
 * buffer) and committed to its final name. With motion detection on, frames without motion wait
 * (the last few only) and are committed when motion follows, or else discarded.
 */
public class BackgroundRecord {

	/** Names frame files, and export files, by the time of the frame. */
	public static final DateFormat imageNameDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);
	static final DateFormat g_folderDateFormat = new SimpleDateFormat("yyyy-MM-dd/HH", Locale.US);
	public static final String TEMP_MARKER = ".tttemppp";
	static final long FRAME_MILLIS = 250;
	static final int RECORD_WIDTH = 640, RECORD_HEIGHT = 480;

	// Motion: frames are compared at 32x24; motion when more than 2% of the pixels changed their
	// luminance by more than 24.
	static final int MOTION_WIDTH = 32, MOTION_HEIGHT = 24, MOTION_PIXEL_DIFF = 24, MOTION_PIXELS = MOTION_WIDTH * MOTION_HEIGHT / 50;

	static class Frame {
		String _strSaved;
		String _strFilepath;
		long _lMillis;
	}

	final CameraInterface _camera;
	final File _fCameraDir;
	final RecordSettings _rs;
	final RecordStatus _rstat;
	boolean _bMotionDetection;
	final ArrayDeque<Frame> _pending = new ArrayDeque<Frame>();
	int[] _arrPrevLuma;
	Thread _thread;

	public BackgroundRecord(Context ctx, CameraInterface camera, File fCameraDir, RecordStatus rstat) {
		_camera = camera;
		_fCameraDir = fCameraDir;
		_rs = RecordSettings.getSingleton(ctx);
		_rstat = rstat;
		_bMotionDetection = _rs.isRecordMotionDetection();
	}

	/** Folder of the recorded frames of a camera. */
	public static File getCameraDir(Context ctx, String strCameraDirName) {
		return new File(new File(ctx.getExternalFilesDir(null), "record"), strCameraDirName);
	}

	/** Folder name of a camera: its make/model, host and channel. */
	public static String getCameraDirName(String strMakeModel, String strUrlRoot, String strCamInstance) {
		String strName = strMakeModel + " " + strUrlRoot.replaceFirst("^\\w+://", "") + " " + strCamInstance;
		return strName.trim().replaceAll("[^\\w-]+", "_");
	}

	public void start() {
		_thread = new Thread("record") {
			public void run() {
				while (!isInterrupted()) {
					long lStart = System.currentTimeMillis();
					Bitmap bitmap = _camera.getBitmap(RECORD_WIDTH, RECORD_HEIGHT, true);
					if (bitmap != null && !isInterrupted()) {
						recordFrame(bitmap, lStart);
					}
					try {
						Thread.sleep(Math.max(FRAME_MILLIS - (System.currentTimeMillis() - lStart), 10));
					}
					catch (InterruptedException e) {
						break;
					}
				}
				synchronized (BackgroundRecord.this) {
					while (!_pending.isEmpty()) {
						BackgroundRecordBuffers.discardFileOrBuffer(_pending.removeFirst()._strSaved);
					}
				}
				_camera.logout();
				_camera.discard();
			}
		};
		_thread.start();
	}

	/** Stops the recording; the thread ends after the frame it is on. */
	public void stop() {
		_thread.interrupt();
		_camera.unsynchronizedInterruptToStop(1);
	}

	/** Saves the frame taken at lMillis; false when it could not be written. */
	synchronized boolean recordFrame(Bitmap bitmap, long lMillis) {
		boolean bMdOn = _bMotionDetection;
		boolean bMotion = bMdOn && detectMotion(bitmap);
		Date date = new Date(lMillis);
		String strName;
		synchronized (imageNameDateFormat) {
			strName = g_folderDateFormat.format(date) + "/" + imageNameDateFormat.format(date);
		}
		Frame frame = new Frame();
		frame._strFilepath = new File(_fCameraDir, strName + (bMotion ? MotionEventMarkers.MOTION_MARKER : "") + TEMP_MARKER + ".jpg").getPath();
		frame._lMillis = lMillis;
		try {
			// Without motion only the last few frames wait for one.
			if (bMdOn && !bMotion && _pending.size() >= BackgroundRecordBuffers.NDK_BUFFER_FRAMES_PER_CAMERA) {
				BackgroundRecordBuffers.discardFileOrBuffer(_pending.removeFirst()._strSaved);
			}
			frame._strSaved = BackgroundRecordBuffers.saveToFileOrBuffer(frame._strFilepath, bitmap, bMdOn, bMotion, _rs, new Ptr<Boolean>(false), _rstat);
			if (frame._strSaved == null) {
				_rstat.getLogger().logError("RecordMode", "save failed: " + frame._strFilepath, null);
				return false;
			}
			_pending.addLast(frame);
			if (!bMdOn || bMotion) {
				while (!_pending.isEmpty()) {
					Frame frameDone = _pending.removeFirst();
					if (BackgroundRecordBuffers.commitFileOrBuffer(frameDone._strSaved, _rstat)) {
						// a frame held in a buffer is written when committed: keep the time it was taken
						new File(frameDone._strFilepath.replace(TEMP_MARKER, "")).setLastModified(frameDone._lMillis);
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			_rstat.getLogger().logError("RecordMode", "record failed: " + frame._strFilepath, e);
			return false;
		}
	}

	/** True when the frame differs enough from the one before. */
	boolean detectMotion(Bitmap bitmap) {
		Bitmap small = Bitmap.createScaledBitmap(bitmap, MOTION_WIDTH, MOTION_HEIGHT, true);
		int[] arrLuma = new int[MOTION_WIDTH * MOTION_HEIGHT];
		small.getPixels(arrLuma, 0, MOTION_WIDTH, 0, 0, MOTION_WIDTH, MOTION_HEIGHT);
		int iChanged = 0;
		for (int i = 0; i < arrLuma.length; i++) {
			int c = arrLuma[i];
			arrLuma[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			if (_arrPrevLuma != null && Math.abs(arrLuma[i] - _arrPrevLuma[i]) > MOTION_PIXEL_DIFF) {
				iChanged++;
			}
		}
		_arrPrevLuma = arrLuma;
		return iChanged > MOTION_PIXELS;
	}
}
