/*
 * Base for cameras that decode a compressed video stream. Subclasses feed bytes to one
 * VideoDecoderWrapper through processFrame or decodeVideoFrame, and read pictures back with
 * grabCurrentFrame. A reusable direct ByteBuffer holds incoming data. FrameDropper tracks network
 * read times and display grab intervals in five-slot rings and advises skipping non-key frames
 * when the network delivers faster than frames are shown. lostFocus resets the dropper's timing,
 * and discard releases the decoder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.nio.ByteBuffer;

public abstract class CameraStubMpeg4 extends CameraInterface.Stub {

    public CameraStubMpeg4(CameraProviderInterface authFailCb, String strUrlRoot, String strUsername, String strPassword) {
		super(authFailCb, strUrlRoot, strUsername, strPassword);

	}

	protected void setCodec(int enumVideoCodecType, int enumVideoColorSpace) {
        _decoder.setCodec(enumVideoCodecType, enumVideoColorSpace);
    }

    protected boolean isCodecInited() {
        return _decoder.isCodecInited();
    }

    /**
     * One decoder serves the whole object until discard releases it.
     */
    private Mpeg4Utils.VideoDecoderWrapper _decoder = new Mpeg4Utils.VideoDecoderWrapper();

	private ByteBuffer _bufVideo;
    
	
	FrameDropper _frameDropper = new FrameDropper(); 

    /**
     * A buffer more than 50 * 1024 = 51200 bytes above maxLength is dropped and reallocated at
     * maxLength, as is a buffer smaller than maxLength. Any other existing buffer is returned as is.
     */
    protected ByteBuffer getVideoByteBuffer(int maxLength) {
		if (_bufVideo != null) {
			if (_bufVideo.capacity() > maxLength + 50 * 1024 || _bufVideo.capacity() < maxLength) {
				// The old buffer is dropped before the new one is allocated, and a collection is
				// requested so its direct memory can be reclaimed.
				_bufVideo = null;
				System.gc();
			}
		}

		if (_bufVideo == null) {
			_bufVideo = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(maxLength);
	    }

		return _bufVideo;
	}


    protected boolean isVideoStale() {
        return _decoder.isVideoStale();
    }


    protected Bitmap grabCurrentFrame() {
        Bitmap output = _decoder.grabCurrentFrame();
        if (output != null) {
            // Only successful grabs count toward display timing and the decoded-frame count.
            _frameDropper.markFrameGrabbed();
        }
        return output;
    }

    protected boolean processFrame(byte[] buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight) {
        return _decoder.processFrame(buf, iOffset, iLength, iScreenWidth, iScreenHeight);
    }

    protected Bitmap decodeVideoFrame(byte[] buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight) {

        return _decoder.decodeVideoFrame(buf, iOffset, iLength, iScreenWidth, iScreenHeight);
    }

    protected boolean processFrame(ByteBuffer buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight) {
        return _decoder.processFrame(buf, iOffset, iLength, iScreenWidth, iScreenHeight);
    }

    protected Bitmap decodeVideoFrame(ByteBuffer buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight) {

        return _decoder.decodeVideoFrame(buf, iOffset, iLength, iScreenWidth, iScreenHeight);
    }

    /**
     * markBeforeNetworkRead and markAfterNetworkRead must bracket each read before
     * shouldIgnoreFrame is called, because the second call turns the stored start time into an
     * elapsed time.
     */
    public static class FrameDropper {
		
		long _lMillisNetworkRead;
		long _lMillisFrameGrabbed;
		
		long _lFrameDecodedOkCount;
		
		static final int AVG_LENGTH = 5;
		
		int[] _arrMillisNetworkFrameDuration = new int[AVG_LENGTH];
		int _iIndexNetworkFrameDuration;
		
		int[] _arrMillisDisplayFrameDuration = new int[AVG_LENGTH];
		int _iIndexDisplayFrameDuration;
		
		int _iFramesToSkip;
		
		public void markNewConnection() {
			_lMillisNetworkRead = 0;
			_lMillisFrameGrabbed = 0;
			_lFrameDecodedOkCount = 0;
		}
		
		public void markBeforeNetworkRead() {
			_lMillisNetworkRead = System.currentTimeMillis();
		}
		
		public void markAfterNetworkRead() {
			_lMillisNetworkRead = System.currentTimeMillis() - _lMillisNetworkRead;
		}
		
		// records the last network read duration and decides whether a non key frame should be dropped
		public boolean shouldIgnoreFrame(boolean bIsIFrame) {
			boolean bIgnore = false;
			
			// A zero duration, after a reset or a read within the same millisecond, is not
			// recorded.
			if (_lMillisNetworkRead > 0) {
				_arrMillisNetworkFrameDuration[_iIndexNetworkFrameDuration] = (int)_lMillisNetworkRead;
				_iIndexNetworkFrameDuration = (_iIndexNetworkFrameDuration + 1) % AVG_LENGTH;
				
				// Skipping starts only after five decoded frames and never drops a key frame.
				// Example: reads average 100 ms (10 fps) and display averages 200 ms (5 fps), so
				// 10 - 2.5 = 7.5 and the next 7 non-key frames are skipped.
				if (_lFrameDecodedOkCount >= AVG_LENGTH && !bIsIFrame) {
					if (_iFramesToSkip > 0) {
						bIgnore = true;
						_iFramesToSkip--;
					}
					
					if (!bIgnore && _iFramesToSkip <= 0) {
						float fNetworkFps = getNetworkFps();
						float fDisplayFps = getDisplayFps();
						
						float fTemp = fNetworkFps - fDisplayFps * .5f;
						if (fTemp > 0) {
							_iFramesToSkip = (int) fTemp;
						}
					}
				}
			}
			
			return bIgnore;
		}
		
		
		public void markFrameGrabbed() {
			long lNow = System.currentTimeMillis();
			
			_lFrameDecodedOkCount++;
			
			if (_lMillisFrameGrabbed > 0) {
				int lDuration = (int)(lNow - _lMillisFrameGrabbed);
				_arrMillisDisplayFrameDuration[_iIndexDisplayFrameDuration] = lDuration;
				_iIndexDisplayFrameDuration = (_iIndexDisplayFrameDuration + 1) % AVG_LENGTH;
			}

			_lMillisFrameGrabbed = lNow;
		}
		

			
		public float getNetworkFps() {
			// Averages all five slots, so slots not yet filled count as zero and raise the
			// computed rate.
			float fTotal = (float)(_arrMillisNetworkFrameDuration[0] + _arrMillisNetworkFrameDuration[1] +
                    _arrMillisNetworkFrameDuration[2] + _arrMillisNetworkFrameDuration[3] + _arrMillisNetworkFrameDuration[4]) / (float)AVG_LENGTH; 
			float fFps = 1000f / fTotal;
			return fFps;
		}
		
		public float getDisplayFps() {
			float fTotal = (float)(_arrMillisDisplayFrameDuration[0] + _arrMillisDisplayFrameDuration[1] +
					_arrMillisDisplayFrameDuration[2] + _arrMillisDisplayFrameDuration[3] + _arrMillisDisplayFrameDuration[4]) / (float)AVG_LENGTH; 
			float fFps = 1000f / fTotal;
			return fFps;
		}
		
	}

	

	
	public void lostFocus() {
		// Clears the timers and the decoded count, so skipping waits for five frames on the new
		// connection; the rings and any pending skip count are kept.
		_frameDropper.markNewConnection();
		
		super.lostFocus();
	}
	
	public void discard() {
		_decoder.discard();
		
		super.discard();
	}

}
