/*
 * Keeps process-wide static image state for camera URLs: a map from a URL root to the latest
 * bitmap and the time it was stored, lazily decoded placeholder bitmaps, an out-of-memory
 * notification throttle, and a small LRU map of real URLs. setBitmap stores or removes entries,
 * getLastBitmap and getLastBitmapTime read them, and prune, pruneOld and pruneOldMillis trim the
 * map by count or by age. The placeholder getters use a null check, then the class lock, then a
 * second check, so concurrent first calls don't each decode the resource.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obmetra.common.LRUCache;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class LastBitmapCache
{
	/**
	 * Keyed by URL root; ConcurrentHashMap lets threads read and replace entries without taking
	 * the class lock.
	 */
	static ConcurrentHashMap<String, CacheInfo>	g_cache = new ConcurrentHashMap<String, CacheInfo>();
	/**
	 * volatile so the unlocked null test in getBitmapLoading sees a fully published bitmap written
	 * by another thread.
	 */
	static volatile Bitmap g_bitmapLoading;
	static boolean _bMirroredLoading;
	static volatile Bitmap g_bitmapNotAvailable;
	static volatile Bitmap g_bitmapOffSchedule;
	/**
	 * Zero means no pending out-of-memory event; otherwise the time setOutOfMemory first recorded
	 * one.
	 */
	static volatile long	g_lOutOfMemoryAtMillis;
	/**
	 * Zero means the next shouldNotifyOutOfMemory call may notify; otherwise the time the last
	 * notification was given.
	 */
	static volatile long	g_lOutOfMemorySuppressMillis;
	/**
	 * Starts at 0, so the first pruneOld call always runs.
	 */
	static long g_lastPruneMillis;

	public static Bitmap getBitmapLoading(Resources resources)
	{
		// The first check skips the lock once the bitmap exists; null resources just returns
		// whatever is cached, possibly null.
		if (g_bitmapLoading == null && resources != null)
		{
			synchronized(LastBitmapCache.class)
			{
				if (g_bitmapLoading == null)
				{
					g_bitmapLoading = BitmapFactory.decodeResource(resources, R.drawable.loading);
				}
			}
		}

		return(g_bitmapLoading);
	}

	public static void mirrorBitmapLoading(Context context)
	{//only mirrored once
		// The flag turns later calls into no-ops, so the loading bitmap is flipped at most one
		// time per process.
		if (!_bMirroredLoading)
		{
			_bMirroredLoading = true;
			Bitmap bLoading = LastBitmapCache.getBitmapLoading(context.getResources());
			WebCamUtils.RotateMirror rotateMirror = new WebCamUtils.RotateMirror(0, true);
			// Replaces the shared placeholder, so every later getBitmapLoading call returns the
			// mirrored bitmap.
			g_bitmapLoading = rotateMirror.rotateAndMirror(bLoading, false);
		}
	}

	public static Bitmap getBitmapNotAvailable(Resources resources)
	{
		if (g_bitmapNotAvailable == null && resources != null)
		{
			synchronized(LastBitmapCache.class)
			{
				if (g_bitmapNotAvailable == null)
				{
					g_bitmapNotAvailable = BitmapFactory.decodeResource(resources, R.drawable.not_available);
				}
			}
		}

		return(g_bitmapNotAvailable);
	}

	public static Bitmap getBitmapOffSchedule(Resources resources)
	{
		if (g_bitmapOffSchedule == null && resources != null)
		{
			synchronized(LastBitmapCache.class)
			{
				if (g_bitmapOffSchedule == null)
				{
					g_bitmapOffSchedule = BitmapFactory.decodeResource(resources, R.drawable.off_schedule);
				}
			}
		}

		return(g_bitmapOffSchedule);
	}

	static class CacheInfo
	{
		Bitmap	_bitmap;
		long	_lMillis;
	}

	/**
	 * A non-null bitmap inserts or refreshes the entry and returns null; a null bitmap removes the
	 * entry and returns the bitmap it held, or null if there was none.
	 */
	public static Bitmap setBitmap(String strUrlRoot, Bitmap bitmap)
	{
		Bitmap bitmapOld = null;
		if (bitmap != null)
		{
			CacheInfo cacheInfo = g_cache.get(strUrlRoot);
			if (cacheInfo == null)
			{
				cacheInfo = new CacheInfo();
				cacheInfo._bitmap = bitmap;
				cacheInfo._lMillis = System.currentTimeMillis();
				g_cache.put(strUrlRoot, cacheInfo);
			}
			else
			{
				// Passing the same bitmap object again keeps the old timestamp unless its config
				// is RGB_565, in which case the time is refreshed anyway.
				if (bitmap.getConfig() == Bitmap.Config.RGB_565 ||
					cacheInfo._bitmap != bitmap)
				{
					cacheInfo._bitmap = bitmap;
					cacheInfo._lMillis = System.currentTimeMillis();
				}
			}
		}
		else
		{
			CacheInfo cacheInfo = g_cache.remove(strUrlRoot);
			if (cacheInfo != null)
			{
				bitmapOld = cacheInfo._bitmap;
			}
		}

		return(bitmapOld);
	}

	public static Bitmap getLastBitmap(String strUrlRoot)
	{
		Bitmap bitmap = null;
		if (strUrlRoot != null)
		{
			CacheInfo cacheInfo = g_cache.get(strUrlRoot);
			if (cacheInfo != null)
			{
				bitmap = cacheInfo._bitmap;
			}
		}

		return(bitmap);
	}

	/**
	 * Returns 0 when the key is null, absent, or was emptied by removeLastBitmap.
	 */
	public static long getLastBitmapTime(String strUrlRoot)
	{
		long lMillis = 0;
		if (strUrlRoot != null)
		{
			CacheInfo cacheInfo = g_cache.get(strUrlRoot);
			if (cacheInfo != null)
			{
				lMillis = cacheInfo._lMillis;
			}
		}

		return(lMillis);
	}

	/**
	 * Unlike setBitmap(null), leaves the entry in the map but empties it; its _lMillis of 0 then
	 * makes any later pruneOldMillis with a positive age drop it.
	 */
	public static Bitmap removeLastBitmap(String strUrl)
	{
		Bitmap bitmap = null;
		CacheInfo cacheInfo = g_cache.get(strUrl);
		if (cacheInfo != null)
		{
			bitmap = cacheInfo._bitmap;
			cacheInfo._bitmap = null;
			cacheInfo._lMillis = 0;
		}

		return(bitmap);
	}

	/**
	 * Only the first event since the last reset records a time and rearms notification; later
	 * calls just request a collection.
	 */
	public static void setOutOfMemory()
	{
		if (g_lOutOfMemoryAtMillis == 0)
		{
			g_lOutOfMemoryAtMillis = System.currentTimeMillis();
			g_lOutOfMemorySuppressMillis = 0; // make sure it will notify next time
		}

		System.gc();
	}

	/**
	 * Returns true once per recorded event. Example: event at t=0, call at t=1 gives true, a call
	 * at t=3000 gives false, and a call at t=6001 resets both fields and gives false, so a new
	 * setOutOfMemory is needed to notify again.
	 */
	public static boolean shouldNotifyOutOfMemory()
	{
		boolean bNotify = false;

		if (g_lOutOfMemoryAtMillis > 0)
		{
			if (g_lOutOfMemorySuppressMillis == 0)
			{
				g_lOutOfMemorySuppressMillis = System.currentTimeMillis();
				bNotify = true;
			}
			else
			{
				if (System.currentTimeMillis() - g_lOutOfMemorySuppressMillis >= 5000)
				{//been long enough, clear so we can display next time
					g_lOutOfMemoryAtMillis = 0;
					g_lOutOfMemorySuppressMillis = 0;
				}
			}
		}

		return(bNotify);
	}

	public static void clearCache()
	{
		g_cache.clear();
	}

	static final int PREFERRED_CACHE_SIZE = 6;

	/*
 	* go through and get rid of some of the cached bitmaps
 	*/
	public static void prune()
	{
		// Example: 12 entries lose 6, leaving 6; 11 entries lose none. The map's iteration order,
		// not age, decides which entries go.
		if (g_cache.size() >= PREFERRED_CACHE_SIZE * 2)
		{//only then are we wanting to reduce (avoid going down and up)
			int iToClear = g_cache.size() - PREFERRED_CACHE_SIZE;

			for (String strName : g_cache.keySet())
			{
				if (iToClear > 0)
				{
					g_cache.remove(strName);
					--iToClear;
				}
				else
				{
					break;
				}
			}
		}
	}

	/**
	 * Keys are collected first and removed afterwards; an entry counts as old when its age is
	 * strictly greater than lMaxAgeMillis.
	 */
	public static void pruneOldMillis(long lMaxAgeMillis)
	{
		long lCurr = System.currentTimeMillis();

		ArrayList<String> arrRemoveKeys = new ArrayList<String>();

		// iterate through list and get rid of old items
		for (String key : g_cache.keySet())
		{
			CacheInfo cacheInfo = g_cache.get(key);
			if (cacheInfo != null && lCurr - cacheInfo._lMillis > lMaxAgeMillis)
			{
				arrRemoveKeys.add(key);
			}
		}

		for (String strKey : arrRemoveKeys)
		{
			g_cache.remove(strKey);
		}
	}

	public static void pruneOld()
	{
		// Runs at most once per 10 minutes (600000 ms), passing the same age limit to
		// HostInfo.clearOld.
		if (System.currentTimeMillis() - g_lastPruneMillis > 10 * 60 * 1000)
		{
			// 10 minutes
			pruneOldMillis(10 * 60 * 1000);

			HostInfo.clearOld(10 * 60 * 1000);

			g_lastPruneMillis = System.currentTimeMillis();
		}
	}
	
	/*
	 * cache of real urls, created on first use
	 */
	static LRUCache<String, String> g_cacheRealUrls;
	/**
	 * Both accessors create the 50-entry LRU map under the class lock, so either may be called
	 * first.
	 */
	public static void putRealUrl(String strKey, String strValue)
	{
		synchronized(LastBitmapCache.class)
		{
			if (g_cacheRealUrls == null)
			{
				g_cacheRealUrls = new LRUCache<String, String>(50);
			}

			g_cacheRealUrls.put(strKey,  strValue);
		}
	}

	public static String getRealUrl(String strKey)
	{
		synchronized(LastBitmapCache.class)
		{
			if (g_cacheRealUrls == null)
			{
				g_cacheRealUrls = new LRUCache<String, String>(50);
			}

			return(g_cacheRealUrls.get(strKey));
		}
	}

}
