package com.obmetra.webcamdrivers.cameras;

/**
 * The sample size (1 = full size, 2 = half, ...) a driver decodes frames with: one for a visible
 * view, a larger one for a hidden or background view.
 */
public class ScaleState
{
	int _iScaleDownVisible;
	int _iScaleDownHidden;

	//-------------------------------------------------
	/** Hidden views start at twice the visible scale-down. */
	public ScaleState(int iInitialScaleDown)
	{
		setInitialScaleDown(iInitialScaleDown, iInitialScaleDown * 2);
	}

	//-------------------------------------------------
	public void setInitialScaleDown(int iScaleDownVisible, int iScaleDownHidden)
	{
		_iScaleDownVisible = iScaleDownVisible;
		_iScaleDownHidden = iScaleDownHidden;
	}

	//-------------------------------------------------
	public int getScaleDown(boolean bIsVisible)
	{
		return bIsVisible ? _iScaleDownVisible : _iScaleDownHidden;
	}
}
