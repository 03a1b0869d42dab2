/*
 * Uses the ONVIF driver but picks the stream profile itself: it matches the channel and optional
 * stream number from the camera instance field against each profile token and prefers the size
 * nearest the screen. The choice is cached in _iSelectedProfileIndex, so later calls reuse it. The
 * host in the base driver's RTSP URL is swapped for a resolved IP address before the URL is stored
 * in _strStreamUrl.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraUniviewNvr304 extends CameraOnvif {
    public static final String CAMERA_UNIVIEW_NVR304 = "Uniview NVR304";
    final static int CAPABILITIES = 0x931f;

    final static String TAG = CameraUniviewNvr304.class.getSimpleName();

    public static class CameraProvider extends CameraOnvif.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }
    }
    
    public CameraUniviewNvr304(CameraProviderInterface cam, String strUrlRoot, String strUsername, String strPassword) {
        super(cam, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    int getProfileIndex(int iScreenWidth, int iScreenHeight, boolean bAllowJpeg) {
        // Following the provider hint, "3,2" asks for channel 3, stream 2. A positive stream
        // becomes zero-based, so 2 turns into 1, while 0 and -1 stay as they are; -1 disables the
        // stream filter below.
        Ptr<Integer> pStream = new Ptr<Integer>();
        int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, -1);
        int iStream = pStream.get();
        if (iStream > 0)
            iStream--;
        int output = _iSelectedProfileIndex;
        // A cached choice is returned unchanged. With no profiles, or only one, the current value
        // is returned without scanning.
        if (output >= 0 || _arrProfiles == null || _arrProfiles.size() <= 1)
            return output;

        int iSelectedWidth = 0;
        int iSelectedHeight = 0;
        // Candidates after the first must be at least half the screen size: a 1280x720 screen
        // needs 640x360 or more.
        int iTargetScreenWidth = (int) (iScreenWidth - (iScreenWidth * 0.50));
        int iTargetScreenHeight = (int) (iScreenHeight - (iScreenHeight * 0.50));
        // Scanning starts at index 1, so profile 0 is never chosen here.
        for (int i = 1; i < _arrProfiles.size(); i++) {
            Profile p = _arrProfiles.get(i);
            if (StringUtils.isEmpty(p._strToken))
                continue;
            
            // The channel number is cut from the token between '/' delimiters located by
            // StringUtils.indexOf. Tokens lacking them, or whose number differs from the requested
            // channel, are skipped.
            int iStart = StringUtils.indexOf(p._strToken, "/", 0, true);
            if (iStart < 0)
                continue;
            iStart = StringUtils.indexOf(p._strToken, "/", iStart, true);
            if (iStart < 0)
                continue;
            int iEnd = StringUtils.indexOf(p._strToken, "/", iStart, false);
            if (iEnd < 0)
                continue;
            String strCurrChannel = p._strToken.substring(iStart, iEnd);
            int iCurrChannel = StringUtils.toint(strCurrChannel, -1);
            if (iCurrChannel != iChannel)
                continue;
            if (iStream > -1) {
                // The text after "/s" is the stream number; a token where it does not parse to a
                // number is still accepted.
                String strCurrStream = StringUtils.getValueBetween(p._strToken, "/s", null);
                int iCurrStream = StringUtils.toint(strCurrStream, -1);
                if (iCurrStream >= 0 && iCurrStream != iStream)
                    continue;
            }
            
            // The first matching profile is taken whatever its size. A later one replaces it only
            // when it has a known size of at least the target, is strictly closer to the screen in
            // both width and height, and is not JPEG unless bAllowJpeg is set. On a 1280x720
            // screen, 704x576 (off by 576 and 144) replaces 1920x1080 (off by 640 and 360).
            if (iSelectedWidth == 0) {
                output = i;
                iSelectedWidth = p._iWidth;
                iSelectedHeight = p._iHeight;
            } else if (p._iWidth > 0 && p._iHeight > 0 &&
                    p._iWidth >= iTargetScreenWidth && p._iHeight >= iTargetScreenHeight &&
                    Math.abs(p._iWidth - iScreenWidth) < Math.abs(iSelectedWidth - iScreenWidth) &&
                    Math.abs(p._iHeight - iScreenHeight) < Math.abs(iSelectedHeight - iScreenHeight) &&
                    (bAllowJpeg || !"JPEG".equalsIgnoreCase(p._strVideoEncoding))) {
                output = i;
                iSelectedWidth = p._iWidth;
                iSelectedHeight = p._iHeight;
            }
        }
        // Stored so that later calls, whatever their screen size, return this index without
        // scanning again.
        _iSelectedProfileIndex = output;
        return output;
    }
    
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // When the base URL is null, the previously stored _strStreamUrl is returned.
        String output = super.getRtspUrl(iScreenWidth, iScreenHeight, bIsVisible);
        if (output != null) {
            Ptr<String> pHost = new Ptr<String>();
            WebCamUtils.getHostAndPortFromUrl(output, -1, pHost, null, null);
            String strIp = NetworkUtils.resolveIpAddressIfNeeded(pHost.get());
            _strStreamUrl = WebCamUtils.changeHost(output, strIp);
        }
        return _strStreamUrl;
    }
}
