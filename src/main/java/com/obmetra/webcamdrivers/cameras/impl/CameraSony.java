/*
 * Drives an HTTP network camera. getBitmap first tries a stream that is kept open between calls;
 * it parses MJPEG parts or MPEG-4 frames from _s and _is. If the stream cannot be used, it falls
 * back to single JPEG downloads and caches the first URL variant that returns an image. lostFocus
 * closes the connection, so the next visible frame reopens it. Pan, zoom, preset and alarm-output
 * commands are one-shot GET requests that count any non-null response text as success. Audio
 * recording asks the camera for its active output codec through the AudioAxisSeries callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraSony extends CameraStubMpeg4 implements AudioAxisSeries.SetupRecordCallback
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		@Override
		public String getComment()
		{
			return new StringBuilder("Set JPEG and g726 32kbps audio codec in camera settings.").toString();
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("GTC", "GTC SNC series", CAMERA_SONY_IP_CAM),
		};
	}
	
	static final int CAPABILITIES = 53535;
	
	public static final String CAMERA_SONY_IP_CAM = "Sony IP Camera";
	public static final String CAMERA_SONY_WEB_CAM = "Sony Web Cam";
	public static final String CAMERA_SONY_SNC_RZ25 = "Sony SNC-RZ25";
	
	/**
	 * Format placeholders are filled at request time; for example, width 640 and height 480 turn
	 * the second oneshot pattern into "/oneshotimage.jpg?resolution=640x480".
	 */
	static final String URL_PATH_IMAGE_VISIBLE = new StringBuilder("/jpeg/vga.jpg").toString();
	static final String URL_PATH_IMAGE_NOT_VISIBLE = new StringBuilder("/jpeg/qvga.jpg").toString();
	static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION = new StringBuilder("/oneshotimage%1$s").toString();
	static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION_1 = new StringBuilder("/oneshotimage.jpg?resolution=%1$dx%2$d").toString();
	static final String URL_PATH_MJPEG = new StringBuilder("/image%1$s").toString();
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
		ExtraButtons.EXTRA_LABEL.TRIGGER2_ON,
	};
	
	/**
	 * Stays -1 until getBitmapMethod loads an image; after that only the successful index is used.
	 */
	int _iBitmapMethod = -1;
	String _strUrlRecord;
	/**
	 * 0 means no supported upload codec, 3 means g726_32 and 2 means g711_64, as chosen in
	 * setupRecordAudioAxis.
	 */
	int _iRecordMimeType = 0;
	boolean m_bIsMpeg4;
	byte[] endMarker;
	/**
	 * Parsed from the instance string with 1 as the fallback value passed to toint.
	 */
	int m_iCamInstance;
	/**
	 * Only the constructor sets this to true, so once it is cleared every later frame uses the
	 * single-image path.
	 */
	boolean m_bUseMjpeg;

	public CameraSony(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);

		//try the mjpeg/mpeg4 stream first
		m_bUseMjpeg = true;
	}
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		m_iCamInstance = StringUtils.toint(strCamInstance, 1);
	}
	
	public Bitmap getBitmapMethod(int iBitmapMethod, final int iScreenWidth, final int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		String strUrl = null;
		// An index outside 0 to 3 leaves strUrl null, so the method returns null and leaves the
		// cached method unchanged.
		switch(iBitmapMethod)
		{
		case 0:
			strUrl = String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION, getCamInstance());
			break;
		case 1:
		{
			strUrl = String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION_1, iScreenWidth, iScreenHeight);
		}
		break;
		case 2:
			strUrl = URL_PATH_IMAGE_NOT_VISIBLE;
			break;
		case 3:
			strUrl = URL_PATH_IMAGE_VISIBLE;
			break;
		}
		
		if(strUrl != null)
		{
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append(strUrl).toString();
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			// Only a successful load updates the cache, so a failed probe never replaces a method
			// that worked.
			if(output != null)
				_iBitmapMethod = iBitmapMethod;
		}
		return output;
	}
	
	/**
	 * A null value means no open stream; lostFocus closes the connection and resets both fields
	 * together.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		// Hidden views never open the stream and always use single images.
		if(bIsVisible && m_bUseMjpeg)
		{
			boolean bNewConn = false;
			
			if(_s == null)
			{
				bNewConn = true;
				
				// The instance suffix is added only above 1: instance 2 gives "/image" plus
				// getCamInstance(), and instance 1 gives plain "/image".
				String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append(String.format(URL_PATH_MJPEG, m_iCamInstance > 1 ? getCamInstance() : "")).toString();
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					String strContentType = WebCamUtils.getHeaderValue(headers, "Content-Type");
					if(strContentType != null)
					{
						// video/mpeg selects frame parsing, h264 disables streaming, and any other
						// type is treated as MJPEG and checked below.
						if(strContentType.startsWith("video/mpeg"))
							m_bIsMpeg4 = true;
						else if(strContentType.startsWith("video/h264"))
						{
							//h264 stream is not supported, fall back to single images
							m_bUseMjpeg = false;
						}
					}
				}
				catch(Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					
					// Closing here leaves _s null, so the read block is skipped and the fallback
					// at the end of the stream branch runs.
					lostFocus();
				}
			}
			
			if(_s != null && m_bUseMjpeg)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				try
				{
					// Only a new MJPEG connection is checked: if the first 64 bytes lack an
					// image/jpeg part header, the stream is abandoned.
					if(bNewConn && !m_bIsMpeg4)
					{
						byte buf[] = ResourceUtils.getReadBuf();
						
						int iRead = ResourceUtils.readIntoBuffer(_is, buf, 0, 64);
						String strHeader = new String(buf, 0, iRead);
						if(!strHeader.contains("image/jpeg"))
							m_bUseMjpeg = false;
					}
					
					if(m_bIsMpeg4)
					{
						// Each frame is assembled in this buffer starting at offset 0.
						ByteBuffer bbSrc = getVideoByteBuffer(153600);
						byte buf[] = bbSrc.array();
						
						if(bNewConn)
						{
							//skip the first start code, it is written to the buffer below
							int iSkipped = ResourceUtils.skipBytes(_is, 3);
							if(iSkipped < 3)
								return null;
						}
						
						// Every frame is rebuilt with a leading 00 00 01 start code; the bytes
						// that ended the previous read are cut off below and written back here.
						buf[0] = 0;
						buf[1] = 0;
						buf[2] = 1;
						int iLength = 3;
						
						// A new connection gets a second attempt because its first decoded frame
						// may come out grey.
						int iMaxTries = bNewConn ? 2 : 1;
						for(int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++)
						{
							int iRead = ResourceUtils.readIntoBufferUntilBytes(_is, buf, iLength, (byte)0, (byte)0, (byte)1, (byte)0xb6);
							// A negative count means the stream ended or failed, so streaming is
							// turned off for good.
							if(iRead < 0)
							{
								m_bUseMjpeg = false;
								break;
							}
							iLength += iRead;
							
							iRead = ResourceUtils.readIntoBufferUntilBytes(_is, buf, iLength, (byte)0, (byte)0, (byte)1, (byte)0xff);
							if(iRead < 0)
							{
								m_bUseMjpeg = false;
								break;
							}
							iLength += iRead;
							
							// The last three bytes belong to the next start code and are dropped;
							// if iLength is 5003, 5000 bytes are decoded.
							output = decodeVideoFrame(bbSrc, 0, iLength - 3, iScreenWidth, iScreenHeight);
							//if grey retry when initializing
							if(output != null && (!bNewConn || !Mpeg4Utils.isFfmpegGray(output)))
								break;
						}
					}
					
					else if(m_bUseMjpeg)
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch(Exception e)
				{
					//a failed read leaves output null
					lostFocus();
				}
			}
			
			// If a new connection produced no frame, streaming is disabled and the call repeats
			// once. That call takes the single-image path, so it cannot recurse again.
			if(output == null && bNewConn)
			{
				m_bUseMjpeg = false;
				lostFocus();
				
				if(!Thread.currentThread().isInterrupted())
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		
		else if(_iBitmapMethod == -1)
		{
			// Probes methods 0 to 3 in order and stops at the first bitmap; getBitmapMethod caches
			// the index that worked.
			for(int i = 0; i <= 3 && output == null; i++)
			{
				output = getBitmapMethod(i, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		else
			output = getBitmapMethod(_iBitmapMethod, iScreenWidth, iScreenHeight, bIsVisible);
		
		return output;
	}
	
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/presetposition.cgi?HomePos=ptz-recall").toString();
		// Success only means a response body came back within 15 seconds; its content is not
		// checked.
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return text != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Preset 3 gives "PresetCall=3,10".
		String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/presetposition.cgi?PresetCall=").append(iPreset).append(",10").toString();
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return text != null;
	}
	
	@Override
	public boolean setPreset(int iPreset)
	{
		String strName = "Preset" + iPreset;
		// Preset 2 gives "PresetSet=2%2CPreset2&PresetClear=&PresetNo=2&prename=Preset2", where
		// %2C is an encoded comma.
		String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/presetposition.cgi?PresetSet=").append(iPreset).append("%2C").append(strName).append("&PresetClear=&PresetNo=").append(iPreset).append("&prename=").append(strName).toString();
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return text != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		// Only these four directions build a URL; any other value returns false without a request.
		switch(pan)
		{
		case Left:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/ptzf.cgi?relative=0405").toString();
			break;
		case Right:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/ptzf.cgi?relative=0605").toString();
			break;
		case Up:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/ptzf.cgi?relative=0805").toString();
			break;
		case Down:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/ptzf.cgi?relative=0205").toString();
			break;
		}
		
		if(strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if(text != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		String strUrl = null;
		// Any value other than IN or OUT returns false without a request.
		switch(dir)
		{
		case IN:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/ptzf.cgi?Relative=1101").toString();
			break;
		case OUT:
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/ptzf.cgi?Relative=1001").toString();
			break;
		}
		
		if(strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if(text != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}
	
	@Override
	public void setupRecordAudioAxis()
	{
		int iSampleSize = 500;
		
		//pick the codec of the active audio out function from the camera inquiry
		if(_strUrlRecord == null)
		{
			// The inquiry runs only while no record URL is cached, so a failed lookup is repeated
			// on the next call.
			String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/inquiry.cgi?inqjs=system&inqjs=camera").toString();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			
			// AudioOutFunc is a 1-based index into the slash-separated codec list. For example,
			// "2" with "g711_64/g726_32" gives i = 1 and selects g726_32. A value toint cannot
			// parse gives -2, and the lookup is skipped.
			int i = StringUtils.toint(StringUtils.getValueBetween(strHtml, "AudioOutFunc=\"", "\""), -1) - 1;
			if(i >= 0)
			{
				String strValue = StringUtils.getValueBetween(strHtml, "AudioOutSupportedCodec=\"", "\"");
				if(strValue != null)
				{
					String[] arrParts = strValue.split("/");
					if(arrParts != null && i < arrParts.length)
					{
						String strCodec = arrParts[i];
						_strUrlRecord = new StringBuilder(String.valueOf(m_strUrlRoot)).append(String.format("/audio-out/%1$s.cgi", strCodec)).toString();
						
						// Any other codec still caches the URL but leaves the type at 0, so
						// recording is never initialised and the inquiry is not repeated.
						if("g726_32".equals(strCodec))
							_iRecordMimeType = 3;
						else if("g711_64".equals(strCodec))
							_iRecordMimeType = 2;
					}
				}
			}
		}
		
		if(_strUrlRecord != null && _iRecordMimeType != 0)
		{
			// The cast relies on _audio having been built by createAudio.
			AudioAxisSeries audio = (AudioAxisSeries)_audio;
			audio.initializeRecord(_strUrlRecord, _iRecordMimeType, iSampleSize);
		}
	}
	
	@Override
	public AudioStub createAudio()
	{
		String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/audio").toString();
		// g726_32 is the default upload URL until setupRecordAudioAxis picks the camera's active
		// codec.
		String strUrlRecord = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/audio-out/g726_32.cgi").toString();
		
		AudioAxisSeries output = new AudioAxisSeries(strUrl, strUrlRecord, getUsername(), getPassword());
		// Registering this object is what lets the audio object call setupRecordAudioAxis.
		output.setSetupRecordCallback(this);
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		switch(extra)
		{
		case TRIGGER_ON:
		{
			// Each label pulses one of the two alarm outputs; success again means only that a
			// response came back.
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/main.cgi?Trigger=alarmout1").toString();
		}
		break;
		case TRIGGER2_ON:
		{
			strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append("/command/main.cgi?Trigger=alarmout2").toString();
		}
		break;
		}
		if(strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if(strHtml != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}
}
