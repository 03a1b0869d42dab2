/*
 * Drives Vivotek cameras reached through a server that lists its cameras over a message tunnel.
 * getChannelId posts a node-info query once per host and caches the XML reply in the shared
 * HostInfo. It then maps the user's 1-based Ch.# onto the sorted camera ids found in that reply
 * and picks a stream index. The ND8422 reads frames through the RTSP-over-HTTP base class, using
 * the URL from getRtspHttpUrl; other models fetch JPEG snapshots or take the last frame of an
 * ffmpeg audio stream. logout clears the cached XML, so the next lookup fetches it again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.Collections;

public class CameraVivotekSt7501 extends CameraStubRtspManualOverHttp
{
	public static final String CAMERA_VIVOTEK_ST7501 = "Vivotek ST7501";
	public static final String CAMERA_VIVOTEK_ND8301 = "Vivotek ND8301";
	public static final String CAMERA_VIVOTEK_ND8422 = "Vivotek ND8422";

	static final String URL_PATH_JPEG = "/CamConfig/C_%1$d/cgi-bin/viewer/video.jpg?streamid=%2$d&channel=0";
	static final int CAPABILITIES = 4113;
	static final int DEFAULT_PORT = 3454;

	/**
	 * Stays -1 after a failed fetch or an out-of-range Ch.#, so getChannelId retries the lookup on
	 * its next call.
	 */
	int _iChannelId = -1;
	/**
	 * 0-based stream index, set together with _iChannelId; the URLs add 1 to it.
	 */
	int _iStreamId;
	boolean _bUseRtsp;

	public CameraVivotekSt7501( CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword )
	{
		// The root URL goes through replaceDefaultPort with 3454, which is also the provider's
		// default Client Port.
		super( provider, WebCamUtils.replaceDefaultPort( strUrlRoot, DEFAULT_PORT ), strUsername, strPassword );
		String strMakeModel = provider.getCameraMakeModel();
		// Only the ND8422 takes the RTSP path for both frames and audio.
		_bUseRtsp = CAMERA_VIVOTEK_ND8422.equals( strMakeModel );
	}

	int getChannelId()
	{
		if ( _iChannelId < 0 )
		{
			HostInfo hi = HostInfo.getHostInfo( m_strUrlRoot, this.getClass() );
			// Locking the per-host record lets every instance for the same host share one fetch of
			// the camera list.
			synchronized ( hi )
			{
				String strXml = hi._miscString;
				if ( strXml == null )
				{
					String strUrlAll = m_strUrlRoot + "/Tunnel/Message.aspx";
					String strPostAll = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<GetNodeInfo><Node>__allcams__</Node></GetNodeInfo>";

					strXml = WebCamUtils.postWebCamTextManual( strUrlAll, getUsername(), getPassword(),
							null, 25000, strPostAll );
					// A null reply is not cached, so a later call posts the query again.
					if ( strXml != null )
						hi._miscString = strXml;
				}

				if ( strXml != null )
				{
					ArrayList<Integer> arrId = new ArrayList<Integer>();
					Ptr<Integer> pStart = new Ptr<Integer>();
					pStart.set( 0 );
					// Each getValueBetween call starts at pStart and moves it past the match,
					// which collects every id that follows "<Name>C_" until none is left.
					for ( ;; )
					{
						String strId = StringUtils.getValueBetween( strXml, "<Name>C_", "<", pStart );
						if ( strId == null )
							break;

						int iId = StringUtils.toint( strId );
						arrId.add( iId );
					}

					// After sorting, Ch.# counts cameras in id order: names C_7, C_3 and C_5 give
					// [3, 5, 7], so Ch.# 2 selects id 5.
					Collections.sort( arrId );

					Ptr<Integer> pStreamId = new Ptr<Integer>();
					int iDefaultStreamId = 1;
					// When the Ch.# gives no stream, the ND8301 uses stream 2 and the other models
					// use stream 1.
					if ( CAMERA_VIVOTEK_ND8301.equals( getProvider().getCameraMakeModel() ) )
						iDefaultStreamId = 2;

					// Reads the channel (default 1) and the stream from Ch.# text such as "3,2";
					// the stream comes back through pStreamId.
					int iChannelInstance = CameraUtils.getChannelAndStream( m_strCamInstance, pStreamId, 1, iDefaultStreamId );
					--iChannelInstance; // Convert to 0 based

					// A Ch.# larger than the number of listed cameras leaves both ids unset.
					if ( iChannelInstance < arrId.size() )
					{
						_iChannelId = arrId.get( iChannelInstance );
						_iStreamId = pStreamId.get() - 1; // Convert to 0 based
					}
				}
			}
		}

		return _iChannelId;
	}

	@Override
	protected String getRtspHttpUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
		String strUrlRtspHttp;
		int iChannelId = getChannelId();
		if ( iChannelId < 0 )
			strUrlRtspHttp = null;
		else
		{
			String strPath = String.format( "/Media/Live/Normal?camera=C_%1$d&streamindex=%2$d",
												iChannelId, _iStreamId + 1 // Convert to 1 based
												);
			String strUrl = m_strUrlRoot + strPath;
			strUrlRtspHttp = convertHttpUrlToRtspHttp( strUrl );
		}

		return strUrlRtspHttp;
	}

	@Override
	public Bitmap getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
		Bitmap bm;

		if ( _bUseRtsp )
		{
			HostInfo hi = HostInfo.getHostInfo( m_strUrlRoot, this.getClass() );
			synchronized ( hi )
			{
				// Holding the host lock lets only one instance for this server read a frame at a
				// time.
				bm = super.getBitmap( iScreenWidth, iScreenHeight, bIsVisible );
			}
			if ( bm != null )
			{
				// Force a short delay after reading a frame.
				if ( !WebCamUtils.isThreadCancelled() )
					ThreadUtils.sleep( 500 );
			}
		}
		else
		{
			int iChannelId = getChannelId();
			if ( iChannelId < 0 )
				bm = null;
			else
			{
				// A frame already decoded by a running ffmpeg audio stream is used before any
				// separate snapshot request.
				bm = getLastFrameFromAudioFfmpeg();
				if ( bm == null )
				{
					// Use a lower resolution stream for small screens
					int iStreamId;
					if ( iScreenWidth > 320 )
						iStreamId = _iStreamId + 1; // Convert to 1 based
					else
						iStreamId = 2;

					String strPath = String.format( URL_PATH_JPEG, iChannelId, iStreamId );
					String strUrl = m_strUrlRoot + strPath;

					int iScaleDown = getScaleState().getScaleDown( bIsVisible );

					bm = WebCamUtils.loadWebCamBitmapManual( strUrl, getUsername(), getPassword(), iScaleDown );
				}
			}
		}

		return bm;
	}

	@Override
	public void logout()
	{
		HostInfo hi = HostInfo.getHostInfo( m_strUrlRoot, this.getClass() );
		synchronized ( hi )
		{
			// Clearing the cached XML makes the next getChannelId on any instance for this host
			// fetch the camera list again.
			hi._miscString = null;
		}

		super.logout();
	}

	
	@Override
	public AudioStub createAudio()
	{
		AudioStub rtsp;
		if ( _bUseRtsp )
			rtsp = super.createAudio();
		else
		{
			// Builds the same live-stream path as getRtspHttpUrl from the fields that getChannelId
			// fills, and asks ffmpeg to retrieve video as well.
			String strPath = String.format( "/Media/Live/Normal?camera=C_%1$d&streamindex=%2$d",
					_iChannelId, _iStreamId + 1 // Convert to 1 based
					);
			String strUrl = m_strUrlRoot + strPath;
			AudioRtspFfmpeg ffmpeg = new AudioRtspFfmpeg( strUrl, getUsername(), getPassword() );
			rtsp = ffmpeg;
			ffmpeg.setRetrieveVideo( true );
		}

		return rtsp;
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
			// getChannelId parses the Ch.# format described here: the channel first, then an
			// optional stream.
			return String.format( "The default %1$s is %2$d. Enter 3 in Ch.# for Channel 3 using default stream. Enter 3,2 for Channel 3 and stream 2.",
									getPortLabel(), getDefaultPort() );
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Client Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
			}
	}
}
