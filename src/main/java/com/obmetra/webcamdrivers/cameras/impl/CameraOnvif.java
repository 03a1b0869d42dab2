/*
 * Drives a camera through ONVIF SOAP calls, each posted with a WS-Security password digest header
 * built by getSoapEnvelope, and supplies frames either from the RTSP stream handled by
 * CameraStubRtsp or from repeated snapshot downloads. Discovery runs in a fixed order that later
 * calls rely on: getDeviceInformation confirms the device answers ONVIF, getDeviceCapConfig finds
 * the media, PTZ and relay endpoints, and getProfiles lists the stream profiles, each result
 * cached in instance fields so it is fetched once. getBitmap uses those caches to choose between
 * RTSP video and snapshots and records the choice in _iUseRtspVideo, which createAudio also reads.
 * PTZ and preset commands first run preparePtz, which probes which token the camera accepts and
 * keeps it in _bForcePtzToken for getPtzToken, while setRelay needs only the discovery results.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the playback callback so the audio player built in createAudio can ask this camera
 * for its RTSP url.
 */
public class CameraOnvif extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback {
	
	////////////////////////////////////////////////////////////////////////// 
	//
	static final String TAG = CameraOnvif.class.getSimpleName();
	public static final String CAMERA_ONVIF_CAMERA2 = "ONVIF Camera";
	/**
	 * The display name with one leading space; every make/model pair below maps to this value.
	 */
	public static final String CAMERA_ONVIF_CAMERA = " " + CAMERA_ONVIF_CAMERA2;
	
	/**
	 * Returns a fixed list of make/model pairs that are all served by this driver under
	 * CAMERA_ONVIF_CAMERA; a new array is built on each call.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
		    new CameraProviderInterface.CompatibleMakeModel("Uniview","Uniview IPC342E-DLVIR-IN",CAMERA_ONVIF_CAMERA),
		    new CameraProviderInterface.CompatibleMakeModel("Sricam","Sricam SP006/8/9/12/17",CAMERA_ONVIF_CAMERA),
		    new CameraProviderInterface.CompatibleMakeModel("Escam","Escam QF500/502/QF510",CAMERA_ONVIF_CAMERA),
		    new CameraProviderInterface.CompatibleMakeModel("Xiaomi","Xiaomi Xiaoyi Camera",CAMERA_ONVIF_CAMERA),
		    new CameraProviderInterface.CompatibleMakeModel("Sunba","Sunba 805-DG20X",CAMERA_ONVIF_CAMERA),
		    new CameraProviderInterface.CompatibleMakeModel("BlitzWolf","BlitzWolf BW-SIC1",CAMERA_ONVIF_CAMERA),
		    new CameraProviderInterface.CompatibleMakeModel("Secuplug+","Secuplug+ 601-D20XB",CAMERA_ONVIF_CAMERA)
		};
	}
	
	/**
	 * Endpoints and PTZ/relay data gathered by getDeviceCapConfig; the media url is a path
	 * appended to m_strUrlRoot, while the PTZ url is stored complete.
	 */
	static class DeviceCapConfig {
		String _strMediaUrl;
		String _strPtzUrl;
		
		PtzConfig _ptzConfig;
		
		String _strRelayOutputToken;
		/**
		 * Relay count from the capabilities reply, -1 when none was reported; the relay token is
		 * requested only when this is zero or more.
		 */
		int _iRelayOutputs=-1;
	}

	/**
	 * PTZ abilities and limits parsed from a PTZConfiguration or PTZNode block; the four flags
	 * choose relative or continuous moves in panKeyDown and zoomKeyDown, and the ranges scale the
	 * move sizes.
	 */
	static class PtzConfig {
		String _strPtzConfigToken;
		boolean _bHasRelativePanTilt;
		boolean _bHasContinuousPanTilt;
		boolean _bHasRelativeZoom;
		boolean _bHasContinuousZoom;
		
		/**
		 * Default speeds, sent as continuous velocities whenever they are above zero.
		 */
		float _fDefaultPanSpeed;
		float _fDefaultTiltSpeed;
		float _fDefaultZoomSpeed;
		
		/**
		 * Min and max of each axis; both parsers fall back to -1 and 1 when a bound is missing.
		 */
		float _fRangePanMin;
		float _fRangePanMax;
		float _fRangeTiltMin;
		float _fRangeTiltMax;
		float _fRangeZoomMin;
		float _fRangeZoomMax;
	}
	
	/**
	 * One media profile from GetProfiles: its token, encoder name and frame size drive
	 * getProfileIndex, and _ptzConfig is set only when the profile block mentions
	 * PTZConfiguration.
	 */
	static class Profile {
		String _strToken;
		String _strVideoEncoding;
		int _iWidth;
		int _iHeight;
		PtzConfig _ptzConfig;
 	}
	
	/**
	 * Stored in _strSnapshotUrl while a lookup runs and kept if it fails, so later calls return
	 * null without asking the camera again until a refresh is forced.
	 */
	static final String SENTINAL_NONE = "NONE";
	
	///////////////////////////////////////////
	// state
	DeviceCapConfig _deviceCapConfig;
	/**
	 * Snapshot url rebuilt on m_strUrlRoot; _strSnapshotUrlOrig keeps the camera's own port with
	 * the configured host, and _iSnapshotPortOrig holds that port.
	 */
	String _strSnapshotUrl;
	String _strSnapshotUrlOrig;
	int _iSnapshotPortOrig=-1;
	/**
	 * 1 right after getSnapshotUrl fetched the url, 0 after a download attempt, 2 to make
	 * getSnapshotUrl ask the camera again.
	 */
	int _iSnapshotRefreshed=0;
	/**
	 * -1 untested, 0 the rebuilt url works, 1 the camera's own url works, 2 the rebuilt url
	 * answered 404 and frames come from getBitmap instead.
	 */
	int _iSnapshotReceived=-1;
	/**
	 * Cached profile choice from getProfileIndex; -1 means not chosen yet and is recomputed on the
	 * next call.
	 */
	int _iSelectedProfileIndex=-1;
	/**
	 * -1 unknown, 0 snapshots in use, 1 RTSP video confirmed; getBitmap and createAudio branch on
	 * it.
	 */
	int _iUseRtspVideo=-1;
	/**
	 * 1 makes getRtspUrl skip the HTTP transport request; -1 means that transport has not been
	 * ruled out.
	 */
	int _iSkipRtspOverHttp=-1;
	/**
	 * Relative divisors split an axis range into one move step: for a -1..1 pan range a step is
	 * 2/16 = 0.125.
	 */
	float _fDefaultPanRelativeDivisor = 16.0f; 
	float _fDefaultTiltRelativeDivisor = 10.0f;
	float _fDefaultZoomRelativeDivisor = 5.0f;
	/**
	 * Continuous divisors give a velocity when no default speed is known: for a -1..1 pan range,
	 * 2/32 = 0.0625.
	 */
	float _fDefaultPanContinuousDivisor=32.0f; 
	float _fDefaultTiltContinuousDivisor=20.0f;
	float _fDefaultZoomContinuousDivisor=10.0f;
	/**
	 * -1 means preparePtz has not found a working token yet; it counts this down from the selected
	 * profile's index plus one.
	 */
	int _bForcePtzToken=-1; // 0 == don't use profile token; else profiletoken+1
	/**
	 * When true, getPtzToken sends the profile's media token even if its PTZ configuration has its
	 * own token.
	 */
	boolean _bUseMediaToken;
	/**
	 * Final RTSP url cached by getRtspUrl; getBitmap clears it to force a rebuild on retry.
	 */
	String _strStreamUrl;
	/**
	 * -1 unknown, 0 the device service gave no XML reply and is never asked again, 1 ONVIF
	 * confirmed.
	 */
	int _bIsOnvif=-1;
	
	// from camera device information
	String _strMake;
	String _strModel;

	// from profile info
	ArrayList<Profile> _arrProfiles;
	/**
	 * Preset tokens and names at matching indexes; null until getPresets runs, and null again
	 * after setPreset.
	 */
	ArrayList<String> _arrPresets;
	ArrayList<String> _arrPresetNames;
	
	/**
	 * Speeds and ranges from GetNodes, used by parsePtzConfiguration when a configuration block
	 * has no PanTiltLimits.
	 */
	PtzConfig _getNodesRangeAndSpeeds;
	
	/**
	 * When set, PTZ requests use ver20 namespaces; set from the device information reply or from a
	 * major version above 1.
	 */
	boolean _bPtzVer20;
	
	/////////////////////////////////////////////////::
	//
	public CameraOnvif(CameraProviderInterface driver, String strServerDevice, String strLogin, String strPassword) {
		super(driver, strServerDevice, strLogin, strPassword);
	}
	
	////////////////////////////////////////////////////////////////////////// 
	//
	static final int CAPABILITIES = 37663;

	/**
	 * Provider for the listed make/models; it reports one extra port override named RTSP, which
	 * getRtspUrl reads through getPortOverrides().
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel, int iCapabilities) {
			super(strMake, strModel, iCapabilities);
		}
		public CameraProvider(String strMake, String strModel) {
			this(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; 
		}
		
		@Override
		public String getPortLabel() {
			return "Http/Onvif Port";
		}
		
		@Override
		public String getComment() {
			// The channel number becomes m_strCamInstance; 99 lies past any list of fewer than 99
			// profiles, so getProfileIndex returns -1 and getBitmap falls back to snapshots.
			return "Enter stream number in Ch.# field (use 99 to force jpeg feed).";
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	////////////////////////////////////////////////////////////////////////// 
	//
	static List<Header> g_postHeaders;
	/**
	 * Builds the shared SOAP header list once, holding the application/soap+xml content type, and
	 * hands the same list to every later caller.
	 */
	static List<Header> getPostHeaders() {
		List<Header> arrHeaders;
		
		if (g_postHeaders != null) {
			arrHeaders = g_postHeaders;
		}
		else {
			arrHeaders = new ArrayList<Header>();
			arrHeaders.add(new Header("Content-Type","application/soap+xml;charset=utf-8"));
			g_postHeaders = arrHeaders;
			arrHeaders = g_postHeaders;
		}
		return arrHeaders;
	}
	
	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	/**
	 * Formats a date as an xsd:dateTime with a colon in the zone offset; the format is cloned
	 * because SimpleDateFormat keeps mutable state between calls.
	 */
	public static String getXsdDateTime(Date d) {
		String str = ((SimpleDateFormat) simpleDateFormat.clone()).format(d);
		// turn the +hhmm zone offset into +hh:mm
		StringBuilder sb = new StringBuilder(str);
		// The pattern yields 19 characters of date and time, then a five-character offset such as
		// +0100; index 22 sits after the sign and two hour digits, giving +01:00.
		sb.insert(22, ':');
		return sb.toString();
	}
	
	/**
	 * Template with positional slots %1$s to %5$s for user name, password digest, nonce, creation
	 * time and body, filled by getSoapEnvelope.
	 */
	static final String SOAP_ENVELOPE =
			"<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">" +
			"<v:Header>" +
				"<Security v:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +

					"<UsernameToken xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
						"<Username>%1$s</Username>" +
						"<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">%2$s</Password>" +	// passwordDigest
						"<Nonce>%3$s</Nonce>" +	// 16 bytes base64 encoded
						"<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">%4$s</Created>" +
					"</UsernameToken>" +

				"</Security>" +
			"</v:Header>" +
	
			"<v:Body>" +
				"%5$s" +
			"</v:Body>" +
		
		  "</v:Envelope>";
	
	/**
	 * Wraps a request body in a WS-Security UsernameToken envelope; returns null if the SHA digest
	 * is unavailable.
	 */
	public static String getSoapEnvelope(String strUsername, String strPassword, String strBody) {
		String strPasswordDigest=null;
		int iLength;

		byte[] bufNounce = new byte[16];
		
		// Bytes 0 to 7 of the nonce take the current time in milliseconds, lowest byte first;
		// bytes 8 to 15 keep their initial zero value.
		long lCurr = System.currentTimeMillis();
		bufNounce[0] = (byte)((lCurr>>0)&0xffL);
		bufNounce[1] = (byte)((lCurr>>8)&0xffL);
		bufNounce[2] = (byte)((lCurr>>16)&0xffL);
		bufNounce[3] = (byte)((lCurr>>24)&0xffL);
		bufNounce[4] = (byte)((lCurr>>32)&0xffL);
		bufNounce[5] = (byte)((lCurr>>40)&0xffL);
		bufNounce[6] = (byte)((lCurr>>48)&0xffL);
		bufNounce[7] = (byte)((lCurr>>56)&0xffL);

		String strNounce = EncodingUtils.base64Encode(bufNounce);
		String strDateTime = getXsdDateTime(new Date());
		
		// digest = base64(sha1(nonce + created + password))
		byte[] bufDateTime = strDateTime.getBytes();
		byte[] bufPassword = strPassword.getBytes();
		// Raw nonce bytes, not their base64 text, go first; under the UsernameToken digest scheme
		// the camera recomputes this hash from the decoded nonce, the Created text and its stored
		// password, so all three must match what the envelope carries.
		byte[] bufToHash = new byte[bufNounce.length+bufDateTime.length+bufPassword.length];
		
		iLength=0;
		System.arraycopy(bufNounce, 0, bufToHash, iLength, bufNounce.length);
		iLength+=bufNounce.length;
		System.arraycopy(bufDateTime, 0, bufToHash, iLength, bufDateTime.length);
		iLength+=bufDateTime.length;
		System.arraycopy(bufPassword, 0, bufToHash, iLength, bufPassword.length);
		iLength+=bufPassword.length;
		
		try {
			// "SHA" names SHA-1 in the standard Java security providers.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(bufToHash);
			byte[] bufHash = md.digest();
			strPasswordDigest = EncodingUtils.base64Encode(bufHash);
		} 
		catch (NoSuchAlgorithmException e) {
			return null;
		}
		
		// Arguments follow the template's slot order: user, digest, nonce, created time, body.
		String str = String.format(SOAP_ENVELOPE, strUsername, strPasswordDigest, strNounce, strDateTime, strBody);
		return str;
	}

	static final String URL_PATH_ONVIF = "/onvif/device_service"; 
	
	static final String BODY_GET_DEVICE_INFO = "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>"; 
	/**
	 * Confirms the device speaks ONVIF and caches the answer in _bIsOnvif, so later calls skip the
	 * request; make and model are read from the same reply.
	 */
	boolean getDeviceInformation() {
		
		if (_bIsOnvif < 0) {
			String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
			String strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_DEVICE_INFO);
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			// Any reply that is not XML marks the device as not ONVIF for the life of this object.
			if ( (strXml == null) || (strXml.startsWith("<?xml") == false)) {
				_bIsOnvif = 0;
				return false;
			}
			// Authorization faults set status 401 on the last response but leave _bIsOnvif at -1,
			// so the next call sends the request again.
			if ( (strXml.contains("NotAuthorized")) || (strXml.contains("not be authenticated")) ) {
				WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
				return false;
			}
			_bIsOnvif = 1;
	        
			_strMake = StringUtils.getValueBetween(strXml, "Manufacturer>", "<");
			_strModel = StringUtils.getValueBetween(strXml, "Model>", "<");
			
			// A ver20 PTZ namespace anywhere in the reply turns on ver20 request bodies.
			_bPtzVer20 = strXml.contains("/ver20/ptz/wsdl");
		}
		
		return _bIsOnvif == 1; 
	}
	
	static final String BODY_GET_PROFILES = "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>"; 
	/**
	 * Fills config from the first PTZConfiguration block of a reply, taking speeds and ranges from
	 * the GetNodes values when the block has no PanTiltLimits; returns true only when a
	 * configuration token was found.
	 */
	static boolean parsePtzConfiguration(PtzConfig config, String strPartialXml, PtzConfig getNodesRangeAndSpeeds) {
		if (strPartialXml == null) {
			return false;
		}
		
		String s,sPanTilt,sZoom;
		
		// The start marker ends in a space so it matches the opening tag with its token attribute,
		// and the end marker matches the closing tag whatever its namespace prefix.
		s = StringUtils.getValueBetween(strPartialXml, "PTZConfiguration ", "PTZConfiguration>");
		if (s == null) { // fall back to the plural PTZConfigurations wrapper tag
			s = StringUtils.getValueBetween(strPartialXml, "PTZConfigurations ", "PTZConfigurations>");
		}
		config._strPtzConfigToken = StringUtils.getValueBetween(s,"token=\"","\"");
		
		// Each ability flag depends only on whether the matching default space name appears in the
		// block.
		config._bHasRelativePanTilt = StringUtils.contains(s,"DefaultRelativePanTiltTranslationSpace");
		config._bHasContinuousPanTilt = StringUtils.contains(s,"DefaultContinuousPanTiltVelocitySpace");
		config._bHasRelativeZoom = StringUtils.contains(s,"DefaultRelativeZoomTranslationSpace");
		config._bHasContinuousZoom = StringUtils.contains(s,"DefaultContinuousZoomVelocitySpace");
		
		// The PanTilt element's x and y attributes give pan and tilt speed, and the Zoom element's
		// x gives zoom speed.
		sPanTilt = StringUtils.getValueBetween(s,"DefaultPTZSpeed>","DefaultPTZSpeed>");
		sZoom = StringUtils.getValueBetween(sPanTilt,"PanTilt ",">");
		config._fDefaultPanSpeed = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"x=\"","\""));
		config._fDefaultTiltSpeed = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"y=\"","\""));
		sZoom = StringUtils.getValueBetween(sPanTilt,"Zoom ",">");
		config._fDefaultZoomSpeed = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"x=\"","\""));
		
		// Limits default to -1..1 for any axis whose Min or Max is missing.
		sPanTilt = StringUtils.getValueBetween(s,"PanTiltLimits>","PanTiltLimits>");
		sZoom = StringUtils.getValueBetween(sPanTilt,"XRange>","XRange>");
		config._fRangePanMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"), -1.0f);
		config._fRangePanMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"), 1.0f);
		sZoom = StringUtils.getValueBetween(sPanTilt,"YRange>","YRange>");
		config._fRangeTiltMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"), -1.0f);
		config._fRangeTiltMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"), 1.0f);
		
		sPanTilt = StringUtils.getValueBetween(s,"ZoomLimits>","ZoomLimits>");
		sZoom = StringUtils.getValueBetween(sPanTilt,"XRange>","XRange>");
		config._fRangeZoomMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"), -1.0f);
		config._fRangeZoomMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"), 1.0f);
		
		// Without PanTiltLimits the node values replace every speed and range, zoom included.
		if ( (!StringUtils.contains(s, "PanTiltLimits>")) && (getNodesRangeAndSpeeds != null) ) {
			config._fDefaultPanSpeed = getNodesRangeAndSpeeds._fDefaultPanSpeed;
			config._fDefaultTiltSpeed = getNodesRangeAndSpeeds._fDefaultTiltSpeed;
			config._fDefaultZoomSpeed = getNodesRangeAndSpeeds._fDefaultZoomSpeed;
			
			config._fRangePanMin = getNodesRangeAndSpeeds._fRangePanMin;
			config._fRangePanMax = getNodesRangeAndSpeeds._fRangePanMax;
			config._fRangeTiltMin = getNodesRangeAndSpeeds._fRangeTiltMin;
			config._fRangeTiltMax = getNodesRangeAndSpeeds._fRangeTiltMax;
			config._fRangeZoomMin = getNodesRangeAndSpeeds._fRangeZoomMin;
			config._fRangeZoomMax = getNodesRangeAndSpeeds._fRangeZoomMax;
		}
		
		// A pan speed above a sixth of the pan span is replaced by 0.2 for pan and tilt: with a
		// -1..1 range the cap is 2/6 = 0.333, so a default of 0.5 becomes 0.2.
		if (config._fDefaultPanSpeed > ((config._fRangePanMax-config._fRangePanMin)/6.0f)) {
			config._fDefaultPanSpeed = 0.2f;
			config._fDefaultTiltSpeed = 0.2f;
		}
		
		return config._strPtzConfigToken != null;
	}
	
	/**
	 * Fills config from the first PTZNode of a GetNodes reply; it clears the ability flags and
	 * sets only a token, default speeds and ranges, returning true when a token was found.
	 */
	static boolean parsePtzNodes(PtzConfig config, String strPartialXml) {
		if (strPartialXml == null) {
			return false;
		}
		
		String s,sPanTilt,sZoom;
		
		s = StringUtils.getValueBetween(strPartialXml, "PTZNode ", "PTZNode>");
		if (s == null) { // fall back to the plural PTZNodes wrapper tag
			s = StringUtils.getValueBetween(strPartialXml, "PTZNodes ", "PTZNodes>");
		}
		config._strPtzConfigToken = StringUtils.getValueBetween(s,"token=\"","\"");
		
		config._bHasRelativePanTilt = false;
		config._bHasContinuousPanTilt = false;
		config._bHasRelativeZoom = false;
		config._bHasContinuousZoom = false;
		
		// default speeds are a fifth of the speed space ranges
		float fMin;
		float fMax;
		sPanTilt = StringUtils.getValueBetween(s,"PanTiltSpeedSpace>","PanTiltSpeedSpace>");
		sZoom = StringUtils.getValueBetween(sPanTilt,"XRange>","XRange>");
		fMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"),0.0f);
		fMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"),1.0f);
		// With a 0..1 speed space the default pan speed is 1/5 = 0.2.
		config._fDefaultPanSpeed = (fMax-fMin)/5.0f;
		sZoom = StringUtils.getValueBetween(sPanTilt,"YRange>","YRange>");
		// Without a YRange the tilt speed reuses the pan min and max.
		if (sZoom != null) {
			fMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"),0.0f);
			fMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"),1.0f);
		}
		config._fDefaultTiltSpeed = (fMax-fMin)/5.0f;
		sPanTilt = StringUtils.getValueBetween(s,"ZoomSpeedSpace>","ZoomSpeedSpace>");
		sZoom = StringUtils.getValueBetween(sPanTilt,"XRange>","XRange>");
		fMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"),0.0f);
		fMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"),1.0f);
		config._fDefaultZoomSpeed = (fMax-fMin)/5.0f;
		
		// ranges come from the continuous velocity spaces
		sPanTilt = StringUtils.getValueBetween(s,"ContinuousPanTiltVelocitySpace>","ContinuousPanTiltVelocitySpace>");
		sZoom = StringUtils.getValueBetween(sPanTilt,"XRange>","XRange>");
		config._fRangePanMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"), -1.0f);
		config._fRangePanMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"), 1.0f);
		sZoom = StringUtils.getValueBetween(sPanTilt,"YRange>","YRange>");
		config._fRangeTiltMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"), -1.0f);
		config._fRangeTiltMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"), 1.0f);
		
		sPanTilt = StringUtils.getValueBetween(s,"ContinuousZoomVelocitySpace>","ContinuousZoomVelocitySpace>");
		sZoom = StringUtils.getValueBetween(sPanTilt,"XRange>","XRange>");
		config._fRangeZoomMin = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Min>","<"), -1.0f);
		config._fRangeZoomMax = StringUtils.tofloat(StringUtils.getValueBetween(sZoom,"Max>","<"), 1.0f);
		
		// Pan speeds under 0.2 are raised to 0.2 for pan and tilt, so a 0..0.5 space giving 0.1
		// ends at 0.2; zoom speed is left as computed.
		if (config._fDefaultPanSpeed < 0.2f) {
			config._fDefaultPanSpeed = 0.2f;
			config._fDefaultTiltSpeed = 0.2f;
		}

		return config._strPtzConfigToken != null;
	}
	
	/**
	 * Fetches and caches the media profiles; getDeviceCapConfig runs first so the media path and
	 * the GetNodes fallback values exist before profile PTZ blocks are parsed. Returns true only
	 * when at least one profile was found.
	 */
	boolean getProfiles() {
		
		// Not ONVIF, or already fetched: answer from the cache, so an empty list from a parsed
		// reply stays cached, while a failed request leaves the list null and the next call tries
		// again.
		if ( (_bIsOnvif != 1) || (_arrProfiles != null) ) {
			return _arrProfiles != null && _arrProfiles.size() > 0;
		}
		
		if (!getDeviceCapConfig()) {
			return false;
		}
		// getDeviceCapConfig returns true even when its capabilities request failed, leaving the
		// media path null; this check stops there.
		if (_deviceCapConfig._strMediaUrl == null) {
			return false;
		}
		
		String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
		String strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_PROFILES);
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if ( (strXml == null) || (strXml.startsWith("<?xml") == false)) {
			return false;
		}
		// Newlines become spaces when a Profiles tag is followed by a line break, so the "Profiles
		// " marker below still matches.
		if (strXml.indexOf("Profiles\n") > 0) { // flatten multi-line Profiles tags
			strXml = strXml.replaceAll("\n", " ");
		}
		_arrProfiles = new ArrayList<Profile>();
		int iStart,iEnd;
		iStart=0; 
		while (true) {
			iStart = StringUtils.indexOf(strXml,"Profiles ",iStart, true);
			if (iStart < 0) {
				break;
			}
			iEnd = strXml.indexOf("Profiles>",iStart);
			if (iEnd < 0) {
				break;
			}
			// Each block runs from an opening Profiles tag to the next closing marker; all
			// per-profile values are read from this slice.
			String strLine = strXml.substring(iStart, iEnd);
			
			Profile profile = new Profile();
			
			profile._strToken = StringUtils.getValueBetween(strLine, "token=\"", "\"");
			
			String s = StringUtils.getValueBetween(strLine, "VideoEncoderConfiguration ", "VideoEncoderConfiguration>");
			profile._strVideoEncoding = StringUtils.getValueBetween(s, "Encoding>","<");
			// Width and height are -1 when missing, which getProfileIndex treats as an unknown
			// size.
			profile._iWidth = StringUtils.toint(StringUtils.getValueBetween(s, "Width>","<"),-1);
			profile._iHeight = StringUtils.toint(StringUtils.getValueBetween(s, "Height>","<"),-1);
			
			if (StringUtils.contains(strLine,"PTZConfiguration")) {
				profile._ptzConfig = new PtzConfig(); 
				// Passes the cached GetNodes values for use when the profile's PTZ block lacks
				// limits.
				parsePtzConfiguration(profile._ptzConfig, strLine, _getNodesRangeAndSpeeds);
			}
			
			_arrProfiles.add(profile);
		}
		
		// No profiles together with "not authorized" text is reported as status 401 on the last
		// response.
		if ((_arrProfiles.size() == 0) && StringUtils.contains(strXml.toLowerCase(), "not authorized")) {
			WebCamUtils.getLastUrlResponse().set(null,401,null);
		}
		
		return _arrProfiles.size() > 0;
	}
	
	/**
	 * Picks and caches the profile to use: the one nearest the screen size when no channel number
	 * is set, otherwise the channel number minus one; returns -1 when nothing fits.
	 */
	int getProfileIndex(int iScreenWidth, int iScreenHeight, boolean bAllowJpeg) {
		
		int iSelected=_iSelectedProfileIndex;
		
		if ( (iSelected >= 0) || (_arrProfiles == null)) {
			return iSelected;
		}
		
		//  if we have screen size and no instance, pick the profile closest to the screen size
		if ( (iScreenWidth > 0) && (iScreenHeight > 0) && StringUtils.isEmpty(m_strCamInstance) && (_arrProfiles.size() > 0) ) {
			
			int iWidth = _arrProfiles.get(0)._iWidth;
			int iHeight = _arrProfiles.get(0)._iHeight;
			
			// Size-based choice starts from profile 0 and runs only when that profile has a known
			// size and, unless JPEG is allowed, is not JPEG; otherwise the channel number decides.
			if ( (iWidth > 0) && (iHeight > 0) && (bAllowJpeg || ("JPEG".equalsIgnoreCase(_arrProfiles.get(0)._strVideoEncoding) == false))) {
				// A candidate must be at least half the screen in each direction and closer to the
				// screen than the current pick in both width and height. Example: on 1920x1080 the
				// targets are 960x540; after profile 0 at 2560x1440, a 1920x1080 profile wins and
				// a 640x360 one is skipped.
				int iWidthTarget = (int)(iScreenWidth-(iScreenWidth*0.50));
				int iHeightTarget = (int)(iScreenHeight-(iScreenHeight*0.50));
				iSelected = 0;
				for (int i = 1; i < _arrProfiles.size(); i++) {
					Profile profile = _arrProfiles.get(i);
					if ( (profile._iWidth > 0 ) && (profile._iHeight > 0) &&
						 (profile._iWidth >= iWidthTarget) && (profile._iHeight >= iHeightTarget) &&
						 (Math.abs(profile._iWidth-iScreenWidth) < Math.abs(iWidth-iScreenWidth)) &&
						 (Math.abs(profile._iHeight-iScreenHeight) < Math.abs(iHeight-iScreenHeight)) &&
						 (bAllowJpeg || ("JPEG".equalsIgnoreCase(_arrProfiles.get(i)._strVideoEncoding) == false))
					   ) {
						iSelected = i;
						iWidth = profile._iWidth;
						iHeight = profile._iHeight;
					}
				}
			}
		}
		
		if (iSelected < 0) {
		
			// choose by instance number
			iSelected = StringUtils.toint(m_strCamInstance,1)-1;
			if (iSelected >= _arrProfiles.size()) {
				iSelected = -1;
			}
		}
		
		_iSelectedProfileIndex = iSelected;
		
		return iSelected;
	}
	
	static final String BODY_GET_SNAPSHOT_URI = "<GetSnapshotUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><ProfileToken>%1$s</ProfileToken></GetSnapshotUri>";
	/**
	 * Asks the camera for the selected profile's snapshot uri once, rebuilds it on the configured
	 * root url and caches it; _iSnapshotRefreshed == 2 forces a new request.
	 */
	String getSnapshotUrl(int iScreenWidth, int iScreenHeight) {
		
		if ( (_strSnapshotUrl == null) || (_iSnapshotRefreshed == 2) ) {
			// Set before any request so every early return below leaves the sentinel in place.
			_strSnapshotUrl = SENTINAL_NONE;

			if (!getProfiles()) {
				return null;
			}
			
			// JPEG profiles are allowed here, and with no fitting profile the first one is used.
			int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight,true);
			if (iProfileIndex < 0) {
				iProfileIndex = 0;
			}
			Profile profile = _arrProfiles.get(iProfileIndex);
			String strProfileName = profile._strToken;
			
			String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
			String strPost = getSoapEnvelope(getUsername(), getPassword(),String.format(BODY_GET_SNAPSHOT_URI,strProfileName));
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			if ( (strXml == null) || (strXml.startsWith("<?xml") == false)) {
				return null;
			}
			String s = StringUtils.getValueBetween(strXml, "MediaUri>", "MediaUri>");
			if (s == null) { // MediaUri tag may carry attributes
				s = StringUtils.getValueBetween(strXml, "MediaUri ", "MediaUri>");
			}
			if (s == null) {
				return null;
			}
			_strSnapshotUrlOrig = StringUtils.getValueBetween(s, "Uri>", "<");
			// The uri arrives XML-escaped, so &amp; is turned back into & before use.
			_strSnapshotUrlOrig = _strSnapshotUrlOrig.replaceAll("&amp;", "&");
			
			Ptr<Integer> pPort = new Ptr<Integer>(-1);
			
			if (StringUtils.contains(_strSnapshotUrlOrig, "./")) { // host-less urls such as "http://./path": default to the root url's port
				int i = _strSnapshotUrlOrig.indexOf("://");
				if ( (i > 0) && (_strSnapshotUrlOrig.indexOf(':',i + 3) < 0) ) {
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, null, pPort, null);
				}
			}
			// A port in the uri wins; otherwise pPort keeps its default, -1 or the root url's port
			// for host-less uris.
			WebCamUtils.getHostAndPortFromUrl(_strSnapshotUrlOrig, pPort.get(), null, pPort, null);
			_iSnapshotPortOrig = pPort.get();
			
			s = WebCamUtils.getUrlPathAndBeyond(_strSnapshotUrlOrig);
			// The primary url keeps only the path and query and reuses m_strUrlRoot, so it reaches
			// the camera through the configured host and port.
			_strSnapshotUrl = m_strUrlRoot + s;
			// 1 tells getSnapshot the url was fetched just now and needs no refresh.
			_iSnapshotRefreshed = 1;

			// keep the original snapshot url's port, but use the configured host
			Ptr<String> pHost = new Ptr<String>();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, null);
			_strSnapshotUrlOrig = WebCamUtils.changeHost(_strSnapshotUrlOrig,pHost.get()); 
		}
		
		return _strSnapshotUrl == null || _strSnapshotUrl.equals(SENTINAL_NONE) ? null : _strSnapshotUrl; 
	}
	
	/**
	 * Downloads one snapshot, trying the rebuilt url first and the camera's own url second, and
	 * records in _iSnapshotReceived which one worked so later frames use only that one.
	 */
	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		Bitmap bmp = null;
		
		String strUrl = getSnapshotUrl(iScreenWidth, iScreenHeight);
		
		// Known one-shot paths, or state 2, make the url be requested again unless getSnapshotUrl
		// fetched it during this call.
		if ( (_iSnapshotRefreshed != 1) && 
			 ( (strUrl != null) && ( strUrl.endsWith("/cgi-bin/snapshot/snap.jpg") || strUrl.endsWith("invalid_after_connect=1") || strUrl.endsWith("/snapshot/snapshot_onvif.jpg") || (_iSnapshotReceived == 2) )) 
		   ) {
			// these snapshot urls don't stay valid; so get snapshot uri again
			_iSnapshotRefreshed = 2;
			strUrl = getSnapshotUrl(iScreenWidth, iScreenHeight);
		}
		
		if (strUrl != null) {
			
			// Scale-down factor from the scale state, depending on visibility, passed to every
			// download.
			int iScale = getScaleState().getScaleDown(bIsVisible);
			
			if ( (_iSnapshotReceived == -1) || (_iSnapshotReceived == 0) || (_iSnapshotReceived == 2) ) { // once we know snapshot url channel works as expected
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(), getPassword(), iScale);
				_iSnapshotRefreshed = 0;
				if ( (_iSnapshotReceived == -1) && (bmp != null) ) {
					_iSnapshotReceived = 0;
				}
			}
			
			// A 404 from the rebuilt url after it once worked switches to state 2, and the frame
			// is taken from getBitmap instead.
			if ( (bmp == null) && ( (_iSnapshotReceived == 0) && (WebCamUtils.getLastUrlResponse().getStatusCode() == 404) )) {    // not-found on an onvif camera
				_iSnapshotReceived = 2;
				bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			else if ( ( bmp == null ) && ( (_iSnapshotReceived == -1) || (_iSnapshotReceived == 1) ) ) { // try the ip/port as found in snapshot uri
				// Reached on the first try after the rebuilt url failed, and on every call once
				// the camera's own url is the known good one.
				bmp = WebCamUtils.loadWebCamBitmapManual(_strSnapshotUrlOrig,getUsername(), getPassword(), iScale);
				_iSnapshotRefreshed = 0;
				if ( (_iSnapshotReceived == -1) && (bmp != null) ) {
					_iSnapshotReceived = 1;
				}
			}
		}
		
		return bmp;
	}
	
	static final String BODY_GET_STREAM_URI = "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><StreamSetup><Stream xmlns=\"http://www.onvif.org/ver10/schema\">%1$s</Stream><Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>%2$s</Protocol></Transport></StreamSetup><ProfileToken>%3$s</ProfileToken></GetStreamUri>";
	/**
	 * Asks the media service for a stream uri for the given profile, stream type and transport;
	 * returns the raw Uri text, still XML-escaped, or null when the reply is not XML.
	 */
	String getStreamUrl(String strProfileToken, String strStream, String strTransport) {
		String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
		String strPost = getSoapEnvelope(getUsername(), getPassword(),String.format(BODY_GET_STREAM_URI,strStream,strTransport,strProfileToken)); 
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if ( (strXml == null) || (strXml.startsWith("<?xml") == false)) {
			return null;
		}
		
		String s = StringUtils.getValueBetween(strXml, "MediaUri>", "MediaUri>");
		if (s == null) { // MediaUri tag may carry attributes
			s = StringUtils.getValueBetween(strXml, "MediaUri ", "MediaUri>");
		}
		strUrl = StringUtils.getValueBetween(s, "Uri>", "<");
		return strUrl;
	}
		
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (_strStreamUrl != null) {
			return _strStreamUrl;
		}
		
		int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, false);
		if (iProfileIndex < 0) {
			return null;
		}
		Profile profile = _arrProfiles.get(iProfileIndex);
		
		// Image buffer size follows profile width: above 1920 gets 400 KB, 1280 to 1920 gets 300,
		// 641 to 1279 gets 150, and 640 or less gets 100.
		if ((profile._iWidth > 0) && (profile._iHeight > 0)) {
			if (profile._iWidth > 1920) {
				_iImageBufferKiloBytes = 400;
			}
			else if (profile._iWidth >= 1280) {
				_iImageBufferKiloBytes = 300;
			}
			else if (profile._iWidth > 640) {
				_iImageBufferKiloBytes = 150;
			}
			else {
				_iImageBufferKiloBytes = 100;
			}
		}
		
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1); // if override provided, go directly to tcp
		if (iPortOverride > 0) {
			_iSkipRtspOverHttp = 1;
		}

		boolean bUseTcp = false;
		String strUrl = null;
		// Transport requests go HTTP, then TCP, then RTSP; any answer after the HTTP one marks
		// HTTP as skipped and forces TCP.
		if (_iSkipRtspOverHttp != 1) {
			strUrl = getStreamUrl(profile._strToken, "RTP-Unicast", "HTTP");
		}
		if (strUrl == null) {
			_iSkipRtspOverHttp = 1;
			bUseTcp = true;
			strUrl = getStreamUrl(profile._strToken, "RTP-Unicast", "TCP");
			if (strUrl == null) {
				strUrl = getStreamUrl(profile._strToken, "RTP-Unicast", "RTSP");
				if (strUrl == null) {
					return null;
				}
			}
		}
		
		Ptr<Integer> pPort = new Ptr<Integer>();
		WebCamUtils.getHostAndPortFromUrl(strUrl, -1, null, pPort, null);
		
		if ( (bUseTcp == false) && (pPort.get() == 554) ) { // punch up to tcp if port is default
			bUseTcp = true;
		}
		else if ( (bUseTcp == false) && (getSnapshotUrl(iScreenWidth, iScreenHeight) != null) && (_iSnapshotPortOrig > 0) && (pPort.get() != _iSnapshotPortOrig)) { // stream port differs from snapshot port
			bUseTcp = true;
		}
		
		if ( (bUseTcp == false) && StringUtils.startsWith(strUrl, "rtsp://") ) {
			
			String strUrlProbe = WebCamUtils.getUrlPathAndBeyond(strUrl);
			strUrlProbe = strUrlProbe.replaceAll("&amp;", "&");
			strUrlProbe = m_strUrlRoot+strUrlProbe;
			
			int iStatusCode = WebCamUtils.getStatusCode(strUrlProbe,getUsername(), getPassword());
			if ((iStatusCode == 404) || (iStatusCode == 405)) { // path not served over http; use rtsp over tcp instead
				bUseTcp = true;
			}
		}
		
		String strPath;
		if (bUseTcp) {
			// For TCP the camera's own path is kept and the host comes from m_strUrlRoot, with the
			// RTSP port override replacing the uri's port when given.
			setForceDescribePath(strUrl);
			strPath = WebCamUtils.getUrlPathAndBeyond(strUrl);
			strPath = strPath.replaceAll("&amp;", "&");
			if (iPortOverride > 0) {
				pPort.set(iPortOverride);
			}
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, pPort.get())+strPath;
		}
		else {
			strPath = WebCamUtils.getUrlPathAndBeyond(strUrl);
			strPath = strPath.replaceAll("&amp;", "&");
			strUrl = m_strUrlRoot+strPath;
		}
		
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),bUseTcp,!bUseTcp);
		
		// Cached until getBitmap clears _strStreamUrl for a retry.
		_strStreamUrl = strUrl;
		return _strStreamUrl;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		
		if (_iUseRtspVideo == 1) { // if video has been confirmed working, everything can just be forwarded directly to rtsp and be done with it
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			return bmp;
		}
		
		// if error getting device info, nothing else useful can be done til user changes port or end user retries camera
		if (!getDeviceInformation()) {
			return null;
		}
		
		// if error occurs getting profiles; nothing good to do until user changes port or end user retries camera
		if (!getProfiles()) {
			return null;
		}
		
		// Visible cameras try video first unless it was ruled out; a -1 profile index or a JPEG
		// profile goes straight to snapshots when a snapshot url exists.
		if (bIsVisible && (_iUseRtspVideo != 0) ) {
			// JPEG profiles are allowed only when a channel number was given, so an explicitly
			// chosen JPEG profile leads to the snapshot branch below.
			int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, !StringUtils.isEmpty(m_strCamInstance));
			if ( (iProfileIndex < 0) && (getSnapshotUrl(iScreenWidth, iScreenHeight) != null)) {
				_iUseRtspVideo = 0;
				bmp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
				return bmp;
			}
			else if ( (iProfileIndex >= 0) && "JPEG".equalsIgnoreCase(_arrProfiles.get(iProfileIndex)._strVideoEncoding) && (getSnapshotUrl(iScreenWidth, iScreenHeight) != null)) {
				_iUseRtspVideo = 0;
				bmp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
				return bmp;
			}
			
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			
			int iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
			// One retry without the HTTP transport, only on the first failure and not for status
			// 401 or -9303; clearing _strStreamUrl makes getRtspUrl rebuild the url.
			if ( (bmp == null) && (_iSkipRtspOverHttp == -1) && (_iUseRtspVideo == -1) && (iStatusCode != -9303) && (iStatusCode != 401) ) {
				_iSkipRtspOverHttp = 1;
				_strStreamUrl = null;
				bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}

			// The first attempt fixes the mode: failure sets 0 even without a snapshot url, so
			// later calls take the else branch and never try RTSP again.
			_iUseRtspVideo = bmp == null ? 0 : 1;
			
			if ( (bmp == null) && (getSnapshotUrl(iScreenWidth, iScreenHeight) != null)) {
				_iUseRtspVideo = 0;
				bmp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
				// A failed snapshot keeps the RTSP status of 401 or -9303 as the reported last
				// response, since the snapshot request replaced it.
				if ( (bmp == null) && ( (iStatusCode == -9303) || (iStatusCode == 401) ) ) {
					WebCamUtils.getLastUrlResponse().set(null, iStatusCode, null);
				}
			}
		}
		else { // not visible or rtsp ruled out: prefer snapshots, fall back to rtsp
	
			if (getSnapshotUrl(iScreenWidth, iScreenHeight) != null) {
				bmp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			}
			
			// RTSP is tried only while it has not been ruled out; unlike the visible path, this
			// retry also resets the inner driver fields before the second attempt.
			if ( (bmp == null) && (_iUseRtspVideo != 0) ) {
				int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, false);
				if (iProfileIndex >= 0) {
					
					bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

					if ( (bmp == null) && (_iSkipRtspOverHttp == -1) && (_iUseRtspVideo == -1) ) {
						_iSkipRtspOverHttp = 1;  // retry once without rtsp over http
						_strStreamUrl = null;
						_bForceRtspManualDriver = false;
						_realCameraDriver = null;
						bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
					
					// Only success changes the mode here; failure leaves -1 so a later visible
					// call can still try video.
					if (bmp != null) {
						_iUseRtspVideo = 1;
					}
				}
			}
		}
		
		return bmp;
	}
	
	static final String BODY_GET_CAPABILITIES = "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>All</Category></GetCapabilities>"; 
	static final String BODY_GET_RELAY_OUTPUTS = "<GetRelayOutputs xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
	/**
	 * Runs GetCapabilities once and fills _deviceCapConfig with the media path, relay token, PTZ
	 * url and PTZ settings. The object is created before the request, so this returns true after
	 * the first call even if the request failed.
	 */
	boolean getDeviceCapConfig() {
		
		if ( (_bIsOnvif != 1) || (_deviceCapConfig != null) ) {
			return _deviceCapConfig != null;
		}
		
		_deviceCapConfig = new DeviceCapConfig();
		
		//  request device capabilities
		String strUrl = m_strUrlRoot + URL_PATH_ONVIF; 
		String strPost = getSoapEnvelope(getUsername(), getPassword(),BODY_GET_CAPABILITIES);
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if ( (strXml == null) || (strXml.startsWith("<?xml") == false)) {
			return _deviceCapConfig != null;
		}
		
		// get major version; if above 1, use ver20 schema urls in body
		String s;
		int i;
		s = StringUtils.getValueBetween(strXml, "Device>", "Device>"); 
		s = StringUtils.getValueBetween(s,"System>","System>");
		s = StringUtils.getValueBetween(s,"SupportedVersions>", "SupportedVersions>");
		s = StringUtils.getValueBetween(s, "Major>", "<");
		// A major version above 1 switches PTZ bodies to ver20.
		if (StringUtils.toint(s) > 1) {
			if (_bPtzVer20 == false) {
				_bPtzVer20 = true;
			}
		}	
		
		// media url
		s = StringUtils.getValueBetween(strXml, "Media>", "Media>");
		s = StringUtils.getValueBetween(s, "XAddr>", "XAddr>");
		if (s != null) {
			// The match ends just before the closing tag's "<" and prefix; cutting at the last "<"
			// leaves only the address.
			i = s.lastIndexOf('<');
			s = s.substring(0, i);
			s = WebCamUtils.getUrlPathAndBeyond(s);
		}
		// Without a media address the device service path is used for media requests too.
		if (s == null) {
			s = URL_PATH_ONVIF; 
		}
		_deviceCapConfig._strMediaUrl = s;
		
		s = StringUtils.getValueBetween(strXml, "IO>", "IO>");
		_deviceCapConfig._iRelayOutputs = StringUtils.toint(StringUtils.getValueBetween(s,"RelayOutputs>","<"),-1);
		// Relay tokens are requested only when a relay count was reported, and only the first
		// RelayOutputs token is kept.
		if (_deviceCapConfig._iRelayOutputs >= 0) {
			
			//  request relay outputs
			strPost = getSoapEnvelope(getUsername(), getPassword(),BODY_GET_RELAY_OUTPUTS);
			String strXmlRelay = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			if ( (strXmlRelay != null) && strXmlRelay.startsWith("<?xml")) {
				s = StringUtils.getValueBetween(strXmlRelay,"RelayOutputs ","RelayOutputs>");
				_deviceCapConfig._strRelayOutputToken = StringUtils.getValueBetween(s, "token=\"", "\"");
			}
		}
		
		// ptz url
		s = StringUtils.getValueBetween(strXml, "PTZ>", "PTZ>");
		s = StringUtils.getValueBetween(s, "XAddr>", "<");
		if (s != null) {
			s = WebCamUtils.getUrlPathAndBeyond(s); // keep only the path; the host is taken from the configured root url
			s = s.replaceAll("&amp;", "&");
			_deviceCapConfig._strPtzUrl = m_strUrlRoot + s;
			
			// get speed and range info from GetNodes
			if (_getNodesRangeAndSpeeds == null) {
				//  request ptz nodes (range and speed info)
				strPost = getSoapEnvelope(getUsername(), getPassword(),BODY_GET_NODES);
				// GetNodes is posted to the device service url and parsed only when the reply
				// contains GetNodesResponse; the result is kept across calls.
				String strTemp = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
				if (StringUtils.contains(strTemp, "GetNodesResponse>")) {
				   _getNodesRangeAndSpeeds = new PtzConfig();
				   parsePtzNodes(_getNodesRangeAndSpeeds, strTemp);
				}
			}
			
			//  request ptz configuration
			strPost = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_CONFIGURATIONS);
			String strTemp = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			// The configurations request goes to the device service first and is resent to the PTZ
			// url when that answer is a SOAP fault.
			if (StringUtils.contains(strTemp, "SOAP-ENV:Fault")) {
				strTemp = WebCamUtils.postWebCamTextManual(_deviceCapConfig._strPtzUrl, null, null, getPostHeaders(), 15000, strPost);
			}
			if ((strTemp != null) && strTemp.startsWith("<?xml")) {
				// The PtzConfig is created for any XML reply, even one without a configuration
				// token.
				_deviceCapConfig._ptzConfig = new PtzConfig();
				parsePtzConfiguration(_deviceCapConfig._ptzConfig, strTemp, _getNodesRangeAndSpeeds);
			}
		}
		
		return _deviceCapConfig != null;
	}
	
	static final String BODY_GET_NODES   = "<GetNodes xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"/>";
	static final String BODY_GET_CONFIGURATIONS = "<GetConfigurations xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"/>";
	
	/**
	 * Returns the ProfileToken for PTZ requests and passes the matching PtzConfig out through
	 * pPtzConfig, both chosen by _bForcePtzToken.
	 */
	String getPtzToken(Ptr<PtzConfig> pPtzConfig) {
		String strPtzToken = null;
		// 0 uses the device-level configuration from getDeviceCapConfig.
		if (_bForcePtzToken == 0) {
			pPtzConfig.set(_deviceCapConfig == null ? null : _deviceCapConfig._ptzConfig);
			strPtzToken = (_deviceCapConfig == null) || (_deviceCapConfig._ptzConfig == null) ? null : _deviceCapConfig._ptzConfig._strPtzConfigToken;
		}
		else {
			int iProfileIndex;
			// Not yet probed: the selected profile, or the one chosen for a 640x480 screen.
			if (_bForcePtzToken < 0) {
				iProfileIndex = _iSelectedProfileIndex < 0 ? getProfileIndex(640, 480,false) : _iSelectedProfileIndex;
			}
			else {
				iProfileIndex = _bForcePtzToken-1;
			}
			Profile profile = (_arrProfiles == null) ? null : (iProfileIndex < _arrProfiles.size() ? _arrProfiles.get(iProfileIndex) : null);
			pPtzConfig.set(profile == null ? null : profile._ptzConfig);
			// With a profile, its PTZ configuration token is used unless _bUseMediaToken is set or
			// the profile has no such token, in which case the profile's media token is sent; with
			// no profile the token is null.
			strPtzToken = (profile == null) || ( (profile._ptzConfig != null) && (profile._ptzConfig._strPtzConfigToken != null) && (_bUseMediaToken == false) ) ? (profile == null ? null : profile._ptzConfig._strPtzConfigToken) : profile._strToken;
		}
		
		return strPtzToken;
	}
	
	/**
	 * Makes sure discovery ran and a PTZ url exists, then on first use probes tokens with test
	 * stops; returns true once _bForcePtzToken holds a value that worked.
	 */
	boolean preparePtz() {
		
		if (!getDeviceInformation()) {
			return false;
		}
		
		// if error occurs getting profiles; nothing good to do until user changes port or end user retries camera
		if (!getProfiles()) {
			return false;
		}

		if ( (!getDeviceCapConfig()) || (_deviceCapConfig._strPtzUrl == null) ) {
			return false;
		}
		
		if (_bForcePtzToken < 0) {
			int iProfileIndex = _iSelectedProfileIndex < 0 ? getProfileIndex(640, 480,false) : _iSelectedProfileIndex;;
			// The probe counts down from the selected profile's index plus one: with index 2 it
			// tries 3, 2 and 1 (profiles 2, 1, 0), then 0 (device configuration), and gives up at
			// -1.
			_bForcePtzToken = iProfileIndex+1;
			// some cameras accept the media profile token for ptz, others require the ptz config token; so we try both
			while (true) {
				_bUseMediaToken = false;
				boolean bPass = internalPtzStop(true);
				if ( (bPass == false) && (_bForcePtzToken > 0) ) {
					Profile profile = (_arrProfiles == null) ? null : (iProfileIndex < _arrProfiles.size() ? _arrProfiles.get(iProfileIndex) : null);
					if ( (profile != null) && (profile._ptzConfig != null) && (profile._ptzConfig._strPtzConfigToken != null) ) {
						// The media token is tried only when the profile also has a PTZ
						// configuration token; without one, getPtzToken already sends the media
						// token.
						_bUseMediaToken = true;
						bPass = internalPtzStop(true);
					}
				}
				if (bPass) {
					return bPass;
				}
				_bForcePtzToken--;
				// Failing every value leaves -1, so the next call runs the whole probe again.
				if (_bForcePtzToken <= -1) {
					return bPass;
				}
			}
		}

		// After a successful probe, later calls skip the loop and return true here.
		return _bForcePtzToken > -1;
	}
	
	static final String BODY_GOTO_HOME = "<GotoHomePosition xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GotoHomePosition>";
	/**
	 * Sends GotoHomePosition with the probed token; success needs the response element in the
	 * reply.
	 */
	@Override
	public  boolean gotoHomePosition() {
		if (!preparePtz()) {
			return false;
		}

		boolean bResult=false;

		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strPtzToken = getPtzToken(pPtzConfig);
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_HOME,strPtzToken));
		if (_bPtzVer20) {
			// Only the first /ver10/ changes, which is the body's PTZ namespace because the
			// envelope header holds no ver10 text.
			strPost = strPost.replaceFirst("/ver10/", "/ver20/");
		}
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if ( (strXml != null) && strXml.startsWith("<?xml")) {
			bResult = StringUtils.contains(strXml, "GotoHomePositionResponse");
		}
		
		return bResult;
	}
	
	  /**
	   * Returns the first run of digits in the text as a number, or -1 when there is none or the
	   * text is null: "preset-12a3" gives 12.
	   */
	  static int findFirstNumber(String strValue) {
	     int iResult = -1;  // return -1 if there are no number chars in token	
		 if (strValue != null) {
			 int iChar;
			 for (int i = 0; i < strValue.length(); i++) {
	       		iChar = strValue.charAt(i);
	       		if ( (iChar >= '0') && (iChar <= '9') ) {
	       			if (iResult < 0) {
	       				iResult = 0;
	       			}
	       			iResult = (iResult*10)+iChar-'0';
	       		}
	       		else if (iResult >= 0) {
	       			break;
	       		}
	       	}
		 }
		 return iResult;
	  }
	
	static final String BODY_GET_PRESETS = "<GetPresets xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GetPresets>";
	/**
	 * Loads preset tokens and names once and caches them, returning true whenever it reaches the
	 * end, even with an empty list. Callers run preparePtz first because the PTZ url is read from
	 * _deviceCapConfig without a check.
	 */
	boolean getPresets() {	
		
		if (_arrPresets != null) {
			return true;
		}
		
		boolean bResult=false;
		
		ArrayList<Tuple<String,String>> arrPresets = new ArrayList<Tuple<String,String>>();
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strPtzToken = getPtzToken(pPtzConfig);
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESETS,strPtzToken));
		if (_bPtzVer20) {
			strPost = strPost.replaceFirst("/ver10/", "/ver20/");
		}
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		
		if (!StringUtils.contains(strXml, "GetPresetsResponse>")) {
			// retry with the media profile token
			int iProfileIndex = _bForcePtzToken < 0 ? (_iSelectedProfileIndex < 0 ? getProfileIndex(640, 480, false) : _iSelectedProfileIndex) : _bForcePtzToken-1;
			Profile profile = (_arrProfiles == null) ? null : (iProfileIndex < _arrProfiles.size() ? _arrProfiles.get(iProfileIndex) : null);
			if (profile != null) {
				strPtzToken = profile._strToken;
			}
			strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESETS,strPtzToken));
			if (_bPtzVer20) {
				strPost = strPost.replaceFirst("/ver10/", "/ver20/");
			}
			strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		}

		if ( (strXml != null) && strXml.startsWith("<?xml")) {
			int iStart,iEnd;
			iStart=0; 
			while (true) {
				// Each Preset block runs from its opening tag to the next closing marker; a
				// missing token or name is stored as null.
				iStart = StringUtils.indexOf(strXml,"Preset ",iStart, true);
				if (iStart < 0) {
					break;
				}
				iEnd = strXml.indexOf("Preset>",iStart);
				if (iEnd < 0) {
					break;
				}
				String strLine = strXml.substring(iStart, iEnd);
				
				String strPresetToken = StringUtils.getValueBetween(strLine, "token=\"", "\"");
				String strPresetName = StringUtils.getValueBetween(strLine, "Name>", "<");

				arrPresets.add(new Tuple<String, String>(strPresetToken,strPresetName));
			}
		}
		
		boolean bSortPresets=false;
		if (arrPresets.size() > 0) {
			// tokens named "preset-N" get sorted by their number
			String strToken = arrPresets.get(0).get();
			if (strToken.startsWith("preset-")) {
				bSortPresets = true; 
			}
		}
		if (bSortPresets) {
			Collections.sort(arrPresets, new Comparator<Tuple<String, String>>() {
				@Override
				public int compare(Tuple<String, String> t1, Tuple<String, String> t2) {
					// Tokens without digits sort as -1, ahead of numbered ones, and preset-2 comes
					// before preset-10 where plain text order would put it after.
					int iToken1 = findFirstNumber(t1.get());
					int iToken2 = findFirstNumber(t2.get());
					return (iToken1 < iToken2 ? -1 : (iToken1 == iToken2 ? 0 : 1));
				}
			});
		}
		_arrPresets = new ArrayList<String>();
		_arrPresetNames = new ArrayList<String>();
		// Tokens and names go into two lists that share indexes; preset N sits at index N-1.
		for (Tuple<String,String> presetNameAndToken : arrPresets) {
			_arrPresets.add(presetNameAndToken.get());
			_arrPresetNames.add(presetNameAndToken.get2());
		}
		bResult = _arrPresets != null;
		
		return bResult;
	}
	static final String BODY_GOTO_PRESET = "<GotoPreset xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetToken>%2$s</PresetToken></GotoPreset>";
	@Override
	public boolean gotoPreset(int iPreset) {
		if (!preparePtz()) {
			return false;
		}
		
		if ( (getPresets() == false) || (iPreset > _arrPresets.size())) {
			return false;
		}
		
		boolean bResult=false;
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strPtzToken = getPtzToken(pPtzConfig);
		
		String strPresetToken = _arrPresets.get(iPreset-1);
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_PRESET,strPtzToken, strPresetToken));
		if (_bPtzVer20) {
			strPost = strPost.replaceFirst("/ver10/", "/ver20/");
		}
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if ( (strXml != null) && strXml.startsWith("<?xml")) {
			bResult = StringUtils.contains(strXml, "GotoPresetResponse");
		}
		
		return bResult;
	}
	
	static final String BODY_SET_PRESET = "<SetPreset xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetName>%2$s</PresetName>%3$s</SetPreset>";
	@Override
	public  boolean setPreset(int iPreset) {
		if (!preparePtz()) {
			return false;
		}

		String strPresetName;
		String strPresetToken;
		
		if ((getPresets() == false) || (iPreset > _arrPresets.size())) {
			strPresetName = ""+iPreset;
			strPresetToken = "";
		}
		else {
			strPresetName = _arrPresetNames.get(iPreset-1);
			strPresetToken = "<PresetToken>" + _arrPresets.get(iPreset - 1) + "</PresetToken>";
		}
		
		boolean bResult=false;
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strPtzToken = getPtzToken(pPtzConfig);
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		// %3$s takes either the whole PresetToken element or nothing.
		String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_PRESET,strPtzToken, strPresetName, strPresetToken));
		if (_bPtzVer20) {
			strPost = strPost.replaceFirst("/ver10/", "/ver20/");
		}
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		if ( (strXml != null) && strXml.startsWith("<?xml")) {
			bResult = StringUtils.contains(strXml, "SetPresetResponse");
		}
		_arrPresetNames = null; // may have changed
		_arrPresets = null;
		
		return bResult;
	}
	
	
	/**
	 * Move templates take the token, pan x, tilt y and zoom x as text; the ver20 forms add the
	 * schema namespace on the PanTilt and Zoom elements.
	 */
	static final String BODY_PTZ_CONTINUOUS = "<ContinuousMove xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Velocity><PanTilt x=\"%2$s\" y=\"%3$s\"/><Zoom x=\"%4$s\"/></Velocity></ContinuousMove>";
	static final String BODY_PTZ_RELATIVE = "<RelativeMove xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Translation><PanTilt x=\"%2$s\" y=\"%3$s\"/><Zoom x=\"%4$s\"/></Translation></RelativeMove>";
	
	static final String BODY_PTZ_CONTINUOUS_VER20 = "<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Velocity><PanTilt x=\"%2$s\" y=\"%3$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"%4$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Velocity></ContinuousMove>";
	static final String BODY_PTZ_RELATIVE_VER20 = "<RelativeMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Translation><PanTilt x=\"%2$s\" y=\"%3$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"%4$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Translation></RelativeMove>";
	
	/**
	 * StopRequest is the first stop element tried for ver10; internalPtzStop retries with Stop
	 * when no StopResponse comes back.
	 */
	static final String BODY_PTZ_STOP = "<StopRequest xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PanTilt>true</PanTilt><Zoom>true</Zoom></StopRequest>";

	static final String BODY_PTZ_STOP_VER20 = "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PanTilt>true</PanTilt><Zoom>true</Zoom></Stop>";
	
	static final String BODY_PTZ_STOP_VER20_2 = "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></Stop>";
	
	/**
	 * Sends a stop for the current token; in test mode it checks only that the token is accepted,
	 * otherwise success needs StopResponse in the reply.
	 */
	boolean internalPtzStop(boolean bTestOnly) {

		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strPtzToken = getPtzToken(pPtzConfig);
		
		PtzConfig ptzConfig = pPtzConfig.get();
				
		if (ptzConfig == null) {
			return false;
		}
		
		boolean bResult=false;
		
		boolean bMakeupConfig=false;
		
		// no pan/tilt space reported: assume continuous pan/tilt and make up speeds and ranges if missing
		if ( (ptzConfig._bHasRelativePanTilt == false) && (ptzConfig._bHasContinuousPanTilt == false) && 
			  (StringUtils.isEmpty(strPtzToken) == false)) {
			ptzConfig._bHasContinuousPanTilt = true;
			bMakeupConfig = true;
			// Defaults are filled only when speed and both bounds are all zero: pan becomes speed
			// 0.1 over 0..1.6 (0.1 x 16) and tilt 0.04 over 0..0.4 (0.04 x 10). The changes stay
			// in the shared PtzConfig for later moves.
			if ( (ptzConfig._fDefaultPanSpeed == 0) && (ptzConfig._fRangePanMin == 0) && (ptzConfig._fRangePanMax == 0) ) {
				ptzConfig._fDefaultPanSpeed = 0.1f;
				ptzConfig._fRangePanMin = 0;
				ptzConfig._fRangePanMax = (ptzConfig._fDefaultPanSpeed*_fDefaultPanRelativeDivisor); // one relative step equals the default speed
			}
			if ( (ptzConfig._fDefaultTiltSpeed == 0) && (ptzConfig._fRangeTiltMin == 0) && (ptzConfig._fRangeTiltMax == 0) ) {
				ptzConfig._fDefaultTiltSpeed = 0.04f;
				ptzConfig._fRangeTiltMin = 0;
				ptzConfig._fRangeTiltMax = (ptzConfig._fDefaultTiltSpeed*_fDefaultTiltRelativeDivisor); // one relative step equals the default speed
			}
		}
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPost;
		
		String strPtz;
		if (_bPtzVer20) {
			strPtz = BODY_PTZ_STOP_VER20;
		}
		else {
			strPtz = BODY_PTZ_STOP;
		}
		
		strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strPtz,strPtzToken));
		
		String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		// A NoProfile answer fails both modes, which is how preparePtz learns a token was
		// rejected.
		if ( (strXml != null) && (strXml.contains("NoProfile") || strXml.contains("No Profile")) ) { // token rejected by the camera
			bResult = false;
		}
		else if (bTestOnly) {
			// With made-up settings the test passes on any answer that is not NoProfile, even no
			// answer at all.
			if (bMakeupConfig) {
				bResult = true;
			}
			else if ((strXml != null) && strXml.startsWith("<?xml")) {
				bResult = true;
			}
			else {
				bResult = false;
			}
		}
		else {
			if ( (strXml != null) && strXml.startsWith("<?xml")) {
				bResult = StringUtils.contains(strXml, "StopResponse");
				if ( (bResult == false) && strPtz.contains("StopRequest")) { // retry with the Stop element name
					strPtz = strPtz.replace("StopRequest", "Stop");
					strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strPtz,strPtzToken));
					strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
					if ( (strXml != null) && strXml.startsWith("<?xml")) {
						bResult = StringUtils.contains(strXml, "StopResponse");
					}
				}
			}
		}
		
		// ver20: also send the short form of stop
		if (bTestOnly == false && _bPtzVer20 && bResult) {
			strPtz = BODY_PTZ_STOP_VER20_2;
			strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(strPtz,strPtzToken));
			// The reply to this second stop is not checked.
			WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
		}
		
		return bResult;
	}
	
	/**
	 * Runs the PTZ setup before a real, non-test stop; both key-up handlers end here.
	 */
	boolean ptzStop() {
		
		if (!preparePtz()) {
			return false;
		}
		
		return internalPtzStop(false);
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		if (!preparePtz()) {
			return false;
		}
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strPtzToken = getPtzToken(pPtzConfig);
		
		PtzConfig ptzConfig = pPtzConfig.get();
		if (ptzConfig == null) {
			return false;
		}
				
		if ( (ptzConfig._bHasRelativePanTilt == false) && (ptzConfig._bHasContinuousPanTilt == false) ) {
			return false;
		}
		
		boolean bResult=false;
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPost;
		String strBody = null;
		
		if ( (ptzConfig._bHasRelativePanTilt) && ((_bPtzVer20 == false) || (ptzConfig._bHasContinuousPanTilt == false)) ) {
			String strPtz;
			if (_bPtzVer20) {
				strPtz = BODY_PTZ_RELATIVE_VER20;
			}
			else {
				strPtz = BODY_PTZ_RELATIVE;
			}
			
			// Relative steps split the range by the divisors: a -1..1 range gives pan 2/16 = 0.125
			// and tilt 2/10 = 0.2.
			String sX = Float.toString((ptzConfig._fRangePanMax-ptzConfig._fRangePanMin)/_fDefaultPanRelativeDivisor);
			String sY = Float.toString((ptzConfig._fRangeTiltMax-ptzConfig._fRangeTiltMin)/_fDefaultTiltRelativeDivisor);
			
			switch (pan) {
				// Left sends a negative pan and Up a negative tilt; any other direction leaves the
				// body null and no request is sent.
				case Left: strBody = String.format(strPtz,strPtzToken,"-"+sX,"0","0"); break;
				case Right: strBody = String.format(strPtz,strPtzToken,sX,"0","0"); break;
				case Up: strBody = String.format(strPtz,strPtzToken,"0","-"+sY,"0"); break;
				case Down: strBody = String.format(strPtz,strPtzToken,"0",sY,"0"); break;
				default: break;
			}
		}
		else if (ptzConfig._bHasContinuousPanTilt) {
			
			String strPtz;
			if (_bPtzVer20) {
				strPtz = BODY_PTZ_CONTINUOUS_VER20;
			}
			else {
				strPtz = BODY_PTZ_CONTINUOUS;
			}
			
			String sX = Float.toString((ptzConfig._fRangePanMax-ptzConfig._fRangePanMin)/_fDefaultPanContinuousDivisor);
			String sY = Float.toString((ptzConfig._fRangeTiltMax-ptzConfig._fRangeTiltMin)/_fDefaultTiltContinuousDivisor);

			// A known default speed replaces the range-based velocity: with the made-up pan
			// settings, 1.6/32 = 0.05 gives way to 0.1.
			if (ptzConfig._fDefaultPanSpeed > 0) {
				sX = StringUtils.toString(Float.valueOf(ptzConfig._fDefaultPanSpeed));
			}
			if (ptzConfig._fDefaultTiltSpeed > 0) {
				sY = StringUtils.toString(Float.valueOf(ptzConfig._fDefaultTiltSpeed));
			}
			
			switch (pan) {
				case Left: strBody = String.format(strPtz,strPtzToken,"-"+sX,"0","0"); break;
				case Right: strBody = String.format(strPtz,strPtzToken,sX,"0","0"); break;
				case Up: strBody = String.format(strPtz,strPtzToken,"0","-"+sY,"0"); break;
				case Down: strBody = String.format(strPtz,strPtzToken,"0",sY,"0"); break;
				default: break;
			}
		}

		if (strBody != null) {
			strPost = getSoapEnvelope(getUsername(), getPassword(), strBody);
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			if ( (strXml != null) && strXml.startsWith("<?xml")) {
				bResult = StringUtils.contains(strXml, "MoveResponse");
			}
		}
		
		return bResult;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return ptzStop();
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		if (!preparePtz()) {
			return false;
		}
		
		Ptr<PtzConfig> pPtzConfig = new Ptr<PtzConfig>();
		String strPtzToken = getPtzToken(pPtzConfig);
		
		PtzConfig ptzConfig = pPtzConfig.get();
				
		if (ptzConfig == null) {
			return false;
		}

		if ( (ptzConfig._bHasRelativeZoom == false) && (ptzConfig._bHasContinuousZoom == false) ) {
			return false;
		}
		
		boolean bResult=false;
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPost;
		
		String strBody = null;
		
		if ( (ptzConfig._bHasRelativeZoom) && ((_bPtzVer20 == false) || (ptzConfig._bHasContinuousZoom == false)) ) {
			String strPtz;
			if (_bPtzVer20) {
				strPtz = BODY_PTZ_RELATIVE_VER20;
			}
			else {
				strPtz = BODY_PTZ_RELATIVE;
			}
			
			// A -1..1 zoom range gives a relative step of 2/5 = 0.4.
			String sX = Float.toString((ptzConfig._fRangeZoomMax-ptzConfig._fRangeZoomMin)/_fDefaultZoomRelativeDivisor);
			
			switch (zoom) {
				case IN: strBody = String.format(strPtz,strPtzToken,"0","0",sX); break;
				case OUT: strBody = String.format(strPtz,strPtzToken,"0","0","-"+sX); break;
				default: break;
			}
		}
		else if (ptzConfig._bHasContinuousZoom) {
			
			String strPtz;
			if (_bPtzVer20) {
				strPtz = BODY_PTZ_CONTINUOUS_VER20;
			}
			else {
				strPtz = BODY_PTZ_CONTINUOUS;
			}
			
			// Continuous zoom uses 2/10 = 0.2 for a -1..1 range unless a default zoom speed is
			// known.
			String sX = Float.toString((ptzConfig._fRangeZoomMax-ptzConfig._fRangeZoomMin)/_fDefaultZoomContinuousDivisor);
			if (ptzConfig._fDefaultZoomSpeed > 0) {
				sX = StringUtils.toString(Float.valueOf(ptzConfig._fDefaultZoomSpeed));
			}
			
			switch (zoom) {
				case IN: strBody = String.format(strPtz,strPtzToken,"0","0",sX); break;
				case OUT: strBody = String.format(strPtz,strPtzToken,"0","0","-"+sX); break;
				default: break;
			}
		}

		if (strBody != null) {
			strPost = getSoapEnvelope(getUsername(), getPassword(), strBody);
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			if ( (strXml != null) && strXml.startsWith("<?xml")) {
				bResult = StringUtils.contains(strXml, "MoveResponse");
			}
		}
		
		return bResult;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return ptzStop();
	}
	
	static final String BODY_SET_RELAY_OUTPUT = "<SetRelayOutputState xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><RelayOutputToken>%1$s</RelayOutputToken><LogicalState>%2$s</LogicalState></SetRelayOutputState>";
	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		
		boolean bResult=false;
		
		// Order matters: device information must confirm ONVIF before getDeviceCapConfig will
		// request anything.
		if (getDeviceInformation() && getDeviceCapConfig() && (_deviceCapConfig._strRelayOutputToken != null)) {
			String strUrl = m_strUrlRoot + URL_PATH_ONVIF; 
			String strPost = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_RELAY_OUTPUT,_deviceCapConfig._strRelayOutputToken, bOn ? "active" : "inactive"));
			String strXml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPost);
			if ( (strXml != null) && strXml.startsWith("<?xml")) {
				bResult = StringUtils.contains(strXml, "SetRelayOutputStateResponse");
			}
		}

		return bResult;
	}
	
	/////////////////////////////////////////////
	// AudioFfmpeg.PlaybackUrlCallback implementation
	@Override
	public String getRtspPlaybackUrl() {
		// A zero screen size skips the size-based profile choice, so the audio player gets the
		// cached stream url or one for the channel-number profile.
		String strUrl = getRtspUrl(0, 0, false);
		return strUrl;
	}
	
	/////////////////////////////////////////////
	// AudioStub inheritance
	@Override
	public AudioStub createAudio() {
		if (_iUseRtspVideo < 0) { // if we dont know video protocol yet - wait
			return null;
		}
		else if (_iUseRtspVideo == 1) { 
			return super.createAudio();
		}
		else {
			return new AudioFfmpeg(this,getUsername(), getPassword());
		}
	}
}
