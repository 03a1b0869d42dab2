/*
 * Defines the catalogue of extra camera-control buttons. Each enum constant pairs a short
 * on-screen label with an icon drawable and a description string resource, and the static arrays
 * group constants into fixed button sets. Callers pick a set and fetch a button by position
 * through getExtraButtonLabel, then show its label or icon and ask it for a localized description.
 * Constants whose label starts with "Opt_" report themselves as lists through isList. A
 * description override set on a constant replaces the resource text for every later caller,
 * because enum constants are shared single instances.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import com.obmetra.webcamdrivers.R;

//-------------------------------------------------
public class ExtraButtons
{
	/**
	 * Two-state set ordered off then on, so index 0 is off and index 1 is on;
	 * getExtraButtonLabel(g_extraLabelsMotion, 1) returns MOTION_ON.
	 */
	public static final EXTRA_LABEL[] g_extraLabelsMotion = new EXTRA_LABEL[] {
		EXTRA_LABEL.MOTION_OFF,
		EXTRA_LABEL.MOTION_ON,
	};

	public static final EXTRA_LABEL[] g_extraLabelsLight = {
		EXTRA_LABEL.LIGHT_OFF,
		EXTRA_LABEL.LIGHT_ON,
	};

	/**
	 * Nine sound buttons: valid positions are 0 to 8, and getExtraButtonLabel returns null for
	 * position 9 or more.
	 */
	public static final EXTRA_LABEL[] g_extraLabelsSounds = {
		EXTRA_LABEL.SOUND1,
		EXTRA_LABEL.SOUND2,
		EXTRA_LABEL.SOUND3,
		EXTRA_LABEL.SOUND4,
		EXTRA_LABEL.SOUND5,
		EXTRA_LABEL.SOUND6,
		EXTRA_LABEL.SOUND7,
		EXTRA_LABEL.SOUND8,
		EXTRA_LABEL.SOUND9,
	};

	/**
	 * Two off/on pairs for two triggers; both pairs show the same labels "T-" and "T+", so only
	 * the position or the description tells them apart.
	 */
	public static final EXTRA_LABEL[] g_extraLabelsTriggers = {
		EXTRA_LABEL.TRIGGER_OFF,
		EXTRA_LABEL.TRIGGER_ON,
		EXTRA_LABEL.TRIGGER2_OFF,
		EXTRA_LABEL.TRIGGER2_ON,
	};

	//-------------------------------------------------
	public enum EXTRA_LABEL
	{
		/**
		 * Labels are short codes shown on the button and are not unique: "M+" is shared by
		 * AC_MODE, MOTION_ON and MODE_INCR. Code that must tell buttons apart has to compare
		 * constants, not labels or toString results.
		 */
		AC_MODE("M+", R.drawable.ac_mode, R.string.extra_cmd_ac_mode),
		INDOOR_MODE("Mi", R.drawable.indoor_mode, R.string.extra_cmd_indoor_mode),
		OUTDOOR_MODE("Mo", R.drawable.outdoor_mode, R.string.extra_cmd_outdoor_mode),
		DAY_MODE("Md", R.drawable.day_mode, R.string.extra_cmd_day_mode),
		NIGHT_MODE("Mn", R.drawable.night_mode, R.string.extra_cmd_night_mode),

		BRIGHTNESS_DECR("B-", R.drawable.brightness_minus, R.string.extra_cmd_brightness_decr),
		BRIGHTNESS_INCR("B+", R.drawable.brightness_plus, R.string.extra_cmd_brightness_incr),

		CONTRAST_DECR("C-", R.drawable.contrast_minus, R.string.extra_cmd_contrast_decr), 
		CONTRAST_INCR("C+", R.drawable.contrast_plus, R.string.extra_cmd_contrast_incr),

		SATURATION_DECR("S-", R.drawable.saturation_minus, R.string.extra_cmd_saturation_decr), 
		SATURATION_INCR("S+", R.drawable.saturation_plus, R.string.extra_cmd_saturation_incr),

		FOCUS_DECR("F-", R.drawable.focus_minus, R.string.extra_cmd_focus_decr),
		AUTO_FOCUS("AF", R.drawable.focus_auto, R.string.extra_cmd_auto_focus),
		FOCUS_INCR("F+", R.drawable.focus_plus, R.string.extra_cmd_focus_incr),

		IRIS_DECR("I-", R.drawable.iris_minus, R.string.extra_cmd_iris_decr), 
		AUTO_IRIS("AI", R.drawable.iris_auto, R.string.extra_cmd_auto_iris),
		IRIS_INCR("I+", R.drawable.iris_plus, R.string.extra_cmd_iris_incr), 

		LIGHT_OFF("L-", R.drawable.light_off, R.string.extra_cmd_light_off), 
		LIGHT_ON("L+", R.drawable.light_on, R.string.extra_cmd_light_on), 
		LIGHT_AUTO("La", R.drawable.light_on, R.string.extra_cmd_light_auto),

		ALARM("Al", R.drawable.alarm, R.string.extra_cmd_alarm),

		PAN_HORZ("Ph", R.drawable.pan_horz, R.string.extra_cmd_pan_horz), 
		PAN_VERT("Pv", R.drawable.pan_vert, R.string.extra_cmd_pan_vert), 
		/**
		 * A label beginning with "Opt_" is the only thing that makes isList return true for a
		 * constant.
		 */
		TOUR_OPTIONS("Opt_TO", R.drawable.tour, R.string.extra_cmd_tour_options), 
		PATROL("Pa", R.drawable.patrol, R.string.extra_cmd_patrol), 
		AUTO_SCAN("AS", R.drawable.patrol, R.string.extra_cmd_auto_scan), 
		STOP("St", R.drawable.stop, R.string.extra_cmd_stop), 

		TRIGGER_OFF("T-", R.drawable.trigger_off, R.string.extra_cmd_trigger_off), 
		TRIGGER_ON("T+", R.drawable.trigger_on, R.string.extra_cmd_trigger_on), 

		TRIGGER2_OFF("T-", R.drawable.trigger_off, R.string.extra_cmd_trigger2_off), 
		TRIGGER2_ON("T+", R.drawable.trigger_on, R.string.extra_cmd_trigger2_on), 

		MOTION_OFF("M-", R.drawable.motion_off, R.string.extra_cmd_motion_off), 
		MOTION_ON("M+", R.drawable.motion_on, R.string.extra_cmd_motion_on), 

		MOTION_OFF_2("M2-", R.drawable.motion_off, R.string.extra_cmd_motion_off_2), 
		MOTION_ON_2("M2+", R.drawable.motion_on, R.string.extra_cmd_motion_on_2), 

		SHARPNESS_DECR("C-", R.drawable.sharpness_minus, R.string.extra_cmd_sharpness_decr), 
		SHARPNESS_INCR("C+", R.drawable.sharpness_plus, R.string.extra_cmd_sharpness_incr), 

		MODE_DECR("M-", R.drawable.mode_minus, R.string.extra_cmd_mode_decr), 
		MODE_INCR("M+", R.drawable.mode_plus, R.string.extra_cmd_mode_incr), 
		MODE_DEFAULT("Md", R.drawable.mode_default, R.string.extra_cmd_mode_default), 

		PATROL_OPTIONS("Opt_PA", R.drawable.patrol, R.string.extra_cmd_patrol_options), 

		INDOOR_50HZ_MODE("M5", R.drawable.indoor_mode, R.string.extra_cmd_50hz_mode), 
		INDOOR_60HZ_MODE("M6", R.drawable.indoor_mode, R.string.extra_cmd_60hz_mode), 
		AC_MODE_OPTIONS("Opt_AC", R.drawable.ac_mode, R.string.extra_cmd_acmode_options), 

		MOTION_OPTIONS("Opt_MD", R.drawable.motion, R.string.extra_cmd_motion_options), 
		LIGHT_OPTIONS("Opt_LI", R.drawable.light_on, R.string.extra_cmd_light_options), 
		TRIGGER_OPTIONS("Opt_TR", R.drawable.io, R.string.extra_cmd_trigger_options), 

		SOUND1("S1", R.drawable.alarm, R.string.extra_cmd_sound1),
		SOUND2("S2", R.drawable.alarm, R.string.extra_cmd_sound2),
		SOUND3("S3", R.drawable.alarm, R.string.extra_cmd_sound3),
		SOUND4("S4", R.drawable.alarm, R.string.extra_cmd_sound4),
		SOUND5("S5", R.drawable.alarm, R.string.extra_cmd_sound5),
		SOUND6("S6", R.drawable.alarm, R.string.extra_cmd_sound6),
		SOUND7("S7", R.drawable.alarm, R.string.extra_cmd_sound7),
		SOUND8("S8", R.drawable.alarm, R.string.extra_cmd_sound8),
		SOUND9("S9", R.drawable.alarm, R.string.extra_cmd_sound9),
		SOUND_OPTIONS("Opt_SO", R.drawable.alarm, R.string.extra_cmd_sound_options),

		// General additional items
		AUTO_TRACK("At", R.drawable.track, R.string.extra_cmd_auto_track), 
		MORE_OPTIONS("Opt_MR", R.drawable.more, R.string.extra_cmd_more_options), 

		PRIVACY_OFF("P-", R.drawable.trigger_off, R.string.extra_cmd_privacy_off), 
		PRIVACY_ON("P+", R.drawable.trigger_on, R.string.extra_cmd_privacy_on), 

		IMAGE_OPTIONS("Opt_IM", R.drawable.saturation_plus, R.string.extra_cmd_image_options), 

		REBOOT("Rb", R.drawable.io, R.string.extra_cmd_reboot), 
		SOUND_DETECT_OFF("Sd-", R.drawable.alarm, R.string.extra_cmd_sound_detect_off), 
		SOUND_DETECT_ON("Sd+", R.drawable.alarm, R.string.extra_cmd_sound_detect_on), 
		PATTERN("Pt", R.drawable.tour, R.string.extra_cmd_pattern), 
		;

		String _strLabel;
		Integer _iResIcon;
		int _iResDescr;
		/**
		 * Mutable per-constant state, where null means the string resource is used. Because each
		 * constant is one shared instance, a value set here is seen by every caller in the
		 * process.
		 */
		String _strDescrOverride;

		//-------------------------------------------------
		private EXTRA_LABEL(String strLabel, Integer iResIcon, int iResDescr)
		{
			_strLabel = strLabel;
			_iResIcon = iResIcon;
			_iResDescr = iResDescr;
		}

		//-------------------------------------------------
		@Override
		public String toString()
		{
			return _strLabel;
		}

		//-------------------------------------------------
		public String getLabel()
		{
			return _strLabel;
		}

		//-------------------------------------------------
		public boolean isList()
		{
			// Every constant here has a non-null literal label. For example, "Opt_MR" yields true
			// and "St" yields false.
			return (_strLabel != null & _strLabel.startsWith("Opt_"));
		}

		//-------------------------------------------------
		public Integer getResIcon()
		{
			return _iResIcon;
		}

		//-------------------------------------------------
		public String getDescription(Context ctx, Object... formatArgs)
		{
			// A non-null override is returned as is, so formatArgs are ignored in that case.
			// Otherwise the resource string is formatted with formatArgs through
			// Context.getString.
			return _strDescrOverride != null ? _strDescrOverride : ctx.getString(_iResDescr, formatArgs);
		}

		//-------------------------------------------------
		public void setDescriptionOverride(String strDescrOverride)
		{
			// Passing null clears the override and restores the resource description.
			_strDescrOverride = strDescrOverride;
		}

	}

	//-------------------------------------------------
	public static EXTRA_LABEL getExtraButtonLabel(EXTRA_LABEL[] extraLabels, int index)
	{
		EXTRA_LABEL extraButtonLabel = null;
		// Returns null instead of throwing for a null set or for an index at or past the end, so
		// callers can probe positions beyond a set's size. Callers must keep the index
		// non-negative, because only the upper bound is tested.
		if ((extraLabels != null) && (index < extraLabels.length))
		{
			extraButtonLabel = extraLabels[index];
		}
		return extraButtonLabel;
	}

}
