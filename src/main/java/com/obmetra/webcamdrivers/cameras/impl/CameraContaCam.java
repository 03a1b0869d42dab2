/*
 * Shows snapshots from a ContaCam server by reading its index page once to find the link of the
 * selected camera, then loading a full snapshot or a thumbnail under that link. The found prefix
 * is cached in _strUrlPrefix; until one is found, each call reloads the index page and returns
 * null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraContaCam extends CameraInterface.Stub
{
	public static final String CAMERA_CONTACAM_SERVER = "ContaCam Server";
	
	static final int CAPABILITIES = 17;
	
	String _strUrlPrefix;
	
	public CameraContaCam(CameraProviderInterface cp, String strUrlRoot,String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// find the url prefix of the selected camera on the index page
		if (_strUrlPrefix == null)
		{
			// The instance is 1-based and defaults to 1, so "2" selects the second link (index 1).
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strUrl = m_strUrlRoot + "/";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Pages without "Select Camera" are not parsed, leaving the prefix null.
			if (strHtml != null && strHtml.contains("Select Camera"))
			{
				int iStart = 0;
				// Each pass resumes from the last match; iStart then serves as the start of the
				// href value, and running out of links leaves the prefix null.
				for (int i=0; i<=iCamInstance; i++)
				{
					iStart = StringUtils.indexOf(strHtml, "<a href=\"", iStart, true);
					if (iStart < 0)
						break;
					if (i==iCamInstance)
					{
						int iEnd = strHtml.indexOf("\"", iStart);
						_strUrlPrefix = strHtml.substring(iStart,iEnd);
						// Spaces in the link are encoded as %20 so the prefix can go into a URL.
						_strUrlPrefix = _strUrlPrefix.replaceAll(" ", "%20");
						break;
					}
				}
			}
		}

		Bitmap output = null;
		
		if (_strUrlPrefix != null)
		{
			String strUrlSmallImage;
			// Visible cameras load snapshot.jpg, hidden ones the smaller snapshot_thumb.jpg.
			strUrlSmallImage = m_strUrlRoot + _strUrlPrefix + (bIsVisible ? "snapshot.jpg" : "snapshot_thumb.jpg");
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		}

		return output;
	}

	

	
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
