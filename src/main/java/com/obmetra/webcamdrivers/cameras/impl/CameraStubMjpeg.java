/*
 * Fetches camera frames over HTTP, either as one JPEG per request or from a continuous MJPEG
 * stream, and keeps one open socket and stream across calls. getBitmap hands off to
 * getBitmapInternal, which resolves both URLs once through getPaths. It uses JPEG when the view is
 * hidden or MJPEG is unavailable, and MJPEG otherwise. lostFocus closes the shared _is/_s pair so
 * the next call reconnects. logout also clears the resolved paths and headers so they are looked
 * up again. If the first read on a new MJPEG connection fails and a JPEG URL exists, the method
 * falls back to JPEG by calling itself again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CameraStubMjpeg extends CameraInterface.Stub {
	
	/**
	 * When set, MJPEG frames are read with the boundary marker alone, passing -1 as the length
	 * instead of using the per-part content length.
	 */
	boolean _bIgnoreMjpegBoundaryContentLength;
	
	protected boolean _bIgnoreMjpegContentType;
	/**
	 * When set, a newly opened MJPEG connection is closed as soon as it yields a frame, so each
	 * call opens a fresh stream.
	 */
	protected boolean _bCloseMjpegIfSingleImage;

	protected boolean _bJpegUseHttp11;
	
	/**
	 * Full request text resent on a kept-alive JPEG socket; resetPaths clears it and it is rebuilt
	 * when it is next needed.
	 */
	protected String _strJpegUseHttp11Request;
	

	/**
	 * Supplies URLs without subclassing; getPaths prefers it over the protected getters, and a
	 * null return disables that mode.
	 */
	public static interface PathProvider {
		
		String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible);
		
		String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible);
	}

	/**
	 * _is and _s together are the one open connection, shared by keep-alive JPEG and MJPEG; null
	 * means no connection is open.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	/**
	 * null means not yet resolved, so getPaths asks for that URL again; TRUE or FALSE sticks until
	 * resetPaths or logout.
	 */
	Boolean _bUseJpeg;
	Boolean _bUseMjpeg;
	String _strJpegUrl;
	String _strMjpegUrl;
	protected List<Header> _headers;
	
	/**
	 * Boundary bytes for the current MJPEG stream, taken from the response headers with END_MARKER
	 * as the fallback.
	 */
	byte[] endMarker;
	
	byte[] END_MARKER = END_MARKER_BINARY;
	
	boolean _bMjpegChunked;
	
	/**
	 * Reassembly buffer for chunked MJPEG; the valid bytes are [0, _iBufMjpegChunkedIndex).
	 */
	byte[] _bufMjpegChunked;
	int _iBufMjpegChunkedIndex;
	
	/**
	 * When set, getPaths gives each host and class one fair single-permit semaphore, so JPEG
	 * fetches to that host run one at a time.
	 */
	boolean _bSynchronizeJpegAccess;
	
	protected String _strHttpVersion = null;
	
	PathProvider _pathProvider;
	
	public void setIgnoreMjpegContentType(boolean val) {
		_bIgnoreMjpegContentType = 
		val;
	}	
	
	public void setCloseMjpegIfSingleImage(boolean val) {
		_bCloseMjpegIfSingleImage = val;
	}
	
	
	public void setIgnoreMjpegBoundaryContentLength(boolean val) {
		_bIgnoreMjpegBoundaryContentLength = val;
	}
	
	public CameraStubMjpeg(CameraProviderInterface authFailCb, String strUrlRoot, String strUsername, String strPassword) {
		super(authFailCb, strUrlRoot, strUsername, strPassword);

		
	}
	
	public void setHttpVersion(String strHttpVersion) {
		_strHttpVersion = strHttpVersion;
		// Only the exact string "1.1" enables keep-alive JPEG; null or any other value turns it
		// off.
		_bJpegUseHttp11 = "1.1".equals(strHttpVersion);
	}
		

	/**
	 * Returning null means this camera has no JPEG mode; subclasses override this to supply a URL.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return null;
	}
	
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return null;
	}
	
	
	public void setPathProvider(PathProvider pathProvider) {
		_pathProvider = pathProvider;
	}
	

	/**
	 * Each URL is looked up only while its flag is null. The semaphore is created under a lock on
	 * the shared HostInfo, so instances racing on the same host end up with a single mutex.
	 */
	protected void getPaths(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (_bUseJpeg == null)  {
			if (_pathProvider != null) {
				_strJpegUrl = _pathProvider.getJpegUrl(iScreenWidth,
						iScreenHeight, bIsVisible);
			} else {
				_strJpegUrl = getJpegUrl(iScreenWidth, iScreenHeight,
						bIsVisible);
			}

			_bUseJpeg = _strJpegUrl != null;
			
			if (_bUseJpeg && _bSynchronizeJpegAccess) {
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				synchronized (hostInfo) {
					if (hostInfo._hostMutex == null) {
						Semaphore hostMutex = new Semaphore(1, true); 
						hostInfo._hostMutex = hostMutex;
					}
				}
			}
		}

		if (_bUseMjpeg == null)  {
			
			if (_pathProvider != null) {
				_strMjpegUrl = _pathProvider.getMjpegUrl(iScreenWidth,
						iScreenHeight, bIsVisible);
			} else {
				_strMjpegUrl = getMjpegUrl(iScreenWidth, iScreenHeight,
						bIsVisible);
			}
			
			_bUseMjpeg = _strMjpegUrl == null ? false : true;
		}

		// With option bit 32 set and a JPEG URL present, MJPEG is turned off even if it resolved.
		if (_bUseJpeg && isOptionSet(32L)) {
			_bUseMjpeg = false;
		}
		
	}
	
	
	/**
	 * Also closes the connection and drops the cached request, because both were built from the
	 * old URL.
	 */
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg) {
		if (bResetJpeg) {
			_bUseJpeg = null;
		}
		
		if (bResetMjpeg) {
			_bUseMjpeg = null;
		}
		
		lostFocus();
		
		_strJpegUseHttp11Request = null;
		
	}

	/**
	 * Copies _headers, adds Connection: keep-alive, caches the full request text for later reuse,
	 * and returns the header list used to open the first socket.
	 */
	List<Header> computeJpegUseHttp11Request() throws MalformedURLException {
		
		List<Header> headersJpeg = new ArrayList<Header>();
		if (_headers != null) {
			headersJpeg.addAll(_headers);
		}
		
		headersJpeg.add(new Header("Connection", "keep-alive"));
		_strJpegUseHttp11Request = WebCamUtils.getHttpRequestAndHeaders(_strJpegUrl, null, null, null, getUsername(), getPassword(), "GET", _strHttpVersion, headersJpeg, null).toString();
		
		return headersJpeg;
	}
	

    /**
     * A frame from the audio/ffmpeg source takes precedence over any HTTP fetch.
     */
    private Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

	    Bitmap output = null;

		output = getLastFrameFromAudioFfmpeg();

	    if (output != null) {
	        return output;
        }

		getPaths(iScreenWidth, iScreenHeight, bIsVisible);
		
		//
		// if foreground, first try mjpeg
		//
		if (!bIsVisible || !_bUseMjpeg) {
			// Reached when hidden or without MJPEG; if JPEG is also unavailable, the method
			// returns null below.
			if (_bUseJpeg) {
				
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				Semaphore hostMutex = hostInfo._hostMutex;
				// If interrupted while waiting, the permit was never taken, so it returns without
				// releasing; a cancel seen after acquiring releases the permit first.
				if (hostMutex != null) {
					try {
						hostMutex.acquire();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return output;
					}
					
					if (WebCamUtils.isThreadCancelled()) {
						hostMutex.release();
						return output;
					}
				}
				
				try {
				
					// Keep-alive JPEG is used only while visible; hidden views take the
					// per-request branch.
					if (_bJpegUseHttp11 && bIsVisible) {
						boolean newConn = _is == null;
						
						if (_is == null) {
							try {
								List<Header> headersJpeg = computeJpegUseHttp11Request();
								
								if (_strHttpVersion != null) {
									WebCamUtils.setThreadLocalHttpVersion(_strHttpVersion);
								}
								
								_s = WebCamUtils.createSocketResponse(_strJpegUrl, getUsername(), getPassword(), headersJpeg, WebCamUtils.READ_TIMEOUT, null, true);
								_is = _s.getInputStream();
								
								List<Header> headers = _s.getResponseHeadersMap();
								
								// An HTML or MPEG response is treated as failure: logout closes
								// the connection and forces the URLs to be resolved again.
								if (!_bIgnoreMjpegContentType) {
									String strContentType = _s.getContentType();
									if (strContentType != null && (strContentType.startsWith("text/html") || strContentType.startsWith("video/mpeg"))) {
										lostFocus();
										logout();
									}
								}
								
								int iLength = _s.getContentLength();
								
								_bMjpegChunked = StringUtils.contains(WebCamUtils.getHeaderValue(headers, "Transfer-Encoding"), "chunked");

								// With neither a length nor chunking, the end of the image is
								// unknown, so keep-alive is turned off and later calls use plain
								// requests.
								if (iLength <= 0 && !_bMjpegChunked) {
									lostFocus();
									_bJpegUseHttp11 = false;

								} else {
									String strConnection = WebCamUtils.getHeaderValue(headers, "Connection");
									// A server that closes the connection cannot serve a second
									// request on it.
									if ("close".equalsIgnoreCase(strConnection)) {
										_bJpegUseHttp11 = false;
									}
								}


							} catch (Exception e) {
								Log.d(TAG, "create jpeg connection failed", e);
								
								lostFocus();
								logout();
							} finally {
								if (_strHttpVersion != null) {
									WebCamUtils.setThreadLocalHttpVersion("1.0");
								}
							}
						}
						
						if (_is != null) {
							int iLength = _s.getContentLength();
							
							try {
								
								// On a reused socket, the cached request is written again and the
								// status and headers are parsed straight from the stream.
								if (!newConn) {
									if (_strJpegUseHttp11Request == null) {
										computeJpegUseHttp11Request();
									}

									OutputStream os = _s.getOutputStream();
									
                                    os.write(_strJpegUseHttp11Request.getBytes());
									
									WebCamUtils.readStatusCode(_is);
									
									String strResponseHeaders = WebCamUtils.readResponseHeaders(_is);
									
									_bMjpegChunked = StringUtils.contains(WebCamUtils.getHeaderValueFromHeaderBlock(strResponseHeaders, "Transfer-Encoding"), "chunked");
									
									String strLength = WebCamUtils.getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length");
									iLength = StringUtils.toint(strLength, -1);
									
									if (iLength <= 0 && !_bMjpegChunked) {
										lostFocus();
										logout();
									}									
									
								}
								

								if (iLength > 0 || _bMjpegChunked) {
									int iScaleDown = getScaleState().getScaleDown(bIsVisible);
									
									if (_bMjpegChunked == false) {
										output = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, null, null, iLength);
										
									} else {
										int iMaxSize = iLength;
										// Chunked replies without a length are capped at 2 MB
										// (2097152 bytes).
										if (iMaxSize < 0) {
											iMaxSize = 1024 * 1024 * 2;
										}
										
										Ptr<Integer> ptrBytesRead = new Ptr<Integer>(0);
										
										byte[] buf = ResourceUtils.readFromInputStreamChunked(_is, iMaxSize, ptrBytesRead);
										if (buf != null) {
											if (ptrBytesRead.get() > 0) {
												output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
											}
										}
									}
									
									
									// The socket stays open only when visible, decoded, not
									// interrupted, and keep-alive is still enabled.
									if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
										lostFocus();
										
									} else if (!_bJpegUseHttp11) {
										lostFocus();
									}
									
								}
								
							} catch (Exception e) {
								// a failed read leaves output null and is handled below
							}
						}
						
						
						// An interrupted thread skips logout, so cancelling does not throw away
						// the resolved paths.
						if (output == null) {
							if (!Thread.currentThread().isInterrupted()) {
								logout();
							}
							return output;
						}
						
					} else {
						// Plain per-frame request: any stream left over from another mode is
						// closed first.
						lostFocus();
						
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						
						output = WebCamUtils.loadWebCamBitmapManual(_strJpegUrl, getUsername(), getPassword(), iScaleDown, null, _headers);
						
						if (output == null) {
							if (!Thread.currentThread().isInterrupted()) {
								logout();
							}
							return output;
						}
					}
				} finally {
					// Releasing in finally frees the permit on every return taken after acquiring
					// it.
					if (hostMutex != null) {
						hostMutex.release();
					}
				}
				
				return output;
				
			} else if (!_bUseMjpeg) {
				return output;
			}
		}
		
		if (_bUseMjpeg) {
			
			boolean newConn = _is == null;
			
			// Fallback is allowed only on a fresh connection with a known JPEG URL, so an
			// established stream that stalls does not switch modes.
			boolean bAllowRetryJpeg = newConn && _bUseJpeg != null && _bUseJpeg;
			
			if (_is == null) {
				try {
					if (_strHttpVersion != null) {
						WebCamUtils.setThreadLocalHttpVersion(_strHttpVersion);
					}
					
					_s = WebCamUtils.createSocketResponse(_strMjpegUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, null, true);
					
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					if (!_bIgnoreMjpegContentType) {
						String strContentType = _s.getContentType();
						if (strContentType != null && (strContentType.startsWith("text/html") || strContentType.startsWith("video/mpeg"))) {
							lostFocus();
							logout();
						}
					}
					
					
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					
					_bMjpegChunked = StringUtils.contains(WebCamUtils.getHeaderValue(headers, "Transfer-Encoding"), "chunked");
					
					// Fixed at 307200 bytes; a frame must fit in it, together with the boundary it
					// starts from.
					if (_bMjpegChunked) {
						_bufMjpegChunked = new byte[1024 * 300 * 1];
						
						_iBufMjpegChunkedIndex = 0;
					}
					
					
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					
					lostFocus();
					logout();
				} finally {
					if (_strHttpVersion != null) {
						WebCamUtils.setThreadLocalHttpVersion("1.0");
					}
				}
			}
			
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				try {
					if (_bMjpegChunked) {
						while (!WebCamUtils.isThreadCancelled()) {
							boolean bFound = false;

							// The search starts at offset 4 so the boundary left at index 0 by the
							// previous shift is not matched again.
							if (_iBufMjpegChunkedIndex > 4) {
								int iStartBoundary = ResourceUtils.findBytes(_bufMjpegChunked, 4, _iBufMjpegChunkedIndex, endMarker);
								if (iStartBoundary > 0) {
									int iStartJpeg = ResourceUtils.findBytes(_bufMjpegChunked, 0, iStartBoundary, CameraInterface.JPEG_START);
									if (iStartJpeg > 0) {
										output = WebCamUtils.decodeBitmapFromBuf(_bufMjpegChunked, iStartJpeg, iScaleDown);
										if (output != null) {
											// Keeps the bytes from the boundary onward. Example:
											// with 50000 bytes buffered and the boundary at 30000,
											// 20000 bytes move to the front and the index becomes
											// 20000.
											System.arraycopy(_bufMjpegChunked, iStartBoundary, _bufMjpegChunked, 0, _iBufMjpegChunkedIndex - iStartBoundary);
											_iBufMjpegChunkedIndex -= iStartBoundary;
											bFound = true;
										}
									}

									// A boundary with no decodable JPEG before it closes the
									// stream; break then returns null for this call.
									if (!bFound) {
										lostFocus();
									}
									break;
								}
							}
							
							Ptr<Integer> ptrBytesRead = new Ptr<Integer>(0);
							
							// At most 10 KB per read, and never more than the free space, so the
							// copy below stays inside the buffer.
							int iMaxSize = Math.min(1024 * 10, _bufMjpegChunked.length - _iBufMjpegChunkedIndex);
							
							byte[] buf = ResourceUtils.readFromInputStreamChunked(_is, iMaxSize, ptrBytesRead);
							// A read shorter than 4 bytes ends the loop with no frame.
							if (buf != null && ptrBytesRead.get() >= 4) {
								System.arraycopy(buf, 0, _bufMjpegChunked, _iBufMjpegChunkedIndex, ptrBytesRead.get());
								_iBufMjpegChunkedIndex += ptrBytesRead.get();
							} else {
								break;
							}
						}
					} else {
						// The default reader uses each part's content length; the other reader
						// relies on the end marker alone.
						if (!_bIgnoreMjpegBoundaryContentLength) {
							output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
							
						} else {
							output = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, endMarker, null, -1);
						}
					}


	    			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
	    				lostFocus();
	    			}
					
					
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg bitmap failed", e);
					lostFocus();
				}
			}

			
			// Setting _bUseMjpeg to false makes the recursive call take the JPEG branch, and
			// getPaths will not resolve MJPEG again.
			if (output == null && bAllowRetryJpeg) {
				_bUseMjpeg = false;
				
				if (!Thread.currentThread().isInterrupted()) {
					output = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
					return output;
				}
				
			} else {
				
				if (_bCloseMjpegIfSingleImage && newConn) {
					if (output != null) {
						lostFocus();
					}
				}
			}

			if (output == null) {
				if (!Thread.currentThread().isInterrupted()) {
					logout();
				}
			}
		}
		
		
		return output;
    }
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
	}
    
	
	public void lostFocus() {
		// The stream and the socket are both closed and nulled before the superclass's own
		// lostFocus runs.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		
		super.lostFocus();
	}
	
	public void logout() {
		lostFocus();
		
		resetPaths(true, true);
		
		// resetPaths has already nulled the flags; the URLs and extra headers are cleared as well.
		_bUseJpeg = null;
		_strJpegUrl = null;
		_bUseMjpeg = null;
		_strMjpegUrl = null;
		
		_headers = null;
		
		super.logout();
	}
	

}
