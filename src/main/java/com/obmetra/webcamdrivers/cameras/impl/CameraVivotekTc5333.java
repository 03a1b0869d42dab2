/*
 * Drives Vivotek TC-5333-style cameras whose stream paths come from a parameter dump.
 * getParameters loads that dump once per instance, reusing a copy cached for the host in the
 * shared HostInfo. From it, it fills two-entry lists of HTTP and RTSP access names and sets an
 * RTSP port. getMjpegUrl picks the video path by Ch.# from the HTTP list. AudioFfmpeg receives
 * this object as its PlaybackUrlCallback, and getRtspPlaybackUrl supplies the RTSP URL for audio
 * and, optionally, video.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraVivotekTc5333 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_VIVOTEK_TC5333 = "Vivotek TC-5333";
	public static final String CAMERA_SIEMENS_CCIC1410 = "Siemens CCIC1410";

	static final int CAPABILITIES = 4113;

	/**
	 * Index 0 holds stream s0 and index 1 holds s1; a parameter missing from the dump is stored as
	 * an empty path.
	 */
	ArrayList<String> _arrPathMjpeg;
	ArrayList<String> _arrPathRtsp;

	/**
	 * Comes from network_rtsp_port, is 554 when that is absent, and is replaced by the RTSP port
	 * override when one is set.
	 */
	int _iPortRtsp;
	
	public CameraVivotekTc5333( CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword )
	{
		super( provider, strUrlRoot, strUsername, strPassword );
	}

	boolean getParameters()
	{
		if ( _arrPathMjpeg == null )
		{
			// The lists are created before the fetch, so a failed fetch leaves them empty and the
			// method still returns true; every index is then out of range, and the URL methods
			// return null.
			_arrPathMjpeg = new ArrayList<String>();
			_arrPathRtsp = new ArrayList<String>();

			HostInfo hi = HostInfo.getHostInfo( m_strUrlRoot, this.getClass() );
			String strHtml = hi._miscString;
			if ( strHtml == null )
			{
				String strUrl = m_strUrlRoot + "/cgi-bin/viewer/getparam_cache.cgi";
				strHtml = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword(), 15000 );
			}

			if ( strHtml != null )
			{
				// Caches the dump so other instances on this host can reuse it.
				hi._miscString = strHtml;

				String strPath;

				String pre = "network_http_s0_accessname='";
				strPath = StringUtils.getValueBetween( strHtml, pre, "'" );
				_arrPathMjpeg.add( StringUtils.toString( strPath, "" ) );

				pre = "network_http_s1_accessname='";
				strPath = StringUtils.getValueBetween( strHtml, pre, "'" );
				_arrPathMjpeg.add( StringUtils.toString( strPath, "" ) );

				pre = "network_rtsp_port='";
				String strPort = StringUtils.getValueBetween( strHtml, pre, "'" );
				_iPortRtsp = StringUtils.toint( strPort, 554 );
				// The "RTSP" key matches the single port override that the provider declares.
				_iPortRtsp = StringUtils.toint( getPortOverrides().get( "RTSP" ), _iPortRtsp );

				pre = "network_rtsp_s0_accessname='";
				strPath = StringUtils.getValueBetween( strHtml, pre, "'" );
				_arrPathRtsp.add( StringUtils.toString( strPath, "" ) );

				pre = "network_rtsp_s1_accessname='";
				strPath = StringUtils.getValueBetween( strHtml, pre, "'" );
				_arrPathRtsp.add( StringUtils.toString( strPath, "" ) );
			}
		}

		return _arrPathMjpeg != null;
	}

	@Override
	public String getMjpegUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
		String strUrl;
		if ( !getParameters() )
			strUrl = null;
		else
		{
			strUrl = null;
			// Ch.# defaults to 1, so a blank field gives the s0 HTTP path and "2" gives s1.
			int iStreamInstance = StringUtils.toint( m_strCamInstance, 1 ) - 1; // Convert to 0 based
			if ( iStreamInstance < _arrPathMjpeg.size() )
			{
				String strPath = _arrPathMjpeg.get( iStreamInstance );
					strUrl = m_strUrlRoot + "/" + strPath;
			}
		}

		return strUrl;
	}

	@Override
	public String getRtspPlaybackUrl()
	{
		String strUrl;
		if ( !getParameters() )
			strUrl = null;
		else
		{
			strUrl = null;
			// Here Ch.# defaults to 2, so a blank field selects the s1 RTSP stream.
			int iStreamInstance = StringUtils.toint( m_strCamInstance, 2 ) - 1; // Convert to 0 based
			if ( iStreamInstance < _arrPathRtsp.size() )
			{
				String strPath = _arrPathRtsp.get( iStreamInstance );
				strUrl = m_strUrlRoot + "/" + strPath;
			}

			if ( strUrl == null )
				strUrl = null;
			else if ( m_strUrlRoot.startsWith( "https" ) )
			{
				strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort( strUrl, _iPortRtsp );
				strUrl = CameraStubRtsp.convertHttpUrlToRtsp( strUrl, getUsername(), getPassword(), true, false );
			}
			else
			{
				strUrl = CameraStubRtsp.convertHttpUrlToRtsp( strUrl, getUsername(), getPassword(), false, true );
			}
		}

		return strUrl;
	}

	@Override
	public AudioStub createAudio()
	{
		AudioFfmpeg ffmpeg;
		if ( !getParameters() )
			ffmpeg = null;
		else
		{
			// This object is passed as the callback, so the audio stream gets its URL from
			// getRtspPlaybackUrl.
			ffmpeg = new AudioFfmpeg( this, getUsername(), getPassword() );

			// Unless option bit 32 is set, ffmpeg also retrieves video.
			if ( !isOptionSet( 32L ) )
				ffmpeg.setRetrieveVideo( true );
		}

		return ffmpeg;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider( String strCategory, String strFamilyModel )
		{
			super( strCategory, strFamilyModel, CAPABILITIES );
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in the Ch.# field. Uses RTSP for audio. Audio can take some time to start.";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName( int iIndex )
		{
			return "RTSP";
		}
	}
}
