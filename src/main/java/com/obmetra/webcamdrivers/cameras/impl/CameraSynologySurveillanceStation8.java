/*
 * Logs in to a network video recorder's web API and pulls frames from one of its cameras.
 * getSessionId performs a single login per host, shared through HostInfo under a lock: it reads
 * the API paths, fetches an RSA public key, encrypts the credentials and keeps the returned cookie
 * and token. It then builds this instance's request headers from that shared session. getBitmap
 * runs getSessionId first, resolves the camera id once, and then fetches either a single snapshot
 * or the next frame from a live multipart stream, depending on whether the microphone is on. When
 * a fetch fails, a probe request decides whether to drop the session so the next call logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CameraSynologySurveillanceStation8 extends CameraStubMpeg4 {
    public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_8 = "Synology Surveillance Station 8";

    /**
     * Live-stream connection and its input stream; lostFocus closes both and sets them to null,
     * and getBitmap reopens them when _is is null.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    /**
     * Boundary bytes that separate blocks of the live stream, read from the response headers when
     * the stream opens.
     */
    byte[] endMarker;
    /**
     * Per-instance Cookie and X-SYNO-TOKEN headers built from the shared session; null means they
     * must be rebuilt or that no session exists.
     */
    protected List<ApacheHttpCompat.Header> _headers;
    /**
     * Server camera id resolved on the first getBitmap call, cleared at each new login.
     */
    String _strCamId;

    public CameraSynologySurveillanceStation8(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
        super(cpi, strUrlRoot, strUsername, strPassword);
    }

    static final int CAPABILITIES = 4113;

    /**
     * Per-host login results kept in HostInfo._miscData, so every instance using the same URL root
     * and class reads the same path and token.
     */
    class ExtraData {
        String _strWebMan;
        String _strSurveillanceStationPath;
        String _strSynoToken;
    }

    public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // The lock on the shared HostInfo keeps concurrent instances from logging in to the same
        // host twice.
        synchronized (hostInfo) {
            if (hostInfo._strSessionKey == null) {

                ExtraData extraData;
                // A fresh ExtraData is installed before any request is made, so later fields are
                // filled in only as the login succeeds.
                hostInfo._miscData = extraData = new ExtraData();

                String strUrl;
                String str;
                strUrl = m_strUrlRoot + "/webapi/query.cgi?api=SYNO.API.Info&method=query&version=1&query=all";

                str = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

                // The API list is scanned as plain text: each service's JSON object is cut at its
                // first "}", and its "path" value is read from that slice.
                String strMic = StringUtils.getValueBetween(str, "SYNO.API.Encryption", "}");
                strMic = StringUtils.getValueBetween(strMic, "path\":\"", "\"");
                String strSurv = StringUtils.getValueBetween(str, "SYNO.SurveillanceStation.Info", "}");
                strSurv = StringUtils.getValueBetween(strSurv, "path\":\"", "\"");

                // Returning null here releases the lock with no session key set, so the next call
                // tries the whole login again.
                if (strMic == null || strSurv == null)
                    return null;

                strUrl = m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.SurveillanceStation.Info&method=GetInfo&version=1", strSurv);
                str = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

                String str3rd = StringUtils.getValueBetween(str, "path\":\"", "\"");
                // A trailing slash is trimmed from the path, e.g. "a/b/" becomes "a/b", before it
                // is stored in _miscString.
                if (str3rd != null && str3rd.endsWith("/")) {
                    str3rd = str3rd.substring(0, str3rd.length() - 1);
                }

                extraData._strWebMan = "/webman";
                _strCamId = null;
                strUrl = m_strUrlRoot + "/webapi/encryption.cgi";
                String strPost = "format=module&api=SYNO.API.Encryption&method=getinfo&version=1";
                str = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
                String cipherkey = StringUtils.getValueBetween(str, "cipherkey\":\"", "\"");
                String ciphertoken = StringUtils.getValueBetween(str, "ciphertoken\":\"", "\"");
                String publicKey = StringUtils.getValueBetween(str, "public_key\":\"", "\"");
                String server_time = StringUtils.getValueBetween(str, "server_time\":", "}");
                if (cipherkey == null || ciphertoken == null || publicKey == null || server_time == null)
                    return null;

                // diff is the server clock minus the local clock, both in seconds. With
                // server_time 1000 and local time 990, diff is 10, so the token field below is
                // sent as 1000, close to the server's own time.
                long diff = Long.valueOf(server_time) - System.currentTimeMillis() / 1000;
                long clientTime = System.currentTimeMillis() / 1000;
                String cleartext = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), clientTime, ciphertoken, System.currentTimeMillis() / 1000 + diff);

                KeyFactory keyFactory = KeyFactory.getInstance("RSA");

                // public key is either a hex modulus or base64 key info holding the modulus at offset 33
                BigInteger modulus;
                // 1024 hex characters make a 512-byte modulus, the same size as the buffer copied
                // from the base64 form.
                if (publicKey.length() == 1024)
                    modulus = new BigInteger(publicKey, 16);
                else {
                    byte[] bufPublicKeyInfo = EncodingUtils.base64Decode(publicKey);
                    byte[] bufPublicKey = new byte[512];
                    System.arraycopy(bufPublicKeyInfo, 33, bufPublicKey, 0, bufPublicKey.length);
                    // The signum 1 makes the copied bytes read as a positive number even when the
                    // first byte has its high bit set.
                    modulus = new BigInteger(1, bufPublicKey);
                }

                // Hex 10001 is the public exponent 65537.
                String exponent = "10001";

                BigInteger publicExponent = new BigInteger(exponent, 16);
                RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, publicExponent);


                RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(rsaPubKey);

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, pubKey);

                // With PKCS#1 v1.5 padding the cleartext may be at most the modulus size minus 11
                // bytes, so 501 bytes for a 512-byte key.
                byte[] cipherData = cipher.doFinal(cleartext.getBytes());
                String authCipher = EncodingUtils.base64Encode(cipherData);

                // The encrypted credentials are posted under the field name the server returned in
                // cipherkey, and client_time repeats the value placed inside the ciphertext.
                String post = String.format("%1$s=%2$s&client_time=%3$d", cipherkey, EncodingUtils.urlEncode(authCipher), clientTime);

                ArrayList<ApacheHttpCompat.Header> responseHeaders = new ArrayList<ApacheHttpCompat.Header>();

                strUrl = m_strUrlRoot + extraData._strWebMan + "/login.cgi?enable_syno_token=yes";

                str = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, post, responseHeaders);

                String strResult;
                // The login reply has spaces around its colon, so the search pattern includes
                // them.
                strResult = StringUtils.getValueBetween(str, "result\" : \"", "\"");
                if (!StringUtils.equals(strResult, "success")) {
                    // Recording a 401 as the last response lets callers report bad credentials and
                    // not a network failure.
                    WebCamUtils.getLastUrlResponse().set(null, 401/*Unauthorized*/, -1, null);
                    return null;
                }

                // If the response sets no cookie, the session key stays null and this method
                // returns null.
                String strCookie = WebCamUtils.getCookie(responseHeaders);
                if (strCookie != null) {
                    hostInfo._strSessionKey = strCookie;
                    hostInfo._miscString = str3rd;
                    extraData._strSurveillanceStationPath = strSurv;
                    extraData._strSynoToken = WebCamUtils.getHeaderValue(responseHeaders, "X-SYNO-TOKEN");

                    // Clearing _headers forces the block below to rebuild them with the new cookie
                    // and token.
                    _headers = null;
                }
            }
            // _headers belongs to this instance while the session is shared, so an instance that
            // finds a session made by another builds its own headers here.
            if (hostInfo._strSessionKey != null && _headers == null) {
                _headers = new ArrayList<ApacheHttpCompat.Header>();
                _headers.add(new ApacheHttpCompat.Header("Cookie", hostInfo._strSessionKey));

                ExtraData extraData = (ExtraData) hostInfo._miscData;
                _headers.add(new ApacheHttpCompat.Header("X-SYNO-TOKEN", extraData._strSynoToken));
            }
            return hostInfo._strSessionKey;
        }
    }

    @Override
    public Bitmap getBitmap(int screenWidth, int screenHeight, boolean activityVisible) {
        // Snapshot mode is used while the microphone is off. Stream mode is used when it is on,
        // because only the stream carries audio blocks.
        Bitmap bmp = null;

        try {
            if (getSessionId() == null) {
                return null;
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "get session failed", ex);
            return null;
        }

        String mjpegUrl;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        ExtraData extraData = (ExtraData) hostInfo._miscData;

        if (_strCamId == null) {
            mjpegUrl = m_strUrlRoot + String.format("/webapi/%1$s?start=0&limit=100&needMask=true&blSkipLoadGblStore=null&blFromCamList=true&blIncludeDeletedCam=false&privCamType=3&basic=true&streamInfo=true&blPrivilege=false&camStm=1&blServerChecked=true&ownerDsId=0&blIncludeCamList=true&api=SYNO.SurveillanceStation.Camera&method=List&version=8",
                    extraData._strSurveillanceStationPath);

            String str = WebCamUtils.loadWebCamTextManual(mjpegUrl, null, null, _headers, 15000);
            if (str != null) {
                // Removing every space lets the "id": pattern match however the JSON is spaced.
                str = str.replaceAll(" ", "");
                int ch = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2);
                // ch becomes zero-based. For channel 3, ch is 2, and the third "id" value in the
                // list becomes the camera id. ptrIndex is shared across iterations so each search
                // can move past the previous match.
                ch--;

                int i;
                Ptr<Integer> ptrIndex = new Ptr<Integer>(0);
                for (i = 0; i <= ch; i++) {
                    String strCam = StringUtils.getValueBetween(str, "\"id\":", ",", ptrIndex);
                    if (strCam == null)
                        break;

                    if (i == ch)
                        _strCamId = strCam;
                }
            }
            // If the list cannot be read or holds too few ids, the camera instance text the user
            // entered is used as the id.
            if (_strCamId == null) {
                _strCamId = getCamInstance();
            }
        }

        if (!isMicrophoneOn()) {
            // Any open live stream is closed so that switching back to stream mode starts a fresh
            // connection.
            lostFocus();

            Ptr<Integer> ppStreamId = new Ptr<Integer>();
            CameraUtils.getChannelAndStream(m_strCamInstance, ppStreamId, 1, 2);

            mjpegUrl = m_strUrlRoot + String.format("/webapi/entry.cgi?api=SYNO.SurveillanceStation.Camera&method=GetSnapshot&version=1&cameraId=%1$s&timestamp=1488576467&preview=true&camStm=%2$d&SynoToken=%3$s",
                    _strCamId, ppStreamId.get(), extraData._strSynoToken);

            int scaleDown = getScaleState().getScaleDown(activityVisible);
            bmp = WebCamUtils.loadWebCamBitmapManual(mjpegUrl, null, null, scaleDown, null, _headers);
            // A failure not caused by cancellation triggers a check on whether the session has
            // expired.
            if (bmp == null && !WebCamUtils.isThreadCancelled()) {
                logoutIfSessionIsInvalid();
            }
        } else {
            // reconnecting is true only when the stream is opened during this call, which matters
            // for the SPS wait below.
            boolean reconnecting = false;
            if (_is == null) {
                reconnecting = true;
            }

            if (_is == null) {
                mjpegUrl = m_strUrlRoot + String.format("/webapi/entry.cgi?api=SYNO.SurveillanceStation.Player.LiveviewSrc&method=Play&version=1&isFromPlugin=1&camera=%1$s",
                        _strCamId);
                try {
                    _s = WebCamUtils.createSocketResponse(mjpegUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();
                    List<ApacheHttpCompat.Header> responseHeadersMap = _s.getResponseHeadersMap();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeadersMap, END_MARKER_BINARY);
                } catch (Exception ex) {
                    Log.d(TAG, "create mjpeg connection failed", ex);
                }
            }
            if (_is != null) {
                // 2,097,152 bytes, the largest block the reader accepts.
                final ByteBuffer bb = getVideoByteBuffer(2097152);
                final byte[] buf = bb.array();
                Ptr<String> pptrBlockHeaders;
                int i, len;
                try {
                    // At most 60 blocks are read per call. Audio blocks and skipped video blocks
                    // count toward this limit, and the loop stops at the first decoded image.
                    int TRIES = 60;
                    for (i = 0; i < TRIES; i++) {
                        if (WebCamUtils.isThreadCancelled())
                            break;

                        // The call consumes the "Cont" bytes of the block's Content-Type line, so
                        // the type is looked up below after the string "ent-Type: ".
                        if (!ResourceUtils.skipUntilMarker(_is, 512, (byte) 'C', (byte) 'o', (byte) 'n', (byte) 't'))
                            break;

                        pptrBlockHeaders = ThreadLocalVariables.getPtrString();
                        len = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, buf.length, pptrBlockHeaders);
                        if (len < 0)
                            break;

                        String strType = StringUtils.getValueBetween(pptrBlockHeaders.get(), "ent-Type: ", "\n");
                        if (strType.startsWith("image/H264")) {
                            if (!isCodecInited())
                                setCodec(0, 0);
                            // on a new connection wait for an SPS frame before decoding
                            if (!reconnecting || buf[4] == 0x67 || buf[4] == 0x27) {
                                int offset = 0;
                                if (buf[4] == 0x09)
                                    offset = 6;
                                bmp = decodeVideoFrame(bb, 0 + offset, len - offset, screenWidth, screenHeight);
                                if (bmp != null)
                                    break;
                            }
                        } else if (strType.startsWith("audio/PCMU")) {
                            // _audio is checked again under _audioLock because another thread may
                            // clear it between the first check and taking the lock.
                            if (_audio != null) {
                                synchronized (_audioLock) {
                                    if (_audio != null) {
                                        // The cast holds because createAudio creates an
                                        // AudioPushBlocks object.
                                        AudioPushBlocks audio = (AudioPushBlocks) _audio;
                                        if (!audio.isInitialized()) {
                                            // The player is set up lazily, on the first audio
                                            // block received.
                                            audio.initialize(AudioPushBlocks.ENCODING.G711, 2048);
                                        }
                                        audio.addPlaybackBlock(buf, 0, len);
                                    }
                                }
                            }
                        } else if (strType.startsWith("image/jpeg")) {
                            int scaleDown = getScaleState().getScaleDown(activityVisible);
                            bmp = WebCamUtils.decodeBitmapFromBuf(buf, scaleDown);
                            if (bmp != null)
                                break;
                        }
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "read frame failed", ex);
                }

                // Closing the stream on failure or interrupt means the next call reconnects and
                // again waits for an SPS frame.
                if (bmp == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
            }
            if (bmp == null && !WebCamUtils.isThreadCancelled()) {
                logoutIfSessionIsInvalid();
            }
        }
        return bmp;
    }

    @Override
    public void lostFocus() {
        // Both handles are set to null so getBitmap knows it must reconnect.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;

        super.lostFocus();
    }

    void logoutIfSessionIsInvalid() {
        // No probe is sent without headers, since there would be no session to check.
        if (_headers != null) {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            synchronized (hostInfo) {
                String url;
                String str;
                url = m_strUrlRoot + "/webapi/entry.cgi";

                String strPost = "blRefresh=false&api=SYNO.SurveillanceStation.AddOns&method=GetUpdateInfo&version=2";
                // The probe is a cheap authenticated request. A missing reply or one without
                // "success" clears the shared session key and this instance's headers, so the next
                // getSessionId logs in again.
                str = WebCamUtils.postWebCamTextManual(url, null, null, _headers, 15000, strPost);
                if (str == null || !str.contains("\"success\"")) {
                    hostInfo._strSessionKey = null;
                    _headers = null;
                }
            }
        }
    }

    @Override
    public void logout() {
        String url;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // The host lock keeps a logout from overlapping a login running in another instance.
        synchronized (hostInfo) {
            if (hostInfo._strSessionKey != null) {
                try {
                    // Cancellation checks are turned off so the logout request is still sent from
                    // a cancelled thread, and the finally block turns them back on.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    ExtraData extraData = (ExtraData) hostInfo._miscData;
                    url = m_strUrlRoot + String.format("/webman/3rdparty/SurveillanceStation/cgi/logout.cgi?SynoToken=%1$s",
                            extraData._strSynoToken);
                    WebCamUtils.loadWebCamTextManual(url, null, null, _headers, 15000);
                    // Clearing the HostInfo drops the shared session for every instance that uses
                    // this URL root.
                    HostInfo.clear(m_strUrlRoot);
                    _headers = null;
                } finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }

        // The parent logout runs whether or not a session existed.
        super.logout();
    }

    @Override
    public AudioStub createAudio() {
        // A push-based player is created because getBitmap feeds it the audio blocks it reads from
        // the live stream.
        AudioPushBlocks audio = new AudioPushBlocks();
        return (AudioStub) audio;
    }

    /**
     * Registers the driver with its capability flags and a help text shown for the channel field.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strSortGroup, String strModel) {
            super(strSortGroup, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            // The hint matches how getBitmap reads the channel field: the first number picks the
            // camera's position in the list, and the second picks the stream used for snapshots.
            return "Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.";
        }
    }
}
