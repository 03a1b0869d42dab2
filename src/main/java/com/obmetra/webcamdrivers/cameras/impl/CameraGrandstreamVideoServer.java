/*
 * Drives a Grandstream video server. Still and MJPEG frame URLs come from the web root, and relay
 * switching uses an HTTP form. Pan, tilt and zoom commands go out as short text frames on a
 * separate data port. For two-way audio, AudioFfmpeg handles playback while this class captures
 * the microphone and pushes encoded chunks to the data port. getDataPort resolves host and data
 * port once, and each data-port path calls it first; the record methods are the
 * AudioStub.RecordOnlyDelegate callbacks, with recordSocketPlay sending at most one chunk per
 * call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraGrandstreamVideoServer extends CameraStubMjpeg
    implements AudioFfmpeg.PlaybackUrlCallback, AudioStub.RecordOnlyDelegate {

    static final String TAG = CameraGrandstreamVideoServer.class.getSimpleName();

    public static final String CAMERA_GRANDSTREAM_VIDEO_SERVER = "Grandstream Video Server";

    static final int CAPABILITIES = 21273;

    /**
     * The list is empty, so no make/model is mapped to this driver automatically.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
        };
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        public String getComment() {
            return "Select MJPEG for stream in camera settings. Lower framerate if audio stutters. Data port must be accessible for ptz or audio.";
        }
        
        /**
         * One extra port field, named DATA, lets the user replace the data port that getDataPort
         * would otherwise derive.
         */
        public int getPortOverrideCount() { return 1; }
        public String getPortOverrideName(int iIndex) { return "DATA"; }
    }
    
    public CameraGrandstreamVideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // The user enters a one-based channel and it is stored zero-based: "3" becomes 2, and
        // empty or non-numeric text falls back to 1 and so to 0.
        m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }

    static final String URL_PATH_IMAGE = "/snapshot/view%1$d.jpg";
    protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
            boolean bIsVisible) {

        // Only DVR providers use the chosen channel; others always ask for channel 0. For example,
        // a DVR set to channel 3 gets /snapshot/view2.jpg.
        int iCamInstance = m_iCamInstance;
        if (!getProvider().isDvr())
            iCamInstance = 0;

        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance);

        return strUrl;
    }

    static final String URL_PATH_MJPEG = "/goform/stream?cmd=get&channel=%1$d";
    protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
            boolean bIsVisible) {

        // The same DVR-only channel rule as for still images applies here.
        int iCamInstance = m_iCamInstance;
        if (!getProvider().isDvr())
            iCamInstance = 0;

        String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iCamInstance);

        return strUrl;
    }

    /**
     * Zero-based channel shared by the DVR frame URLs, the PTZ commands and the RTSP path.
     */
    int m_iCamInstance;
    /**
     * Host of the root URL; it stays null until getDataPort succeeds, and callers test for null to
     * skip data-port work.
     */
    String _strIp;
    /**
     * Port for PTZ and audio sockets, valid only once _strIp is set.
     */
    int _iDataPort;

    void getDataPort() {
        try {
            if (_strIp == null) {
                URL url = new URL(m_strUrlRoot);
                _strIp = url.getHost();
                _iDataPort = url.getPort();
                if (_iDataPort <= 0 || _iDataPort == 80)
                    _iDataPort = 554;
                else
                    _iDataPort += 2000;

                int iDataPortOverride = StringUtils.toint(getPortOverrides().get("DATA"), -1);
                if (iDataPortOverride > 0)
                    _iDataPort = iDataPortOverride;
            }
        } catch (Exception e) {}
    }

    void sendCmd(String strCmd) {
        
        // Each command opens a fresh connection, writes one text frame (header line, command, END)
        // and closes the socket in finally; connect and write errors are dropped, so callers learn
        // nothing of them.
        Socket socket = null;
        try {
            getDataPort();
            
            if (_strIp == null)
                return;
            
            Ptr<Boolean> pbIsSsl = new Ptr<Boolean>();
            // getRealPort returns the port to dial and fills pbIsSsl, which chooses a plain or SSL
            // socket.
            int iRealCtrlPort = WebCamUtils.getRealPort(_iDataPort, pbIsSsl);
            socket = WebCamUtils.createSocketAndConnect(_strIp, iRealCtrlPort,
                    pbIsSsl.get(),
                    WebCamUtils.CONN_TIMEOUT, 15000);
            OutputStream out = socket.getOutputStream();
            out.write(("CMD:PTZ MCTP/1.0\n" + strCmd + "\nEND\n").getBytes());
        }
        catch(Exception e) {}
        finally { CloseUtils.close(socket); }
    }
    
    String getCmdPtz(int iCmd) {
        // The format is @channel@code@10, so channel 0 panning left gives @0@3@10.
        String strCmd = String.format("@%1$d@%2$d@10", m_iCamInstance, iCmd);
        return strCmd;
    }

    String getCmdStop() {
        // Sends code 0 with a last field of 0; channel 0 gives @0@0@0.
        String strCmd = String.format("@%1$d@0@0", m_iCamInstance);
        return strCmd;
    }
    
    public boolean panKeyDown(PanDirection pan) {
        boolean output = false;
        
        String strCmd = null;
        // Only the four straight directions map to codes; any other value sends nothing and
        // returns false.
        switch(pan) {
        case Left:
            strCmd = getCmdPtz(3);
            break;
        case Right:
            strCmd = getCmdPtz(4);
            break;
        case Up:
            strCmd = getCmdPtz(1);
            break;
        case Down:
            strCmd = getCmdPtz(2);
            break;
        default:
            break;
        }
        if (strCmd != null) {
            // downCmdStart and downCmdEnd bracket the send, and true is reported whatever sendCmd
            // did, since it returns no result.
            downCmdStart();
            sendCmd(strCmd);
            output = true;
            
            downCmdEnd(output);
        }
        
        return output;
    }


    public boolean panKeyUp(PanDirection pan) {
        // Any direction sends the same stop frame, because the stop command carries no direction.
        String strCmd = getCmdStop();
        sendCmd(strCmd);
        return true;
     }
    
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean output = false;
        String strCmd = null;
        
        // IN sends code 9 and OUT sends code 10; any other value sends nothing and returns false.
        switch(dir) {
        case IN:
            strCmd = getCmdPtz(9);
            break;
        case OUT:
            strCmd = getCmdPtz(10);
            break;
        default:
            break;
        }
        if (strCmd != null) {
            downCmdStart();
            sendCmd(strCmd);
            output = true;
            
            downCmdEnd(output);
        }
       
       return output;
    }
    
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String strCmd = getCmdStop();
        sendCmd(strCmd);
        return true;
    }

    public boolean setRelay(int iRelay, boolean value) {
        // The form always names channel 0, and value picks alarmout.type 1 or 0; success means the
        // request answered with HTTP status 200.
        String strUrl = m_strUrlRoot +
                "/goform/device?cmd=set&channel=0&alarmin.type=0&alarmout.type="
                + (value ? "1" : "0");
        return WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword()) == 200;
    }

    public String getRtspPlaybackUrl() {
        int iCamInstance = m_iCamInstance;
        // A non-DVR with no channel entered uses path /1; otherwise the zero-based channel is
        // used, e.g. DVR channel 3 gives /2.
        if (!getProvider().isDvr() && StringUtils.isEmpty(m_strCamInstance))
            iCamInstance = 1;
        String strUrl = m_strUrlRoot + String.format("/%1$d", iCamInstance);

        // The URL's port is swapped for _iDataPort, so getDataPort must already have run; the
        // result becomes an RTSP URL carrying the credentials.
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, _iDataPort);
        
        String output = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),
                true, false);

        return output;
    }

    
    static final int AUDIO_BYTE_SIZE = 80;

    public AudioStub createAudio() {
        AudioStub output;
        getDataPort();
        if (_strIp == null)
            output = null;
        else {
            // AudioFfmpeg gets this camera as its PlaybackUrlCallback plus the login; unless
            // option 32 is set it also retrieves video, and this object receives the record
            // callbacks.
            output = new AudioFfmpeg(this, getUsername(), getPassword());
            if (!isOptionSet(32L))
                ((AudioFfmpeg)output).setRetrieveVideo(true);
            ((AudioFfmpeg)output).setRecordOnlyDelegate(this);
        }
        
        return output;
    }

    @Override
    public void recordAudioInitialize(AudioStub driver) {
    }

    static final byte AUDIO_LOGIN[] = new byte[] {
        (byte) 'C', (byte) 'M', (byte) 'D', (byte) ':',(byte) 'T', (byte) 'A',
        (byte) 'L', (byte) 'K', (byte) ' ', (byte) 'M', (byte) 'C', (byte) 'T', (byte) 'P',
        (byte) '/', (byte) '1', (byte) '.', (byte) '0', (byte) ' ', (byte) 'C', (byte) 'S', (byte) '\n',
        (byte) '@', (byte) '0', (byte) '@', (byte) '1', (byte) '6', (byte) '@', (byte) '\n',
        (byte) 'E', (byte) 'N', (byte) 'D', (byte) '\n'
    };

    /**
     * 12-byte header copied in front of each encoded chunk; bytes 4 to 7 are overwritten per chunk
     * with a timestamp.
     */
    static final byte AUDIO_PREFIX[] = new byte[12];
    static {
        AUDIO_PREFIX[0]= 0x54; 
        AUDIO_PREFIX[4]= (byte) 0xcd; 
        AUDIO_PREFIX[5]= 0x79; 
        AUDIO_PREFIX[6]= (byte) 0x92; 
        AUDIO_PREFIX[9]= 0x1; 
        AUDIO_PREFIX[10]= 0x28; 

    }

    NativeLib _recordNativeLib;

    Socket _recordSocket;
    AudioRecord _record;
    short _record_in_buf[];
    byte _record_out_buf[];
    /**
     * First holds the recorder buffer size in bytes; once recording starts it holds the samples
     * read per chunk, 160.
     */
    int _recMinSize;

    @Override
    public boolean recordSocketPlay() throws Exception {

        if (_recordNativeLib == null)
            _recordNativeLib = NativeLib.getNativeLib();

        // Setup runs only while _record is null, that is on the first call and after
        // recordAudioDispose. It returns false if the recorder does not initialise, the host is
        // unknown, or the login reply is wrong.
        if (_record == null) {
            _recMinSize = AudioRecord.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The size is at least 160 bytes; the output buffer reserves the header plus half this
            // size, e.g. 12 + 80 = 92 bytes when the minimum is 160.
            _recMinSize = Math.max(160, _recMinSize);
            _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
            _record_out_buf = AudioUtils.getRecordOutputBuffer(AUDIO_PREFIX.length + (_recMinSize/2));

            _record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
            if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
                _record.release();
                _record = null;
                return false;
            }
            _record.startRecording();
            // From here each read is 160 samples of 8 kHz 16-bit mono, 20 ms of audio.
            _recMinSize = 160;

            getDataPort();
            if (_strIp == null)
                return false;
            Ptr<Boolean> pbIsSsl = new Ptr<Boolean>();
            int iRealCtrlPort = WebCamUtils.getRealPort(_iDataPort, pbIsSsl);
            _recordSocket = WebCamUtils.createSocketAndConnect(_strIp, iRealCtrlPort,
                    pbIsSsl.get(),
                    WebCamUtils.CONN_TIMEOUT, 15000);
            InputStream is = _recordSocket.getInputStream();
            OutputStream os = _recordSocket.getOutputStream();
            os.write(AUDIO_LOGIN);

            // read response
            byte buf[] = new byte[256];
            // The reply must give at least 27 bytes in this read, starting with 'C'.
            if (is.read(buf, 0, 27) < 27 || buf[0] != (int)'C')
                return false;

            // The encoder state lives in a static NativeLib field and is re-initialised on each
            // setup.
            NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState,
                    32000, 0, 2);
        }

        int iMinSize = _recMinSize;
        // Only a full 160-sample read is encoded and sent; a short read sends nothing but still
        // returns true.
        int audioRead = AudioStub.audioRecordReadShort(_record, _audio, _record_in_buf, iMinSize);
        if (audioRead == iMinSize) {
            OutputStream os = _recordSocket.getOutputStream();

            int inbuflen = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, audioRead);
            // The encoded bytes are first shifted right by the header length inside the same
            // buffer, which arraycopy handles despite the overlap; the header is then copied into
            // the front.
            System.arraycopy(_record_out_buf, 0, _record_out_buf, AUDIO_PREFIX.length, inbuflen);
            System.arraycopy(AUDIO_PREFIX, 0, _record_out_buf, 0, AUDIO_PREFIX.length);
            long lCurr = System.currentTimeMillis();
            // The low 32 bits of the current millisecond time are written little-endian at offset
            // 4.
            ByteUtils.writeIntTo4BytesLittleEndian((int)lCurr, _record_out_buf, 4);
            os.write(_record_out_buf, 0, AUDIO_PREFIX.length + inbuflen);
        }
            
        return true;
    }
    
    @Override
    public void recordSocketStop() {
        if (_recordSocket != null || _recordSocket != null) {
            // Only the network side is released; the microphone stays open until
            // recordAudioDispose.
            CloseUtils.close(_recordSocket);
            _recordSocket = null;
            CloseUtils.close(_recordSocket);
            _recordSocket = null;
        }
    }

    public void recordAudioDispose() {
        // Stop and release errors are ignored; clearing _record makes the next recordSocketPlay
        // redo the whole setup.
        if (_record != null) {
            try {
                _record.stop();
                _record.release();
            } catch (Exception e) {}
            _record = null;
        }
    }

}
