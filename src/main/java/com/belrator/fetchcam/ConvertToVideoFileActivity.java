/*
 * Lets the user export a run of stored camera images into an MP4, AVI or GIF file, starting at the
 * image the incoming PlaybackTracker points at. onCreate fills the form from that tracker and the
 * shared preferences, and the export button starts an ExportThread. The thread walks forward image
 * by image until the frame times pass the chosen duration or the images run out. It sends progress
 * and a final message to a UI-thread Handler, which shows them and, on the final message, clears
 * the thread through stopExport. A non-null _exportThread marks a running export, and changing the
 * format reloads the duration choices.
 */
package com.belrator.fetchcam;

import GifEncoder.AnimatedGifEncoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrator.fetchcam.background.BackgroundRecord;
import com.belrator.fetchcam.background.MotionEventMarkers;
import com.lamerman.FileDialog;
import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.WebCamViewerCommon.SpinnerUtils.Option;
import com.obmetra.androidutils.CanvasUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.converttoavi.AviWriter;
import com.obmetra.mpeg4.Mpeg4Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class ConvertToVideoFileActivity extends BaseActivity
{
	private final static String TAG = ConvertToVideoFileActivity.class.getSimpleName();
	
	/**
	 * Intent extra key that createIntent writes and onCreate reads back; PlaybackTracker must be
	 * storable as an intent extra for putExtra to accept it.
	 */
	static final String KEY_START_TRACKER = "startTracker";

	/**
	 * Message codes sent by ExportThread: the status code carries a String shown as-is, and the
	 * done code carries the final text and also triggers cleanup.
	 */
	private final static int HANDLER_UPDATE_STATUS = 0xDEADBEEF;
	private final static int HANDLER_EXPORT_DONE = 0xDEADBEAD;

	/**
	 * The tracker's current image becomes the first frame of the export.
	 */
	public static Intent createIntent(Context context, PlaybackTracker startTracker)
	{
		Intent i = new Intent(context, ConvertToVideoFileActivity.class);
		i.putExtra(KEY_START_TRACKER, startTracker);

		return i;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this activity is shown, so the device does not sleep during a
		// long export.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.convert_to_video_file);

		ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Needs the extra set by createIntent; every later step reads this tracker and it is never
		// reassigned.
		_startTracker = (PlaybackTracker) getIntent().getExtras().get(KEY_START_TRACKER);
				
		// Built on the UI thread, so handleMessage runs there; it is the only place the worker's
		// results touch views.
		_mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == HANDLER_UPDATE_STATUS) {
					String strMsg = (String) msg.obj;

					updateStatus(strMsg);
				} else if (msg.what == HANDLER_EXPORT_DONE) {
					// stopExport runs first so _exportThread is null before updateExportButton
					// picks the button label.
					stopExport();

					String strMsg = (String) msg.obj;
					updateStatus(strMsg);
					updateExportButton();
				}
			}
		};

		_txtCameraName = (EditText)findViewById(R.id.cameraName);
		_txtDatetimeStart = (EditText)findViewById(R.id.dateTimeStart);

		_spinnerDuration = (Spinner)findViewById(R.id.duration);

		_txtExportPath = (EditText)findViewById(R.id.exportPath);
		_txtExportFile = (EditText)findViewById(R.id.exportFile);

		_spinnerExportFormat = (Spinner)findViewById(R.id.exportFormat);

		_txtStatus = (TextView)findViewById(R.id.txtStatus);
		_btnExport = (Button)findViewById(R.id.btnExport);

		_txtCameraName.setText(_startTracker.getCameraDirName());

		// The default filename is the camera dir name plus "_export_file", replaced by the name
		// plus the start image's modification time when that file exists.
		File fImage = _startTracker.getCurrentImageFile();
		String strExportFilename = _startTracker.getCameraDirName() + "_export_file";
		if (fImage != null && fImage.exists()) {
			Date dateStart = new Date(fImage.lastModified());
			String strDateStart = StringUtils.dateTimeToString(dateStart);
			_txtDatetimeStart.setText(strDateStart);
			
			strExportFilename = _startTracker.getCameraDirName() +
					"_" +
					BackgroundRecord.imageNameDateFormat.format(dateStart);
		}

		// The export directory defaults to the saved snapshot dir, which onActivityResult updates
		// when the user picks another folder.
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);

		_txtExportPath.setText(settings.getSnapshotDir());
		_txtExportFile.setText(strExportFilename);

		// Each option value must be the name of a Format constant, because it is later parsed with
		// Format.valueOf.
		List<Option<String>> exportFormats = SpinnerUtils.loadSpinnerOptions(this, 
				R.array.export_video_format_entries,
				R.array.export_video_format_values,
				String.class);

		ArrayAdapter<Option<String>> adapter = new ArrayAdapter<Option<String>>(this,
				android.R.layout.simple_spinner_item, exportFormats);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		_spinnerExportFormat.setAdapter(adapter);
		_spinnerExportFormat.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				spinnerExportFormat_onItemSelected(parent, view, position, id);
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// Selecting the first format fills the duration spinner, which has no items until a format
		// is selected.
		spinnerExportFormat_setSelection(0);

		_chkAddTimestamp = (CheckBox)findViewById(R.id.addTimestamp);
		_chkAddTimestamp.setChecked(true);

		Button btnChooosePath = (Button)findViewById(R.id.btn_choose_export_path);
		// Opens a folder picker whose result returns to onActivityResult with request code
		// SELECT_DIR.
		btnChooosePath.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
				intent.putExtra("START_PATH", _txtExportPath.getText().toString());
				intent.putExtra("CAN_SELECT_DIR", true);
				intent.putExtra("SELECTION_MODE", 1);
				intent.putExtra("FORMAT_FILTER", new String[] { "xxxxxxxxxx"  });

				String strTitle = getString(R.string.convert_choose_path_activity_title);

				intent.putExtra("ACTIVITY_TITLE", strTitle);

				startActivityForResult(intent, SELECT_DIR);
			}
		});				

		_txtStatus.setText("");
		_btnExport.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The same button starts or cancels; cancelling blocks the UI thread until the
				// worker has exited.
				if (_exportThread != null) {
					stopExport();
				} else {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_btnExport.getWindowToken(), 0);

					// The duration option values are Integer seconds, widened here to long.
					long lDurationSeconds = (Integer)SpinnerUtils.getSpinnerValue(_spinnerDuration);
					RecordSettings recordSettings = RecordSettings.getSingleton(ConvertToVideoFileActivity.this);

					String strDir = _txtExportPath.getText().toString();
					String strFilename = _txtExportFile.getText().toString();
					// An empty name does nothing; otherwise each character other than a letter,
					// digit, underscore, dot or hyphen becomes an underscore, so "cam 1:a" becomes
					// "cam_1_a".
					if (!StringUtils.isEmpty(strFilename)) {
						/* Sanitise filename */
						strFilename = strFilename.replaceAll("[^\\w.\\-]", "_");

						String strFormat = (String)SpinnerUtils.getSpinnerValue(_spinnerExportFormat);

						// Every Format constant maps to an extension, so strExt is set whenever
						// valueOf succeeds.
						Format format = Format.valueOf(strFormat);
						String strExt = null;
						switch (format) {
						case avi:
							strExt = ".avi";
							break;
						case mp4:
							strExt = ".mp4";
							break;
						case gif:
							strExt = ".gif";
							break;
						}
						if (strExt != null) {
							String strFilepath = strDir + "/" + strFilename + strExt;

							// Format and timestamp choice are set before start(), so the worker
							// sees them without extra synchronisation; as a daemon the thread does
							// not keep the process alive.
							_exportThread = new ExportThread(strFilepath, lDurationSeconds, recordSettings);
							_exportThread.setFormat(format);
							_exportThread.setAddTimestamp(_chkAddTimestamp.isChecked());
							_exportThread.setDaemon(true);
							_exportThread.start();

							updateExportButton();
						}
					}
				}
			}
		});

		updateExportButton();
	}
	
	/**
	 * Only the superclass is called; nothing in onStart or onStop stops a running export.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/* When Settings.isAmazonDevice, also call spinnerExportFormat_onItemSelected directly. */
	void spinnerExportFormat_setSelection(final int iSelected) {
		// On devices where the Settings check passes, a direct call to the selection handler is
		// posted to run after setSelection on a later pass of the UI loop; if the listener fires
		// too, the same duration list is just loaded again.
		_spinnerExportFormat.setSelection(iSelected);
		if (Settings.isAmazonDevice(this)) {
			_mHandler.post(new Runnable() {
				public void run() {
					long lId = _spinnerExportFormat.getItemIdAtPosition(iSelected);
					spinnerExportFormat_onItemSelected(null, null, iSelected, lId);
				}
			});
		}
	}

	/**
	 * Reads the format from the spinner rather than from position, so the null parent and view
	 * passed by spinnerExportFormat_setSelection are fine. Each format has its own duration
	 * arrays, and setting a new adapter returns the duration selection to its first item.
	 */
	public void spinnerExportFormat_onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		List<Option<Integer>> exportDurations = null;

		String strFormat = (String)SpinnerUtils.getSpinnerValue(_spinnerExportFormat);
		Format format = Format.valueOf(strFormat);

		switch (format) {
		case mp4:
			exportDurations = SpinnerUtils.loadSpinnerOptions(this, 				
					R.array.export_video_length_mpg_entries,
					R.array.export_video_length_mpg_values,
					Integer.class);
			break;
		case avi:
			exportDurations = SpinnerUtils.loadSpinnerOptions(this, 				
					R.array.export_video_length_avi_entries,
					R.array.export_video_length_avi_values,
					Integer.class);
			break;
		case gif:
			exportDurations = SpinnerUtils.loadSpinnerOptions(this, 				
					R.array.export_video_length_gif_entries,
					R.array.export_video_length_gif_values,
					Integer.class);
			break;
		}

		ArrayAdapter<Option<Integer>> adapter = new ArrayAdapter<Option<Integer>>(this,
				android.R.layout.simple_spinner_item, exportDurations);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerDuration.setAdapter(adapter);
	}

	void updateStatus(String strStatus) {
		_txtStatus.setText(strStatus);
	}

	/**
	 * The label follows whether a worker exists; the button is enabled only when the tracker has a
	 * current image and the export path is not blank.
	 */
	void updateExportButton()
	{
		if (_exportThread != null) {
			_btnExport.setText(R.string.cancel);
		} else {
			_btnExport.setText(R.string.convert_export_button);
		}
		boolean b = (_startTracker.getCurrentImageFile() != null) &&
				( _txtExportPath.getText().toString().trim().length() > 0);
		_btnExport.setEnabled(b);
	}

	/**
	 * Raises the stop flag, then polls every 250 ms until the worker has ended. The loops check
	 * the flag once per frame, so the wait lasts about one frame. An interrupted sleep is ignored
	 * and polling goes on.
	 */
	void stopExport() {
		if (_exportThread != null) {
			_exportThread.setStop();

			while (_exportThread.isAlive()) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {

				}
			}

			_exportThread = null;
		}

		updateExportButton();		
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		// Only folder-picker results are used; a chosen path is also saved as the snapshot dir
		// when it differs from the stored one.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_DIR) {
				String strPath = data.getStringExtra("RESULT_PATH");

				if (strPath != null) {
					_txtExportPath.setText(strPath);

					SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
					Settings settings = Settings.createFromSharedPreferences(prefs);
					if (!strPath.equals(settings.getSnapshotDir())) {
						settings.setSnapshotDir(strPath);
						settings.saveToSharedPreferences(prefs);
					}
				}
			}
		}
	}

	/**
	 * Constant names must match the export format spinner values, since both valueOf calls parse
	 * those values.
	 */
	public enum Format {
		mp4,
		avi,
		gif,
	}

	/**
	 * Worker that builds the export file. It reads its settings from fields set before start and
	 * reports only through _mHandler messages. After a normal run or a caught exception it sends
	 * one done message.
	 */
	class ExportThread extends Thread
	{
		String _strFilepath;
		long _lDurationSeconds;
		Format _format;
		/**
		 * Record quality as a fraction: a setting of 80 gives 0.8, used as the AVI compression
		 * quality, scaled back to 80 for timestamped JPEG frames, and mapped to the GIF quality.
		 */
		float _fQuality;

		/* Timestamp overlay */
		boolean _bAddTimestamp;

		Paint m_paintText;
		Paint m_paintTextBackground;
		
		/**
		 * volatile so the flag written by setStop on the UI thread is seen by the export loops.
		 */
		volatile boolean _bStop;

		ExportThread(String strFilePath, long lDurationSeconds, RecordSettings recordSettings) {
			_strFilepath = strFilePath;
			_lDurationSeconds = lDurationSeconds;
			_fQuality = (float)recordSettings.getRecordQuality() / 100.0f;

			_format = Format.mp4;
		}

		/**
		 * The interrupt cuts short any blocking call, and the loops stop on either the flag or the
		 * interrupt status.
		 */
		public void setStop() {
			_bStop = true;
			interrupt();
		}

		public void setFormat(Format value)
		{
			_format = value;
		}

		public void setAddTimestamp(boolean value)
		{
			_bAddTimestamp = value;
		}

		/**
		 * Builds the paints once, from the first overlaid bitmap: a black background at alpha 0x80
		 * (half of 255) and green bold sans-serif text.
		 */
		void initOverlay(Bitmap b) {
			/* Text background */
			m_paintTextBackground = new Paint();
			m_paintTextBackground.setColor(Color.BLACK);
			m_paintTextBackground.setAlpha(0x80);

			m_paintText = new Paint();
			Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

			// Integer width divided by 32, clamped to 8 to 12: width 640 gives 20, clamped to 12;
			// width 320 gives 10; width 200 gives 6, raised to 8.
			float f = Math.min(Math.max(b.getWidth() / 32, 8.0f), 12);

			m_paintText.setTextSize(f);
			m_paintText.setTypeface(font);
			m_paintText.setAntiAlias(false);
			m_paintText.setColor(Color.GREEN);
		}

		/**
		 * Returns the bitmap to use from now on. When bOrig is immutable it is copied, and with
		 * bRecycleOrigIfCopied set the original is recycled, so callers must drop bOrig. The date
		 * text comes from the filename through MotionEventMarkers.getEventParts and is drawn at
		 * (6, 6).
		 */
		protected Bitmap overlayTimestamp(Bitmap bOrig, String strFilename, boolean bRecycleOrigIfCopied) {
			Bitmap bDest = bOrig;

			// A Canvas can only draw into a mutable bitmap, so immutable decodes must be copied
			// first.
			if (!bDest.isMutable()) {
				Bitmap.Config bitmapConfig = bOrig.getConfig();
				// getConfig can return null, so ARGB_8888 is used as the copy format in that case.
				if(bitmapConfig == null) {
					bitmapConfig = Bitmap.Config.ARGB_8888;
				}

				bDest = bOrig.copy(bitmapConfig, true);

				if (bRecycleOrigIfCopied) {
					bOrig.recycle();
				}
			}

			Canvas canvas = new Canvas(bDest);

			if (m_paintText == null) {
				initOverlay(bDest);
			}

			StringBuilder bufDateTime = new StringBuilder();
			MotionEventMarkers.getEventParts(strFilename, bufDateTime, null);
			String strDateTime = bufDateTime.toString();

			CanvasUtils.drawText(canvas, m_paintText, m_paintTextBackground, strDateTime,
					6, 6, null);

			return bDest;
		}

		@Override
		public void run() {
			// Stays null while no error has occurred; each stage runs only while it is null, and
			// the end of run fills in the completed or cancelled text.
			String strDoneMsg = null;
			Thread currThread = Thread.currentThread();
			File fOut = new File(_strFilepath);
			
			AviWriter aviWriter = null;
			ByteArrayOutputStream bufPrevBitmapWithTimestamp = null;
			FileOutputStream osGif = null;
			Mpeg4Utils.ContainerEncoderWrapper mpgEncoder = null;

			try {
				Message startMsg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, "Starting export...");
				_mHandler.sendMessage(startMsg);

				long lMBx100 = 0;

				// All stepping below moves this tracker built from _startTracker.
				PlaybackTracker currTracker = new PlaybackTracker(_startTracker);

				/* Remember start for duration */
				long lStartSecond = 0;
				// Frame offsets are measured in seconds from the start file's modification time:
				// with a start at 1000 s and a frame at 1125 s the offset is 125, which ends a
				// 120-second export.
				File fStart = currTracker.getCurrentImageFile();
				if (fStart != null) {
					lStartSecond = fStart.lastModified() / 1000;
				} else {
					strDoneMsg = "Error: no starting data.";
				}

				/* Create directory */
				if (strDoneMsg == null) {
					File fExportDir = fOut.getParentFile();
					if (fExportDir != null && !fExportDir.exists()) {
						if (!fExportDir.mkdirs()) {
							strDoneMsg = "Error: could not create export directory";
						}
					}
				}

				if (strDoneMsg == null) {					
					int iWidth = 0;
					int iHeight = 0;
					int fps = 0;

					/* Format specific begin... */
					switch (_format) {
					// Only opens the encoder here, sized from the first image at 10 fps; the
					// frames are encoded in the mpgEncoder block after the switch.
					case mp4:
						/* Encode */
						File fMpg = currTracker.getCurrentImageFile();
						if (fMpg == null) {
							break;
						}
						Bitmap b = BitmapFactory.decodeFile(fMpg.getAbsolutePath());
						iWidth = b.getWidth();
						iHeight = b.getHeight();
						fps = 10;
						mpgEncoder =  new Mpeg4Utils.ContainerEncoderWrapper(_strFilepath, iWidth, iHeight, 0, 1);
						break;
					case avi:
						// Holds the JPEG of the last timestamped frame, so the first frame can be
						// written again once the second frame has arrived.
						bufPrevBitmapWithTimestamp = new ByteArrayOutputStream();

						aviWriter = new AviWriter(fOut, AviWriter.VideoFormat.JPG, 24);
						aviWriter.setVideoCompressionQuality(_fQuality);
						aviWriter.setFrameRate(4);
						boolean bWroteDimensions = false;
						boolean bWroteFrameRate = false;

						/* Use bytearray when overlaying timestamp. */
						File fPrev = null;
						long lUpdateAtSecond = 0;
						int iFrame = 0;
						// Each pass sets the dimensions once, sets the time scale once, checks the
						// duration, reports progress, writes the frame and then steps forward.
						while (!_bStop && !currThread.isInterrupted()) {
							File fCurr = currTracker.getCurrentImageFile();
							if (fCurr == null) { 
								break;
							}

							if (!bWroteDimensions) {
								Bitmap bInfo = BitmapFactory.decodeFile(fCurr.getAbsolutePath());
								aviWriter.setVideoDimension(bInfo.getWidth(), bInfo.getHeight());
								bInfo.recycle();
								bWroteDimensions = true;
							}
							long lDiffMillis = 0;
							// The time scale comes from the gap between the first two files: under
							// 1000 ms gives 1, otherwise 4; with a single frame the code after the
							// loop sets 4.
							if (fPrev != null) {
								lDiffMillis = fCurr.lastModified() - fPrev.lastModified();
								if (!bWroteFrameRate) {
									/* If 1st pair is less than a second apart, use time scale 1. */
									if (lDiffMillis < 1000) {
										aviWriter.setTimeScale(1);
									} else {
										aviWriter.setTimeScale(4);
									}									
									bWroteFrameRate = true;
								}
							}

							// A frame past the duration is not written.
							long lCurrSecond = fCurr.lastModified() / 1000 - lStartSecond;
							if (lCurrSecond > _lDurationSeconds) {
								break;
							}

							// Percent is 100 × offset / (duration + 0.01): 300 s of 600 gives 49.
							// The MB value keeps two decimals, so 5,242,880 bytes gives 500 and
							// shows 5.0. The status step is duration / 50, 12 s for 600; below 50
							// s the step is 0 and every frame after second 0 reports.
							if (lCurrSecond > lUpdateAtSecond) {								
								lMBx100 = 100 * aviWriter.getRelativeStreamPosition() / 1024 / 1024;

								String strStatus = "Status: " + (int)(100 * lCurrSecond / (_lDurationSeconds + 0.01f)) + "% completed (" +
										(1f*lMBx100/100) + "MB)...";

								Message msg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strStatus);
								_mHandler.sendMessage(msg);

								/* Only update status about 50 times */
								lUpdateAtSecond += _lDurationSeconds / 50;
							}

							// Frame 0 was already written once on the first pass; here it is
							// written again, 7 more times when the first gap is under a second or
							// once otherwise, for 8 or 2 copies in all. The buffer still holds
							// frame 0 because it is only reset further down.
							if (iFrame == 1) {
								if (lDiffMillis < 1000) {
									/* 1st pair less than a second apart. Repeat first. */
									
									/* First frame may have timestamp */
									ByteArrayInputStream frameStream = new ByteArrayInputStream(bufPrevBitmapWithTimestamp.toByteArray());									

									for (int i=0; i < 7;  ++i) {
										if (_bAddTimestamp) {
											aviWriter.writeFrame(frameStream);
											// Rewinds the byte stream to its start so the same
											// JPEG bytes are read on the next write.
											frameStream.reset();
										} else {
											aviWriter.writeFrame(fPrev);
										}
									}
									frameStream.close();

								} else {
									if (_bAddTimestamp) {
										ByteArrayInputStream frameStream = new ByteArrayInputStream(bufPrevBitmapWithTimestamp.toByteArray());
										aviWriter.writeFrame(frameStream);
										frameStream.close();
									} else {
										aviWriter.writeFrame(fPrev);
									}
								}
							}

							// With timestamps the frame is decoded, overlaid, compressed to JPEG
							// at quality × 100 into the shared buffer and written from it; the
							// buffer keeps this frame for the repeat on the next pass. Without
							// timestamps the image file is written as it is.
							if (_bAddTimestamp) {
								b = BitmapFactory.decodeFile(fCurr.getAbsolutePath());
								b = overlayTimestamp(b, fCurr.getName(), true);

								bufPrevBitmapWithTimestamp.reset();
								b.compress(Bitmap.CompressFormat.JPEG, (int)(_fQuality * 100), bufPrevBitmapWithTimestamp);								
								ByteArrayInputStream frameStream = new ByteArrayInputStream(bufPrevBitmapWithTimestamp.toByteArray());
								aviWriter.writeFrame(frameStream);
								frameStream.close();
							} else {
								aviWriter.writeFrame(fCurr);
							}

							fPrev = fCurr;

							// A false return means there are no further images; the final size is
							// recorded before leaving.
							if (!currTracker.imageStepForward(1)) {
								lMBx100 = 100 * aviWriter.getRelativeStreamPosition() / 1024 / 1024;
								break;
							}

							++iFrame;
						}

						if (!bWroteFrameRate) {
							aviWriter.setTimeScale(4);
						}

						aviWriter.close();

						break;
					case gif:
					{
						// Maps the fraction to 5 to 20: 0.8 gives 15 − 12 = 3, plus 5, so 8; 1.0
						// gives 5 and 0 gives 20. Repeat count 0 makes the GIF loop.
						final int MIN_QUALITY = 5;
						AnimatedGifEncoder encoder = new AnimatedGifEncoder();
						int iQuality = ((int)(15 - (_fQuality * 15))) + MIN_QUALITY;
						encoder.setQuality(iQuality);
						encoder.setRepeat(0);

						osGif = new FileOutputStream(fOut);
						encoder.start(osGif);

						File f = null;
						lUpdateAtSecond = 0;
						long lJpegBytesWritten = 0;
						while (!_bStop && !currThread.isInterrupted()) {
							File fCurr = currTracker.getCurrentImageFile();
							if (fCurr == null) {
								break;
							}

							// The delay for the following frames is half the real gap, so a 2000
							// ms gap plays as 1000 ms; the first frame keeps the encoder's default
							// delay.
							if (f != null) {
								long lDiffMillis = fCurr.lastModified() - f.lastModified();
								encoder.setDelay((int)lDiffMillis / 2);
							}

							long lCurrSecond = fCurr.lastModified() / 1000 - lStartSecond;
							if (lCurrSecond > _lDurationSeconds) {
								break;
							}

							// The size shown sums the source image file lengths, not the bytes of
							// the GIF being written.
							if (lCurrSecond > lUpdateAtSecond) {
								lMBx100 = 100 * lJpegBytesWritten / 1024 / 1024;

								String strStatus = "Status: " + 100*lCurrSecond/_lDurationSeconds + "% completed (" +
										(1f*lMBx100/100) + "MB)...";

								Message msg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strStatus);
								_mHandler.sendMessage(msg);

								lUpdateAtSecond += _lDurationSeconds / 50;
							}						

							// Each decoded frame is recycled right after addFrame, so only one
							// bitmap is kept per pass.
							Bitmap bInfo = BitmapFactory.decodeFile(fCurr.getAbsolutePath());

							if (_bAddTimestamp) {
								bInfo = overlayTimestamp(bInfo, fCurr.getName(), true);
							}
							encoder.addFrame(bInfo);
							bInfo.recycle();

							lJpegBytesWritten += fCurr.length();

							f = fCurr;

							if (!currTracker.imageStepForward(1)) {
								lMBx100 = 100 * lJpegBytesWritten/ 1024 / 1024;
								break;
							}
						}

						encoder.finish();
						break;
					}
					default:
						strDoneMsg = "Error: unknown format";
					}
					/* Format specific end */

					if (mpgEncoder != null) {
						/* Encode */
						int iPts = 0;

						// A negative result from create stops the export with an error before any
						// frame is encoded.
						if (mpgEncoder.create(fps) < 0) {
							strDoneMsg = "Export error: create encoder failed";
						} else {
							long lUpdateAtSecond = 0;
							while (!_bStop && !currThread.isInterrupted()) {
								File fCurr = currTracker.getCurrentImageFile();
								if (fCurr == null) {
									break;
								}

								long lModified = fCurr.lastModified();

								Bitmap bInfo = BitmapFactory.decodeFile(fCurr.getAbsolutePath());

								// Frames are scaled to the first image's size, since the encoder
								// was opened with that size.
								if (bInfo.getWidth() != iWidth || bInfo.getHeight() != iHeight) {
									bInfo = Bitmap.createScaledBitmap(bInfo, iWidth, iHeight, true);
								}
								if (_bAddTimestamp) {
									bInfo = overlayTimestamp(bInfo, fCurr.getName(), true);
								}

								long lCurrSecond = fCurr.lastModified() / 1000 - lStartSecond;
								if (lCurrSecond > _lDurationSeconds) {
									break;
								}

								if (lCurrSecond > lUpdateAtSecond) {
									long lJpegBytesWritten = mpgEncoder.getBytesWrittenApproximate();
									lMBx100 = 100 * lJpegBytesWritten / 1024 / 1024;

									String strStatus = "Status: " + 100*lCurrSecond/_lDurationSeconds + "% completed (" +
											(1f*lMBx100/100) + "MB)...";

									Message msg = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strStatus);
									_mHandler.sendMessage(msg);

									lUpdateAtSecond += _lDurationSeconds / 50;
								}						

								/* Fixed presentation time step per frame */
								mpgEncoder.encodeSrcFrameBuffer(iPts * 4000, bInfo);
								// The counter grows once per encoded frame, so the third frame
								// (iPts 2) gets timestamp 8000.
								++iPts;

								if (!currTracker.imageStepForward(1)) {
									long lJpegBytesWritten = mpgEncoder.getBytesWrittenApproximate();
									lMBx100 = 100 * lJpegBytesWritten/ 1024 / 1024;
									break;
								}
							}
							mpgEncoder.close();
						}
					}
				}
								
				// With no error, the stop flag and interrupt status choose between the completed
				// and cancelled text; the size is the last recorded lMBx100.
				if (strDoneMsg == null) {
					if (!_bStop && !currThread.isInterrupted()) {
						strDoneMsg = "Export completed (" + (1f*lMBx100/100) + "MB).";
					} else {
						strDoneMsg = "Export cancelled.";
					}
				}
			} catch (Exception e) {
				// Any exception ends the export and its message becomes the final status.
				Log.e(TAG, "export exception", e);
				strDoneMsg = "Export error: " + e.getMessage();
			} finally {
				// Runs on every exit, including after an error partway through a format.
				if (aviWriter != null) {
					try {
						aviWriter.close();
					} catch (Exception ex) {

					}
				}
				
				if (bufPrevBitmapWithTimestamp != null) {
					CloseUtils.close(bufPrevBitmapWithTimestamp);
				}

				CloseUtils.close(osGif);
				
				if (mpgEncoder != null) {
					try {
						mpgEncoder.close();
						mpgEncoder.discard();
					} catch (Exception ex) {

					}
				}
			}

			Log.d(TAG, "export thread stopped");

			// Sent after cleanup; the UI handler then calls stopExport, which clears
			// _exportThread.
			Message msg = _mHandler.obtainMessage(HANDLER_EXPORT_DONE, strDoneMsg);
			_mHandler.sendMessage(msg);
		}
	}

	PlaybackTracker _startTracker;

	Handler _mHandler;

	TextView _txtStatus;

	Button _btnExport;
	EditText _txtCameraName;
	EditText _txtDatetimeStart;
	Spinner _spinnerDuration;
	EditText _txtExportPath;
	EditText _txtExportFile;
	Spinner _spinnerExportFormat;
	CheckBox _chkAddTimestamp;

	/**
	 * Non-null while an export runs; set and cleared only on the UI thread.
	 */
	ExportThread _exportThread;
	
	/**
	 * Request code for the folder picker, matched in onActivityResult.
	 */
	final static int SELECT_DIR  = 1;
}
