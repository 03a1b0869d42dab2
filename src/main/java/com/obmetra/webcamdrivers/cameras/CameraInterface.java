/*
 * Defines the contract a camera driver exposes (URLs, credentials, pan/zoom/preset control,
 * relays, extra buttons, audio, bitmaps and per-camera option bits) and a base Stub that drivers
 * extend. Stub returns false, null or does nothing for most operations, so a driver overrides only
 * what its camera supports, while composite actions such as pan, zoom and extraButton are built
 * from the key-down and key-up hooks. Microphone and speaker share one lazily created AudioStub
 * guarded by _audioLock. Stub registers itself as that audio's listener, forwards each event to
 * the caller's listener and then shuts its own side down. The PTZ timing helpers pair downCmdStart
 * and downCmdEnd with a later upCmdStart.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.impl.AudioFfmpeg;
import com.obmetra.webcamdrivers.cameras.impl.AudioRtspHttps;

import java.util.HashMap;
import java.util.Map;

public interface CameraInterface {
	public static final String TAG = CameraInterface.class.getName();
	
	/**
	 * Shared constant byte sequences for drivers; END_MARKER holds the bytes of its literal and
	 * END_MARKER_NONE is an empty array.
	 */
	public static final byte END_MARKER[] = "--mybo".getBytes();
	public static final byte END_MARKER_BINARY[] = { (byte) 0xFF, (byte) 0xD9 };
	public static final byte JPEG_START[] = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };
	public static final byte END_MARKER_NONE[] = { };
	
	public enum ZOOM {	IN, OUT }
	
	public CameraProviderInterface getProvider();
	
	public String getUrlRoot();
	public String getUrlWebAdmin();
	
	public boolean hasCapability(int checkCapability);
	
	public String getUsername();
	public String getPassword();
	public String getUsernameUrlEncoded();
	public String getPasswordUrlEncoded();
	
	public boolean gotoHomePosition();
	
	public boolean gotoPreset(int iPreset); 
	public boolean setPreset(int iPreset); 
	
	public boolean pan(PanDirection pan);
	public boolean panKeyDown(PanDirection pan);
	public boolean panKeyUp(PanDirection pan);
	
	public String getCamInstance();
	public void setCamInstance(String strCamInstance);
	
	public Bitmap getBitmap(final int iWidth, final int iHeight, final boolean bOneHundredPercent);
	public boolean isBackgroundForegroundBitmapMethodsDifferent();
	public void unsynchronizedInterruptToStop(final int iStage);
	
	public ScaleState getScaleState();
	
	public boolean zoom(ZOOM dir);
	public boolean zoomKeyDown(ZOOM dir);
	public boolean zoomKeyUp(ZOOM dir);
	
	public boolean setRelay(int iRelay, boolean bOnOff);
	
	public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo);
	
	public boolean isOptionSet(final long checkOption);
	public long getBitOptions();
	public void setBitOptions(final long bitOptions);
	
	public boolean needsPossibleDeinterlace();
	
	public HashMap<String, String> getPortOverrides();
	public void setPortOverrides(final Map<String, String> portOverrideMap);
	
	public WebCamUtils.RotateMirror getRotateMirror();
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType();
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int id);
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(final String strLabel);
	public String getExtraButtonDescription(final Context ctx, final ExtraButtons.EXTRA_LABEL extra);
	public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra);
	public boolean extraButtonKeyUp(final ExtraButtons.EXTRA_LABEL extra);
	public boolean extraButton(final ExtraButtons.EXTRA_LABEL extra);
	
	public AudioStub createAudio();
	
	public boolean isMicrophoneOn();
	public void turnMicrophoneOn(AudioPlaybackListener playbackListener);
	public void turnMicrophoneOff();
	public boolean isSpeakerOn();
	public void turnSpeakerOn(AudioRecordListener recordListener);
	public void turnSpeakerOff();
	
	public void lostFocus();
	public void logout();
	
	public void discard();

	/**
	 * Base driver that is also the listener handed to its own AudioStub, so audio events pass
	 * through it before reaching the caller's listener.
	 */
	public abstract class Stub implements CameraInterface, AudioPlaybackListener, AudioRecordListener {
		protected String m_strCamInstance;
		
		CameraProviderInterface m_provider;
		/**
		 * m_strCamHash caches the result of getUrlRoot and is null whenever it must be rebuilt.
		 */
		protected String m_strUrlRoot, m_strCamHash;
		String m_strUsername;
		String m_strPassword;
		String _strUsernameUrlEncoded;
		String _strPasswordUrlEncoded;
		ScaleState m_scaleState;
		
		long m_bitOptions;
		
		HashMap<String, String> _portOverrides;
		/**
		 * Holds a timestamp written by downCmdStart and downCmdEnd and read by upCmdStart;
		 * downCmdEnd may set it in the future, or to 0 on failure.
		 */
		long _lStartPtz;
		WebCamUtils.RotateMirror _rotateMirror;
		/**
		 * One AudioStub serves both microphone and speaker; it is only created and cleared while
		 * _audioLock is held.
		 */
		protected AudioStub _audio;
		AudioPlaybackListener _playbackListener;
		AudioRecordListener _recordListener;
		/**
		 * A boxed Long used purely as a monitor; the current time in milliseconds lies outside the
		 * small Long cache, so each Stub gets its own lock object.
		 */
		protected Long _audioLock;

		/**
		 * The URL root is normalised once, and the URL-encoded credentials are computed here;
		 * nothing in this class recomputes them later.
		 */
		public Stub(final CameraProviderInterface provider, final String strUrl, final String strUsername, final String strPassword, final int initialScaleDown) {
			m_strUrlRoot = CameraUtils.fixUrlRoot(strUrl);
			
			m_provider = provider;
			m_strUsername = strUsername;
			m_strPassword = strPassword;
			_strUsernameUrlEncoded = encodeUsernamePassword(strUsername);
			_strPasswordUrlEncoded = encodeUsernamePassword(strPassword);
			m_scaleState = new ScaleState(initialScaleDown);
			
			// The option bits are assigned directly rather than through setBitOptions, so
			// _rotateMirror stays at rotation 0 with no mirroring until setBitOptions is called.
			m_bitOptions = 4194304L;
			
			_portOverrides = new HashMap<String, String>();
			_rotateMirror = new WebCamUtils.RotateMirror(0, false);
			_audioLock  = System.currentTimeMillis();
		}
		
		public Stub(final CameraProviderInterface provider, final String strUrl, final String strUsername, final String strPassword) {
			this(provider, strUrl, strUsername, strPassword, 1);
		}
		
		/**
		 * For drivers built without a URL; a null root is passed to the main constructor.
		 */
		public Stub(final CameraProviderInterface provider, final String strUsername, final String strPassword, final int initialScaleDown) {
			this(provider, null, strUsername, strPassword, initialScaleDown);
		}
		
		public CameraProviderInterface getProvider() { return m_provider; }
		
		public String getUrlRoot() { 
			if (m_strCamHash == null) {
				// DVRs with multiple cameras get the camera instance appended
				if (m_provider.hasCapability(16) && m_provider.isDvr())
					m_strCamHash = m_strUrlRoot+"/"+getCamInstance();
				else 
					m_strCamHash = m_strUrlRoot;
			}
			
			return m_strCamHash;
		}
		
		/**
		 * Always uses the plain root, without any camera-instance suffix.
		 */
		public String getUrlWebAdmin() { return m_strUrlRoot+"/"; }
		
		public boolean hasCapability(final int checkCapability) { return m_provider.hasCapability(checkCapability); }
		
		public String getUsername() { return m_strUsername; }
		public String getPassword() { return m_strPassword; }
		
		/////////////////////////////////////////////////////////
		public String encodeUsernamePassword(final String strValue) {
			// Null passes through unchanged.
			String output = strValue;
			
			// "%" is escaped first so the "%" characters added by the later replacements are not
			// escaped again; "a b%" becomes "a%2520" only if that order were reversed, but here it
			// becomes "a%20b%25".
			if (output != null)
				output = output.replaceAll("%", "%25").replaceAll("\\?", "%3f").replaceAll("&", "%26").replaceAll("=", "%3d").replaceAll(" ", "%20").replaceAll("#", "%23").replaceAll("@", "%40");
			return output;
		}
		
		public String getUsernameUrlEncoded() { return _strUsernameUrlEncoded; }
		public String getPasswordUrlEncoded() { return _strPasswordUrlEncoded; }
		
		////////////////////////
		public boolean gotoHomePosition() { return false; }
		public boolean gotoPreset(final int iPreset) { return false; }
		public boolean setPreset(final int iPreset) { return false; }
		/**
		 * Key-up is sent only after a successful key-down; with the default hooks this returns
		 * false and sends nothing.
		 */
		public boolean pan(final PanDirection pan) { 
			boolean output = panKeyDown(pan);
			
			if (output)
				panKeyUp(pan);
			
			return output;
		}
		public boolean panKeyDown(final PanDirection pan) { return false; }
		public boolean panKeyUp(final PanDirection pan) { return false; }
		
		/**
		 * A null or empty instance falls back to "1", which also feeds the DVR suffix in
		 * getUrlRoot.
		 */
		public String getCamInstance() { 
			String output = m_strCamInstance;
			if (output == null || output.length() == 0)
				output = "1";
			return output;
		}
		
		public void setCamInstance(final String strCamInstance) { 
			m_strCamInstance = strCamInstance;
			// Clears the cached root so the next getUrlRoot call picks up the new instance.
			m_strCamHash = null;
		}
		
		public ScaleState getScaleState() { return m_scaleState; }
		
		public boolean zoom(final ZOOM dir) { 
			boolean output = zoomKeyDown(dir);
			
			if (output)
				zoomKeyUp(dir);
			
			return output;
		}
		
		public boolean zoomKeyDown(final ZOOM dir) { return false; }
		public boolean zoomKeyUp(final ZOOM dir) { return false; }
		
		public boolean setRelay(final int iRelay, final boolean bOnOff) { return false; }
		
		@Override
		public AudioStub createAudio() { return null; }
		@Override
		public boolean isMicrophoneOn() { return (_audio != null && _audio.isPlaybackOn()); }
		/**
		 * Creates the shared audio on first use through createAudio. The default createAudio
		 * returns null, which makes the listener receive playbackFailed.
		 */
		public void turnMicrophoneOn(final AudioPlaybackListener playbackListener) { 
			boolean bFailed = false;
			synchronized(_audioLock)
			{
				try {
					if (_audio == null) _audio = createAudio();
					if (_audio != null) {
						// Option 128 switches the audio to full duplex before playback starts.
						if (isOptionSet(128L)) _audio.setFullDuplex();
						_playbackListener = playbackListener;
						// Passes this Stub rather than the caller's listener, so playbackFailed
						// and playbackStopped below can forward the event and then tear down.
						_audio.startPlayback(this);
					}
				} catch (final Exception ex) {
					Log.e(getClass().getSimpleName(), "turnMicrophoneOn exceptioned", ex);
					bFailed = true;
				}
			}
			// The failure callback runs after the lock is released, whether _audio is null or
			// startPlayback threw.
			if (_audio == null || bFailed) 
				if (playbackListener != null) 
					playbackListener.playbackFailed();
		}
		
		public void turnMicrophoneOff() { 
			synchronized(_audioLock)
			{
				if (_audio != null) {
					_audio.stopPlayback();
					// The shared audio is dropped only once neither playback nor recording is
					// running, so turning off one side leaves the other working.
					if (!_audio.isPlaybackOn() && !_audio.isRecordOn()) _audio = null;
					_playbackListener = null;
				}
			}
		}
		
		@Override
		public boolean isSpeakerOn() { return (_audio != null && _audio.isRecordOn()); }
		/**
		 * Mirrors turnMicrophoneOn for recording, including lazy creation, option 128 and failure
		 * notification outside the lock.
		 */
		public void turnSpeakerOn(final AudioRecordListener recordListener) { 
			boolean bFailed = false;
			synchronized(_audioLock)
			{
				try {
					if (_audio == null) _audio = createAudio();
					if (_audio != null) {
						if (isOptionSet(128L)) _audio.setFullDuplex();
						_recordListener = recordListener;
						_audio.startRecord(this);
					}
				} catch (final Exception ex) {
					Log.e(getClass().getSimpleName(), "turnSpeakerOn exceptioned", ex);
					bFailed = true;
				}
			}
			if (_audio == null || bFailed) 
				if (recordListener != null) 
					recordListener.recordFailed();
		}
		
		public void turnSpeakerOff() { 
			synchronized(_audioLock)
			{
				if (_audio != null) {
					_audio.stopRecord();
					// Same release rule as turnMicrophoneOff: the audio stays while playback is
					// still on.
					if (!_audio.isPlaybackOn() && !_audio.isRecordOn()) _audio = null;
					_recordListener = null;
				}
			}
		}
		
		public void lostFocus() {}
		public void logout() {}
		public void discard() {}
		public void unsynchronizedInterruptToStop(final int iStage) {}
		
		public boolean isOptionSet(final long checkOption) {
			// The test itself is done by PerCameraBitOptions on the stored bits.
			return PerCameraBitOptions.isOptionSet(m_bitOptions, checkOption);
		}
		
		public long getBitOptions() { return m_bitOptions; }
		/**
		 * Besides storing the bits, this rebuilds _rotateMirror from the rotate option and bit
		 * 512, so getRotateMirror reflects the new options.
		 */
		public void setBitOptions(final long bitOptions) { 
			m_bitOptions = bitOptions;
			int iRotate = PerCameraBitOptions.getRotateOption(m_bitOptions);
			boolean bMirror = PerCameraBitOptions.isOptionSet(m_bitOptions, 512L);
			_rotateMirror = new WebCamUtils.RotateMirror(iRotate, bMirror);
		}
		
		public HashMap<String, String> getPortOverrides() { return _portOverrides; }
		/**
		 * A null map is ignored and keeps the current overrides; otherwise the entries are copied
		 * into a new HashMap, so later changes to the caller's map are not seen.
		 */
		public void setPortOverrides(final Map<String, String> map) { if (map != null) _portOverrides = new HashMap<String, String>(map); }
		public WebCamUtils.RotateMirror getRotateMirror() { return _rotateMirror; }
		
		@Override
		public void playbackFailed() {
			// Forwards first, then turnMicrophoneOff clears _playbackListener and may release the
			// shared audio.
			if (_playbackListener != null) _playbackListener.playbackFailed();
			turnMicrophoneOff();
		}
		
		@Override
		public void playbackStopped() { 
			if (_playbackListener != null) _playbackListener.playbackStopped();
			turnMicrophoneOff(); 
		}
			
		@Override
		public void recordFailed() { 
			// Forwards first, then turnSpeakerOff clears _recordListener and may release the
			// shared audio.
			if (_recordListener != null) _recordListener.recordFailed();
			turnSpeakerOff();
		}
		
		@Override
		public void recordStopped() { 
			if (_recordListener != null) _recordListener.recordStopped();
			turnSpeakerOff(); 
		}
		
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int id) { return null; }
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(final String strLabelIn) { return null; }
		
		/**
		 * Falls back to the label's own description; extra must not be null.
		 */
		public String getExtraButtonDescription(final Context ctx, final ExtraButtons.EXTRA_LABEL extra) {
			// Default to button descriptions
			return extra.getDescription(ctx);
		}
		
		public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra) { return false; }
		public boolean extraButtonKeyUp(final ExtraButtons.EXTRA_LABEL extra) { return false; }
		
		/**
		 * Same down-then-up pattern as pan, applied to extra buttons.
		 */
		public boolean extraButton(final ExtraButtons.EXTRA_LABEL extra) { 
			boolean output = extraButtonKeyDown(extra);
			
			if (output)
				extraButtonKeyUp(extra);
			
			return output; 
		}
		
		/**
		 * Records the time just before a key-down command is sent.
		 */
		protected void downCmdStart() { _lStartPtz = System.currentTimeMillis(); }
		protected void downCmdEnd(final boolean bCmdSuccess) {
			final long now = System.currentTimeMillis();
			// On success the mark moves ahead by three quarters of the command's duration. A 400
			// ms command ending at time T sets it to T+300, and a failure sets it to 0.
			_lStartPtz = bCmdSuccess ? ( now +  (3 * (now - _lStartPtz))/4) : 0;
		}
			
		/**
		 * Sleeps so that at least iDelayMillis pass after the mark. With delay 1000 and mark
		 * T+300, a call at T+500 gives duration 200 and sleeps 800. A call at T+100 gives a
		 * negative duration and sleeps the full 1000. After a failure the mark is 0, the duration
		 * is huge and there is no sleep.
		 */
		protected void upCmdStart(final int iDelayMillis) {
			final long lDuration = System.currentTimeMillis() - _lStartPtz;
			// The 50 ms margin skips sleeps that would be that short or shorter, and a cancelled
			// thread never sleeps.
			if (lDuration < iDelayMillis - 50) {
				if (!WebCamUtils.isThreadCancelled())
					ThreadUtils.sleep(( (lDuration > 0) ? (iDelayMillis - lDuration) : iDelayMillis) );
			}
		}
		
		public boolean isBackgroundForegroundBitmapMethodsDifferent() { return false; }
		
		/**
		 * Probes the port once, and each required kind is tested in order. Only when nothing is
		 * required does any connectable answer count.
		 */
		public static boolean canConnectStatic(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo, final int iPort, final boolean bRequireHttpOrRtspOverHttp, final boolean bRequireRtspOverTcpUdp, final boolean bRequireBinary) {
			boolean output = false;
			NetworkUtils.TcpProtocolProbeInfo info = tcpProbeInfo.tcpProbePort(iPort);
			
			if (bRequireHttpOrRtspOverHttp && (info.isHttp() || info.isRtspOverHttp())) output = true;
			else if (bRequireRtspOverTcpUdp && info.isRtspOverTcpUdp()) output = true;
			else if (bRequireBinary && info.isBinary()) output = true;
			// If you aren't picky...
			else if (!bRequireHttpOrRtspOverHttp && !bRequireRtspOverTcpUdp && !bRequireBinary && info.canConnect()) output = true;
			
			return output; 
		}
		
		protected boolean canConnectPort(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo, final int iDefaultPort, final boolean bRequireHttpOrRtspOverHttp, final boolean bRequireRtspOverTcpUdp, final boolean bRequireBinary) { 
			Ptr<Integer> pPort = new Ptr<Integer>();
			// Takes the port from the URL root, using iDefaultPort when the URL gives none.
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, null, pPort, null);
			boolean bRequireBinaryThis = bRequireBinary;
			// Custom-port providers on non-standard ports must answer as binary
			if (!bRequireBinaryThis) 
				if (getProvider().getProtocol() == CameraProviderInterface.PROTOCOL.CUSTOM_PORT) {
					int iRealDefaultPort = getProvider().getDefaultPort();
					// For a custom-port provider whose default port is not 80, 443 or 554, the
					// probe must report binary even if the caller did not ask for it.
					if (iRealDefaultPort != 80 && iRealDefaultPort != 443 && iRealDefaultPort != 554) {
						bRequireBinaryThis = true;
					}
				}
			return canConnectStatic(tcpProbeInfo, pPort.get(), bRequireHttpOrRtspOverHttp, bRequireRtspOverTcpUdp, bRequireBinaryThis);
		}
		
		@Override
		public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo) { 
			// The default check requires HTTP or RTSP over HTTP on the URL's port.
			return canConnectPort(tcpProbeInfo, -1, true, false, false);
		}
		
		@Override
		public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() { return WebCamUtils.TEST_CAMERA_TYPE.SEND_JUNK_URL_REQUEST; }
		
		/**
		 * Returns a frame only when the shared audio is an AudioFfmpeg that retrieves video, and
		 * returns null in every other case. The first null check skips taking the lock, and it is
		 * repeated inside the lock.
		 */
		public Bitmap getLastFrameFromAudioFfmpeg()
		{
			Bitmap output = null;
			if (_audio != null) {
				synchronized(_audioLock)
				{
					// A fresh frame is followed by a 250 ms sleep. Without one, the method waits
					// 500 ms, retries, and then falls back to the last good frame. A cancelled
					// thread gets null either way.
					if (_audio != null && _audio instanceof AudioFfmpeg && ((AudioFfmpeg)_audio).getRetrieveVideo()) {
						output = ((AudioFfmpeg) _audio).getLastVideoFrame();
						if (output != null) {
							if (WebCamUtils.isThreadCancelled()) output = null;
							else ThreadUtils.sleep(250);
						}
						else {
							if (WebCamUtils.isThreadCancelled()) output = null;
							else {
								ThreadUtils.sleep(500);
								output = ((AudioFfmpeg) _audio).getLastVideoFrame();
								if (output == null) output = ((AudioFfmpeg) _audio).getLastGoodVideoFrame();
							}
						}
						
						// Any frame that is returned triggers lostFocus, which does nothing in
						// this class.
						if (output != null) 
							lostFocus();
					}
				}
			}
			
			return output;
		}
		
		/**
		 * Resets paths only for AudioFfmpeg or AudioRtspHttps audio, and does nothing for other
		 * audio types or when there is no audio.
		 */
		public void resetAudioPathsFfmpeg()
		{
			if (_audio != null) {
				synchronized(_audioLock)
				{
					if (_audio != null && _audio instanceof AudioFfmpeg) ((AudioFfmpeg) _audio).resetPaths();
					else if (_audio != null && _audio instanceof AudioRtspHttps) ((AudioRtspHttps) _audio).resetPaths();
				}
			}
		}
		
	    @Override
	    public boolean needsPossibleDeinterlace() { return false; }
	}
	
}
