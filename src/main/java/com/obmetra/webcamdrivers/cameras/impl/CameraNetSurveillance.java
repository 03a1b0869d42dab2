/*
 * Extends the Onvif driver with light and patrol controls while reusing the parent for streaming
 * and movement. The constructor sets driver defaults, and setBitOptions and getBitmap later change
 * whether the manual RTSP path is forced. The extra-button methods form a two-level menu:
 * top-level labels map to sub-lists, and a pressed sub-item becomes a preset jump or a short pan.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraNetSurveillance extends CameraOnvif
{
	static final String TAG = CameraNetSurveillance.class.getSimpleName();	
	
	static final int CAPABILITIES = 37663;
	
	public static final String CAMERA_SUNBA_507_20XA = "Sunba 507-20XA";
	public static final String CAMERA_SUNBA_507_20XB = "Sunba 507-20XB";
	public static final String CAMERA_SUNBA_601_D20X = "Sunba 601-D20X";
	public static final String CAMERA_REOLINK_RLC423 = "Reolink RLC-423";
	
	public CameraNetSurveillance(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		{
			_bForceRtspManualDriver = true;
			_fDefaultPanContinuousDivisor = 16;			
			_fDefaultTiltContinuousDivisor = 12;			
			_bKeepConnectionUntilLogout = true;
		}
	}
	
	public void setBitOptions(long lOptions)
	{
		super.setBitOptions(lOptions);
		// Option bit 32 set turns the forced manual RTSP driver off, and clear turns it on,
		// overriding the constructor default each time options are applied.
		_bForceRtspManualDriver = !isOptionSet(32L);
	}	
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// background refreshes always go through the manual RTSP driver
		if (!bIsVisible && !_bForceRtspManualDriver)
		{
			// Nothing in this class sets the flag back except setBitOptions, so after one hidden
			// refresh, visible frames also use the manual driver.
			_bForceRtspManualDriver = true;
		}
		return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	}	
	
	final static EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[] 
	{
		EXTRA_LABEL.LIGHT_OPTIONS
		, EXTRA_LABEL.PATROL_OPTIONS
	};
	
	final static EXTRA_LABEL g_extraLabelsLight[] = new EXTRA_LABEL[] 
	{
		EXTRA_LABEL.LIGHT_OFF
		, EXTRA_LABEL.LIGHT_ON
		, EXTRA_LABEL.LIGHT_AUTO
	};	
	
	final static EXTRA_LABEL g_extraLabelsPatrol[] = new EXTRA_LABEL[] 
	{
		EXTRA_LABEL.AUTO_SCAN		
		, EXTRA_LABEL.PATTERN		
		, EXTRA_LABEL.PATROL		
		, EXTRA_LABEL.STOP		
	};		
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iExtraButton) 
	{
		// Only the two menu entries are exposed here; ExtraButtons maps the index onto this array.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraButton);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strText)
	{
		// Text that matches neither menu label returns null, so the caller gets no sub-list.
		EXTRA_LABEL[] extraLabels = null;
			
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strText))
		{
			extraLabels = g_extraLabelsLight;
		}
		else if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strText))
		{
			extraLabels = g_extraLabelsPatrol;
		}
			
		return extraLabels;
	}
	
	public boolean extraButtonKeyDown(EXTRA_LABEL buttonLabel)
	{
		boolean bRet = false;
		
		String strMakeModel = getProvider().getCameraMakeModel();
		// light and patrol functions are triggered through special preset numbers
		switch (buttonLabel)
		{		
			case LIGHT_OFF:
			{
				bRet = gotoPreset(0x65);
			}
			break;
			case LIGHT_ON:
			{
				bRet = gotoPreset(0x67);
			}
			break;
			case LIGHT_AUTO:
			{
				bRet = gotoPreset(0x66);
			}
			break;
			case PATROL:
			{
				bRet = gotoPreset(0x58);
			}
			break;
			case AUTO_SCAN:
			{
				// Only the model matching this constant gets a different scan preset; any other
				// model, including null, takes the else branch.
				if (CAMERA_SUNBA_507_20XB.equals(strMakeModel))
				{
					bRet = gotoPreset(0x51);
				}
				else
				{
					bRet = gotoPreset(0x62);
				}
			}
			break;
			case STOP:
			{
				// STOP has no preset of its own, so it sends a left pan press immediately followed
				// by its release, and only the press result is returned.
				bRet = panKeyDown(PanDirection.Left);
				panKeyUp(PanDirection.Left);
			}
			break;
			case PATTERN:
			{
				bRet = gotoPreset(0x54);
			}
			break;
		}
		// Labels without a case, such as the two menu entries themselves, return false.
		return bRet;
	}
	
	public static class CameraProvider extends CameraOnvif.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			// One model gets its own capability mask; any other model name, including null, uses
			// CAPABILITIES.
			super(strCategory, strModel, CAMERA_SUNBA_507_20XA.equals(strModel) ? 0x131B : CAPABILITIES);
		}
		
		public String getPortLabel()
		{
			return "Onvif Port";
		}				
	}
}
