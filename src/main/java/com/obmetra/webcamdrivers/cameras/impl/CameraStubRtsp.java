/*
 * Fetches single video frames, and optionally camera audio, from an RTSP stream for the camera
 * framework, either through the native FFmpeg-backed decoder in NativeLib or by handing the URL to
 * another driver. getBitmap builds the URL from the root, an optional rewrite hook and the
 * credentials, then tries a delegate driver chosen by URL shape, and falls back to opening a
 * native decoder handle and reading packets until a frame is accepted. The handle in _decoder and
 * the reading thread in _currThread are shared with lostFocus, logout, discard and interrupt calls
 * from other threads, which coordinate through the _nativeLib lock. Microphone, speaker and
 * record-only audio calls are forwarded to the delegate driver when one is active.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CameraStubRtsp extends CameraInterface.Stub implements AudioStub.RecordOnlyDelegate {
	final static String TAG = CameraStubRtsp.class.getSimpleName();
	public final static int DEFAULT_PORT = 554;
	
	/**
	 * Hook that may replace the base URL before credentials are added in getRtspUrl.
	 */
	public interface GetRealUrl {
		String getRtspUrl(CameraInterface driver, String strBaseUrl);
	}
	
	GetRealUrl _interfaceGetRealUrl;
	/**
	 * When set, the decoder stays open across background calls and lost focus; it is also forced
	 * on for option 32 on a fast network and copied into delegate drivers.
	 */
	boolean _bKeepConnectionUntilLogout;
	
	String _strForceDescribePath;
	boolean _bForceRtspManualDriver;
	
	public CameraStubRtsp(CameraProviderInterface classProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(classProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1,1);
	}
	
	public void setForceRtspManualDriver(boolean bForce) {
		_bForceRtspManualDriver = bForce;
	}
	
	public void setForceDescribePath(String strDescribePath) {
		_strForceDescribePath = strDescribePath;
	}
	
	public boolean isNativeLoaded() {
		return NativeLib._bNativeLoaded;
	}
	
	public void setDisableListenToCamera() {
		_bDisableListenToCamera = true;
	}
	
	/**
	 * Credentials are inserted at the split point that StringUtils.indexOf returns, so the text
	 * before it is kept as the prefix; the URL is returned unchanged when the username is empty,
	 * no "://" is found, or a ':' appears before an '@' after that point.
	 */
	public static String addAuthToHttpUrl(String strHttpUrl, String strUsername, String strPassword) {
		String strRet = strHttpUrl;
		
		if (!StringUtils.isEmpty(strUsername)) {
			int iColonSlashSlash = StringUtils.indexOf(strHttpUrl, "://", 0, true);		
			if (iColonSlashSlash > 0) {
				boolean bOk = true;
				int iAtIndx = strHttpUrl.indexOf("@", iColonSlashSlash);
				if (iAtIndx > 0) {
					int iColonUserPass = strHttpUrl.indexOf(":", iColonSlashSlash);
					if (iColonUserPass > 0 && iColonUserPass < iAtIndx)
						bOk = false;
				}
				if (bOk) {
					
					// Only the password is escaped, so a password containing '@' or ':' cannot end
					// the credentials early; the username is inserted as given and a null password
					// becomes empty.
					String strFullAuth = StringUtils.toString(strPassword, "");
					strFullAuth = strFullAuth.replaceAll("\\:", "%3A");
					strFullAuth = strFullAuth.replaceAll("\\@", "%40");
					strFullAuth = strFullAuth.replaceAll("\\?", "%3F");
					strFullAuth = strFullAuth.replaceAll("\\&", "%26");
					
					strFullAuth = strUsername + ":" + strFullAuth + "@";
					
					String strPref = strHttpUrl.substring(0, iColonSlashSlash);
					String strPost = strHttpUrl.substring(iColonSlashSlash);
					strRet = strPref + strFullAuth + strPost;
				}
			}
		}
		
		return strRet;
	}
	
	/**
	 * The base URL comes from getUrlRoot, then the optional hook, then addAuthToHttpUrl with this
	 * driver's credentials.
	 */
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForegroundPriority) {
		String strRet = getUrlRoot();
		if (_interfaceGetRealUrl != null) 
			strRet = _interfaceGetRealUrl.getRtspUrl(this, strRet);
		
		strRet = addAuthToHttpUrl(strRet, getUsername(), getPassword());
		
		return strRet;
	}
	
	/**
	 * Both pointers are always set, to null when nothing was stripped; credentials without a ':'
	 * are left in place, and an '@' as the last character is ignored.
	 */
	public static String removeAuthFromUrl(String strUrl, Ptr<String> pstrUsername, Ptr<String> pstrPassword) {
		String strRet = strUrl;
		String strUsername = null;
		String strPassword = null;
		
		int iColonSlashSlash = StringUtils.indexOf(strUrl, "://", 0, true);
		if (iColonSlashSlash > 0) {
			// look for the first '@' after the scheme
			int iAtIndx = strUrl.indexOf("@", iColonSlashSlash);
			if (iAtIndx > 0 && iAtIndx + 1 < strUrl.length()) {
				String strCredentials = strUrl.substring(iColonSlashSlash, iAtIndx);
				if (strCredentials.contains(":")) {
					// Only the first two pieces are used, so any text after a second ':' is
					// dropped from the password.
					String[] arrPieces = strCredentials.split(":");
					if (arrPieces != null && arrPieces.length > 0) {
						strUsername = arrPieces[0];
						if (arrPieces.length > 1) {
							strPassword = arrPieces[1];
						}
						String strPref = strUrl.substring(0, iColonSlashSlash);
						String strPost = strUrl.substring(iAtIndx + 1);
						strRet = strPref + strPost;
					}
				}
			}
		}
		
		if (pstrUsername != null)
			pstrUsername.set(strUsername);
		if (pstrPassword != null)
			pstrPassword.set(strPassword);
		
		return strRet;
	}
	
	/**
	 * Example with bForceTcp: a URL ending "/live" gets "?tcp", one already holding "?a=1" gets
	 * "&tcp", and one already containing "?tcp" or "&tcp" is left as is; bForceTcp wins over the
	 * tunnel flag when choosing the suffix.
	 */
	public static String convertHttpUrlToRtsp(String strHttpUrl, String strUsername, String strPassword, boolean bForceTcp, boolean bForceHttpTunnel) {
		String strRet = strHttpUrl;
		
		if (bForceHttpTunnel) {
			strRet = strRet.replaceFirst("rtsp:", "http:");
			strRet = strRet.replaceFirst("rtsps:", "https:");
			// With the tunnel flag the scheme becomes http or https before credentials are added,
			// then is turned back into rtsp or rtsps below.
			strRet = WebCamUtils.replaceDefaultPort(strRet, -1);
		}
		
		strRet = addAuthToHttpUrl(strRet, strUsername, strPassword);
		
		strRet = strRet.replaceFirst("http://", "rtsp://");
		strRet = strRet.replaceFirst("https://", "rtsps://");
		if (bForceTcp || bForceHttpTunnel) {
			String strCapability = bForceTcp ? "tcp" : "http";
			
			String strQuestionCapability = "?" + strCapability;
			String strAmpCapability = "&" + strCapability;
			
			if (!strRet.contains(strQuestionCapability) && !strRet.contains(strAmpCapability)) {
				if (strRet.contains("?"))
					strRet += "&";
				else
					strRet += "?";
				strRet += strCapability;
			}
		}
		
		return strRet;
	}
	
	public void setInterfaceGetRealUrl(GetRealUrl interfaceGetRealUrl) {
		_interfaceGetRealUrl = interfaceGetRealUrl;
	}
	
	/**
	 * Delegate driver that served a frame; once set, getBitmap and the audio methods go straight
	 * to it.
	 */
	CameraInterface _realCameraDriver;
	/**
	 * Null until the first connection attempt, which fixes it from that call's foreground flag.
	 */
	Boolean _bIgnoreInitialNonKeyFrames;
	boolean _bDisableListenToCamera;
	
	/**
	 * Returns null when the URL matches none of the three shapes, which tells the caller to use
	 * the native decoder instead.
	 */
	CameraInterface getRealCameraDriver(String strUrl, boolean bForceRtspManualDriver) {
		CameraInterface driverRet = null;
		
		Ptr<String> pstrHost = new Ptr<String>();
		WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pstrHost, null, null);
		// Bracketed hosts are IPv6 literals, which are routed to the manual drivers like rtsps
		// URLs.
		boolean bIpv6 = StringUtils.startsWith(pstrHost.get(), "[");
		
		if ((strUrl.startsWith("rtsps:") || bIpv6 || bForceRtspManualDriver) 
			&& (strUrl.endsWith("?tcp") || strUrl.endsWith("&tcp"))) 
		{
			CameraProviderInterface provider = 
				CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
			// Cuts off the four-character suffix "?tcp" or "&tcp" before the credentials are split
			// out and passed separately.
			strUrl = strUrl.substring(0, strUrl.length() - 4);
			Ptr<String> pstrUsername = new Ptr<String>();
			Ptr<String> pstrPassword = new Ptr<String>();
			strUrl = removeAuthFromUrl(strUrl, pstrUsername, pstrPassword);
			CameraStubRtspManualOverTcp realDriver = new CameraStubRtspManualOverTcp(provider, strUrl, pstrUsername.get(), pstrPassword.get());
			realDriver.setBitOptions(getBitOptions());
			realDriver._bKeepConnectionUntilLogout = _bKeepConnectionUntilLogout;
			
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			realDriver.setTrueHostInfo(hostInfo);
			
			realDriver.setImageBufferKiloBytes(_iImageBufferKiloBytes);
			if (_strForceDescribePath != null)
				realDriver.setForceDescribePath(_strForceDescribePath);
			realDriver.setRecordOnlyDelegate(this);
			driverRet = realDriver;
		}
		else if ((strUrl.startsWith("rtsps:") || strUrl.startsWith("https:") || bIpv6 || bForceRtspManualDriver)
				&& (strUrl.endsWith("?http") || strUrl.endsWith("&http"))) 
		{
			CameraProviderInterface provider = 
				CameraFactory.getSingleton().getProvider(" Generic RTSP over HTTPS");
			// Cuts off the five-character suffix "?http" or "&http".
			strUrl = strUrl.substring(0, strUrl.length() - 5);
			Ptr<String> pstrUsername = new Ptr<String>();
			Ptr<String> pstrPassword = new Ptr<String>();
			strUrl = removeAuthFromUrl(strUrl, pstrUsername, pstrPassword);
			CameraStubRtspManualOverHttp realDriver = new CameraStubRtspManualOverHttp(provider, strUrl, pstrUsername.get(), pstrPassword.get());
		
			realDriver.setBitOptions(getBitOptions());
			realDriver._bKeepConnectionUntilLogout = _bKeepConnectionUntilLogout;
			
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			realDriver.setTrueHostInfo(hostInfo);
			
			realDriver.setImageBufferKiloBytes(_iImageBufferKiloBytes);
			realDriver.setRecordOnlyDelegate(this);
			driverRet = realDriver;
		}
		else if (strUrl.endsWith(".mjpg") || strUrl.endsWith(".jpg") || strUrl.endsWith(".gif") || strUrl.endsWith(".png")) {
			CameraProviderInterface provider = 
				CameraFactory.getSingleton().getProvider(" Generic URL (e.g. http://x.com/image.jpg)");
			CameraGenericUrlImage driver = new CameraGenericUrlImage(provider, strUrl, getUsername(), getPassword());
			driver.setBitOptions(getBitOptions());
			driverRet = driver;
		}
		
		return driverRet;
	}
	
	NativeLib _nativeLib = new NativeLib();
	long _decoder = 0;
	
	/**
	 * Packets read with no video before giving up; doubled to at least 150 for background or UDP
	 * connections and raised to 10000 after the first UDP frame.
	 */
	int _iPacketsBeforeGivingUpOnVideo = 75;
	int _iSkipInitialVisibleFrames = 0;
	
	ByteBuffer _audioBuf = null;
	long _lastFrameMillis;
	/**
	 * Passed both to the native decoder and to delegate drivers.
	 */
	int _iImageBufferKiloBytes = 150;
	
	/**
	 * Either forwards to the delegate driver or, with no decoder open, connects one first; then
	 * reads packets, pushing decoded audio to playback, until a video frame is accepted, the
	 * stream ends, an error occurs, the thread is interrupted or the give-up count is reached;
	 * bAllowEofRetry permits a single reconnect at end of stream.
	 */
	public Bitmap getBitmapRtspInternal(int iDesiredWidth, int iDesiredHeight, boolean bForegroundPriority, boolean bAllowEofRetry) {
		Bitmap bmpRet = null;
		if (_realCameraDriver != null) {
			bmpRet = _realCameraDriver.getBitmap(iDesiredWidth, iDesiredHeight, bForegroundPriority);
		}
		else {
			// Publishing the reading thread under the lock lets disconnectOrQueue interrupt this
			// read from another thread instead of freeing the decoder under it.
			synchronized (_nativeLib) {
				_currThread = Thread.currentThread();
			}
			try {
				boolean bUseUdp = false;
				// True when this call opens the connection; it enables P/B frame skipping and
				// initial frame skipping below.
				boolean bNeedsReconnection = _decoder == 0;
				if (_decoder == 0) {
					if (!_currThread.isInterrupted()) {
						if (_bIgnoreInitialNonKeyFrames == null) {
							if (!bForegroundPriority) {
								_bIgnoreInitialNonKeyFrames = true;
								// Example: with the default 75 the limit becomes max(150, 150) =
								// 150.
								_iPacketsBeforeGivingUpOnVideo = Math.max(150, _iPacketsBeforeGivingUpOnVideo * 2);
							}
							else
								_bIgnoreInitialNonKeyFrames = false;
						}
						
						String strUrl = getRtspUrl(iDesiredWidth, iDesiredHeight, bForegroundPriority);
						if (strUrl != null) {
							// bUseUdp is still false at this point, so only option 32 can satisfy
							// the middle term.
							if (!hasCapability(2048) && 
								(bUseUdp || isOptionSet(32L)) &&
								NetworkUtils.wasHasSpeed()) 
							{
								_bKeepConnectionUntilLogout = true;
							}
							
							// Any earlier delegate is released before a new one is chosen, so at
							// most one is held.
							discardRealCameraDriver();
							CameraInterface driver = getRealCameraDriver(strUrl, _bForceRtspManualDriver);
							if (driver != null) {
								bmpRet = driver.getBitmap(iDesiredWidth, iDesiredHeight, bForegroundPriority);
								if (bmpRet != null) {
									_realCameraDriver = driver;
									return bmpRet;
								}
							}
							
							// Plain rtsp URLs without a tcp or http suffix are treated as UDP and
							// get a doubled give-up count, e.g. 150 becomes 300.
							bUseUdp = strUrl.startsWith("rtsp://") && !strUrl.endsWith("tcp") && !strUrl.endsWith("http");
							if (bUseUdp)
								_iPacketsBeforeGivingUpOnVideo = Math.max(150, _iPacketsBeforeGivingUpOnVideo * 2);
							// -9999 leaves the audio stream out
							int iOnlyVideo = -1;
							// Background calls without a persistent connection, and drivers with
							// listening disabled, never decode audio.
							if (!bForegroundPriority && !_bKeepConnectionUntilLogout)
								iOnlyVideo = -9999;
							if (_bDisableListenToCamera)
								iOnlyVideo = -9999;
							int iStreamOrderBy = -1;
							// A non-zero handle marks an open decoder; disconnect frees it and
							// decrements the instance count raised below.
							_decoder = _nativeLib.initContainerPath(strUrl, iDesiredWidth, iDesiredHeight, iStreamOrderBy, iOnlyVideo);
							_nativeLib.setImageBufferKiloBytes(_decoder, _iImageBufferKiloBytes);
							if (!bUseUdp && !isOptionSet(32L))
								_nativeLib.setDelayVideoUntilAudioEmptied(_decoder);
							Mpeg4Utils.g_decoderInstanceCount++;
							
							if (_bIgnoreInitialNonKeyFrames)
								_nativeLib.setIgnoreInitialNonKeyFrames(_decoder);
							_nativeLib.setContainerDestVideoColorSpace(_decoder, 3);
							_nativeLib.setMaxAnalyzeDurationMultiplier(_decoder, _fMaxAnalyzeDurationMultiplier);
							
							if (_bForceHttp10)
								_nativeLib.forceHttp10(_decoder);
							
							int iRet = _nativeLib.connectContainer(_decoder);
							// A cancelled thread returns null, and the finally block then releases
							// the decoder.
							if (WebCamUtils.isThreadCancelled())
								return null;
							
							// bit 1 set means a stream was found in the container
							if (iRet < 0 || (iRet & 1) == 0) {
								// The decoder is freed first, so every failure branch returns with
								// _decoder at 0.
								disconnect();
								
								// network / host lookup failures
								if (iRet == -901005 || iRet == -901110 || iRet == -901060) {
									// Only tcp-suffixed RTSP URLs record the -9303 response and
									// the URL's port as the host's media port.
									if (strUrl.startsWith("rtsp") && strUrl.endsWith("tcp")) {
										WebCamUtils.getLastUrlResponse().set(null, -9303, null);
										
										Ptr<Integer> pPort = new Ptr<Integer>();
										WebCamUtils.getHostAndPortFromUrl(strUrl, -1, null, pPort, null);
										HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
										hostInfo._iMediaPort = pPort.get();
									}
								}
								// authentication failed
								else if (iRet == -826143872) {
									WebCamUtils.getLastUrlResponse().set(null, 401, null);
								}
								else {
									// Other failures retry through the manual drivers; this yields
									// a driver only for tcp or http suffixed or image URLs.
									CameraInterface driverTry = getRealCameraDriver(strUrl, true);
									if (driverTry != null) {
										bmpRet = driverTry.getBitmap(iDesiredWidth, iDesiredHeight, bForegroundPriority);
										if (bmpRet != null)
											_realCameraDriver = driverTry;
									}
								}
								return bmpRet;
							}
							
							// success
							_lastFrameMillis = 0;
						}
					}
				}
				
				int iRet = 0;
				bmpRet = null;
				// Only fresh background connections skip frames: first _iSkipInitialVisibleFrames
				// frames, or, when that is 0, up to 2 gray frames.
				int iStillSkipInitialVisibleFrames = bNeedsReconnection && !bForegroundPriority ? _iSkipInitialVisibleFrames : 0;
				
				int iStillSkipInitialGrayFrames = bNeedsReconnection && !bForegroundPriority ? (_iSkipInitialVisibleFrames == 0 ? 2 : 0) : 0;
				
				int iTryPacketCount = 0;
				while (_decoder != 0 && !_currThread.isInterrupted()) {
					iRet = _nativeLib.readNextPacket(_decoder);
					// end of stream: reconnect once
					if (iRet == -9990032 && bAllowEofRetry) {
						disconnect();
						// The retry passes false, so a second end of stream inside it ends the
						// read instead of recursing again.
						Bitmap bmpRetry = getBitmapRtspInternal(iDesiredWidth, iDesiredHeight, bForegroundPriority, false);
						// the retry clears _currThread when it finishes; restore it for the cleanup below
						synchronized (_nativeLib) {
							_currThread = Thread.currentThread();
						}
						bmpRet = bmpRetry;
						return bmpRet;
					}
					else if (iRet < 0) {
						disconnect();
						break;
					}
					else if (iTryPacketCount >= _iPacketsBeforeGivingUpOnVideo) {
						Log.d(TAG, String.format("no video found after %1$d packets", iTryPacketCount));
						break;
					}
					
					int iAudioLen = _nativeLib.isAudioReady(_decoder);
					boolean bVideoReady = _nativeLib.isVideoReady(_decoder);
					if (iAudioLen != 0 || bVideoReady) {
						// Audio is drained fully each packet; it is discarded when listening is
						// off, no audio stub exists, or no frame was accepted in the last 750 ms.
						while ((iAudioLen > 0) & (!_currThread.isInterrupted())) {
							if (_bDisableListenToCamera || _audio == null || 
								(System.currentTimeMillis() - _lastFrameMillis > 750))
							{
								_nativeLib.clearDecodedAudio(_decoder);
							}
							else {
								if (_audioBuf == null) {
									// The buffer is sized once, at most 8192 bytes, the same cap
									// createAudio uses for its playback blocks.
									int iMaxAudioBufLen = _nativeLib.getMaxAudioBufLen();
									_audioBuf = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(Math.min(8192, iMaxAudioBufLen));
									_audioBuf.order(ByteOrder.nativeOrder());
								}
								
								int iOut;
								_audioBuf.position(0);
								// Either path leaves the samples in the buffer's backing array,
								// which is what gets handed to playback.
								if (_audioBuf.isDirect() && _audioBuf.arrayOffset() == 0) {
									iOut = _nativeLib.getDecodedAudioDirect(_decoder, _audioBuf);
								}
								else {
									byte[] arrOut = _audioBuf.array();
									iOut = _nativeLib.getDecodedAudio(_decoder, arrOut, arrOut.length);
								}
								synchronized (_audioLock) {
									// _audio is tested again under _audioLock, as it may have been
									// cleared since the check above.
									if (_audio != null) {
										AudioPushBlocks audioBlocks = (AudioPushBlocks)_audio;
										audioBlocks.addPlaybackBlock(_audioBuf.array(), 0, iOut);
									}
								}
							}
							iAudioLen = _nativeLib.isAudioReady(_decoder);
						}
						
						if (bVideoReady && !_currThread.isInterrupted()) {
							// video is arriving, so restart the give-up count
							iTryPacketCount = 0;
							// On a fresh connection, frames flagged by isContainerVideoFramePorB
							// are passed over.
							if (!bNeedsReconnection || !_nativeLib.isContainerVideoFramePorB(_decoder)) 
							{
								long currMillis = System.currentTimeMillis();
								// Example: a frame 200 ms after the last accepted one is taken
								// with no audio playing but skipped while audio plays, which needs
								// 300 ms.
								if (currMillis - _lastFrameMillis < 150) {
									// skip (buffering) 
								}
								// while listening to audio, grab frames less often
								else if (_bDisableListenToCamera ||_audio == null || currMillis - _lastFrameMillis >= 300) {
									if (!_nativeLib.isContainerVideoStale(_decoder)) {
										if (_bufImage == null) {
											int iImageWidth = _nativeLib.getDecodedVideoWidth(_decoder);
											int iImageHeight = _nativeLib.getDecodedVideoHeight(_decoder);
											// Two bytes per pixel for RGB_565, e.g. 640x480 needs
											// 614400 bytes; buffer and bitmap are made once, from
											// the size decoded at that moment.
											_bufImage = ByteBuffer.allocateDirect(iImageWidth * iImageHeight * 2);
											if (_bufImage == null)
												return null;
											_bufImage.order(ByteOrder.nativeOrder());
											_bmpImage = Bitmap.createBitmap(iImageWidth, iImageHeight, Bitmap.Config.RGB_565);
										}
										
										_bufImage.position(0);
										iRet = _nativeLib.getDecodedVideoRGBDirect(_decoder, _bufImage);
										
										if (iRet > 0) {
											_bmpImage.copyPixelsFromBuffer(_bufImage);
											// The returned bitmap is the shared _bmpImage, so the
											// next accepted frame overwrites its pixels.
											bmpRet = _bmpImage;
											if (bNeedsReconnection && bmpRet != null) {
												// first frame received: for UDP, keep reading packets much longer before giving up
												if (bUseUdp)
													_iPacketsBeforeGivingUpOnVideo = 10000;
												
												bNeedsReconnection = false;
											}
										}
										
										// skip the initial frames, then initial gray frames
										if (bmpRet != null && iStillSkipInitialVisibleFrames > 0) {
											iStillSkipInitialVisibleFrames--;
										}
										else if (bmpRet != null && iStillSkipInitialGrayFrames > 0 && Mpeg4Utils.isFfmpegGray(bmpRet)) {
											iStillSkipInitialGrayFrames--;
										}
										else {
											// Only an accepted frame updates the timestamp that
											// drives the throttle and the 750 ms audio check.
											_lastFrameMillis = System.currentTimeMillis();
											break;
										}
									}
								}
							}
						}
					}
					
					iTryPacketCount++;
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "get rtsp frame failed", ex);
			}
			finally {
				// On failure or interrupt the decoder is freed unless it is kept until logout;
				// after a frame, only background calls without that flag free it, so foreground
				// calls reuse the open stream.
				if (bmpRet == null || _currThread.isInterrupted()) {
					if (_bKeepConnectionUntilLogout && _currThread.isInterrupted())
						;
					else 
						disconnect();
				}
				else if (!_bKeepConnectionUntilLogout && !bForegroundPriority)
					disconnect();
				synchronized (_nativeLib) {
					// Clearing the thread under the lock tells disconnectOrQueue that no read is
					// running.
					_currThread = null;
				}
			}
		}
		
		return bmpRet;
	}

	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bForegroundPriority) {
		return getBitmapRtspInternal(iDesiredWidth, iDesiredHeight, bForegroundPriority, true);
	}

	boolean wasConnected() {
		return _decoder != 0;
	}
	
	/**
	 * Repeat calls are harmless, since the handle is zeroed once freed, under the same lock used
	 * by the interrupt paths.
	 */
	void disconnect() {
		discardRealCameraDriver();
		synchronized (_nativeLib) {
			if (_decoder != 0) {
				_nativeLib.disconnectContainer(_decoder);
				_nativeLib.deallocContainer(_decoder);
				_decoder = 0;
				Mpeg4Utils.g_decoderInstanceCount--;
			}
		}
	}
	
	/**
	 * While a read runs, it is only interrupted and its finally block frees the decoder; on the
	 * main thread the native teardown is handed to Mpeg4Utils to run later.
	 */
	void disconnectOrQueue() {
		discardRealCameraDriver();
		synchronized (_nativeLib) {
			if (_currThread != null) {
				_currThread.interrupt();
			}
			else if (_decoder != 0) {
				// on the UI thread, defer the native disconnect
				if (Looper.getMainLooper() == Looper.myLooper()) {
					Mpeg4Utils.disconnectDisposeDecoderLater(_nativeLib, _decoder);
					_decoder = 0;
				}
				else {
					disconnect();
				}
			}
		}
	}
	
	/**
	 * The delegate is shut down in the order lostFocus, logout, discard and then dropped.
	 */
	void discardRealCameraDriver() {
		if (_realCameraDriver != null) {
			_realCameraDriver.lostFocus();
			_realCameraDriver.logout();
			_realCameraDriver.discard();
			_realCameraDriver = null;
		}
	}
	
	/**
	 * Volatile because it is read outside the lock by the reading loop and set from other threads.
	 */
	volatile Thread _currThread;
	
	@Override
	public void lostFocus() {
		// With the keep flag set, losing focus leaves the connection and the base state untouched.
		if (!_bKeepConnectionUntilLogout) {
			disconnectOrQueue();
			super.lostFocus();
		}
	}
	
	@Override
	public void logout() {
		disconnectOrQueue();
		super.logout();
	}
	
	@Override
	public void discard() {
		disconnectOrQueue();
		super.discard();
	}

	@Override
	public void unsynchronizedInterruptToStop(int iOperationCode) {
		boolean bInterruptOperation = true;
		switch (iOperationCode) {
		case 0:
			if (_bKeepConnectionUntilLogout)
				bInterruptOperation = false;
			break;
		}
		if (bInterruptOperation) {
			synchronized (_nativeLib) {
				if (_decoder != 0)
					_nativeLib.interruptToStopContainer(_decoder);
			}
		}
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audioRet = null;
		if (_bDisableListenToCamera)
			audioRet = null;
		else {
			synchronized (_nativeLib) {
				if (_decoder != 0 && _nativeLib.isAudioConnected(_decoder)) {
					int iMaxAudioBufLen = _nativeLib.getMaxAudioBufLen();
					iMaxAudioBufLen = Math.min(8192, iMaxAudioBufLen);
					AudioPushBlocks audioBlocks = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, iMaxAudioBufLen);
					audioBlocks.setRecordOnlyDelegate(this);
					audioRet = audioBlocks;
				}
			}
		}
		return audioRet;
	}
	
	@Override
	public boolean isMicrophoneOn() {
		boolean bRet = false;
		if (_realCameraDriver != null)
			bRet = _realCameraDriver.isMicrophoneOn();
		else
			bRet = super.isMicrophoneOn();
		return bRet;
	}
	
	@Override
	public void turnMicrophoneOn(AudioPlaybackListener listenerPlayback) {
		if (_realCameraDriver != null)
			_realCameraDriver.turnMicrophoneOn(listenerPlayback);
		else
			super.turnMicrophoneOn(listenerPlayback);
	}
	
	@Override
	public void turnMicrophoneOff() {
		if (_realCameraDriver != null)
			_realCameraDriver.turnMicrophoneOff();
		else
			super.turnMicrophoneOff();
	}
	
	@Override
	public boolean isSpeakerOn() {
		boolean bRet = false;
		if (_realCameraDriver != null)
			bRet = _realCameraDriver.isSpeakerOn();
		else
			bRet = super.isSpeakerOn();
		return bRet;
	}

	@Override
	public void turnSpeakerOn(AudioRecordListener listenerRecord) {
		if (_realCameraDriver != null)
			_realCameraDriver.turnSpeakerOn(listenerRecord);
		else
			super.turnSpeakerOn(listenerRecord);
	}

	@Override
	public void turnSpeakerOff() {
		if (_realCameraDriver != null)
			_realCameraDriver.turnSpeakerOff();
		else
			super.turnSpeakerOff();
	}
	

	/**
	 * The record-only calls below forward here when set; recordSocketPlay reports true without it,
	 * and recordAudioDispose clears it so disposal happens once.
	 */
	AudioStub.RecordOnlyDelegate _recordPart;
	
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		if (_recordPart != null)
			_recordPart.recordAudioInitialize(audioStub);
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		boolean bRet = true;
		if (_recordPart != null)
			bRet = _recordPart.recordSocketPlay();
		return bRet;
	}

	@Override
	public void recordSocketStop() {
		if (_recordPart != null)
			_recordPart.recordSocketStop();
	}

	@Override
	public void recordAudioDispose() {
		if (_recordPart != null) {
			_recordPart.recordAudioDispose();
			_recordPart = null;
		}
	}
	
	/**
	 * Passed to the native decoder on each connection, along with the HTTP/1.0 flag below.
	 */
	float _fMaxAnalyzeDurationMultiplier = 1.0f;
	boolean _bForceHttp10 = false;
	
	ByteBuffer _bufImage;
	Bitmap _bmpImage;
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
		// Probes the standard RTSP port 554.
		return canConnectPort(probeInfo, DEFAULT_PORT, true, true, false);
	}
	
	/**
	 * Base provider for RTSP cameras: a custom port labelled "RTSP Port" that defaults to 554.
	 */
	public static abstract class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strClassName, String strDeviceName, int iCapabilities) {
			super(strClassName, strDeviceName, iCapabilities);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

		@Override
		public String getPortLabel() { return "RTSP Port"; }

		@Override
		public int getDefaultPort() { return DEFAULT_PORT; }
	}
}
