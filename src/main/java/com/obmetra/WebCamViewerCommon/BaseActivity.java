package com.obmetra.WebCamViewerCommon;

import android.app.Activity;

import com.belrator.fetchcam.background.BackgroundService;

/**
 * Base of the app's screens: keeps whether the screen is paused, so results that arrive from
 * background threads while it is paused can be dropped.
 */
public class BaseActivity extends Activity
{
	protected boolean _bIsPaused;

	//-------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
		_bIsPaused = false;
		BackgroundService.setAppActivityClass(getClass());
	}

	//-------------------------------------------------
	@Override
	protected void onPause()
	{
		_bIsPaused = true;
		super.onPause();
	}
}
