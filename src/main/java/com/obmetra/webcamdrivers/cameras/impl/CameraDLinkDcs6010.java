/*
 * Drives a fisheye camera over HTTP by building fisheye.cgi requests on m_strUrlRoot and sending
 * each one with the stored credentials and a 15000 timeout through
 * WebCamUtils.loadWebCamTextManual. Pan and zoom send a direction request on key down and a
 * separate stop request on key up, so the two calls are meant to be paired. Preset names are
 * fetched from the camera on the first gotoPreset and then reused from _presetNames. The two extra
 * buttons change the display mode: one resets it to 1R, the other reads the current mode from
 * var.js and steps to the next. Methods report true once a request has been sent and do not
 * inspect the camera's reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDLinkDcs6010 extends CameraApproLc74xx
{

	public static final String CAMERA_DLINK_DCS_6010 = "DLink DCS-6010";

	/**
	 * Extra button labels in button order; getExtraButtonLabel looks a button index up in this
	 * array through ExtraButtons.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.MODE_INCR, ExtraButtons.EXTRA_LABEL.MODE_DEFAULT
	};

	/**
	 * Preset names cached from the camera; stays null until the first gotoPreset, and if that
	 * fetch yields null the next call tries again.
	 */
	String[] _presetNames;

	public CameraDLinkDcs6010(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=gohome";
		WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), null, 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// preset names are loaded once and cached
		if (this._presetNames == null)
		{
			this._presetNames = CameraUtils.getPresetNames(m_strUrlRoot, this.getUsername(), this.getPassword(), CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS);
		}

		// Presets are 1-based, so preset 3 reads index 2. A preset number beyond the loaded list
		// has no stored name.
		String strPresetName = (_presetNames == null || iPreset > _presetNames.length) ? null : _presetNames[iPreset - 1];

		if ((strPresetName == null) || (strPresetName.length() == 0))
		{
			strPresetName = Integer.toString(iPreset);
		}

		// The name parameter joins number and name: preset 3 named Door sends name=3-Door, while
		// preset 3 with no stored name sends name=3-3.
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=goto&streamid=1&name=" + iPreset + "-" + strPresetName + "&direction=point";
		WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String strUrl = null;

		// Only the four listed directions build a URL; any other value leaves strUrl null, so
		// nothing is sent and false is returned.
		switch (pan)
		{
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=down";
				break;
			default:
				break;
		}

		boolean bOutput = false;
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			bOutput = true;
		}

		return bOutput;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// One stop request serves every direction, ending whichever pan panKeyDown started.
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=pan&direction=stop";
		WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		return true;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		String strUrl = null;

		// Only IN and OUT build a URL; any other value sends nothing and returns false.
		switch (dir)
		{
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=zoom_in";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=zoom_out";
				break;
			default:
				break;
		}

		boolean bOutput = false;
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			bOutput = true;
		}

		return bOutput;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		// As with panning, a single stop request ends either zoom direction.
		String strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?action=zoom&direction=stop";
		WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		return true;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		String sUrlSet = null;

		String strMode;
		int iDelay = 0;

		// Only MODE_DEFAULT and MODE_INCR build a URL; any other label returns false without a
		// request.
		switch (extra)
		{
			case MODE_DEFAULT:
				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?displaymode=1R";
				break;
			case MODE_INCR:
				// read the current display mode and cycle to the next one
				strUrl = m_strUrlRoot + "/var.js";
				strMode = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
				// Takes the text between fish_mode=GV(" and the next quote, so a var.js line
				// fish_mode=GV("1R") yields 1R.
				strMode = StringUtils.getValueBetween(strMode, "fish_mode=GV(\"", "\"");

				// Cycle order is 1O, 1R, 1P2R, 1O3R, 4R; 4R, an unreadable reply or any unknown
				// mode falls to the last branch and restarts at 1O.
				if (StringUtils.equals(strMode, "1O"))
				{
					strMode = "1R";
				}
				else if (StringUtils.equals(strMode, "1R"))
				{
					strMode = "1P2R";
				}
				else if (StringUtils.equals(strMode, "1P2R"))
				{
					strMode = "1O3R";
				}
				else if (StringUtils.equals(strMode, "1O3R"))
				{
					strMode = "4R";
				}
				else
				{
					strMode = "1O";
				}

				strUrl = m_strUrlRoot + "/cgi-bin/fisheye.cgi?displaymode=" + strMode;
				break;
			default:
				break;
		}

		boolean bOutput = false;
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			bOutput = true;

			if (bOutput && (iDelay != 0))
			{
				if (WebCamUtils.isThreadCancelled() == false)
				{
					ThreadUtils.sleep(200);
				}
				WebCamUtils.loadWebCamTextManual(sUrlSet, this.getUsername(), this.getPassword(), 15000);
			}
		}

		return bOutput;
	}

	/**
	 * Provider for this model adds nothing to the base provider beyond passing category and model
	 * through.
	 */
	public static class CameraProvider extends CameraApproLc74xx.CameraProvider
	{

		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}

	}

}
