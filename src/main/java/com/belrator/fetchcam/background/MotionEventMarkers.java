package com.belrator.fetchcam.background;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * The marks a frame's file name carries: the time it was taken (BackgroundRecord.imageNameDateFormat)
 * and MOTION_MARKER when it was taken on motion.
 */
public class MotionEventMarkers {

	public static final String MOTION_MARKER = "_M";

	/**
	 * Puts the frame's date and time for display in sbDateTime, and whether it was taken on motion
	 * in pMotion (when given); false when the name holds no time.
	 */
	public static boolean getEventParts(String strFilename, StringBuilder sbDateTime, Ptr<Boolean> pMotion) {
		int iDot = strFilename.indexOf('.');
		String strName = (iDot >= 0) ? strFilename.substring(0, iDot) : strFilename;
		boolean bMotion = strName.endsWith(MOTION_MARKER);
		if (pMotion != null) {
			pMotion.set(bMotion);
		}
		if (bMotion) {
			strName = strName.substring(0, strName.length() - MOTION_MARKER.length());
		}
		Date date;
		try {
			synchronized (BackgroundRecord.imageNameDateFormat) {
				date = BackgroundRecord.imageNameDateFormat.parse(strName);
			}
		}
		catch (ParseException e) {
			return false;
		}
		sbDateTime.append(StringUtils.dateTimeToString(date));
		return true;
	}
}
