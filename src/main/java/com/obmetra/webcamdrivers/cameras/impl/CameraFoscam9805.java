/*
 * Connects to a family of network cameras through their CGI HTTP commands and a raw socket stream,
 * with an MJPEG delegate and single-image snapshots as alternatives. getBitmap chooses a transport
 * on each call: snapshots, the CameraStubMjpeg delegate (which gets its URL back from
 * getMjpegUrl), or a kept-open socket _sData. That socket is logged into with packets built by
 * CameraFoscam9821 and is then read for video packets, which the MPEG-4 superclass decodes, and
 * audio packets, which go to an AudioPushBlocks player. Tri-state fields (-1 untested, 0 failed, 1
 * works) remember which transports have worked, so later calls skip the ones that failed. Request
 * URLs are built on _strRealUrlRoot, which getRealUrlRootIfNeeded resolves and which getBitmap and
 * createAudio call first. Microphone capture runs through the RecordOnlyDelegate callbacks, which
 * write to the same socket; the socket is closed and cleared under _audioLock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Serves one camera: video through getBitmap, PTZ, zoom, focus, light, patrol and motion controls
 * through one-shot GET requests, and two-way audio over the stream socket.
 */
public class CameraFoscam9805 extends CameraStubMpeg4 implements CameraStubMjpeg.PathProvider, AudioStub.RecordOnlyDelegate{

    /**
     * Model strings compared against the provider's model; of these, only FI990x, 7Links IPC-440HD
     * and FI9826/8 change behaviour in this class.
     */
    public static final String CAMERA_FOSCAM_FI98x3 = "Foscam FI9803/9853";
    public static final String CAMERA_FOSCAM_9831W = "Foscam FI9831W";
    public static final String CAMERA_FOSCAM_FI9805W = "Foscam FI9805W";
    public static final String CAMERA_FOSCAM_FI9826 = "Foscam FI9826/8";
    public static final String CAMERA_FOSCAM_FI990X = "Foscam FI990x";
    public static final String CAMERA_FOSCAM_FI992X = "Foscam FI992x";
    public static final String CAMERA_7LINKS_IPC440HD = "7Links IPC-440HD";
    public static final String CAMERA_INSTEON_HD_CAMERA = "Insteon HD Camera";
    public static final String CAMERA_FOSCAM_R2 = "Foscam R2";
    public static final String CAMERA_FOSCAM_R4 = "Foscam R4";
    public static final String CAMERA_FOSCAM_C1 = "Foscam C1";
    public static final String CAMERA_FOSCAM_9821_V2 = "Foscam FI9821 V2";

    /**
     * Capability bit mask given to the provider for every model except FI990x, which gets 0x5111
     * instead.
     */
    static final int CAPABILITIES = 0xD11F;

    /**
     * Fixed 16-byte packet written to the stream socket, at most once every 2000 ms, after a frame
     * has decoded.
     */
    static final byte[] DATA_KEEPALIVE = new byte[]{0x0F,0x00,0x00,0x00
                                                    ,0x46,0x4F,0x53,0x43
                                                    ,(byte) 0x04,0x00,0x00,0x00
                                                    ,0x6D,(byte) 0xA9,(byte) 0xC1,0x2C
    };

    /**
     * Fixed 16-byte header written immediately before each 960-byte block of microphone audio in
     * recordSocketPlay.
     */
    static final byte[] AUDIO_HEADER = new byte[]{0x06,0x00,0x00,0x00
                                                   ,0x46,0x4F,0x53,0x43
                                                   ,(byte) 0xC4,0x03,0x00,0x00
                                                   ,(byte) 0xC0,0x03,0x00,0x00
    };

    /**
     * 960 bytes of 16-bit mono PCM is 480 samples, which at 8000 Hz is 60 ms of audio per block
     * sent to the camera.
     */
    static final int AUDIO_BYTE_SIZE = 960;

    /**
     * Appended to _strRealUrlRoot by getMjpegUrl; %1$s and %2$s take the URL-encoded username and
     * password.
     */
    static final String URL_PATH_MJPEG = "/cgi-bin/CGIStream.cgi?cmd=GetMJStream&usr=%1$s&pwd=%2$s";

    /**
     * Top-level extra buttons, looked up by index in getExtraButtonLabel; the three *_OPTIONS
     * entries open the submenus that getExtraButtonList returns.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
            ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
    };
    /**
     * Patrol submenu: two cruise directions and a stop, handled in extraButtonKeyDown.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{
            ExtraButtons.EXTRA_LABEL.PAN_VERT,
            ExtraButtons.EXTRA_LABEL.PAN_HORZ,
            ExtraButtons.EXTRA_LABEL.STOP
    };
    /**
     * Infrared light submenu: off and on each send two requests, auto sends one.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[]{
            ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
            ExtraButtons.EXTRA_LABEL.LIGHT_ON,
            ExtraButtons.EXTRA_LABEL.LIGHT_AUTO
    };

    /**
     * Pairs each extra make and model with one of this class's model strings; for example, Foscam
     * C2 is listed against Foscam C1, and several models are listed against FI9821 V2.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9804W", "Foscam FI9805W")
                                         ,new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus LE200", "Foscam FI9821 V2")
                                         ,new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam C2", "Foscam C1")
                                         ,new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9816P", "Foscam FI9821 V2")
                                         ,new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9800P", "Foscam FI9821 V2")
                                         ,new CameraProviderInterface.CompatibleMakeModel("Opticam", "Opticam O7 v2", "Foscam FI9821 V2")
        };
    }

    /**
     * Provider for each supported model; within this class only the capability mask depends on the
     * model.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            // FI990x gets 0x5111 and every other model string gets CAPABILITIES.
            super(strCategory, strModel, StringUtils.equals(CAMERA_FOSCAM_FI990X, strModel)? 0x5111:CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field. Try 4 or 2 (lower resolution/framerate if video stutters). See https://forum.example/viewtopic.php?f=8&t=5454";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }

    /**
     * MJPEG delegate that asks this object for its stream URL through PathProvider, so it connects
     * to the redirected root, not the root it was constructed with.
     */
    CameraStubMjpeg _cameraStubMjpeg;
    /**
     * -1 until setStreamIfNeeded resolves it, then 0 or 1; it goes into every login-style packet
     * and selects G726 or PCM in createAudio.
     */
    int _iMediaStreamPacketParam = -1;
    /**
     * -1 until the first getBitmap; then 1 means try MJPEG first and 0 means go straight to the
     * socket stream.
     */
    int _iUseMjpeg = -1;
    /**
     * Time of the last keepalive write; starting at 0 makes the first decoded frame send one.
     */
    long _lKeepAliveMillis;
    /**
     * Cached preset names from getPTZPresetPointList; null means fetch again, and setPreset sets
     * it to null after every change.
     */
    String[] _presetNames;
    /**
     * State of the snapPicture method: cleared to 0 before each attempt and set back to 1 only
     * when an image loads.
     */
    int _iHasSnapshot1 = -1;
    /**
     * State of the snapPicture2 method, kept the same way as _iHasSnapshot1.
     */
    int _iHasSnapshot2 = -1;
    /**
     * Whether the MJPEG delegate produced a frame on its first try; it is fixed after that try.
     */
    int _iHasMjpeg = -1;
    /**
     * Whether the socket stream produced a frame on its first try; it is set in getBitmap's
     * finally block and never changes again.
     */
    int _iHasServerPush = -1;
    /**
     * Open stream socket kept across getBitmap calls; getSnapshot, getBitmap and lostFocus close
     * and clear it under _audioLock.
     */
    Socket _sData;

    /**
     * Microphone recorder, created lazily in recordSocketPlay and released in recordAudioDispose.
     */
    AudioRecord _record;
    byte[] _record_out_buf;
    /**
     * AudioRecord buffer size: the platform minimum, raised to at least AUDIO_BYTE_SIZE.
     */
    int _recMinSize;
    /**
     * Bytes dropped from the start of each incoming audio packet: 6 for packet param 1 and 0
     * otherwise, set in createAudio.
     */
    int _iAudioHeaderSkip = 0;
    /**
     * True once the code-4 packet has been sent; recordSocketStop sends code 5 and clears it.
     */
    boolean _bEnabledTalkToCamera;
    /**
     * True once the code-2 packet has been sent on the current socket; lostFocus clears it so that
     * a new socket sends it again.
     */
    boolean _bSentListenToCamera;

    /**
     * m_strUrlRoot after any HTTP 302 redirect; every CGI, snapshot and stream URL is built on it.
     */
    String _strRealUrlRoot;

    /**
     * Cached cruise map names, filled by getPatrolNames in the same way as presets.
     */
    String[] _arrPatrolNames;

    /**
     * Mirrors option bit 32; while it is set, the socket loop drops every frame whose byte 4 is
     * 0x61, not only those on a new connection.
     */
    boolean _bSkipPFrames;

    /**
     * The delegate gets the same credentials, but setPathProvider makes it take its URL from
     * getMjpegUrl here.
     */
    public CameraFoscam9805(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);

        setCodec(0, 0);

        _cameraStubMjpeg = new CameraStubMjpeg(provider, strUrlRoot, strUsername, strPassword);
        _cameraStubMjpeg.setPathProvider(this);
        _bSkipPFrames = false;
    }

    @Override
    public void setBitOptions(long bitOptions) {
        super.setBitOptions(bitOptions);

        // The same bit 32 also makes getBitmap pick MJPEG first even when a positive channel
        // number is set.
        _bSkipPFrames = isOptionSet(32L);
    }

    @Override
    public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // No single-JPEG URL is offered; snapshots use getSnapshot's CGI requests instead.
        return null;
    }

    /**
     * Called back by _cameraStubMjpeg; size and visibility are ignored, and _strRealUrlRoot must
     * already be resolved, which getBitmap does before using the delegate.
     */
    @Override
    public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUrl = _strRealUrlRoot
                  + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());

        return strUrl;
    }

    /**
     * Resolves _iMediaStreamPacketParam once per object and returns false only when the camera
     * reports a wrong login. The result is stored in the HostInfo shared for this root and class,
     * keyed by the channel string, so a later object with the same channel reuses it without
     * sending setMainVideoStreamType again.
     */
    boolean setStreamIfNeeded() {
        boolean bSuccess = true;
        if (_iMediaStreamPacketParam < 0) {
            // The channel string, defaulting to empty, is the cache key compared with
            // hostInfo._strLastChannel.
            String strLastState = StringUtils.toString(m_strCamInstance, "");
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strCachedState = hostInfo._strLastChannel;

            if (StringUtils.equals(strLastState, strCachedState)) {
                // Cache hit: reuse the param stored as text in _miscString, with no request to the
                // camera.
                _iMediaStreamPacketParam = StringUtils.toint(hostInfo._miscString);
            } else {
                // Channels 1 to 7 each choose a stream type and a packet param; for example,
                // channel 4 gives type 3 with param 0, channel 5 gives type 1 with param 1, and
                // channels 6 and 7 use type -1, so only the param is chosen.
                int iMediaType;
                if ("1".equals(m_strCamInstance)) {
                    iMediaType = 0;
                    _iMediaStreamPacketParam = 0;
                } else if ("2".equals(m_strCamInstance)) {
                    iMediaType = 0;
                    _iMediaStreamPacketParam = 1;
                } else if ("3".equals(m_strCamInstance)) {
                    iMediaType = 2;
                    _iMediaStreamPacketParam = 0;
                } else if ("4".equals(m_strCamInstance)) {
                    iMediaType = 3;
                    _iMediaStreamPacketParam = 0;
                } else if ("5".equals(m_strCamInstance)) {
                    iMediaType = 1;
                    _iMediaStreamPacketParam = 1;
                } else if ("6".equals(m_strCamInstance)) {
                    iMediaType = -1;
                    _iMediaStreamPacketParam = 0;
                } else if ("7".equals(m_strCamInstance)) {
                    iMediaType = -1;
                    _iMediaStreamPacketParam = 1;
                } else {
                    // With no recognised channel, the 7Links IPC-440HD and FI9826/8 default to
                    // type 0 with param 1, and every other model to type 3 with param 0.
                    String strCameraMakeModel = getProvider().getCameraMakeModel();
                    if (CAMERA_7LINKS_IPC440HD.equals(strCameraMakeModel)
                            || CAMERA_FOSCAM_FI9826.equals(strCameraMakeModel)){
                        iMediaType = 0;
                        _iMediaStreamPacketParam = 1;
                    } else {
                        iMediaType = 3;
                        _iMediaStreamPacketParam = 0;
                    }
                }

                String strUrl;
                String strHtml = null;

                // a negative stream type leaves the camera's stream type unchanged
                if (iMediaType >= 0) {
                    strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMainVideoStreamType&streamType=%3$d",
                            getUsernameUrlEncoded(), getPasswordUrlEncoded(), iMediaType);

                    strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                }

                // On a login failure the HostInfo cache is left untouched, so no other object
                // reuses this result.
                if ((strHtml != null) && strHtml.contains("<result>-2</result>")) {
                    //wrong username or password
                    WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);

                    bSuccess = false;
                } else {
                    // stream type could not be set and no channel given, use packet param 1
                    if (((strHtml == null) || !strHtml.contains("<result>0</result>"))
                        && StringUtils.isEmpty(m_strCamInstance)) {
                        _iMediaStreamPacketParam = 1;
                    }

                    // cache the result for this host
                    hostInfo._strLastChannel = strLastState;
                    hostInfo._miscString = StringUtils.toString(_iMediaStreamPacketParam);
                }
            }
        }

        return bSuccess;
    }

    /**
     * Tries snapPicture, whose reply names a file under snapPic/ that is then fetched, and then
     * snapPicture2, which returns the image directly. Each method's flag is cleared before its
     * attempt and restored only on success, so a method that fails once is not tried again by this
     * object. Any open stream socket is closed first, so the next stream read opens a new
     * connection.
     */
    Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;
        if (_sData != null) {
            synchronized (_audioLock) {
                CloseUtils.close(_sData);
                _sData = null;
            }
        }

        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        if ((_iHasSnapshot1 == -1) || (_iHasSnapshot1 == 1)) {
            _iHasSnapshot1 = 0;

            String strHtml = WebCamUtils.loadWebCamTextManual(
                    _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture",
                    getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);
            // The file name is the text between snapPic/ and the next double quote; if none is
            // found, control falls to the login-error check below.
            String strFileName = StringUtils.getValueBetween(strHtml, "snapPic/", "\"");
            if (strFileName != null) {
                output = WebCamUtils.loadWebCamBitmapManual(
                        _strRealUrlRoot + String.format("/snapPic/%1$s", strFileName), null, null, iScaleDown);

                if (output != null) {
                    _iHasSnapshot1 = 1;
                    return output;
                }
            } else if ((strHtml != null) && strHtml.contains("<result>-2</result>")) {
                //wrong username or password
                WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);

                return null;
            }
        }

        // Reached when snapPicture has been ruled out or gave no image on this call.
        if (_iHasSnapshot2 == -1 || _iHasSnapshot2 == 1) {
            _iHasSnapshot2 = 0;

            output = WebCamUtils.loadWebCamBitmapManual(
                    _strRealUrlRoot
                            + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture2",
                            getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, iScaleDown);

            if (output != null) {
                _iHasSnapshot2 = 1;
            }
        }

        return output;
    }

    /**
     * Resolves the redirected root once and caches it; a null result is not cached, so later calls
     * try the redirect lookup again.
     */
    public String getRealUrlRootIfNeeded() {
        if (_strRealUrlRoot == null) {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }

        return _strRealUrlRoot == null? null:_strRealUrlRoot;
    }

    /**
     * Returns one frame per call, or null. Snapshots come first only while no audio object exists
     * and the view is hidden or both streams are known to be missing. Otherwise MJPEG or the
     * socket stream is used, and snapshots are the last fallback when the socket stream has never
     * worked.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        if (getRealUrlRootIfNeeded() == null) {
            return null;
        }

        Bitmap output = null;

        if (_iUseMjpeg < 0) {
            // A positive channel number picks the socket stream unless bit 32 is set; no channel,
            // a non-numeric one or 0 picks MJPEG first. For example, channel "4" without the
            // option gives 0.
            int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
            if ((iCamInstance > 0) && !isOptionSet(32L)) {
                _iUseMjpeg = 0;
            } else {
                _iUseMjpeg = 1;
            }

            // 7links cameras use neither mjpeg nor snapshots
            String strCameraMakeModel = getProvider().getCameraMakeModel();
            // Setting both snapshot flags to 0 rules out every snapshot call for this model, so
            // only the socket stream remains.
            if (CAMERA_7LINKS_IPC440HD.equals(strCameraMakeModel)){
                _iUseMjpeg = 0;
                _iHasSnapshot1 = 0;
                _iHasSnapshot2 = 0;
            }
        }

        // A null snapshot is not final; it falls through to the streaming branches below.
        if ((_audio == null) && (!bIsVisible || ((_iHasMjpeg == 0) && _iHasServerPush == 0)) && (_iHasSnapshot1 != 0 || _iHasSnapshot2 != 0)) {
            output = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
            if (output != null) {
                return output;
            }
        }

        // MJPEG is used only while no audio object exists, because this class feeds audio only
        // from the socket stream.
        if ((_audio == null) && (_iUseMjpeg == 1) && (_iHasMjpeg != 0)) {
            if (_sData != null) {
                // close the server push connection before using mjpeg
                synchronized (_audioLock) {
                    CloseUtils.close(_sData);
                    _sData = null;
                }
            }
            output = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
            // The first MJPEG try fixes _iHasMjpeg. After a failure it recurses once; with
            // _iHasMjpeg now 0, the nested call takes the socket or snapshot path and cannot
            // recurse again.
            if (_iHasMjpeg == -1) {
                _iHasMjpeg =  (output != null)? 1:0;

                // mjpeg not available, retry with server push
                if ((output == null) && !WebCamUtils.isThreadCancelled()) {
                    output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                }
            }
        } else {
            // On a new connection, frames whose byte 4 is 0x61 are dropped until another kind
            // arrives; on later calls this applies only if _bSkipPFrames is set.
            boolean bNewConn = (_sData == null);
            try {
                InputStream isData;
                OutputStream osData;
                int iLength;
                int iMaxTries;
                int iType;
                Ptr<Integer> pType = new Ptr<Integer>();
                byte[] buf;

                if (_sData == null) {
                    // Stops the MJPEG delegate's stream before the socket is opened.
                    _cameraStubMjpeg.lostFocus();

                    // False here means the camera rejected the login while the stream type was
                    // being set.
                    if (!setStreamIfNeeded()) {
                        return null;
                    }

                    String strUrl = _strRealUrlRoot;

                    // try plain http first, the original https url only on the last try
                    if (strUrl.startsWith("https://")) {
                        strUrl = strUrl.replaceFirst("https://", "http://");
                    }

                    Ptr<String> pHost = new Ptr<String>();
                    Ptr<Integer> pPort = new Ptr<Integer>();

                    WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pHost, pPort, null);

                    // A plain-text SERVERPUSH request with host and port is written before the
                    // binary login packet on the same connection.
                    StringBuilder bufHeaders = new StringBuilder();
                    bufHeaders.append("SERVERPUSH / HTTP/1.1\r\n");
                    bufHeaders.append(String.format("Host: %1$s:%2$d\r\n", pHost.get(), pPort.get()));
                    bufHeaders.append("Accept:*/*\r\n");
                    bufHeaders.append("Connection: Close\r\n");
                    bufHeaders.append("\r\n");

                    // With an http root, try 2 is skipped by the continue below, so there are only
                    // two attempts.
                    iMaxTries = 3;
                    buf = ResourceUtils.getReadBuf();

                    int iRead = -1;

                    for (int iTries = 0; (iTries < iMaxTries) && !WebCamUtils.isThreadCancelled(); iTries++) {
                        if (iTries == 2) {
                            if (!_strRealUrlRoot.startsWith("https://")) {
                                continue;
                            }
                            strUrl = _strRealUrlRoot;
                        }

                        // A failure to connect or write throws to the outer catch and ends this
                        // call; only an empty or failed first read is retried.
                        _sData = WebCamUtils.createSocketAndConnect(strUrl, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                        isData = _sData.getInputStream();
                        osData = _sData.getOutputStream();

                        osData.write(bufHeaders.toString().getBytes());

                        // login packet
                        iLength = CameraFoscam9821.getLoginPacket(buf, _iMediaStreamPacketParam, (byte) 0, getUsername(), getPassword());
                        osData.write(buf, 0, iLength);

                        try {
                            // A positive length ends the loop with the socket open. Zero, a
                            // negative value, or an exception closes the socket and tries again,
                            // except that cancellation stops the loop at once.
                            iRead = CameraFoscam9821.getPacket(isData, buf, pType);

                            if (iRead > 0) {
                                break;
                            }
                        } catch (Exception ex) {
                            if (WebCamUtils.isThreadCancelled()) {
                                break;
                            }
                        }

                        CloseUtils.close(_sData);
                        _sData = null;
                    }

                    // The reply should be a type 0x10 packet of at least 36 bytes with first byte
                    // 0; only a first byte of 1 counts as a login failure, and any other mismatch
                    // still goes on to read frames.
                    if (iRead < 36 || pType.get() != 0x10 || buf[0] != 0) {
                        if ((buf[0] == 1)) {
                            //wrong username or password
                            WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);

                            return null;
                        }
                    }
                }

                if (_sData != null) {
                    isData = _sData.getInputStream();

                    // The video buffer is requested with 358400 bytes (350 x 1024), and its array
                    // receives every packet, audio included.
                    ByteBuffer bufVideo = getVideoByteBuffer(358400);
                    // At most 150 packets are read per call. An audio packet or a dropped frame
                    // resets the count, so the loop ends on a decoded frame, a negative read, 150
                    // packets of other kinds, or cancellation.
                    iMaxTries = 150;
                    int iTries = 0;

                    buf = bufVideo.array();

                    for (; (iTries < iMaxTries) && !WebCamUtils.isThreadCancelled(); iTries++) {
                        iLength = CameraFoscam9821.getPacket(isData, buf, pType);
                        if (iLength < 0) {
                            break;
                        }

                        iType = pType.get();
                        // Type 0x1A packets go to decodeVideoFrame, and type 0x1B packets go to
                        // the audio player.
                        if (iType == 0x1A) {
                            if (((bNewConn || _bSkipPFrames) && (buf[4] == 0x61))) {
                                // skip this frame and keep reading
                                iTries = 0;
                                continue;
                            } else {
                                output = decodeVideoFrame(bufVideo, 0, iLength, iScreenWidth, iScreenHeight);
                            }
                        } else if (iType == 0x1B) {
                            iTries = 0;

                            if (_audio != null) {
                                synchronized (_audioLock) {
                                    if (_audio instanceof AudioPushBlocks) {
                                        AudioPushBlocks audioPush = (AudioPushBlocks)_audio;

                                        // Capped at 2048 bytes, the block size the player was
                                        // created with in createAudio; for example, a 2100-byte
                                        // packet with param 1 passes bytes 6 to 2047, which is
                                        // 2042 bytes.
                                        if (iLength > 2048) {
                                            iLength = 2048;
                                        }

                                        if (_iAudioHeaderSkip == 0) {
                                            audioPush.addPlaybackBlock(buf, 0, iLength);
                                        } else {
                                            audioPush.addPlaybackBlock(buf, _iAudioHeaderSkip, iLength - _iAudioHeaderSkip);
                                        }
                                    }
                                }
                            }
                        }

                        // Audio packets, other packet types and frames that failed to decode keep
                        // the loop reading.
                        if (output == null) {
                            continue;
                        }

                        // frame decoded, send a keepalive if due
                        if ((System.currentTimeMillis() - _lKeepAliveMillis) > 2000) {
                            _lKeepAliveMillis = System.currentTimeMillis();

                            osData = _sData.getOutputStream();
                            osData.write(DATA_KEEPALIVE);
                        }
                        break;
                    }

                    // Listening follows the microphone setting: code 2 is sent once when it turns
                    // on and code 3 once when it turns off. The packet is built in the video
                    // buffer, after the frame has already been decoded from it.
                    if (!_bSentListenToCamera && isMicrophoneOn()) {
                        // start listening to camera audio
                        iLength = CameraFoscam9821.getLoginPacket(buf, _iMediaStreamPacketParam, (byte) 2, getUsername(), getPassword());
                        _sData.getOutputStream().write(buf, 0, iLength);
                        _bSentListenToCamera = true;
                    } else if (_bSentListenToCamera && !isMicrophoneOn()) {
                        // stop listening to camera audio
                        iLength = CameraFoscam9821.getLoginPacket(buf, _iMediaStreamPacketParam, (byte) 3, getUsername(), getPassword());
                        _sData.getOutputStream().write(buf, 0, iLength);
                        _bSentListenToCamera = false;
                    }
                }
            } catch (OutOfMemoryError o) {
                LastBitmapCache.clearCache();
                System.gc();
                Log.e(TAG, "OutOfMemoryError", o);
            } catch (Exception ex) {
                Log.d(TAG, "failed to get frame", ex);
            } finally {
                // The first socket attempt decides _iHasServerPush for the life of this object.
                if (_iHasServerPush == -1) {
                    _iHasServerPush = (output != null)? 1:0;
                }

                // A hidden view or a missing frame closes the socket and resets the listen state
                // through lostFocus, so the next call reconnects.
                if (!bIsVisible || (output == null)) {
                    lostFocus();
                }

                // Falls back to snapshots only when the socket stream is known not to work; once
                // it has worked, a failed frame simply returns null.
                if ((output == null) && !WebCamUtils.isThreadCancelled() && ((_iHasSnapshot1 != 0) || (_iHasSnapshot2 != 0))
                        && (_iHasServerPush == 0)) {
                    output = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
                }
            }
        }

        return output;
    }

    /**
     * Closes the delegate's MJPEG stream and the socket, and clears the listen flag so that the
     * next socket sends code 2 again if the microphone is on.
     */
    @Override
    public void lostFocus() {
        _cameraStubMjpeg.lostFocus();

        synchronized (_audioLock) {
            CloseUtils.close(_sData);
            _sData = null;
        }

        _bSentListenToCamera = false;

        super.lostFocus();
    }

    @Override
    public void logout() {
        _cameraStubMjpeg.logout();
        super.logout();
    }

    /**
     * Sends ptzReset; success means only that the request returned text, and the result code
     * inside it is not checked.
     */
    @Override
    public boolean gotoHomePosition() {
        String strHtml = WebCamUtils.loadWebCamTextManual(
                _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzReset",
                getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, null, 15000);

        return strHtml != null;
    }

    /**
     * Fetches and caches names from the <cnt> count and the <point0> to <pointN-1> values. A null
     * response leaves the cache null and returns false; a missing or non-numeric count gives an
     * empty array, which still counts as success.
     */
    boolean getPresetNames() {
        if (_presetNames == null) {
            String strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getPTZPresetPointList",
                    getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

            if (strHtml != null) {
                String strValue = StringUtils.getValueBetween(strHtml, "<cnt>", "<");
                int iCount = StringUtils.toint(strValue, 0);
                _presetNames = new String[iCount];

                for (int iPreset = 0; iPreset < iCount; iPreset++) {
                    String strBefore = String.format("<point%1$d>", iPreset);
                    // Each name is the text after <pointI> up to the next <; for example,
                    // <point2>Door</point2> gives Door.
                    String strValue1 = StringUtils.getValueBetween(strHtml, strBefore, "<");
                    _presetNames[iPreset] = strValue1;
                }
            }
        }

        return (_presetNames != null);
    }

    /**
     * iPreset is 1-based. When the list has at least four entries and starts with TopMost, the
     * first four are skipped; for example, preset 1 then maps to _presetNames[4]. A number past
     * the end still returns true and sends no request.
     */
    @Override
    public boolean gotoPreset(int iPreset) {
        boolean output = false;

        if (getPresetNames()) {
            output = true;
            // skip the built-in presets
            if (_presetNames.length >= 4 && "TopMost".equals(_presetNames[0]))
                iPreset += 4;
            if ((iPreset - 1) < _presetNames.length) {
                String strPresetName = _presetNames[iPreset - 1];
                String strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzGotoPresetPoint&name=%3$s";
                // The encoded name is passed as a format argument, not spliced into the format, so
                // its % escapes are not read as format specifiers.
                String strHtml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded(), Uri.encode(strPresetName)), null, null, 15000);

                output = (strHtml != null);
            }
        }

        return output;
    }

    /**
     * Saving to an existing slot deletes that named preset and adds it again under the same name
     * at the current position. Saving past the end first adds presets named by number for every
     * empty slot; for example, with 2 presets, no built-ins and iPreset 5, it adds "3" and "4" and
     * then "5".
     */
    @Override
    public boolean setPreset(int iPreset) {
        boolean output = false;

        if (getPresetNames()) {
            boolean bDelete = false;
            // skip the built-in presets
            if (_presetNames.length >= 4 && "TopMost".equals(_presetNames[0]))
                iPreset += 4;
            String strPresetName = Integer.toString(iPreset);

            if ((iPreset - 1) < _presetNames.length) {
                bDelete = true;
                strPresetName = _presetNames[iPreset - 1];
            }

            String strUrl, strHtml;

            if (bDelete) {
                // Here the encoded name is spliced into the format string, so each % is doubled to
                // %% before String.format.
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzDeletePresetPoint&name=" + Uri.encode(strPresetName).replace("%", "%%");
                WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);
            } else {
                // fill in missing presets up to the requested one
                for (int iQuick = _presetNames.length; iQuick < (iPreset - 1); iQuick++) {
                    String strQuickPreset = Integer.toString(iQuick + 1);
                    strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=" + strQuickPreset;
                    WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);
                }
            }

            strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=" + Uri.encode(strPresetName).replace("%", "%%");
            strHtml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);

            output = (strHtml != null);

            // force reload of preset names
            _presetNames = null;
        }

        return output;
    }

    /**
     * Starts continuous movement until panKeyUp sends ptzStopRun; any direction without a case
     * leaves strUrl null and returns false with no request.
     */
    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean output = false;

        String strUrl = null;
        switch (pan) {
            case Left:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveLeft";
                break;

            case Right:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveRight";
                break;

            case Up:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveUp";
                break;

            case Down:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveDown";
                break;
        }

        if (strUrl != null) {
            String strUrlForm = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrlForm, null, null, 15000);

            output = (strHtml != null);
        }

        return output;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        // A single stop command for every direction, so the pan argument is not read.
        String strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopRun";
        String strHtml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);

        return strHtml != null;
    }

    /**
     * Starts zooming until zoomKeyUp sends zoomStop; any value without a case returns false with
     * no request.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean output = false;

        String strUrl = null;
        switch (dir) {
            case IN:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomIn";
                break;

            case OUT:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomOut";
                break;
        }

        if (strUrl != null) {
            String strUrlForm = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrlForm, null, null, 15000);

            output = (strHtml != null);
        }

        return output;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomStop";
        String strHtml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);

        return strHtml != null;
    }

    /**
     * getBitmap's socket loop feeds the returned player, using the _iAudioHeaderSkip set here;
     * microphone capture is delegated back to this object.
     */
    @Override
    public AudioStub createAudio() {
        AudioPushBlocks output;

        // Resolves _iMediaStreamPacketParam first. Param 1 carries G726 audio
        // with a 6-byte header per packet; otherwise PCM 16-bit with no header.
        if (getRealUrlRootIfNeeded() != null) {
            setStreamIfNeeded();
        }
        if (_iMediaStreamPacketParam == 1) {
            _iAudioHeaderSkip = 6;
            output = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_16K, 2048);
        } else {
            _iAudioHeaderSkip = 0;
            output = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 2048);
        }

        output.setRecordOnlyDelegate(this);
        return output;
    }

    /**
     * Nothing is prepared here; the AudioRecord is created lazily by the first recordSocketPlay.
     */
    @Override
    public void recordAudioInitialize(AudioStub audioStub) {

    }

    /**
     * Sends at most one 960-byte block of microphone audio per call over the stream socket, and
     * returns false only when no socket is open. The first call creates and starts the recorder,
     * and the first call after talking was disabled sends the code-4 packet.
     */
    @Override
    public boolean recordSocketPlay() throws Exception {
        if (_sData != null) {
            OutputStream os = _sData.getOutputStream();

            if (_record == null) {
                // Minimum buffer for 8000 Hz mono 16-bit audio, raised to at least 960 so that one
                // block fits; for example, a reported minimum of 640 becomes 960.
                _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                _recMinSize = Math.max(AUDIO_BYTE_SIZE, _recMinSize);

                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
                _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT , _recMinSize);

                // The state is checked before startRecording. On failure _record is released and
                // cleared, so a later call sets it up again.
                if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
                    _record.release();
                    _record = null;
                    return false;
                }
                _record.startRecording();
            }

            if (!_bEnabledTalkToCamera) {
                _bEnabledTalkToCamera = true;

                // enable talking to the camera
                byte[] buf = new byte[256];
                int iLength = CameraFoscam9821.getLoginPacket(buf, _iMediaStreamPacketParam, (byte) 4, getUsername(), getPassword());
                os.write(buf, 0, iLength);
            }

            int iBytesRead = 0;
            int iReadRequest = 0;

            do {
                // Each pass asks only for the remainder; for example, a read of 320 bytes leaves
                // 640 for the next pass. The loop also stops on a negative error code, or once
                // both microphone and speaker are off.
                iReadRequest = AUDIO_BYTE_SIZE - iBytesRead;
                iReadRequest = _record.read(_record_out_buf, iBytesRead, iReadRequest);

                if (iReadRequest < 0) {
                    Log.e(TAG, "not enough audiorecord samples!");
                    break;
                }

                iBytesRead += iReadRequest;
            } while (iBytesRead < AUDIO_BYTE_SIZE && (isMicrophoneOn() || isSpeakerOn()));

            // header, then audio
            if (iBytesRead == AUDIO_BYTE_SIZE) {
                os.write(AUDIO_HEADER);
                os.write(_record_out_buf, 0, iBytesRead);
            }

            return true;
        }

        return false;
    }

    /**
     * Sends code 5 only if talking was enabled and a socket is open; write errors are ignored and
     * the flag is cleared either way, so the next recordSocketPlay sends code 4 again.
     */
    @Override
    public void recordSocketStop() {
        if (_bEnabledTalkToCamera) {
            if (_sData != null) {
                // disable talking to the camera
                try {
                    byte[] buf = new byte[256];
                    int iLength = CameraFoscam9821.getLoginPacket(buf, _iMediaStreamPacketParam, (byte) 5, getUsername(), getPassword());
                    _sData.getOutputStream().write(buf, 0, iLength);
                } catch (Exception ex) {
                }
            }

            _bEnabledTalkToCamera = false;
        }

    }

    /**
     * Stops and releases the recorder; errors from either call are ignored and the field is
     * cleared regardless.
     */
    @Override
    public void recordAudioDispose() {
        if (_record != null) {
            try {
                _record.stop();
                _record.release();
            } catch (Exception ex) {
            }

            _record = null;
        }

    }

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int iButton) {
        // Maps a button index onto g_extraLabels through the shared ExtraButtons lookup.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
    }

    /**
     * Returns the submenu for an options button, matched by label text; any other label gives
     * null, and motion uses the shared list in ExtraButtons.
     */
    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strExtraLabel) {
        EXTRA_LABEL[] extraLabels = null;

        if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strExtraLabel)) {
            extraLabels = g_extraLabelsPatrol;
        } else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strExtraLabel)) {
            extraLabels = g_extraLabelsLight;
        } else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strExtraLabel)) {
            extraLabels = ExtraButtons.g_extraLabelsMotion;
        }

        return extraLabels;
    }

    /**
     * Parsed the same way as getPresetNames but from <mapN> entries; a null response keeps the
     * cache null and returns false.
     */
    boolean getPatrolNames(){
        // response:
        //<CRUISE_MAP_LIST>
        //	<cnt>2</cnt>
        //	<map0>...</map0>
        //	<map1>...</map1>
        //</CRUISE_MAP_LIST>
        if (_arrPatrolNames == null) {
            String strUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getCruiseMapList"
                    , getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

            if (strHtml != null) {
                String strValue = StringUtils.getValueBetween(strHtml, "<cnt>", "<");
                int iCount = StringUtils.toint(strValue, 0);
                _arrPatrolNames = new String[iCount];

                for (int iPreset = 0; iPreset < iCount; iPreset++) {
                    String strBefore = String.format("<map%1$d>", iPreset);
                    String strValue1 = StringUtils.getValueBetween(strHtml, strBefore, "<");
                    _arrPatrolNames[iPreset] = strValue1;
                }
            }
        }

        return (_arrPatrolNames != null);
    }
    /**
     * Builds one CGI URL, plus a second one for light on and off that is sent only after the first
     * succeeds, fills in the encoded credentials and reports success as non-null responses. Motion
     * on and off first read the current configuration and may return early.
     */
    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel){
        boolean output = false;

        String strUrl = null;
        String strUrlExtra = null;

        switch (extraLabel) {
            case FOCUS_DECR:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusNear";
                break;

            case FOCUS_INCR:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusFar";
                break;

            case LIGHT_OFF:
                // Light off and on first set infrared mode 1 and then close or open the LED; auto
                // only sets mode 0.
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
                strUrlExtra = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=closeInfraLed";
                break;

            case LIGHT_ON:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
                strUrlExtra = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=openInfraLed";
                break;

            case LIGHT_AUTO:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=0";
                break;

            case PAN_VERT:
            case PAN_HORZ:
                // Starts the camera's cruise map named Vertical or Horizontal.
                String actionName = (extraLabel == EXTRA_LABEL.PAN_VERT) ? "Vertical" : "Horizontal";
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStartCruise&mapName=" + actionName;
                break;

            case STOP:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopCruise";
                break;

            case MOTION_ON:
            case MOTION_OFF:
            {
                // read the current motion config and write it back with the new enable flag
                boolean bEnable = (extraLabel == EXTRA_LABEL.MOTION_ON);
                String strUrlForm = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                String strHtml = WebCamUtils.loadWebCamTextManual(strUrlForm, null, null, 15000);
                // The first form reports area0 to area9 and one sensitivity; if its result is not
                // 0, the getMotionDetectConfig1 form with three rectangles is tried. An enable
                // state that already matches returns true with no write.
                if (StringUtils.contains(strHtml, "<result>0</result>")) {
                    boolean bCurrentIsEnable = StringUtils.equals(StringUtils.getValueBetween(strHtml, "isEnable>", "<"), "1");
                    if (bCurrentIsEnable == bEnable) {
                        return true;
                    }

                    // Missing numbers fall back to linkage 1, snapInterval 2, sensitivity 1 and
                    // triggerInterval 0, and the write sends every value read back unchanged
                    // except isEnable.
                    int iLinkage = StringUtils.toint(StringUtils.getValueBetween(strHtml, "linkage>", "<"), 1);
                    int iSnapInterval = StringUtils.toint(StringUtils.getValueBetween(strHtml, "snapInterval>", "<"), 2);
                    int iSensitivity = StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity>", "<"), 1);
                    int iTriggerInterval = StringUtils.toint(StringUtils.getValueBetween(strHtml, "triggerInterval>", "<"), 0);
                    String strSchedule0 = StringUtils.getValueBetween(strHtml, "schedule0>", "<");
                    String strSchedule1 = StringUtils.getValueBetween(strHtml, "schedule1>", "<");
                    String strSchedule2 = StringUtils.getValueBetween(strHtml, "schedule2>", "<");
                    String strSchedule3 = StringUtils.getValueBetween(strHtml, "schedule3>", "<");
                    String strSchedule4 = StringUtils.getValueBetween(strHtml, "schedule4>", "<");
                    String strSchedule5 = StringUtils.getValueBetween(strHtml, "schedule5>", "<");
                    String strSchedule6 = StringUtils.getValueBetween(strHtml, "schedule6>", "<");
                    String strArea0 = StringUtils.getValueBetween(strHtml, "area0>", "<");
                    String strArea1 = StringUtils.getValueBetween(strHtml, "area1>", "<");
                    String strArea2 = StringUtils.getValueBetween(strHtml, "area2>", "<");
                    String strArea3 = StringUtils.getValueBetween(strHtml, "area3>", "<");
                    String strArea4 = StringUtils.getValueBetween(strHtml, "area4>", "<");
                    String strArea5 = StringUtils.getValueBetween(strHtml, "area5>", "<");
                    String strArea6 = StringUtils.getValueBetween(strHtml, "area6>", "<");
                    String strArea7 = StringUtils.getValueBetween(strHtml, "area7>", "<");
                    String strArea8 = StringUtils.getValueBetween(strHtml, "area8>", "<");
                    String strArea9 = StringUtils.getValueBetween(strHtml, "area9>", "<");

                    // optional, -1 when not reported by the camera
                    int iIsMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strHtml, "isMovAlarmEnable>", "<"), -1);
                    int iIsPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strHtml, "isPirAlarmEnable>", "<"), -1);

                    strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMotionDetectConfig&isEnable=" + (bEnable ? 1 : 0);
                    strUrl += "&snapInterval=" + iSnapInterval;
                    strUrl += "&sensitivity=" + iSensitivity;
                    strUrl += "&linkage=" + iLinkage;
                    strUrl += "&triggerInterval=" + iTriggerInterval;
                    strUrl += "&schedule0=" + strSchedule0;
                    strUrl += "&schedule1=" + strSchedule1;
                    strUrl += "&schedule2=" + strSchedule2;
                    strUrl += "&schedule3=" + strSchedule3;
                    strUrl += "&schedule4=" + strSchedule4;
                    strUrl += "&schedule5=" + strSchedule5;
                    strUrl += "&schedule6=" + strSchedule6;
                    strUrl += "&area0=" + strArea0;
                    strUrl += "&area1=" + strArea1;
                    strUrl += "&area2=" + strArea2;
                    strUrl += "&area3=" + strArea3;
                    strUrl += "&area4=" + strArea4;
                    strUrl += "&area5=" + strArea5;
                    strUrl += "&area6=" + strArea6;
                    strUrl += "&area7=" + strArea7;
                    strUrl += "&area8=" + strArea8;
                    strUrl += "&area9=" + strArea9;
                    // The alarm flags are added only when isMovAlarmEnable was reported, and
                    // isPirAlarmEnable then goes with it even if it is -1.
                    if (iIsMovAlarmEnable >= 0) {
                        strUrl += "&isMovAlarmEnable=" + iIsMovAlarmEnable;
                        strUrl += "&isPirAlarmEnable=" + iIsPirAlarmEnable;
                    }
                } else {
                    // For cameras whose first request did not return result 0; if this one fails
                    // too, strUrl stays null and the method returns false.
                    strUrlForm = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                    strHtml = WebCamUtils.loadWebCamTextManual(strUrlForm, null, null, 15000);
                    if (StringUtils.contains(strHtml, "<result>0</result>")) {
                        boolean bCurrentIsEnable = StringUtils.equals(StringUtils.getValueBetween(strHtml, "isEnable>", "<"), "1");
                        if (bCurrentIsEnable == bEnable) {
                            return true;
                        }

                        int iLinkage = StringUtils.toint(StringUtils.getValueBetween(strHtml, "linkage>", "<"), 1);
                        int iSnapInterval = StringUtils.toint(StringUtils.getValueBetween(strHtml, "snapInterval>", "<"), 2);

                        int iTriggerInterval = StringUtils.toint(StringUtils.getValueBetween(strHtml, "triggerInterval>", "<"), 0);
                        int iIsMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strHtml, "isMovAlarmEnable>", "<"), -1);
                        int iIsPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(strHtml, "isPirAlarmEnable>", "<"), -1);

                        String strSchedule0 = StringUtils.getValueBetween(strHtml, "schedule0>", "<");
                        String strSchedule1 = StringUtils.getValueBetween(strHtml, "schedule1>", "<");
                        String strSchedule2 = StringUtils.getValueBetween(strHtml, "schedule2>", "<");
                        String strSchedule3 = StringUtils.getValueBetween(strHtml, "schedule3>", "<");
                        String strSchedule4 = StringUtils.getValueBetween(strHtml, "schedule4>", "<");
                        String strSchedule5 = StringUtils.getValueBetween(strHtml, "schedule5>", "<");
                        String strSchedule6 = StringUtils.getValueBetween(strHtml, "schedule6>", "<");

                        int iX1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "x1>", "<"), 0);
                        int iY1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "y1>", "<"), 0);
                        int iWidth1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "width1>", "<"), 0);
                        int iHeight1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "height1>", "<"), 0);
                        int iThreshold1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold1>", "<"), 0);
                        int iSensitive1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity1>", "<"), 0);
                        int iValid1 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid1>", "<"), 0);

                        int iX2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "x2>", "<"), 0);
                        int iY2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "y2>", "<"), 0);
                        int iWidth2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "width2>", "<"), 0);
                        int iHeight2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "height2>", "<"), 0);
                        int iThreshold2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold2>", "<"), 0);
                        int iSensitive2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity2>", "<"), 0);
                        int iValid2 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid2>", "<"), 0);

                        int iX3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "x3>", "<"), 0);
                        int iY3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "y3>", "<"), 0);
                        int iWidth3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "width3>", "<"), 0);
                        int iHeight3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "height3>", "<"), 0);
                        int iThreshold3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "threshold3>", "<"), 0);
                        int iSensitive3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "sensitivity3>", "<"), 0);
                        int iValid3 = StringUtils.toint(StringUtils.getValueBetween(strHtml, "valid3>", "<"), 0);

                        // Uses %s where the other URLs use %1$s; String.format fills them in order
                        // with username and then password, which gives the same result.
                        strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%s&pwd=%s&cmd=setMotionDetectConfig1&isEnable=" + (bEnable ? 1 : 0);
                        strUrl += "&linkage=" + iLinkage;
                        strUrl += "&snapInterval=" + iSnapInterval;
                        strUrl += "&triggerInterval=" + iTriggerInterval;

                        // Unlike the first form, both alarm flags are always sent here, as -1 when
                        // the camera did not report them.
                        strUrl += "&isMovAlarmEnable=" + iIsMovAlarmEnable;
                        strUrl += "&isPirAlarmEnable=" + iIsPirAlarmEnable;

                        strUrl += "&schedule0=" + strSchedule0;
                        strUrl += "&schedule1=" + strSchedule1;
                        strUrl += "&schedule2=" + strSchedule2;
                        strUrl += "&schedule3=" + strSchedule3;
                        strUrl += "&schedule4=" + strSchedule4;
                        strUrl += "&schedule5=" + strSchedule5;
                        strUrl += "&schedule6=" + strSchedule6;

                        strUrl += "&x1=" + iX1;
                        strUrl += "&y1=" + iY1;
                        strUrl += "&width1=" + iWidth1;
                        strUrl += "&height1=" + iHeight1;
                        strUrl += "&threshold1=" + iThreshold1;
                        strUrl += "&sensitivity1=" + iSensitive1;
                        strUrl += "&valid1=" + iValid1;

                        strUrl += "&x2=" + iX2;
                        strUrl += "&y2=" + iY2;
                        strUrl += "&width2=" + iWidth2;
                        strUrl += "&height2=" + iHeight2;
                        strUrl += "&threshold2=" + iThreshold2;
                        strUrl += "&sensitivity2=" + iSensitive2;
                        strUrl += "&valid2=" + iValid2;

                        strUrl += "&x3=" + iX3;
                        strUrl += "&y3=" + iY3;
                        strUrl += "&width3=" + iWidth3;
                        strUrl += "&height3=" + iHeight3;
                        strUrl += "&threshold3=" + iThreshold3;
                        strUrl += "&sensitivity3=" + iSensitive3;
                        strUrl += "&valid3=" + iValid3;
                    }
                }
            }
            break;
        }

        // The second URL is sent only after the first returned text, and output reflects the last
        // request made.
        if (strUrl != null) {
            String strUrlForm = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrlForm, null, null, 15000);
            output = strHtml != null;

            if (output && (strUrlExtra != null)) {
                String strUrlExtraForm = String.format(strUrlExtra, getUsernameUrlEncoded(), getPasswordUrlEncoded());
                strHtml = WebCamUtils.loadWebCamTextManual(strUrlExtraForm, null, null, 15000);
                output = strHtml != null;
            }
        }

        return output;
    }

    @Override
    public boolean extraButtonKeyUp(EXTRA_LABEL extraLabel){
        // Only focus buttons need a release request; every other label returns true and sends no
        // request.
        boolean output = true;

        String strUrl = null;

        switch (extraLabel) {
            case FOCUS_DECR:
            case FOCUS_INCR:
                strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusStop";
                break;
        }

        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded()), null, null, 15000);
            output = strHtml != null;
        }

        return output;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }
}
