/*
 * Shows one DVR channel and drives its camera controls. getBitmap opens an MJPEG HTTP stream on
 * first use and keeps the socket, input stream and end marker in fields so later calls keep
 * reading frames from it. lostFocus closes that stream and clears it, so the next getBitmap
 * reconnects. setCamInstance parses a "module,channel" string into a module number and a
 * zero-based channel index, and the request URLs are built from those fields. Pan, zoom, focus,
 * patrol, light, preset and relay commands are one-off CGI requests that count as a success when
 * any response text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraFlexWatch extends CameraStubMpeg4
{
	public static final String	CAMERA_MAKE_MODEL			= "FlexW" + "atch"	+ " DVR";
	public static final String	CAMERA_SAMSUNG_SMT_DVR		= "Samsung SMT DVR";
	public static final String	MICRODIGITAL_IP_CAMERA		= "MicroDigital IP Camera";

	/**
	 * Passed to the provider stub as this driver's capability value.
	 */
	static final int			CAPABILITIES				= 799;
	
	//module #, channel # - 1, channel #
	static final String					URL_PATH_MJPEG		= "/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00006784&PortId=%2$d&CameraId=%3$d&PauseTime=0&BoundaryType=1&FwCgiVer=0x0001";

	/**
	 * Order sets the extra-button layout: getExtraButtonLabel maps a button index into this array,
	 * and each of the six labels has a matching case in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[]	g_extraLabels	= { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON};
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SMO-152QN", CAMERA_SAMSUNG_SMT_DVR)};
	}

	/**
	 * Stream state, set together by getBitmap and cleared by lostFocus; a non-null _s means a
	 * stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	/**
	 * Module number, 0 unless setCamInstance finds a comma.
	 */
	int	m_iModInstance;
	/**
	 * Zero-based channel index; URLs add 1 where a one-based camera id is needed.
	 */
	int	m_iCamInstance;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment()
		{
			return "In Ch.# field: Enter 0,1 for Module 0 Channel 1. Enter 1,2 for Module 1 Channel 2.  Must also disable Encryption and Header Compression Mode in DVR.";
		}
	}

	public CameraFlexWatch(CameraProviderInterface cameraProvider,
		String strUrlRoot,
		String strUsername,
		String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Example: "1,2" gives module 1 and index 1, while "3" gives index 2 and leaves the module as
	 * it was. The channel part goes to toint with 1 as its fallback, which gives index 0.
	 */
	public void setCamInstance(String str)
	{
		super.setCamInstance(str);
		if (str.contains(","))
		{
			int	i	= str.indexOf(",");
			String strModInstance = str.substring(0, i);
			m_iModInstance	= StringUtils.toint(strModInstance, 0);
			str	= str.substring(i + 1);
		}
		
		m_iCamInstance	= StringUtils.toint(str, 1) - 1;
	}
	
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bControl)
	{
		Bitmap b = null;
		
		if (_s == null)
		{
			// With module 1 and index 1 this yields ServerId=1, PortId=1, CameraId=2.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iModInstance, m_iCamInstance, m_iCamInstance + 1);
		
			try
			{
				// On failure the error is only logged; if _s is still null, null is returned and
				// the next call tries again.
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				// The frame boundary comes from the response headers, with END_MARKER as the
				// fallback passed in.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch(Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
	
		if (_s != null)
		{
			// The scale-down factor depends on whether the view is in control mode.
			int	iScaleDown = getScaleState().getScaleDown(bControl);
			try
			{
				// Read errors are swallowed, so b stays null, and the null result closes the
				// stream below.
				b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch(Exception e)
			{
			}
			
			// The stream stays open only for control-mode reads that returned a frame on a thread
			// that was not interrupted; otherwise it is closed so the next call reconnects.
			if (!bControl || b == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		return(b);
	}
	
	public void lostFocus()
	{
		// The input stream is closed before the socket response, and both fields are nulled so
		// getBitmap sees no open stream.
		CloseUtils.close(_is);
		_is	= null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	public boolean gotoHomePosition()
	{
		// Home uses the FwModId/PortId/CameraId scheme of the stream URL, not the ServerId/PtzId
		// scheme used by pan and zoom.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?FwModId=%1$d&PortId=%2$d&CameraId=%3$d&PtzCode=260&PtzParm=0&RcvData=NO&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance, m_iCamInstance + 1);
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return(strHtml != null);
	}
	
	public boolean gotoPreset(int iPreset)
	{
		// Presets are sent zero-based, so preset 1 becomes PtzParm=0.
		String strUrl = m_strUrlRoot + "/cgi-bin/fwptzctr.cgi?FwModId=" + m_iModInstance + "&PortId=" + m_iCamInstance + "&CameraId=" + (m_iCamInstance+1) + "&PtzCode=274&PtzParm=" + (iPreset - 1) +	"&RcvData=NO&FwCgiVer=0x0001";
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return(strHtml != null);	
	}
	
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bRet = false;
		
		String strUrl = null;
		// Only the four directions build a URL; any other value leaves strUrl null, and false is
		// returned without a request.
		switch(pan)
		{
			case Left:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=4&Weight=2&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=6&Weight=2&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=8&Weight=2&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=2&Weight=2&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
		}

		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null;
		}
		return(bRet);	
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bRet = false;
		
		String strUrl = null;
		// Zoom uses Weight=7, whereas pan uses Weight=2; any direction other than IN and OUT
		// returns false without a request.
		switch(dir)
		{
			case IN:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=I&Weight=7&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=O&Weight=7&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
		}
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null;
		}	
		return(bRet);
	}

	public boolean setRelay(int iRelay, boolean b)
	{
		// Only the module number goes into this URL; DoData is 0x01 when b is true and 0x00
		// otherwise.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/fwdoctr.cgi?ServerId=%1$d&DoData=0x0%2$d&FwCgiVer=0x0001", m_iModInstance, b ? 1 : 0);

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

		return(strHtml != null);
	}
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean bRet = false;
		
		String strUrl = null;
		
		// LIGHT_OFF sends uppercase L and LIGHT_ON sends lowercase l, so case matters in PtzCmd;
		// labels without a case return false.
		switch(extraLabel)
		{
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=F&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=N&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case PATROL:	//start
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=A&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=L&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case LIGHT_ON:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=l&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
			case STOP:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=S&Weight=0&FwCgiVer=0x0001", m_iModInstance, m_iCamInstance + 1);
				break;
		}
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null;
		}
		return(bRet);
	}
	
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Reachability is checked through canConnectPort with fixed arguments.
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}
	
	/**
	 * Always true, so callers treat this stream as one that may need deinterlacing.
	 */
	public boolean needsPossibleDeinterlace()
	{
		return(true);
	}
}
