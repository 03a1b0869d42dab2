/*
 * Drives a family of network cameras through their HTTP "ccm" API. It runs a Diffie-Hellman
 * exchange and derives a session id (the Nid) from the shared secret, then logs in with an
 * encrypted password. The Nid and the device serial number are cached in the HostInfo for this URL
 * root and class, so every instance pointed at the same camera shares them. Each snapshot, stream,
 * PTZ and light request calls getNid first; getNid logs in on demand and renews the session once
 * it is more than five minutes old. A per-instance API version, probed once, chooses between two
 * families of request URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CameraAnnkeSpi extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
    public static final String CAMERA_ANNKE_API = "Annke SPI Camera";

    /**
     * Diffie-Hellman generator and modulus; both are sent to the camera in decimal in the
     * cacs_dh_req request and reused for both modPow steps in getNid.
     */
    static final int ROOT = 5;
    static final String PRIME = "791658605174853458830696113306796803";
    /**
     * 6-bit lookup alphabets for encodeNid; an iLookup of 1 selects LOOKUP_E, and any other value
     * selects LOOKUP_v. They share their first 62 characters and differ only after that.
     */
    static final String LOOKUP_E = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_.-";
    static final String LOOKUP_v = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    /**
     * Capability flags handed to the provider stub's constructor.
     */
    static final int CAPABILITIES = 4361;

    /**
     * API version for this instance: -1 means not probed yet, 0 selects the Ccm*Request URL
     * family, and 1 selects the ccm_* family. Branches testing for 2 act only on that value.
     */
    int _iApiVersion = -1;

    /**
     * Top-level extra button list: a single entry that opens the light submenu returned by
     * getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
        new ExtraButtons.EXTRA_LABEL[]{
        ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    };

    /**
     * Light submenu entries; extraButtonKeyDown maps them to the image modes "day", "night" and
     * "auto".
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight =
        new ExtraButtons.EXTRA_LABEL[]{
        ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
        ExtraButtons.EXTRA_LABEL.LIGHT_ON,
        ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
    };

	public CameraAnnkeSpi(CameraProviderInterface provider, String strUrlRoot, String strUsername,
    String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        CameraProviderInterface.CompatibleMakeModel[] makeModels = new CameraProviderInterface.CompatibleMakeModel[]{
            new CameraProviderInterface.CompatibleMakeModel("Sundirect", "Sundirect F006", CAMERA_ANNKE_API),
            new CameraProviderInterface.CompatibleMakeModel("Dulcii", "Dulcii IPC8", CAMERA_ANNKE_API),
            new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER FI368", CAMERA_ANNKE_API),
            new CameraProviderInterface.CompatibleMakeModel("Enklov", "Enklov F132", CAMERA_ANNKE_API),
            new CameraProviderInterface.CompatibleMakeModel("Avue", "Avue AVP562W", CAMERA_ANNKE_API),
            new CameraProviderInterface.CompatibleMakeModel("Yatwin", "Yatwin CA-Alien-WE", CAMERA_ANNKE_API),
            new CameraProviderInterface.CompatibleMakeModel("Yatwin", "Yatwin CP1-X 2MP", CAMERA_ANNKE_API),
            new CameraProviderInterface.CompatibleMakeModel("Inkerscoop", "Inkerscoop Wifi Camera", CAMERA_ANNKE_API),
        };

        return makeModels;
    }

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		/**
		 * The capability flags are fixed by CAPABILITIES, whatever category and model are passed
		 * in.
		 */
		public CameraProvider(String strCategory, String strModel)
		{
            super(strCategory, strModel, CAPABILITIES);
		}

        @Override
        public String getComment()
        {
            return "Enter device id in username field. For audio, camera RTSP port must be accessible from WAN.";
        }

        @Override
        public int getPortOverrideCount()
        {
            // Exactly one overridable port is declared, and its name is "RTMP" for every index;
            // getRtspPlaybackUrl reads the override under that same name.
            return 1;
        }

        @Override
        public String getPortOverrideName(int iIndex)
        {
            return "RTMP";
        }
	} // CameraProvider

    /**
     * Writes iValue big-endian with its leading zero bytes dropped: byte i is written only once
     * iValue reaches 1 << i. For example, 300 (0x12C) gives {0x01, 0x2C}. Zero and negative values
     * give an empty array.
     */
    byte[] intToMinBytes(int iValue)
	{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i = 24; i >= 0; i -= 8)
        {
            if (iValue >= (1 << i))
                baos.write((iValue >> i) & 0xff);
        }

        return baos.toByteArray();
	}

    /**
     * Base64-style encoding without padding characters. Each group of up to three input bytes is
     * packed into buffer and split into 6-bit indices into the chosen alphabet. A full group gives
     * four characters, while a trailing group of one or two bytes gives two or three. For example,
     * 0x4D 0x61 0x6E gives indices 19, 22, 5 and 46, which is "TWFu".
     */
    String encodeNid(byte[] bufIn, int iLookup)
    {
        StringBuilder sbNid = new StringBuilder();
		BigInteger buffer = new BigInteger("0"); 
        String strLookup = (iLookup == 1) ? LOOKUP_E : LOOKUP_v;

        for (int i = 0, n = bufIn.length; i < n; )
		{
            int iBitssize = 0;

            // Loads up to 24 bits; iBitssize ends as 8, 16 or 24, depending on how many bytes were
            // left.
            for (; (i < n) && (24 > iBitssize); iBitssize += 8, i++)
			{
				buffer = buffer.shiftLeft(8);
                int iValue = (bufIn[i] & 0xff);
                buffer = buffer.add(BigInteger.valueOf(iValue));
			}

			// Emits one character per 6 bits while iIdx is below iBitssize. When fewer than 6 bits
			// remain, a negative shift moves them left and pads with zeros. For example, the
			// single byte 0x4D gives 77 >> 2 = 19 ('T'), then its low bits 01 shifted left by 4
			// give 16 ('Q').
			for (int iIdx = 0; 24 > iIdx; )
			{
                int iShiftAmount = iBitssize - iIdx - 6;

				if (iIdx < iBitssize)
				{
                    BigInteger iAmount = ((iShiftAmount < 0) ? buffer.shiftLeft(-iShiftAmount) : buffer.shiftRight(iShiftAmount));
                    int iTempValue = iAmount.intValue();
                    sbNid.append(strLookup.charAt(iTempValue));
				}

                iIdx += 6;
                // Keeps only the bits not yet emitted, so the next shift sees just the remaining
                // low bits.
                buffer = buffer.and(BigInteger.valueOf((1 << (iBitssize - iIdx)) - 1));
			}
		}

        return sbNid.toString();
    }

    /**
     * Builds the session Nid from the login id and the shared key. L is the tagged sequence L =
     * (64+len) seq, (96+len) lid, (128+len) b. The MD5 of L plus the length-prefixed decimal share
     * key is placed in front of L behind a 48 tag byte (32 + 16). The result is encoded with
     * LOOKUP_E. Any exception, such as a non-hex lid, leaves the result null.
     */
    String createNidBaseLid(int iSeq, String strLid, BigInteger share_key, int iB, String strL, String strF)
    {
        String strNid = null;

        try
        {
            byte[] bufSeq = intToMinBytes(iSeq);
            // The first two characters of the lid are skipped before the rest is decoded as hex.
            byte[] bufLid = HexUtils.hexStrToBytes(strLid.substring(2));
            byte[] bufB = intToMinBytes(iB);

            // bfr = chr(64 + len(seq)) + seq + chr(96 + len(lid)) + lid + chr(128 + len(b)) + b

            ByteArrayOutputStream baL = new ByteArrayOutputStream();
            baL.write(64 + bufSeq.length);
            baL.write(bufSeq);
            baL.write(96 + bufLid.length);
            baL.write(bufLid);
            baL.write(128 + bufB.length);
            baL.write(bufB);
            byte[] bufL = baL.toByteArray();

            ByteArrayOutputStream baC = new ByteArrayOutputStream();
            baC.write(bufL);
            byte[] bufShareKey = share_key.toString().getBytes();
            // The share-key length is written as a plain byte with no tag offset, unlike the
            // fields in L.
            baC.write(0 + bufShareKey.length);
            baC.write(bufShareKey);
            byte[] bufC = baC.toByteArray();

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bufC);
            byte[] bufSMd5 = md.digest();

            ByteArrayOutputStream baPreNid = new ByteArrayOutputStream();
            baPreNid.write(32 + bufSMd5.length);
            baPreNid.write(bufSMd5);
            baPreNid.write(bufL);
            byte[] bufPreNid = baPreNid.toByteArray();

            strNid = encodeNid(bufPreNid, 1);
        } catch (Exception e) {}

        return strNid;
    }

    /**
     * Encrypts the password for the login request. The key is the first 8 bytes of the MD5 of the
     * share key's decimal string, used for DES-CBC with a fixed IV. The plaintext is the 16-byte
     * MD5 of the password. The result is lowercase hex, or null if any step throws.
     */
    String encodePass(String strPass, BigInteger share_key)
    {
        String strPassEncoded = null;
        byte[] bufIv = HexUtils.hexStrToBytes("0000000000000000");

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(share_key.toString().getBytes());
            byte[] bufSecret = md.digest();

            SecretKey keySpec = new SecretKeySpec(bufSecret, 0, 8, "DES");
            IvParameterSpec  iv = new IvParameterSpec(bufIv);

            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

            md = MessageDigest.getInstance("MD5");
            md.update(strPass.getBytes());
            byte[] bufValue = md.digest();

            // The 16-byte digest is exactly two DES blocks, so NoPadding accepts it and the output
            // is 16 bytes, or 32 hex characters.
            int iCipherLen = cipher.getOutputSize(bufValue.length);
			byte[] bufCipher = new byte[iCipherLen];
			int iConr = cipher.update(bufValue, 0, bufValue.length, bufCipher, 0);
			cipher.doFinal(bufCipher, iConr);

            strPassEncoded = HexUtils.bytesToHexStr(bufCipher, 0, bufCipher.length, false).toLowerCase();
        } catch (Exception e) {}

        return strPassEncoded;
    }

	/**
	 * Clears the cached HostInfo for this URL root before the audio and superclass paths, so the
	 * next getNid call performs a full login again.
	 */
	@Override
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
	{
        HostInfo.clear(m_strUrlRoot);
        resetAudioPathsFfmpeg();
        super.resetPaths(bResetJpeg, bResetMjpeg);
	}

	/**
	 * Forces a fresh login when the cached session is older than five minutes (300000 ms); no
	 * reset happens if no session is cached. Runs under the shared HostInfo lock so concurrent
	 * callers don't reset it twice.
	 */
	void resetPathsIfNeeded()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        synchronized (hostInfo)
		{
            if (null != hostInfo._strSessionKey)
            {
                if (System.currentTimeMillis() - hostInfo._miscTime
                    > (5 * 60 * 1000))
                {
                    resetPaths(true, true);
                }
            }
		}
	}

    /**
     * Returns the cached session Nid, or logs in and caches one. It returns null on any failed
     * step, and callers treat null as "not connected". The version probe runs once per instance,
     * but the session is shared through HostInfo.
     */
    String getNid()
    {
		resetPathsIfNeeded();

        if (-1 == _iApiVersion)
        {
            // Set before the request so that a failed probe still counts as done, leaving version
            // 0.
            _iApiVersion = 0;

            String strUrl = m_strUrlRoot + "/scripts/mipc.v2n.min.js";
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
            if (StringUtils.contains(strText, "ccm_pic_get.jpg"))
                _iApiVersion = 1;
        }

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (null == hostInfo._strSessionKey)
		{
            // Double-checked under the HostInfo lock so that only one thread performs the login
            // for this host.
            synchronized (hostInfo)
			{
                if (null == hostInfo._strSessionKey)
				{
                    String strUrl = m_strUrlRoot + "/ccm/CcmGetDeviceRequest.js?hfrom_handle=723704&";
                    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                    String strHardwareId = StringUtils.getValueBetween(strHtml, "SerialNumber:\"", "\"");
                    if (StringUtils.isEmpty(strHardwareId))
                        return null;

                    // The serial number is stored before the login completes, so createAudio can
                    // see it even if a later step fails.
                    hostInfo._miscString = strHardwareId;

                    String strUsername = strHardwareId;
                    // The username is the hardware serial, except for version 2, which uses the
                    // configured username.
                    if (2 == _iApiVersion)
                        strUsername = getUsername();

                    // Diffie-Hellman key exchange with the camera
                    BigInteger prime = new BigInteger(PRIME);
                    BigInteger root = BigInteger.valueOf(ROOT);
                    // A 64-bit random private exponent; gen_public = 5^rand mod prime is sent to
                    // the camera, and share_key = key_b2a^rand mod prime is computed from the
                    // camera's reply.
                    BigInteger rand = new BigInteger(64, new SecureRandom());
                    BigInteger gen_public = root.modPow(rand, prime);

                    strUrl = m_strUrlRoot + String.format("/ccm/cacs_dh_req.js?hfrom_handle=723706&" +
                        "dbnum_prime=%1$s&droot_num=%2$d&dkey_a2b=%3$s&dtid=0",
                        PRIME, ROOT, gen_public.toString());
                    strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                    String strLid = StringUtils.getValueBetween(strHtml, ",lid:\"", "\"");
                    String strKeyB2A = StringUtils.getValueBetween(strHtml, "key_b2a:\"", "\"");
                    if (StringUtils.isEmpty(strLid) || StringUtils.isEmpty(strKeyB2A))
                        return null;

                    BigInteger key_b2a = new BigInteger(strKeyB2A);
                    BigInteger share_key = key_b2a.modPow(rand, prime);

                    // Sequence 1 and b value 2 give the fixed prefix bytes 0x41 0x01 in L, and the
                    // b field is 0x81 0x02.
                    String strNid = createNidBaseLid(1, strLid, share_key, 2, null, null);

                    String strPass = getPassword();
                    String strPassEncoded = encodePass(strPass, share_key);

                    strUrl = m_strUrlRoot + String.format("/ccm/cacs_login_req.js?hfrom_handle=723707&" +
                        "dlid=%1$s&dNid=%2$s&duser=%3$s&dpass=%4$s&dsession_req=1&" +
                        "dparam__x_countz_=1&dparam=1&dparam_name=appid&dparam_value=%5$s",
                        strLid, strNid, strUsername, strPassEncoded, "203%2e0%2e113%2e10");
                    strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                    // A rejected login records a 401 as the last URL response, so callers can
                    // report bad credentials rather than a connection failure.
                    if (StringUtils.contains(strHtml, "invalid") ||
                        (2 == _iApiVersion && StringUtils.contains(strHtml, "accounts.user.unknown")))
                    {
                        WebCamUtils.getLastUrlResponse().set(null, 401, null);
                        return null;
                    }

                    String strSid = StringUtils.getValueBetween(strHtml, "sid:\"", "\"");
                    String strValue = StringUtils.getValueBetween(strHtml, ",seq:", ",");
                    int iSeq = StringUtils.toint(strValue, -1);
                    // The sid and seq are checked only to confirm a successful login; the Nid
                    // stays the session key.
                    if (StringUtils.isEmpty(strSid) || iSeq < 0)
                        return null;

                    // For version 2, the serial is replaced by the sub-device's serial. A
                    // system-info request then validates the session before it is cached.
                    if (2 == _iApiVersion)
                    {
                        strUrl = m_strUrlRoot + String.format(
                            "/ccm/CcmGetSubDevicesRequest.js?hfrom_handle=505283&dSession=1&" +
                            "dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dStart=0&dCounts=128",
                            strNid, strHardwareId);
                        strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                        strHardwareId = StringUtils.getValueBetween(strHtml, "SerialNumber:\"", "\"");
                        hostInfo._miscString = strHardwareId;

                        strUrl = m_strUrlRoot + String.format(
                            "/ccm/CcmGetSystemInfoRequest.js?hfrom_handle=880338&dSession=1&" +
                            "dSession_Nid=%1$s&dSession_SerialNumber=%2$s",
                            strNid, strHardwareId);
                        strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

                        if (StringUtils.contains(strHtml, "InvalidSession"))
                            return null;
                    }

                    // The timestamp set here is what resetPathsIfNeeded ages against.
                    hostInfo._strSessionKey = strNid;
                    hostInfo._miscTime = System.currentTimeMillis();
				}
			}
		}

        return hostInfo._strSessionKey;
    }

	/**
	 * Version 1 uses the ccm_pic_get.jpg snapshot URL; every other version uses
	 * CcmGetImageRequest.jpg. The result is null if no session could be obtained.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
        String strUrl = null;

        String strNid = getNid();
        if (null != strNid)
        {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strDeviceId = hostInfo._miscString;

            switch (_iApiVersion)
            {
            case 1:
                strUrl = m_strUrlRoot + String.format(
                    "/ccm/ccm_pic_get.jpg?hfrom_handle=887330&dsess=1&dsess_nid=%1$s&" +
                    "dsess_sn=%2$s&dtoken=p0_xxxxxxxxxx",
                    strNid, strDeviceId);
                break;
            default:
                strUrl = m_strUrlRoot + String.format(
                    "/ccm/CcmGetImageRequest.jpg?hfrom_handle=887330&dSession=1&" +
                    "dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dtoken=p0_xxxxxxxxxx",
                    strNid, strDeviceId);
                break;
            }
        }

        return strUrl;
    }

    /**
     * Asks the camera for its RTMP stream URI, then rebuilds it against the configured root with
     * the chosen port and rtmp scheme. It returns null without a session, or when the reply has no
     * URL.
     */
    @Override
    public String getRtspPlaybackUrl()
    {
        String strUrl = null;

        String strNid = getNid();
        if (null != strNid)
        {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strDeviceId = hostInfo._miscString;
            String strVideoUrl = null;

            // Versions 1 and 2 use ccm_play and read "url" from the reply; others use
            // GetStreamUriRequest and read "Uri".
            switch (_iApiVersion)
            {
            case 1:
            case 2:
                strUrl = m_strUrlRoot + String.format(
                    "/ccm/ccm_play.js?hfrom_handle=413632&hqid=36610983071&dsess=1&" +
                    "dsess_nid=%1$s&dsess_sn=%2$s&dsetup=1&%3$s",
                    strNid, strDeviceId,
                    "dsetup_stream=RTP%5fUnicast&dsetup_trans=1&dsetup_trans_proto=rtmp&dtoken=p0");
                String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                strVideoUrl = StringUtils.getValueBetween(strHtml, "{url:\"", "\"");
                break;
            default:
                strUrl = m_strUrlRoot + String.format(
                    "/ccm/GetStreamUriRequest.js?hfrom_handle=245377&dSession=1&" +
                    "dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dStreamSetup=1&%3$s",
                    strNid, strDeviceId,
                    "dStreamSetup_Stream=RTP%5fUnicast&dStreamSetup_Transport=1&" +
                    "dStreamSetup_Transport_Protocol=rtmp&dProfileToken=p0");
                strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                strVideoUrl = StringUtils.getValueBetween(strHtml, "{Uri:\"", "\"");
                break;
            }

            if (!StringUtils.isEmpty(strVideoUrl))
            {
                Ptr<Integer> pPort = new Ptr<Integer>();
                // The port comes from the returned URL, defaulting to 7010 when none is given; a
                // positive "RTMP" override replaces it.
                WebCamUtils.getHostAndPortFromUrl(strVideoUrl, 7010, null, pPort, null);

                int iPortOverride = StringUtils.toint(getPortOverrides().get("RTMP"), -1);
                if (iPortOverride > 0)
                    pPort.set(iPortOverride);

                String strPath = WebCamUtils.getUrlPathAndBeyond(strVideoUrl);
                // Only the path of the camera's URL is kept; the host is built from m_strUrlRoot,
                // and the scheme is then forced to rtmp.
                strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, pPort.get());
                strUrl += strPath;
                strUrl = WebCamUtils.replaceUrlScheme(strUrl, "rtmp");
            }
            else
            {
                strUrl = null;
            }
        }

        return strUrl;
    }

	/**
	 * Sends an ONVIF-style relative move with fixed pan/tilt speed 30; success means the reply
	 * contains "RelativeMoveResponse".
	 */
	boolean sendPtzCmdV1(String strPanHorz, String strPanVert, String strZoom)
	{
        boolean bIsOk = false;

        String strNid = getNid();
        if (null != strNid)
        {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strDeviceId = hostInfo._miscString;

            String strUrl = m_strUrlRoot +String.format(
                "/ccm/RelativeMoveRequest.js?hfrom_handle=887330&dSession=1&" +
                "dSession_Nid=%1$s&dSession_SerialNumber=%2$s", strNid, strDeviceId);

            String strParams = "&dTranslation=1&dTranslation_PanTilt=1&" +
                "dTranslation_PanTilt_x=" + strPanHorz + "&" +
                "dTranslation_PanTilt_y=" + strPanVert + "&" +
                "dTranslation_PanTilt_space=http%3a%2f%2fwww%2eonvif%2eorg%2f" + // http://www.onvif.org/
                "ver10%2ftptz%2fPanTiltSpaces%2fSphericalTranslationSpace%20Degrees&" + // ver10/tptz/PanTiltSpaces/SphericalTranslationSpace Degrees
                "dTranslation_Zoom=1&dTranslation_Zoom_x=" + strZoom + "&dTranslation_Zoom_space=&" +
                "dSpeed=1&dSpeed_PanTilt=1&dSpeed_PanTilt_x=30&dSpeed_PanTilt_y=30&" +
                "dSpeed_PanTilt_space=&dSpeed_Zoom=1&dSpeed_Zoom_x=0&dSpeed_Zoom_space=";

            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl + strParams, null, null, 15000);
            bIsOk = StringUtils.contains(strHtml, "RelativeMoveResponse");
        }

        return bIsOk;
    }

	/**
	 * Sends a ccm_ptz_ctl move with pan, tilt and zoom speeds of 30; success means the reply
	 * contains "ccm_ptz_ctl_ack".
	 */
	boolean sendPtzCmdV2(String strPanHorz, String strPanVert, String strZoom)
	{
        boolean bIsOk = false;

        String strNid = getNid();
        if (null != strNid)
        {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strDeviceId = hostInfo._miscString;

            String strUrl = m_strUrlRoot +String.format(
                "/ccm/ccm_ptz_ctl.js?hfrom_handle=216049&hqid=45964631146&dsess=1&" +
                "dsess_nid=%1$s&dsess_sn=%2$s", strNid, strDeviceId);

            String strParams = "&dtrans=1&dtrans_pan_tilt=1&" +
                "dtrans_pan_tilt_x=" + strPanHorz + "&" +
                "dtrans_pan_tilt_y=" + strPanVert + "&" +
                "dspeed=1&dspeed_pan_tilt=1&dspeed_pan_tilt_x=30&dspeed_pan_tilt_y=30&" +
                "dtrans_zoom=1&dtrans_zoom_x=" + strZoom + "&" +
                "dspeed_zoom=1&dspeed_zoom_x=30";

            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl + strParams, null, null, 15000);
            bIsOk = StringUtils.contains(strHtml, "ccm_ptz_ctl_ack");
        }

        return bIsOk;
	}

	boolean sendPtzCmd(String strPanHorz, String strPanVert, String strZoom)
	{
        // Versions 1 and 2 use the ccm_ptz_ctl form, and anything else uses RelativeMoveRequest.
        // The version is only known once getNid has run, which the PTZ senders themselves call.
        if (1 == _iApiVersion || 2 == _iApiVersion)
            return sendPtzCmdV2(strPanHorz, strPanVert, strZoom);

		return sendPtzCmdV1(strPanHorz, strPanVert, strZoom);
	}

	// "%2d" is a URL-encoded minus sign
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
        // Pans by 15 horizontally or tilts by 12 vertically per key press, leaving the other axes
        // at 0. Directions not listed return false.
        boolean bIsOk = false;
		switch (pan)
		{
			case Left:
			bIsOk = sendPtzCmd("%2d15", "0", "0");
			break;
			case Right:
			bIsOk = sendPtzCmd("15", "0", "0");
			break;
			case Up:
			bIsOk = sendPtzCmd("0", "12", "0");
			break;
			case Down:
			bIsOk = sendPtzCmd("0", "%2d12", "0");
			break;
		}

        return bIsOk;
	}

    @Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
        // Zooms by one step in either direction, with pan and tilt left at 0.
        boolean bIsOk = false;
		switch (dir)
		{
			case IN:
			bIsOk = sendPtzCmd("0", "0", "1");
			break;
			case OUT:
			bIsOk = sendPtzCmd("0", "0", "%2d1");
			break;
		}

        return bIsOk;
	}

	/**
	 * Returns null until getNid has stored the device serial in HostInfo, since the serial is the
	 * user handed to AudioFfmpeg.
	 */
	@Override
	public AudioStub createAudio()
	{
        AudioStub audio = null;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (null != hostInfo._miscString)
        {
            audio = new AudioFfmpeg(this, hostInfo._miscString, getPassword());
            ((AudioFfmpeg)audio).setRetrieveVideo(true);
        }

        return audio;
    }

	/**
	 * Reads the current image settings, then writes them back with the new mode, so the change
	 * keeps brightness, contrast, saturation and sharpness. A setting is sent only if it was found
	 * in the reply. Success means the reply contains "ccm_img_set_ack".
	 */
	boolean sendImgSet(String strMode)
	{
        boolean bIsOk = false;

        String strNid = getNid();
        if (null != strNid)
        {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strDeviceId = hostInfo._miscString;

            String strUrl = m_strUrlRoot +String.format(
                "/ccm/ccm_img_get.js?hfrom_handle=216049&hqid=45964631146&dsess=1&" +
                "dsess_nid=%1$s&dsess_sn=%2$s", strNid, strDeviceId);

            String strParams = "&dtoken=vs0";

            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl + strParams, null, null, 15000);

            String strBrightness = StringUtils.getValueBetween(strHtml, "brightness:", ",");
            String strSaturation = StringUtils.getValueBetween(strHtml, "color_saturation:", ",");
            String strContrast = StringUtils.getValueBetween(strHtml, "contrast:", ",");
            // Sharpness is read up to the closing brace rather than a comma.
            String strSharpness = StringUtils.getValueBetween(strHtml, "sharpness:", "}");

            strUrl = m_strUrlRoot +String.format(
                "/ccm/ccm_img_set.js?hfrom_handle=216049&hqid=45964631146&dsess=1&" +
                "dsess_nid=%1$s&dsess_sn=%2$s", strNid, strDeviceId);

            strParams = "&dtoken=vs0&dconf=1";

            if (null != strBrightness)
                strParams += "&dconf_brightness=" + strBrightness;
            if (null != strContrast)
                strParams += "&dconf_contrast=" + strContrast;
            if (null != strSaturation)
                strParams += "&dconf_color_saturation=" + strSaturation;
            if (null != strSharpness)
                strParams += "&dconf_color_sharpness=" + strSharpness;

            strParams += "&dconf_mode=" + strMode;

            strHtml = WebCamUtils.loadWebCamTextManual(strUrl + strParams, null, null, 15000);
            bIsOk = StringUtils.contains(strHtml, "ccm_img_set_ack");
        }

        return bIsOk;
	}

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iLabelIndex)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iLabelIndex);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
        ExtraButtons.EXTRA_LABEL[] extras = null;
        // Only the LIGHT_OPTIONS label opens a submenu; any other label, including null, returns
        // null.
        if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
            extras = g_extraLabelsLight;

        return extras;
    }

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
        boolean bIsOk = false;

        // Light buttons select an image mode: off is "day", on is "night", and auto is "auto".
        // Other labels return false.
        switch (extra)
        {
        case LIGHT_OFF:
            bIsOk = sendImgSet("day");
            break;
        case LIGHT_ON:
            bIsOk = sendImgSet("night");
            break;
        case LIGHT_AUTO:
            bIsOk = sendImgSet("auto");
            break;
        }

        return bIsOk;
	}
}
