/*
 * Lets the user pick a driver make/model, enter URL, user, password and channel, connect, and
 * watch frames that a background "picture" thread fetches and posts to the UI thread. Camera
 * commands (probe, pan, zoom, presets, relay, extra buttons) go through runCommand onto one
 * single-thread executor, so they run in order off the UI thread and report on their own status
 * line. The current camera lives in _camera: connect always disconnects first, and disconnect
 * clears _camera before queuing logout and discard on the same executor, behind any command
 * already queued for it. The audio toggles drive the camera's microphone and speaker, and the
 * listener callbacks uncheck them when audio fails or stops.
 */
package com.belrator.fetchcam;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrator.fetchcam.background.BackgroundRecord;
import com.belrator.fetchcam.background.BackgroundService;
import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher screen: choose a camera, connect, watch its live picture and send it commands.
 */
public class WebCamViewerActivity extends BaseActivity implements AudioPlaybackListener, AudioRecordListener
{
	public static final String TAG = WebCamViewerActivity.class.getSimpleName();

	/**
	 * Set by connect and cleared by disconnect on the UI thread; runCommand and the picture thread
	 * each take their own copy, so a later change does not affect work already started.
	 */
	CameraInterface _camera;
	Thread _threadPicture;
	/**
	 * One thread, so commands run strictly in the order they were queued.
	 */
	ExecutorService _executorCommands = Executors.newSingleThreadExecutor();
	/**
	 * Frames shown since the last connect; only changed on the UI thread.
	 */
	int _iFrames;

	ImageView _imagePicture;
	TextView _textStatus, _textCommandStatus;
	ToggleButton _toggleListen, _toggleTalk;

	//-------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NativeCrashRestart.setup(this);
		setContentView(R.layout.webcam_viewer);

		Spinner spinnerMakeModel = (Spinner) findViewById(R.id.make_model);
		// the IP cameras with their aliases, then the web cams
		List<String> listMakeModels = new ArrayList<String>(Arrays.asList(CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles()));
		listMakeModels.addAll(Arrays.asList(CameraFactory.getSingleton().getCameraMakeModels(true)));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listMakeModels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMakeModel.setAdapter(adapter);
		// the chosen driver's port override fields
		spinnerMakeModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int iPosition, long lId) {
				// Every selection rebuilds the port fields, so ports typed for the previous
				// make/model are dropped.
				showPortOverrides((String) parent.getItemAtPosition(iPosition));
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		_imagePicture = (ImageView) findViewById(R.id.picture);
		_textStatus = (TextView) findViewById(R.id.status);
		_textCommandStatus = (TextView) findViewById(R.id.command_status);
		_toggleListen = (ToggleButton) findViewById(R.id.listen);
		_toggleTalk = (ToggleButton) findViewById(R.id.talk);

		findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connect();
			}
		});

		findViewById(R.id.probe).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the host and the SSL flag are taken from the URL root; 80 is the default
				// port passed in and the port result is not asked for.
				runCommand("probe", new Command() { public boolean run(CameraInterface camera) {
					Ptr<String> pHost = new Ptr<String>();
					Ptr<Boolean> pSsl = new Ptr<Boolean>();
					WebCamUtils.getHostAndPortFromUrl(camera.getUrlRoot(), 80, pHost, null, pSsl);
					// pSsl may stay unset, and Boolean.TRUE.equals counts null as no SSL.
					return camera.canConnect(new NetworkUtils.TcpPortProbeInfo(pHost.get(), Boolean.TRUE.equals(pSsl.get()))); } },
					"answers", "does not answer");
			}
		});

		findViewById(R.id.motion_notifications).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MotionNotificationSettingsActivity.showActivity(WebCamViewerActivity.this);
			}
		});
		findViewById(R.id.supported_cameras).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSupportedCameras();
			}
		});

		// Each button passes exactly one of pan or zoom; setPressAndRelease tests pan first.
		setPressAndRelease(R.id.pan_left, PanDirection.Left, null);
		setPressAndRelease(R.id.pan_right, PanDirection.Right, null);
		setPressAndRelease(R.id.pan_up, PanDirection.Up, null);
		setPressAndRelease(R.id.pan_down, PanDirection.Down, null);
		setPressAndRelease(R.id.zoom_in, null, CameraInterface.ZOOM.IN);
		setPressAndRelease(R.id.zoom_out, null, CameraInterface.ZOOM.OUT);

		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runCommand("home", new Command() { public boolean run(CameraInterface camera) { return camera.gotoHomePosition(); } });
			}
		});
		findViewById(R.id.preset_go).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The preset number is read at click time and captured, so the queued command uses
				// it even if the field changes before the executor runs it.
				final int iPreset = getPresetNumber();
				runCommand("preset go " + iPreset, new Command() { public boolean run(CameraInterface camera) { return camera.gotoPreset(iPreset); } });
			}
		});
		findViewById(R.id.preset_set).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int iPreset = getPresetNumber();
				runCommand("preset set " + iPreset, new Command() { public boolean run(CameraInterface camera) { return camera.setPreset(iPreset); } });
			}
		});
		findViewById(R.id.relay_on).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runCommand("relay on", new Command() { public boolean run(CameraInterface camera) { return camera.setRelay(1, true); } });
			}
		});
		findViewById(R.id.relay_off).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runCommand("relay off", new Command() { public boolean run(CameraInterface camera) { return camera.setRelay(1, false); } });
			}
		});

		_toggleListen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a connected camera the toggle unchecks itself; otherwise this activity
				// is the audio listener, so playbackFailed and playbackStopped reset it later.
				if (_camera == null) { _toggleListen.setChecked(false); }
				else if (_toggleListen.isChecked()) { _camera.turnMicrophoneOn(WebCamViewerActivity.this); }
				else { _camera.turnMicrophoneOff(); }
			}
		});
		_toggleTalk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same pattern for the speaker, with recordFailed and recordStopped as its
				// callbacks.
				if (_camera == null) { _toggleTalk.setChecked(false); }
				else if (_toggleTalk.isChecked()) { _camera.turnSpeakerOn(WebCamViewerActivity.this); }
				else { _camera.turnSpeakerOff(); }
			}
		});
		setupRecordAndExport();
	}

	//-------------------------------------------------
	/** Record starts and stops the background recording of the shown camera; Export opens its recorded frames. */
	void setupRecordAndExport()
	{
		// the motion settings are saved as they change
		final RecordSettings recordSettings = RecordSettings.getSingleton(this);
		// The field starts from the stored address and saves the trimmed text on every change.
		EditText editEmail = (EditText) findViewById(R.id.motion_email);
		editEmail.setText(recordSettings.getRecordMotionEmailAddress());
		editEmail.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int iStart, int iCount, int iAfter) {}
			public void onTextChanged(CharSequence s, int iStart, int iBefore, int iCount) {}
			public void afterTextChanged(Editable s) {
				recordSettings.setRecordMotionEmailAddress(s.toString().trim());
			}
		});
		CheckBox checkMotionOnly = (CheckBox) findViewById(R.id.record_motion_only);
		checkMotionOnly.setChecked(recordSettings.isRecordMotionDetection());
		checkMotionOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean bChecked) {
				recordSettings.setRecordMotionDetection(bChecked);
			}
		});

		final ToggleButton toggleRecord = (ToggleButton) findViewById(R.id.record);
		// Starts checked when RecordSettings holds a recorded camera.
		toggleRecord.setChecked(recordSettings.getRecordCamera() != null);
		toggleRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unchecking always stops recording, even with no camera connected; checking
				// without a camera reverts the toggle.
				if (!toggleRecord.isChecked()) { BackgroundService.stopRecording(WebCamViewerActivity.this); }
				else if (_camera == null) { toggleRecord.setChecked(false); }
				else { BackgroundService.startRecording(WebCamViewerActivity.this, _camera); }
			}
		});
		findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_camera == null)
					return;
				// The folder is named by BackgroundService for the current camera; the new
				// PlaybackTracker starts at its first recorded frame, or at none when the folder
				// has no frames.
				File fDir = BackgroundRecord.getCameraDir(WebCamViewerActivity.this, BackgroundService.getCameraDirName(_camera));
				startActivity(ConvertToVideoFileActivity.createIntent(WebCamViewerActivity.this, new PlaybackTracker(fDir)));
			}
		});
	}

	//-------------------------------------------------
	/** One page of the cameras the drivers support: brands, makes/models with their capabilities, ports, web cams. */
	void showSupportedCameras()
	{
		CameraFactory factory = CameraFactory.getSingleton();
		// The two plain-text descriptions are HTML-escaped inside pre blocks; the capability and
		// port strings are inserted as markup inside their table tags.
		String strHtml = "<h3>" + getString(R.string.supported_brands) + "</h3><pre>" + TextUtils.htmlEncode(factory.getIpCamMakeModelDescriptions()) + "</pre>"
				+ "<h3>" + getString(R.string.supported_capabilities) + "</h3><table>" + factory.getIpCamMakeModelDescriptionsWithCapabilities() + "</table>"
				+ "<h3>" + getString(R.string.supported_ports) + "</h3><table>" + factory.getIpCamPorts() + "</table>"
				+ "<h3>" + getString(R.string.supported_web_cams) + "</h3><pre>" + TextUtils.htmlEncode(factory.getWebCamLocationDescriptions()) + "</pre>";
		WebActivity.showHtmlActivity(this, getString(R.string.viewer_supported_cameras), strHtml);
	}

	//-------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// disconnect comes first so the logout and discard it queues are already in the executor;
		// shutdown still runs queued tasks but refuses new ones.
		disconnect();
		_executorCommands.shutdown();
		super.onDestroy();
	}

	//-------------------------------------------------
	interface Command
	{
		/**
		 * Runs on the executor thread; the returned success picks the OK or failed word.
		 */
		boolean run(CameraInterface camera);
	}

	//-------------------------------------------------
	void runCommand(final String strName, final Command command)
	{
		// Most commands report with the plain "OK" or "failed" words.
		runCommand(strName, command, "OK", "failed");
	}

	//-------------------------------------------------
	/** The result goes to its own line, apart from the picture's status. */
	void runCommand(final String strName, final Command command, final String strOk, final String strFailed)
	{
		// The camera is taken now; with none connected the command is dropped without any status.
		final CameraInterface camera = _camera;
		if (camera == null)
			return;

		// Commands reach the network, so they run off the UI thread, one after another.
		_executorCommands.execute(new Runnable() {
			public void run() {
				final boolean bResult = command.run(camera);
				// The status view is only touched on the UI thread, so the result is posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						// For example a successful "preset go 3" shows its name and "OK" through
						// the viewer_status_command format.
						_textCommandStatus.setText(getString(R.string.viewer_status_command, strName, bResult ? strOk : strFailed));
					}
				});
			}
		});
	}

	//-------------------------------------------------
	@SuppressLint("ClickableViewAccessibility")
	void setPressAndRelease(int iButtonId, final PanDirection pan, final CameraInterface.ZOOM zoom)
	{
		// Touch down starts the movement and release stops it.
		findViewById(iButtonId).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The name is the enum's string form after "pan " or "zoom ", with " down" or "
				// up" added below.
				final String strName = (pan != null) ? "pan " + pan : "zoom " + zoom;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					runCommand(strName + " down", new Command() { public boolean run(CameraInterface camera) {
						return (pan != null) ? camera.panKeyDown(pan) : camera.zoomKeyDown(zoom); } });
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					runCommand(strName + " up", new Command() { public boolean run(CameraInterface camera) {
						return (pan != null) ? camera.panKeyUp(pan) : camera.zoomKeyUp(zoom); } });
				}
				// Returning false leaves the event unconsumed, so the button keeps its normal
				// press handling.
				return false;
			}
		});
	}

	//-------------------------------------------------
	int getPresetNumber()
	{
		// 1 is the fallback passed to StringUtils.toint for the preset field's text.
		return StringUtils.toint(((EditText) findViewById(R.id.preset)).getText().toString(), 1);
	}

	//-------------------------------------------------
	void connect()
	{
		// Stops the previous picture thread and queues the old camera's logout before a new one is
		// made.
		disconnect();

		String strMakeModel = (String) ((Spinner) findViewById(R.id.make_model)).getSelectedItem();
		String strUrl = ((EditText) findViewById(R.id.url)).getText().toString();
		String strUser = ((EditText) findViewById(R.id.user)).getText().toString();
		String strPassword = ((EditText) findViewById(R.id.password)).getText().toString();
		String strChannel = ((EditText) findViewById(R.id.channel)).getText().toString();

		// When no camera is created, _camera stays null from disconnect and every command and
		// audio toggle does nothing.
		_camera = CameraFactory.getSingleton().createCamera(this, strMakeModel, strUrl, strUser, strPassword, strChannel);
		if (_camera == null)
			return;

		// the per-camera options and port overrides, before the picture thread starts
		long lOptions = _camera.getBitOptions();
		// Each checkbox sets or clears its own bit, starting from the driver's own options.
		lOptions = PerCameraBitOptions.setOption(lOptions, 32L, ((CheckBox) findViewById(R.id.jpeg_only)).isChecked());
		lOptions = PerCameraBitOptions.setOption(lOptions, 128L, ((CheckBox) findViewById(R.id.full_duplex)).isChecked());
		lOptions = PerCameraBitOptions.setOption(lOptions, 512L, ((CheckBox) findViewById(R.id.mirror)).isChecked());
		// The rotation spinner's text is parsed, with 0 when it is not a number.
		int iRotate = StringUtils.toint((String) ((Spinner) findViewById(R.id.rotate)).getSelectedItem(), 0);
		// Two bits encode four angles: 90 sets ROTATE_90 only, 180 ROTATE_180 only, 270 sets both,
		// 0 neither.
		lOptions = PerCameraBitOptions.setOption(lOptions, PerCameraBitOptions.ROTATE_90, iRotate == 90 || iRotate == 270);
		lOptions = PerCameraBitOptions.setOption(lOptions, PerCameraBitOptions.ROTATE_180, iRotate >= 180);
		_camera.setBitOptions(lOptions);
		Map<String, String> mapPorts = new HashMap<String, String>();
		LinearLayout layoutPorts = (LinearLayout) findViewById(R.id.port_overrides);
		// Only filled fields count; the key is the hint, which showPortOverrides set to the
		// provider's port override name.
		for (int i = 0; i < layoutPorts.getChildCount(); i++) {
			EditText editPort = (EditText) layoutPorts.getChildAt(i);
			if (editPort.getText().length() > 0) {
				mapPorts.put(editPort.getHint().toString(), editPort.getText().toString());
			}
		}
		_camera.setPortOverrides(mapPorts);

		_iFrames = 0;
		// the camera's last frame while it connects, if it has shown one
		Bitmap bitmapLast = LastBitmapCache.getLastBitmap(_camera.getUrlRoot());
		// A cached frame is rotated and mirrored the same way as live frames; otherwise the
		// loading image shows.
		_imagePicture.setImageBitmap(bitmapLast != null ? _camera.getRotateMirror().rotateAndMirror(bitmapLast, false) : LastBitmapCache.getBitmapLoading(getResources()));
		_textStatus.setText(getString(R.string.viewer_status_connecting, strMakeModel));
		_textCommandStatus.setText("");
		// Rebuilds the extra buttons for the new camera.
		showExtraButtons(_camera);

		// The thread keeps its own camera, so after a reconnect it never fetches from the new one.
		final CameraInterface camera = _camera;
		_threadPicture = new Thread("picture") {
			public void run() {
				while (!isInterrupted()) {
					Bitmap bitmap = camera.getBitmap(_imagePicture.getWidth(), _imagePicture.getHeight(), true);
					// getBitmap blocks; when disconnect interrupts during the fetch, the frame is
					// dropped instead of being shown over the next camera's picture.
					if (isInterrupted())
						break;
					if (bitmap != null) {
						// Only good frames are cached, so the cache keeps the camera's last real
						// picture.
						LastBitmapCache.setBitmap(camera.getUrlRoot(), bitmap);
					}
					showPicture(camera, camera.getRotateMirror().rotateAndMirror(bitmap, false));
				}
			}
		};
		_threadPicture.start();
	}

	//-------------------------------------------------
	void showPicture(final CameraInterface camera, final Bitmap bitmap)
	{
		// Called on the picture thread; all view changes are posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (bitmap != null) {
					++_iFrames;
					_imagePicture.setImageBitmap(bitmap);
					// The status shows the frame count and the size, for example "640x480".
					_textStatus.setText(getString(R.string.viewer_status_frames, _iFrames, bitmap.getWidth() + "x" + bitmap.getHeight()));
				}
				else {
					// a camera that has shown frames keeps its last one on screen
					if (LastBitmapCache.getLastBitmap(camera.getUrlRoot()) == null) {
						_imagePicture.setImageBitmap(LastBitmapCache.getBitmapNotAvailable(getResources()));
					}
					_textStatus.setText(R.string.viewer_status_not_available);
				}
			}
		});
		// The pause runs on the picture thread, not the UI thread.
		if (bitmap == null) {
			// A camera that failed is asked again after a pause.
			try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}

	//-------------------------------------------------
	void showExtraButtons(final CameraInterface camera)
	{
		final LinearLayout layoutExtra = (LinearLayout) findViewById(R.id.extra_buttons);
		// Old buttons go at once on the UI thread; the new ones arrive later.
		layoutExtra.removeAllViews();

		// Some drivers ask the camera for their labels and lists, so they are gathered off the UI
		// thread and the buttons are added on it.
		new Thread("extra buttons") {
			public void run() {
				// The camera's buttons by index until the first null; a list button ("Opt_") brings its
				// sub-list's buttons.
				final List<ExtraButtons.EXTRA_LABEL> listExtras = new ArrayList<ExtraButtons.EXTRA_LABEL>();
				ExtraButtons.EXTRA_LABEL extra;
				for (int i = 0; (extra = camera.getExtraButtonLabel(i)) != null; i++) {
					ExtraButtons.EXTRA_LABEL[] extraList = extra.isList() ? camera.getExtraButtonList(extra.getLabel()) : null;
					// A list button is replaced by its sub-list when one comes back, else kept
					// itself: buttons 0 and 1, where 1 lists two items, give three buttons.
					listExtras.addAll((extraList == null) ? Arrays.asList(extra) : Arrays.asList(extraList));
				}
				final List<String> listDescriptions = new ArrayList<String>();
				for (ExtraButtons.EXTRA_LABEL extraShown : listExtras) {
					// Descriptions are gathered in the same order, so index i matches in both
					// lists.
					listDescriptions.add(camera.getExtraButtonDescription(WebCamViewerActivity.this, extraShown));
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// Checked on each step: if the user reconnected or disconnected meanwhile,
						// the stale buttons are not added.
						for (int i = 0; camera == _camera && i < listExtras.size(); i++) {
							addExtraButton(layoutExtra, listDescriptions.get(i), listExtras.get(i));
						}
					}
				});
			}
		}.start();
	}

	//-------------------------------------------------
	void addExtraButton(LinearLayout layoutExtra, String strDescription, final ExtraButtons.EXTRA_LABEL extra)
	{
		Button button = new Button(this);
		button.setText(strDescription);
		// The icon goes on the left, with none on the other sides.
		button.setCompoundDrawablesWithIntrinsicBounds(extra.getResIcon(), 0, 0, 0);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// runCommand uses the camera connected at click time, not necessarily the one that
				// listed the button.
				runCommand(extra.getLabel(), new Command() { public boolean run(CameraInterface cam) { return cam.extraButton(extra); } });
			}
		});
		layoutExtra.addView(button);
	}

	//-------------------------------------------------
	/** One field per port override of the make/model's driver, its name as hint. */
	void showPortOverrides(String strMakeModel)
	{
		LinearLayout layoutPorts = (LinearLayout) findViewById(R.id.port_overrides);
		layoutPorts.removeAllViews();
		// an alias takes its driver's provider
		CameraFactory factory = CameraFactory.getSingleton();
		CameraProviderInterface provider = factory.getProvider(strMakeModel);
		// A make/model with no provider of its own is looked up through its compatible type; when
		// that also fails, no fields are shown.
		if (provider == null) {
			provider = factory.getProvider(factory.getMapTypeToCompatibleType().get(strMakeModel));
		}
		for (int i = 0; provider != null && i < provider.getPortOverrideCount(); i++) {
			EditText editPort = new EditText(this);
			editPort.setHint(provider.getPortOverrideName(i));
			// Only digits can be typed, as the values are ports.
			editPort.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			layoutPorts.addView(editPort);
		}
	}

	//-------------------------------------------------
	void disconnect()
	{
		if (_threadPicture != null) {
			// The picture thread ends once its current fetch returns or its pause is cut short.
			_threadPicture.interrupt();
			_threadPicture = null;
		}
		if (_camera != null) {
			final CameraInterface camera = _camera;
			// Cleared before anything else, so new commands are refused at once.
			_camera = null;
			// Audio stops right away on the calling thread.
			camera.turnMicrophoneOff();
			camera.turnSpeakerOff();
			// logout and discard go to the executor, after any commands queued earlier for this
			// camera.
			_executorCommands.execute(new Runnable() {
				public void run() {
					camera.logout();
					camera.discard();
				}
			});
		}
		// The toggles are reset even when no camera was connected.
		_toggleListen.setChecked(false);
		_toggleTalk.setChecked(false);
	}

	//-------------------------------------------------
	void audioFailed(final ToggleButton toggle)
	{
		// Posted with runOnUiThread so the toggle and status change on the UI thread whichever
		// thread calls this.
		runOnUiThread(new Runnable() {
			public void run() {
				toggle.setChecked(false);
				_textCommandStatus.setText(R.string.viewer_audio_failed);
			}
		});
	}

	//-------------------------------------------------
	void audioStopped(final ToggleButton toggle)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				toggle.setChecked(false);
			}
		});
	}

	/**
	 * Listen goes with playback and talk with record.
	 */
	public void playbackFailed() { audioFailed(_toggleListen); }
	public void playbackStopped() { audioStopped(_toggleListen); }
	public void recordFailed() { audioFailed(_toggleTalk); }
	public void recordStopped() { audioStopped(_toggleTalk); }
}
