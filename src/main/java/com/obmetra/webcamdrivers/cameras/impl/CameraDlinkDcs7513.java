/*
 * Streams video over RTSP from a media.amp path whose stream profile number comes from the channel
 * field. Two-way audio is sent to toserverd.cgi through the RecordPart helper from
 * AudioAxisSeries, which is stored for later use by the base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDlinkDcs7513 extends CameraStubRtsp
{
	public static final String CAMERA_DLINK_DCS7513 = "DLink DCS-7513";
		
	static final int CAPABILITIES = 20497;
	
	static final String URL_PATH_RTSP = "/media.amp?streamprofile=Profile%1$d";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		public boolean isDvr()
		{
			return false;
		}		
	}	
	
	public CameraDlinkDcs7513(CameraProviderInterface cp,String url,String username, String password)
	{
		super(cp, url, username, password);
		// Allows 300 packets to arrive before the inherited RTSP code gives up on receiving video.
		_iPacketsBeforeGivingUpOnVideo = 300;
	}

	protected String getRtspUrl(int width, int height, boolean maxDetail)
	{
		String url;
		// A missing or non-numeric channel falls back to 2, which gives
		// /media.amp?streamprofile=Profile2.
		int i = StringUtils.toint(m_strCamInstance, 2);

		url = m_strUrlRoot + String.format(URL_PATH_RTSP,i);
			url = convertHttpUrlToRtsp(url, getUsername(), getPassword(),false,true);								
		return url;
	}	
	
	public void recordAudioInitialize(AudioStub asa)
	{
		String urlRecordAudio = m_strUrlRoot + "/audio/toserverd.cgi";
		AudioAxisSeries.RecordPart recordPart = new AudioAxisSeries.RecordPart(urlRecordAudio, getUsername(), getPassword(), asa);				
		recordPart.initializeRecord(urlRecordAudio, 2, 800);	
		_recordPart = recordPart;
	}
}
