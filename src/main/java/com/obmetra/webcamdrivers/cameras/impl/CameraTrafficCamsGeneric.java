package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the traffic-camera drivers: a web cam whose URL root is a root URL of its provider's
 * data file (TrafficCamUtils) and whose camera instance names one of that root's cameras. By
 * default the camera's URL (CameraProvider.buildUrlRoot) gives a JPEG picture.
 */
public class CameraTrafficCamsGeneric extends CameraInterface.Stub
{
	/** the category of every traffic camera */
	static final String CATEGORY = "Traffic Cams";

	/** a web cam */
	static final int CAPABILITIES = 2048;

	/** traffic pictures change slowly: a site is asked at most this often per camera, shown and not shown */
	static final long DELAY_VISIBLE_MILLIS = 5000;
	static final long DELAY_HIDDEN_MILLIS = 30000;

	final TrafficCamUtils.RootUrlInfo _rootInfo;

	/** request headers of the picture requests, null for none; a driver may set its own */
	protected List<Header> m_headers;

	long _lLastDelayMillis;

	//-------------------------------------------------
	public CameraTrafficCamsGeneric(Context context, CameraProviderInterface provider, String strUrlRoot)
	{
		super(provider, strUrlRoot, null, null);
		_rootInfo = ((CameraProvider) provider).getRootUrls(context).get(strUrlRoot);
	}

	//-------------------------------------------------
	/** The root of the data file that the URL root names, or null when it names none. */
	public TrafficCamUtils.RootUrlInfo getRootInfo()
	{
		return _rootInfo;
	}

	//-------------------------------------------------
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		if (_rootInfo != null)
		{
			String strUrl = ((CameraProvider) getProvider()).buildUrlRoot(_rootInfo, getCamInstance());
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), getScaleState().getScaleDown(bIsVisible), null, m_headers);
			delayIfNeeded(bitmap, bIsVisible);
		}
		return bitmap;
	}

	//-------------------------------------------------
	/**
	 * Waits what is left of DELAY_VISIBLE_MILLIS (DELAY_HIDDEN_MILLIS when not shown) since the
	 * last call, after a picture or a failure alike, so the site is not asked again at once.
	 */
	protected void delayIfNeeded(Bitmap bitmap, boolean bIsVisible)
	{
		long lWait = (bIsVisible ? DELAY_VISIBLE_MILLIS : DELAY_HIDDEN_MILLIS) - (System.currentTimeMillis() - _lLastDelayMillis);
		if (lWait > 0)
			ThreadUtils.sleep(lWait);
		_lLastDelayMillis = System.currentTimeMillis();
	}

	//
	// CameraProvider
	//

	/**
	 * A traffic-camera provider: a web cam under the make/model strModel, whose roots are those of
	 * the data file strRootUrlsFilename in the app's assets.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		final String _strRootUrlsFilename;
		Map<String, TrafficCamUtils.RootUrlInfo> _rootUrls;

		//-------------------------------------------------
		public CameraProvider(String strModel, String strRootUrlsFilename)
		{
			super(CATEGORY, strModel, CAPABILITIES);
			_strRootUrlsFilename = strRootUrlsFilename;
		}

		//-------------------------------------------------
		/** The roots of the data file by root URL, read once; empty without a context. */
		public synchronized Map<String, TrafficCamUtils.RootUrlInfo> getRootUrls(Context context)
		{
			if (_rootUrls == null && context != null)
				_rootUrls = TrafficCamUtils.loadRootUrls(context, _strRootUrlsFilename);
			return (_rootUrls != null) ? _rootUrls : Collections.<String, TrafficCamUtils.RootUrlInfo>emptyMap();
		}

		//-------------------------------------------------
		/**
		 * The URL of the root's camera strCamInstance: its value when that is a whole URL, else the
		 * root URL followed by it. Null for a camera the root does not list.
		 */
		public String buildUrlRoot(TrafficCamUtils.RootUrlInfo rootInfo, String strCamInstance)
		{
			String strValue = rootInfo._camInstances.get(strCamInstance);
			if (strValue == null || strValue.contains("://"))
				return strValue;
			return rootInfo._strRootUrl + strValue;
		}
	}
}
