/*
 * Drives a network camera over two channels: HTTP CGI commands for snapshots, pan/tilt/zoom,
 * presets, infrared light and motion settings, and a binary socket on the camera's media port for
 * live video and two-way audio. getBitmap resolves the real URL root, so it must run before the
 * other commands, which all build their URLs from _strRealUrlRoot. It opens the media socket, logs
 * in and decodes frames, falling back for good to HTTP snapshots if a fresh stream fails. The same
 * socket, _sData, also carries playback audio to an AudioPushBlocks and talk audio from
 * recordSocketPlay. getLoginPacket builds every outgoing control packet and getPacket parses every
 * reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Supplies video frames through getBitmap and camera controls, and acts as the record-only
 * delegate so the audio layer can pull microphone blocks and send them over the open media socket.
 */
public class CameraFoscam9821 extends CameraStubMpeg4 implements AudioStub.RecordOnlyDelegate {
	public static final String CAMERA_FOSCAM_9821="Foscam FI9821";
	public static final String CAMERA_FOSCAM_9802W="Foscam FI9802W";
	public static final String CAMERA_7LINKS_IPC260="7Links IPC-260";
	
	/**
	 * Top-level extra buttons; each one opens a sub-list chosen in getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			EXTRA_LABEL.PATROL_OPTIONS,
			EXTRA_LABEL.MOTION_OPTIONS,
			EXTRA_LABEL.LIGHT_OPTIONS,
	};
	/**
	 * Patrol sub-list: PAN_VERT starts the first patrol read by getDeviceInfo, PAN_HORZ the
	 * second, STOP ends any cruise.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
			EXTRA_LABEL.PAN_VERT,
			EXTRA_LABEL.PAN_HORZ,
			EXTRA_LABEL.STOP,
	};
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {
			EXTRA_LABEL.LIGHT_OFF,
			EXTRA_LABEL.LIGHT_ON,
			EXTRA_LABEL.LIGHT_AUTO,
	};
	
	/**
	 * Lets the provider offer this driver for another make and model that uses the same commands.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {new CompatibleMakeModel("Smartteck","Smartteck ST985x",CAMERA_FOSCAM_9821),};
	}
	
	public CameraFoscam9821(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
		
		getScaleState().setInitialScaleDown(2,4);
		
		setCodec(0,0);
		_bSkipPFrames=false;
	}
	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		// Option bit 32 makes getBitmap drop frames flagged 'a' on every read, not only right
		// after connecting.
		_bSkipPFrames=isOptionSet(32L);
	}
	
	/**
	 * Once set, getBitmap uses only HTTP snapshots; nothing in this class clears it again.
	 */
	boolean		_bForceSnapshot;
	boolean 	_bSkipPFrames;
	/**
	 * Media-port socket shared by video reads, playback audio and talk audio; null means no open
	 * stream, and lostFocus closes and clears it.
	 */
	Socket		_sData;
	/**
	 * Root after any HTTP 302 redirect, resolved lazily by getBitmap; null until then.
	 */
	String		_strRealUrlRoot;
	
	final static int CAPABILITIES=53535;

	public static class CameraProvider extends ClassStub {

		public CameraProvider(String strCategory, String strMode) {
			super(strCategory, strMode, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// Stream number comes from the Ch.# field; setStreamIfNeeded defaults it to 4 and
			// sends 4-1=3 as the stream type.
			return "Must open Media Port for audio. Lower framerate if audio stutters. Enter stream number in Ch.# field (default=4).";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public int getPortOverrideCount() {return 1;}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return "MEDIA";
		}
	}
	
	/**
	 * Fixed 16-byte prefix that recordSocketPlay writes before each 960-byte talk block.
	 */
	static final byte[] AUDIO_HEADER={0x06,0x00,0x00,0x00,'F','O','S','C',(byte)0xc4,0x03,0x00,0x00,(byte)0xc0,0x03,0x00,0x00};
	static final int AUDIO_BYTE_SIZE=960;
	
	/**
	 * Fills buf with one control packet and returns its length; buf must hold at least 176 bytes.
	 * Type selects the layout: 0, 2 and 3 put the camera instance at 12, the username at 13 and
	 * the password at 77; 4, 5 and other types put the username at 12 and the password at 76. The
	 * length byte at 8 plus 12 gives the total, for example -0x5f is 0xA1, so 161+12=173 bytes.
	 */
	public static int getLoginPacket(byte[] buf,int iCamInstance,byte bType,String strUsername,String strPassword) {
		// Zeroing the full 176 bytes leaves short username and password strings zero-terminated
		// and clears what a previous, longer packet left behind.
		Arrays.fill(buf, 0,176,(byte)0);
		
		buf[0]=bType;
		buf[4]='F';
		buf[5]='O';
		buf[6]='S';
		buf[7]='C';
		
		if(bType==0 || bType==2 || bType==3) {
			buf[0]=bType;
			buf[8]=-0x5f;
			
			buf[12]=(byte)iCamInstance;
			
			byte[] field=strUsername.getBytes();
			System.arraycopy(field, 0, buf, 13, field.length);
			
			field=strPassword.getBytes();
			System.arraycopy(field, 0, buf, 77, field.length);
		}
		else if(bType==4 || bType==5) {
			buf[0]=bType;
			buf[8]=-0x60;
			
			byte[] field=strUsername.getBytes();
			System.arraycopy(field, 0, buf, 12, field.length);
			
			field=strPassword.getBytes();
			System.arraycopy(field, 0, buf, 76, field.length);
		}
		else {
			buf[0]=bType;
			buf[8]=(byte)0xA4;
			byte[] field=strUsername.getBytes();
			System.arraycopy(field, 0, buf, 12, field.length);

			field=strPassword.getBytes();
			System.arraycopy(field, 0, buf, 76, field.length);
		}
		
		// The byte is masked because values above 127 are stored as negative Java bytes.
		int iLength=(buf[8]&0xff)+12;
		
		return iLength;
	}
    
    /**
     * Reads one reply packet from the media socket into bufSrc and returns the payload length. A
     * packet has a 12-byte header with the little-endian type at 0, 'F','O' at 4 and the payload
     * size at 8. Returns -1 on a short header or missing marker, -2 if the audio sub-header can't
     * be skipped, -9 if the payload won't fit, and otherwise whatever readIntoBuffer returns.
     */
    public static int getPacket(InputStream is,byte[] bufSrc,Ptr<Integer> pType) throws IOException {
    	int iReturn=-1;
    	byte[] buf=ResourceUtils.getReadBuf();
    	
    	int iRead=ResourceUtils.readIntoBuffer(is, buf,0,12);
    	
		// The size at offset 4 of this block counts its own 12-byte header, already read, so only
		// the rest is skipped before the real header is read.
		if(iRead==12 && buf[0]=='T' && buf[1]=='A' && buf[2]=='I') {//optional leading header, skip it
			int iParsedSize=ByteUtils.convert4BytesLittleEndianToInt(buf,4)-12;
			if(ResourceUtils.skipBytes(is,iParsedSize)<iParsedSize)
				return iReturn;

			iRead=ResourceUtils.readIntoBuffer(is, buf,0,12);
		}
    	
		if(iRead>=12) {
			if(buf[4]=='F' && buf[5]=='O') {
				int iType=ByteUtils.convert4BytesLittleEndianToInt(buf,0);
				if(pType!=null)
					pType.set(iType);
				
	    		int iParsedSize=ByteUtils.convert4BytesLittleEndianToInt(buf,8);
	    		
	    		int iAudioHeaderSize=0;
	    		// Video (0x1a) and audio (0x1b) packets carry a 36-byte sub-header that is
	    		// dropped, so bufSrc holds only the media data; a size of 1036 becomes 1000 bytes
	    		// read.
	    		if(iType==0x1a || iType==0x1b)
	    			iAudioHeaderSize=36;
	
	    		if(iAudioHeaderSize>0) {
	    			if(ResourceUtils.skipBytes(is,iAudioHeaderSize)<iAudioHeaderSize) {
	    				return -2;
	    			}
	    			iParsedSize-=iAudioHeaderSize;
	    		}
	    		if(iParsedSize>bufSrc.length)
	    			return -9;
	    		iReturn=ResourceUtils.readIntoBuffer(is, bufSrc,0,iParsedSize);
			}
		}
		return iReturn;
    }
        
    int _iMediaPort;
    /**
     * Returns the media port, asking the camera's getPortInfo CGI once and caching it. A positive
     * "MEDIA" override replaces the reported value. A failed lookup leaves -1 or less, so the next
     * call asks again.
     */
    int getMediaPort() {
    	if(_iMediaPort<=0) {
			String strValue=StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getPortInfo",getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000),
						"mediaPort>","<");
			_iMediaPort=StringUtils.toint(strValue,-1);
			
			int iPortOverride=StringUtils.toint(getPortOverrides().get("MEDIA"),-1);
			if(iPortOverride>0)
				_iMediaPort=iPortOverride;
    	}
		return _iMediaPort;
    }
    
    /**
     * Media-port URL on the resolved root, or null when no port is known; callers also read
     * _iMediaPort directly, so this must run first.
     */
    String getMediaPortUrl() {
    	if(getMediaPort()<=0)
    		return null;
    	return WebCamUtils.changeToOptionalHttpAndPort(_strRealUrlRoot, _iMediaPort);
    }

	String _presetNames[];
	String _arrPatrolNames[];
	/**
	 * -1 means snapPicture2 is untested, 1 that it works and 0 that it failed; after one failure
	 * only the two-step snapPicture path is used.
	 */
	int _bHasSnapshot2=-1;

	/**
	 * Switches the camera's main stream type to the Ch.# value, but only when it differs from the
	 * last one applied for this host. HostInfo is keyed by URL root and class, so all instances
	 * pointing at the same camera share the record and skip repeat requests. Returns false only
	 * when the camera reports result -2, which is recorded as a 401 response.
	 */
	boolean setStreamIfNeeded() {
		if(!StringUtils.isEmpty(m_strCamInstance)) {
	    	HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot, getClass());
	    	
			boolean bSet=!StringUtils.equals(hostInfo._strLastChannel,m_strCamInstance);	    			
			if(bSet) {
				synchronized(hostInfo) {
					// Ch.# is 1-based and the command is 0-based; an unparsable value uses 4,
					// sending 3.
					int iCamInstance=StringUtils.toint(m_strCamInstance, 4)-1;
					String strHtml=WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMainVideoStreamType&streamType=%3$d",getUsernameUrlEncoded(),getPasswordUrlEncoded(),iCamInstance),null,null,15000);
					if(strHtml!=null && strHtml.contains("<result>-2</result>")) {
						WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
						return false;
					}
					
					hostInfo._strLastChannel=m_strCamInstance;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		Bitmap bitmap=null;
		// The redirect lookup runs once; every CGI method in this class relies on the root stored
		// here.
		if(_strRealUrlRoot==null)
			_strRealUrlRoot=RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if(_strRealUrlRoot==null)
			return bitmap;
		
		// Streaming is used only when the view is visible; hidden views and forced-snapshot mode
		// take the HTTP branch below.
		if(bIsVisible && !_bForceSnapshot) {
			// Records whether this call opens the socket; the snapshot fallback and the 'a' frame
			// skipping both depend on it.
			boolean bNewConn=_sData==null;
			
			try {
				if(_sData==null) {
					if(!setStreamIfNeeded())
						return bitmap;					
					
					String strUrl=getMediaPortUrl();
					if(strUrl==null)
						return bitmap;
					
					_sData=WebCamUtils.createSocketAndConnect(strUrl, _iMediaPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					
					InputStream isData=_sData.getInputStream();
					OutputStream osData=_sData.getOutputStream();
					
					byte[] buf=ResourceUtils.getReadBuf();
						
					int iCamInstance=0;
					
					int iLength=getLoginPacket(buf, iCamInstance, (byte)0/*type*/, getUsername(), getPassword());
					osData.write(buf, 0, iLength);
					
					Ptr<Integer> pType=new Ptr<Integer>();
					
					int iRead=getPacket(isData, buf, pType);
					// A reply shorter than 36 bytes or of any other type leaves the login
					// unconfirmed, and the finally block closes the socket.
					if(iRead<36 || pType.get()!=0x10) {//login must be acknowledged with a type 0x10 reply
						return bitmap;
					}
				}
									
				if(_sData!=null) {
					InputStream isData=_sData.getInputStream();
					
					final int VIDEO_BUF_SIZE=100*1024;
					
					ByteBuffer bb=getVideoByteBuffer(VIDEO_BUF_SIZE);
					byte[] buf=bb.array();
	
					int iRead;
					Ptr<Integer> pType=new Ptr<Integer>();
					// Reads up to 150 packets looking for one decodable frame; audio and other
					// packet types use up iterations without ending the loop.
					for(int i=0;i<150 && !WebCamUtils.isThreadCancelled();i++) {
						iRead=getPacket(isData, buf, pType);
						if(iRead<0)
							return bitmap;
						
						if(pType.get()==0x1a) {
							// Resetting i means that while such frames keep arriving the
							// 150-packet limit never ends the wait; only a read error or thread
							// cancel does.
							if((bNewConn || _bSkipPFrames) && buf[4]=='a') {//skip frames flagged 'a' and restart the count
								i=0;
								continue;
							}
							
							bitmap=decodeVideoFrame(bb, 0, iRead, iScreenWidth, iScreenHeight);
						}
						else if(pType.get()==0x1b && _audio!=null) {
							synchronized(_audioLock) {
								if(_audio!=null && _audio instanceof AudioPushBlocks) {
									AudioPushBlocks audioPushBlocks=(AudioPushBlocks)_audio;

									// Blocks are capped at 2048 bytes, the samples-per-frame size
									// given to AudioPushBlocks in createAudio.
									if(iRead>2048)
										iRead=2048;
									audioPushBlocks.addPlaybackBlock(buf, 0, iRead);
								}
							}
						}
							
						if(bitmap!=null)
							break;
					}
					
					// Packet type 2 turns the camera's audio stream on when the microphone toggle
					// goes on and type 3 turns it off; the flag makes each packet go out only once
					// per change.
					if(!_bSentListenToCamera && isMicrophoneOn()) {
						int iCamInstance=0;
						int iLength=getLoginPacket(buf, iCamInstance, (byte)2/*type*/, getUsername(), getPassword());
						_sData.getOutputStream().write(buf,0,iLength);
						
						_bSentListenToCamera=true;
					}
					else if(_bSentListenToCamera && !isMicrophoneOn()) {
						int iCamInstance=0;
						int iLength=getLoginPacket(buf, iCamInstance, (byte)3/*type*/, getUsername(), getPassword());
						_sData.getOutputStream().write(buf,0,iLength);
						
						_bSentListenToCamera=false;
					}
	
					return bitmap;
				}
			}
			catch(OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG,"OutOfMemoryError",e);
			}
			catch(Exception e) {
				Log.d(TAG,"failed to get frame",e);
			}
			finally {
				// Any failed read or hidden view drops the socket so the next call reconnects from
				// the login.
				if(bitmap==null || !bIsVisible)
					lostFocus();
				
				//a new stream connection failed, fall back to snapshots
				if(bitmap==null && bIsVisible && bNewConn && !_bForceSnapshot) {
					_bForceSnapshot=true;
					if(!WebCamUtils.isThreadCancelled())
						return getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
				}
			}
		}
		else {
	    	// The scale-down factor is applied while loading the snapshot bitmap.
	    	int iScaleDown=getScaleState().getScaleDown(bIsVisible);
			String strUrl;
			if(_bHasSnapshot2==-1 || _bHasSnapshot2==1) {
				strUrl=_strRealUrlRoot+String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture2",getUsernameUrlEncoded(),getPasswordUrlEncoded());
				bitmap=WebCamUtils.loadWebCamBitmapManual(strUrl,null,null,iScaleDown);
				
				if(bitmap!=null)
					_bHasSnapshot2=1;
				else
					_bHasSnapshot2=0;
			}
			
			if(_bHasSnapshot2!=1) {
				// Two-step snapshot: the CGI reply holds a file name after "snapPic/" ending at a
				// quote, and that file is then fetched.
				strUrl=_strRealUrlRoot+String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture",getUsernameUrlEncoded(),getPasswordUrlEncoded());
				String strHtml=WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000);
				
				String strValue=StringUtils.getValueBetween(strHtml, "snapPic/", "\"");
				if(strValue==null) {
					// A result of -2 is recorded as a 401; both this and a missing file name
					// return no bitmap.
					if(strHtml!=null && strHtml.contains("<result>-2</result>")) {
						WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
						return null;
					}
					return null;
				}
				strUrl=_strRealUrlRoot+String.format("/snapPic/%1$s",strValue);
				
				bitmap=WebCamUtils.loadWebCamBitmapManual(strUrl,null,null,iScaleDown);
			}
		}
		
		return bitmap;
	}
	
	@Override
	public void lostFocus() {
		// Resets the listen flag because a new connection has not been told to send audio yet.
		CloseUtils.close(_sData);
		_sData=null;
		_bSentListenToCamera=false;
		
		super.lostFocus();
	}
	
	@Override
	public boolean gotoHomePosition() {
		// Success only means the camera answered; the reply body isn't checked.
		String strHtml=WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzReset",getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,null,15000);
		
		return strHtml!=null;
	}
	
	/**
	 * Fetches preset and patrol names once over a separate media-port connection with login type
	 * 0x0c and caches them in _presetNames and _arrPatrolNames; setPreset clears the cache to
	 * force a reload. The arguments are not read. Returns whether preset names are cached; any
	 * failure stays silent and leaves the cache null, so the next call tries again.
	 */
	boolean getDeviceInfo(String strUrlRoot,String strUsername,String strPassword) {
		if(_presetNames==null) {
			Socket s=null;
			try {
				String strUrl=getMediaPortUrl();
				if(strUrl==null)
					return false;
					
				s=WebCamUtils.createSocketAndConnect(strUrl, _iMediaPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is=s.getInputStream();
				OutputStream os=s.getOutputStream();
					
				byte[] buf=new byte[4096];
					
				int iCamInstance=0;
					
				int iLength=getLoginPacket(buf, iCamInstance, (byte)0x0c/*type*/, getUsername(), getPassword());
				os.write(buf, 0, iLength);
					
				Ptr<Integer> pType=new Ptr<Integer>();
					
				int iRead=getPacket(is, buf, pType);
				if(iRead>=36 && pType.get()==100 && buf[0]==0) {
					// Byte 8 holds the preset count and 32-byte names start at byte 9; the count
					// is clamped to what the payload holds, e.g. 265 bytes allow at most
					// (265-9)/32=8 names. A negative count byte gives 0.
					int iCount=Math.max(0,Math.min(buf[8],(iRead-9)/32));
					
					_presetNames=new String[iCount];
					for(int i=0;i<iCount;i++) {
						int iIndex=i*32+9;
						int iLength2=StringUtils.strlen(buf, iIndex, 32);
						String strName=new String(buf,iIndex,iLength2);
						_presetNames[i]=strName;
					}
					
					// Patrol names follow the same layout with the count at byte 553 and names
					// from byte 554; a payload of 553 bytes or less yields an empty list.
					iCount=iRead>553?Math.max(0,Math.min(buf[553],(iRead-554)/32)):0;
					_arrPatrolNames=new String[iCount];
					for(int i=0;i<iCount;i++) {
						int iIndex=i*32+554;
						int iLength2=StringUtils.strlen(buf,iIndex,32);
						String strName=new String(buf,iIndex,iLength2);
						_arrPatrolNames[i]=strName;
					}
				}
				//otherwise... ignore response [not compatible]
			}
			catch(Exception e) {}
			finally {
				CloseUtils.close(s);
			}
		}
		return _presetNames!=null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		if(getDeviceInfo(_strRealUrlRoot,getUsernameUrlEncoded(),getPasswordUrlEncoded())) {
			if(iPreset-1<_presetNames.length) {
				String strPresetName=_presetNames[iPreset-1];
				
				// Percent signs from Uri.encode are doubled because the URL still goes through
				// String.format for the credentials.
				String strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzGotoPresetPoint&name="+Uri.encode(strPresetName).replace("%","%%");
				String strHtml=WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
				
				return strHtml!=null;
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean setPreset(int iPreset) {
		if(getDeviceInfo(_strRealUrlRoot,getUsername(),getPassword())) {
			boolean bDeleteFirst=false;
			
			String strPresetName=Integer.toString(iPreset);
			if(iPreset-1<_presetNames.length) {
				bDeleteFirst=true;
				strPresetName=_presetNames[iPreset-1];
			}
			
			if(bDeleteFirst) {
				String strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzDeletePresetPoint&name="+Uri.encode(strPresetName).replace("%","%%");
				WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
			}
			else {//fill in presets up to this point
				for(int i=_presetNames.length;i<iPreset-1;i++) {
					String strTempName=Integer.toString(i+1);
					String strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name="+strTempName;
					WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
				}
			}
			
			String strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name="+Uri.encode(strPresetName).replace("%","%%");
			String strHtml=WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
			
			// Clearing the cache makes the next preset call reload the names, including the
			// fillers.
			_presetNames=null;
			
			return strHtml!=null;
		}
		
		return false;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {

		boolean bSuccess=false;
		
		String strUrl=null;	
		switch(pan) {
		case Left:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveLeft";
			break;
		case Right:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveRight";
			break;
		case Up:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveUp";
			break;
		case Down:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveDown";
			break;
		default:
			break;
		}
		
		if(strUrl!=null) {	
			String strHtml=WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
			bSuccess=strHtml!=null;
		}
		
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopRun";
		String strHtml=WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
		
		return strHtml!=null;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {

		boolean bSuccess=false;

		String strUrl=null;
		switch(dir) {
		case IN:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomIn";
			break;
		case OUT:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomOut";
			break;
		default:
			break;
		}
		
		if(strUrl!=null) {	
			String strHtml=WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
			bSuccess=strHtml!=null;
		}
		
		return bSuccess;
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		String strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomStop";
		String strHtml=WebCamUtils.loadWebCamTextManual(String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded()),null,null,15000);
		
		return strHtml!=null;
	}
	
	/**
	 * True after packet type 2 has been sent on the current _sData; lostFocus resets it.
	 */
	boolean _bSentListenToCamera;
	
	/**
	 * True after talk packet type 4 has been sent; recordSocketStop sends type 5 and clears it.
	 */
	boolean _bEnabledTalkToCamera;
	AudioRecord _record;
	int _recMinSize;
	byte[] _record_out_buf;

	@Override
	public AudioStub createAudio() {
		AudioPushBlocks audioPushBlocks=null;
		
		if(_sData!=null) {
			AudioPushBlocks.ENCODING encoding=AudioPushBlocks.ENCODING.PCM_16BIT;
			int samplesPerFrame=2048;
			
			audioPushBlocks=new AudioPushBlocks(encoding,samplesPerFrame);
			audioPushBlocks.setRecordOnlyDelegate(this);
		}
		
		return audioPushBlocks;
	}
	
	@Override
	public void recordAudioInitialize(AudioStub audio) {
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		if(_sData!=null) {

			OutputStream os=_sData.getOutputStream();
			
			AudioRecord record=_record;
			if(record==null) {
				int channelConfig=AudioFormat.CHANNEL_CONFIGURATION_MONO;
				
		        int audioFormat=AudioFormat.ENCODING_PCM_16BIT;
				int audioSource=MediaRecorder.AudioSource.MIC;
				
				_recMinSize=AudioRecord.getMinBufferSize(8000, channelConfig,audioFormat);
				// The recorder buffer must hold at least one full 960-byte block.
				_recMinSize=Math.max(AUDIO_BYTE_SIZE,_recMinSize);
				
		        _record_out_buf=AudioUtils.getRecordOutputBuffer(_recMinSize);
				
				_record=new AudioRecord(audioSource,8000,channelConfig,audioFormat,_recMinSize);
				
				if(_record.getState()!=AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record=null;
					return false;
				}
				_record.startRecording();
			}
			
			if(!_bEnabledTalkToCamera) {
				_bEnabledTalkToCamera=true;
				
				byte[] buf=new byte[256];
				int iCamInstance=0;
				int iLength=getLoginPacket(buf, iCamInstance, (byte)4/*type*/, getUsername(), getPassword());
				os.write(buf,0,iLength);
			}
			
			int iCount=0;
			// The read loop stops early on a read error or once both microphone and speaker are
			// off.
			do {
				int iLength=AUDIO_BYTE_SIZE-iCount;
				
				int iRead=_record.read(_record_out_buf, iCount, iLength);
				
				if(iRead<0) {
					Log.e(TAG,"not enough audiorecord samples!");
	
					break;
				}
				
				iCount+=iRead;
			} while(iCount<AUDIO_BYTE_SIZE && (isMicrophoneOn() || isSpeakerOn()));
			
			// A partly filled block is dropped rather than sent, yet the call still returns true.
			if(iCount==AUDIO_BYTE_SIZE) {
				os.write(AUDIO_HEADER);
				os.write(_record_out_buf,0,iCount);
			}
			return true;
		}
		
		return false;			
	}

	@Override
	public void recordSocketStop() {
		// Packet type 5 ends talk; write errors are ignored because the socket may already be
		// closed, and the flag is cleared either way.
		if(_bEnabledTalkToCamera) {
			if(_sData!=null) {
				try {
					byte[] buf=new byte[256];
					int iCamInstance=0;
					int iLength=getLoginPacket(buf, iCamInstance, (byte)5/*type*/, getUsername(), getPassword());
					_sData.getOutputStream().write(buf,0,iLength);
				}
				catch(Exception e) {}
			}
			
			_bEnabledTalkToCamera=false;
		}
	}
	
	@Override
	public void recordAudioDispose() {
		// Stop and release errors are ignored so the recorder reference is always cleared.
		if(_record!=null) {
			try {
				_record.stop();
				_record.release();
			}
			catch(Exception e) {}
			_record=null;
		}
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] list=null;
		if(EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			list=g_extraLabelsPatrol;
		}
		else if(EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			list=ExtraButtons.g_extraLabelsMotion;
		}
		else if(EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			list=g_extraLabelsLight;
		}
		
		return list;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		String strUrl=null;
		String strUrl2=null;
		switch(extra) {
		case PAN_HORZ:
		case PAN_VERT:
			if(!getDeviceInfo(_strRealUrlRoot,getUsername(),getPassword()))
				return false;
			
			// PAN_VERT maps to the first patrol name and PAN_HORZ to the second.
			int iIndex=extra==EXTRA_LABEL.PAN_VERT?0:1;
			
			if(_arrPatrolNames==null || iIndex>=_arrPatrolNames.length)
				return false;
			
			String strPatrolName=_arrPatrolNames[iIndex];
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStartCruise&mapName="+Uri.encode(strPatrolName).replace("%","%%");
			break;
			
		case STOP:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopCruise";
			break;
			
		case LIGHT_OFF:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";//sets fixed infrared
			strUrl2=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=closeInfraLed";
			break;
		case LIGHT_ON:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";//sets fixed infrared
			strUrl2=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=openInfraLed";
			break;
		case LIGHT_AUTO:
			strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=0";//sets auto infrared
			break;

		// Motion toggling reads the current config and writes it back in full with only isEnable
		// changed, so the other settings keep their values. If the state already matches, it
		// returns true without writing.
		case MOTION_OFF:
		case MOTION_ON:
			boolean bToEnable=extra==EXTRA_LABEL.MOTION_ON;
			
	    	String strGet=_strRealUrlRoot+String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig",getUsernameUrlEncoded(),getPasswordUrlEncoded());
	    	String strHtml=WebCamUtils.loadWebCamTextManual(strGet,null,null,15000);
	    	
			if(StringUtils.contains(strHtml, "<result>0</result>")) {
				boolean bIsEnable=StringUtils.equals(StringUtils.getValueBetween(strHtml, "isEnable>","<"),"1");
				if(bIsEnable==bToEnable)
					return true;
				
				int iLinkage=StringUtils.toint(StringUtils.getValueBetween(strHtml, "linkage>","<"),1);
				int iSnapInterval=StringUtils.toint(StringUtils.getValueBetween(strHtml, "snapInterval>","<"),2);
				int iSensitivity=StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity>","<"),1);
				int iTriggerInterval=StringUtils.toint(StringUtils.getValueBetween(strHtml, "triggerInterval>","<"),0);
				
				String strSchedule[]=new String[7];
				for(int i=0;i<7;i++) {
					String strTag="schedule"+i;
					strSchedule[i]=StringUtils.getValueBetween(strHtml, strTag+">","<");
				}
				
				String strArea[]=new String[10];
				for(int i=0;i<10;i++) {
					String strTag="area"+i;
					strArea[i]=StringUtils.getValueBetween(strHtml, strTag+">","<");
				}
				
				int iIsMovAlarmEnable=StringUtils.toint(StringUtils.getValueBetween(strHtml, "isMovAlarmEnable>","<"),-1);
				int iIsPirAlarmEnable=StringUtils.toint(StringUtils.getValueBetween(strHtml, "isPirAlarmEnable>","<"),-1);
				
				strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMotionDetectConfig";				
				strUrl+="&isEnable="+(bToEnable?1:0);
				strUrl+="&snapInterval="+iSnapInterval;
				strUrl+="&sensitivity="+iSensitivity;
				strUrl+="&linkage="+iLinkage;
				strUrl+="&triggerInterval="+iTriggerInterval;
				strUrl+="&schedule0="+strSchedule[0];
				strUrl+="&schedule1="+strSchedule[1];
				strUrl+="&schedule2="+strSchedule[2];
				strUrl+="&schedule3="+strSchedule[3];
				strUrl+="&schedule4="+strSchedule[4];
				strUrl+="&schedule5="+strSchedule[5];
				strUrl+="&schedule6="+strSchedule[6];
				strUrl+="&area0="+strArea[0];
				strUrl+="&area1="+strArea[1];
				strUrl+="&area2="+strArea[2];
				strUrl+="&area3="+strArea[3];
				strUrl+="&area4="+strArea[4];
				strUrl+="&area5="+strArea[5];
				strUrl+="&area6="+strArea[6];
				strUrl+="&area7="+strArea[7];
				strUrl+="&area8="+strArea[8];
				strUrl+="&area9="+strArea[9];

				//not sure exactly what to do if these are -1
				if(iIsMovAlarmEnable>=0) {
					strUrl+="&isMovAlarmEnable="+iIsMovAlarmEnable;
					strUrl+="&isPirAlarmEnable="+iIsPirAlarmEnable;
				}
			}
			else {
		    	// When getMotionDetectConfig isn't answered with result 0, the config1 form is
		    	// tried, which describes three rectangular areas instead of ten area fields.
		    	String strGet1=_strRealUrlRoot+String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig1",getUsernameUrlEncoded(),getPasswordUrlEncoded());
		    	strHtml=WebCamUtils.loadWebCamTextManual(strGet1,null,null,15000);
		    	
				if(StringUtils.contains(strHtml, "<result>0</result>")) {
					boolean bIsEnable=StringUtils.equals(StringUtils.getValueBetween(strHtml, "isEnable>","<"),"1");
					if(bIsEnable==bToEnable)
						return true;
					
					int iLinkage=StringUtils.toint(StringUtils.getValueBetween(strHtml, "linkage>","<"),1);
					int iSnapInterval=StringUtils.toint(StringUtils.getValueBetween(strHtml, "snapInterval>","<"),2);
					int iTriggerInterval=StringUtils.toint(StringUtils.getValueBetween(strHtml, "triggerInterval>","<"),0);
					
					int iIsMovAlarmEnable=StringUtils.toint(StringUtils.getValueBetween(strHtml, "isMovAlarmEnable>","<"),-1);
					int iIsPirAlarmEnable=StringUtils.toint(StringUtils.getValueBetween(strHtml, "isPirAlarmEnable>","<"),-1);
					
					String strSchedule[]=new String[7];
					for(int i=0;i<7;i++) {
						String strTag="schedule"+i;
						strSchedule[i]=StringUtils.getValueBetween(strHtml, strTag+">","<");
					}
					
					int x1=StringUtils.toint(StringUtils.getValueBetween(strHtml, "x1>","<"),0);
					int y1=StringUtils.toint(StringUtils.getValueBetween(strHtml, "y1>","<"),0);
					int width1=StringUtils.toint(StringUtils.getValueBetween(strHtml, "width1>","<"),0);
					int height1=StringUtils.toint(StringUtils.getValueBetween(strHtml, "height1>","<"),0);
					int iThreshold1=StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold1>","<"),0);
					int iSensitivity1=StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity1>","<"),0);
					int iValid1=StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid1>","<"),0);

					int x2=StringUtils.toint(StringUtils.getValueBetween(strHtml, "x2>","<"),0);
					int y2=StringUtils.toint(StringUtils.getValueBetween(strHtml, "y2>","<"),0);
					int width2=StringUtils.toint(StringUtils.getValueBetween(strHtml, "width2>","<"),0);
					int height2=StringUtils.toint(StringUtils.getValueBetween(strHtml, "height2>","<"),0);
					int iThreshold2=StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold2>","<"),0);
					int iSensitivity2=StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity2>","<"),0);
					int iValid2=StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid2>","<"),0);

					int x3=StringUtils.toint(StringUtils.getValueBetween(strHtml, "x3>","<"),0);
					int y3=StringUtils.toint(StringUtils.getValueBetween(strHtml, "y3>","<"),0);
					int width3=StringUtils.toint(StringUtils.getValueBetween(strHtml, "width3>","<"),0);
					int height3=StringUtils.toint(StringUtils.getValueBetween(strHtml, "height3>","<"),0);
					int iThreshold3=StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold3>","<"),0);
					int iSensitivity3=StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity3>","<"),0);
					int iValid3=StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid3>","<"),0);
					
					strUrl=_strRealUrlRoot+"/cgi-bin/CGIProxy.fcgi?usr=%s&pwd=%s&cmd=setMotionDetectConfig1";
					strUrl+="&isEnable="+(bToEnable?1:0);
					strUrl+="&linkage="+iLinkage;
					strUrl+="&snapInterval="+iSnapInterval;
					strUrl+="&triggerInterval="+iTriggerInterval;
					strUrl+="&isMovAlarmEnable="+iIsMovAlarmEnable;
					strUrl+="&isPirAlarmEnable="+iIsPirAlarmEnable;
					strUrl+="&schedule0="+strSchedule[0];
					strUrl+="&schedule1="+strSchedule[1];
					strUrl+="&schedule2="+strSchedule[2];
					strUrl+="&schedule3="+strSchedule[3];
					strUrl+="&schedule4="+strSchedule[4];
					strUrl+="&schedule5="+strSchedule[5];
					strUrl+="&schedule6="+strSchedule[6];
					strUrl+="&x1="+x1;
					strUrl+="&y1="+y1;
					strUrl+="&width1="+width1;
					strUrl+="&height1="+height1;
					strUrl+="&threshold1="+iThreshold1;
					strUrl+="&sensitivity1="+iSensitivity1;
					strUrl+="&valid1="+iValid1;
					strUrl+="&x2="+x2;
					strUrl+="&y2="+y2;
					strUrl+="&width2="+width2;
					strUrl+="&height2="+height2;
					strUrl+="&threshold2="+iThreshold2;
					strUrl+="&sensitivity2="+iSensitivity2;
					strUrl+="&valid2="+iValid2;
					strUrl+="&x3="+x3;
					strUrl+="&y3="+y3;
					strUrl+="&width3="+width3;
					strUrl+="&height3="+height3;
					strUrl+="&threshold3="+iThreshold3;
					strUrl+="&sensitivity3="+iSensitivity3;
					strUrl+="&valid3="+iValid3;				
				}
			}
			break;
		default:
			break;
		}
		
		if(strUrl!=null) {
			// Credentials are filled in only now, so the strings built above must not contain
			// other format specifiers.
			strUrl=String.format(strUrl,getUsernameUrlEncoded(),getPasswordUrlEncoded());
			String strHtml=WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000);
			boolean bSuccess=strHtml!=null;
			
			if(bSuccess && strUrl2!=null) {		
				strUrl2=String.format(strUrl2,getUsernameUrlEncoded(),getPasswordUrlEncoded());
				bSuccess=WebCamUtils.loadWebCamTextManual(strUrl2,null,null,15000)!=null;	
			}
	
			return bSuccess;
		}
		
		return false;
	}
}
