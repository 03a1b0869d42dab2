/*
 * Drives a camera whose stream list is read from /-wvhttp-01-/info.cgi, reusing the parent camera
 * class and changing only stream selection, the video URL and audio. getRtspUrl asks
 * getH264StreamNumber for a stream index. That method downloads info.cgi once and scans its w.N
 * entries. getRtspUrl then formats the index into a video.cgi URL and adds credentials.
 * createAudio takes the parent's audio object and attaches a record-only part fed from a separate
 * audio URL. The nested provider registers the class with its capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraCanonVbH264 extends CameraCanonVbC60Series
{
    public static final String CANON_VB_CAMERA_H264 = "Canon VB Camera (H264)";

    final static int CAPABILITIES = 21279;

    final static String URL_PATH_VIDEO = "/-wvhttp-01-/video.cgi?w=%1$d";

    public CameraCanonVbH264(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
    {
        super(prov, strUrlRoot, strUsername, strPassword);
        // Set after super(...) so it holds regardless of what the parent constructor assigned.
        _bUseFfmpeg = true;
    }

    /**
     *
     * Reads /info.cgi, whose stream entries look like:
     *    w.1.type:=h264 || mjpeg
     *    w.1.status:=enabled || disabled
     *    w.1.size:=1280x720
     *
     * Without a Ch.# value the enabled stream of the given type that best matches
     * the screen size is picked.
     *
     * Put instance number in Ch.# field. This will override automatic detection.
     *
     * @param iScreenWidth - screen width
     * @param iScreenHeight - screen height
     * @param strStreamType - stream type to match, e.g. "h264"
     * @param strCamInstance - Ch.# integer from camera database. IE 2.
     * @return -1 if unable to determine stream number otherwise return stream number.
     */
    public static int getH264StreamNumber(String strUrlRoot, String strUsername, String strPassword,
                                          int iScreenWidth, int iScreenHeight,
                                          String strStreamType, String strCamInstance)
    {
        // A negative value means automatic selection below. Ch.# 0 and Ch.# 1 both end up as 0, so
        // either one takes the first matching stream.
        int iSkipStreams = StringUtils.toint(strCamInstance, -1);

        if (iSkipStreams > 0)
        {
            iSkipStreams--; // Ch# is 1 based but comparing against 0 based iSkipStreams.
        }

        // Half the screen size is the smallest stream a later candidate may have and still replace
        // the current choice; for example, 1920x1080 gives 960x540.
        int         iTargetScreenWidth = (int) (iScreenWidth  - iScreenWidth * 0.5);
        int         iTargetScreenHeight= (int) (iScreenHeight - iScreenHeight* 0.5);

        String      strUrl = strUrlRoot + "/-wvhttp-01-/info.cgi";
        String      strText = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);

        int         iSelectStream = -1;
        int         iSelectStreamX = 0;
        int         iSelectStreamY = 0;

        // Checks stream indexes 1 to 19. An index whose status text is not exactly "enabled", or
        // whose type differs from strStreamType, is skipped.
        for (int i = 1; i < 20; i++)
        {
            String strBefore = "w." + i + ".status:=";
            String strEnabled = StringUtils.getValueBetween(strText, strBefore, "\n");

            if (StringUtils.equals(strEnabled, "enabled"))
            {
                strBefore = "w." + i + ".type:=";
                String strType = StringUtils.getValueBetween(strText, strBefore, "\n");

                if (StringUtils.equals(strType, strStreamType))
                {
                    // Cam instance overrides autodetection.
                    if (iSkipStreams < 0)
                    {
                        strBefore = "w." + i + ".size:=";
                        String strSize = StringUtils.getValueBetween(strText, strBefore, "\n");

                        // The size text is split at the "x", so "1280x720" gives 1280 and 720.
                        int iX = StringUtils.toint(StringUtils.getValueBetween(strSize, null, "x"));
                        int iY = StringUtils.toint(StringUtils.getValueBetween(strSize, "x", null));

                        // 1st stream or higher resolution that exceeds screen resolution
                        // less compromise percentage
                        if (iSelectStream < 0 ||
                            (iX >= iTargetScreenWidth && iY >= iTargetScreenHeight &&
                            Math.abs(iX - iScreenWidth) < Math.abs(iSelectStreamX - iScreenWidth) &&
                            Math.abs(iY - iScreenHeight) < Math.abs(iSelectStreamY - iScreenHeight)))
                        {
                            // The first match is kept unconditionally. A later match replaces it
                            // only when it reaches the target size and is strictly closer to the
                            // screen in both width and height. For example, with screen 1920x1080
                            // and 640x360 kept, 1280x720 passes 960x540, 640 < 1280 and 360 < 720,
                            // so it wins.
                            iSelectStream = i;
                            iSelectStreamX = iX;
                            iSelectStreamY = iY;
                        }
                    }
                    else
                    {
                        // With Ch.# set, matching streams are counted down. Ch.# 2 gives 1; the
                        // first match lowers it to 0 and the second match is returned.
                        if (iSkipStreams == 0)
                        {
                            iSelectStream = i;
                            break;
                        }
                        else
                        {
                            iSkipStreams--;
                        }
                    }
                }
            }
        }

        // Returns -1 when no enabled stream of the type exists, or when Ch.# exceeds the number of
        // matching streams.
        return(iSelectStream);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        String output = null;

        // Only "h264" streams are considered, and a Ch.# value in m_strCamInstance overrides the
        // size-based choice.
        int iStream = getH264StreamNumber(m_strUrlRoot, getUsername(), getPassword(),
                                          iScreenWidth, iScreenHeight, "h264", m_strCamInstance);

        // Stream indexes start at 1, so a result of -1 leaves output null.
        if (iStream > 0)
        {
            // Builds an HTTP video.cgi request with w set to the stream, for example w=2, then
            // lets addAuthToHttpUrl add the credentials.
            output = m_strUrlRoot + String.format(URL_PATH_VIDEO, iStream);
            output = addAuthToHttpUrl(output, getUsername(), getPassword());
        }

        return(output);
    }

    @Override
    public AudioStub createAudio()
    {
        // Recording reads from this separate receive URL, while the parent's audio object gets the
        // new record part attached to it.
        String strUrlRecord = m_strUrlRoot + "/-wvaudio-01-/recv?t=win-a-300&l=100";
        AudioStub output = super.createAudio();
        AudioCanonVbc60.RecordPart recordPart = new AudioCanonVbc60.RecordPart(output, strUrlRecord, getUsername(), getPassword());
        ((AudioPushBlocks)output).setRecordOnlyDelegate(recordPart);
        return (output);
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        // Reports true unconditionally for this camera.
        return (true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return("Enter stream number in Ch.# field.");
        }

        @Override
        public boolean isDvr()
        {
            return (false);
        }
    }
}
