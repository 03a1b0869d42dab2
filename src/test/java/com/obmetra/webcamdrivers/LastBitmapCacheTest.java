/*
 * Tests the static state of LastBitmapCache: the three placeholder bitmaps decoded from resources,
 * and the last bitmap per URL with its time, removal and pruning. tearDown clears the cache after
 * each test, so entries stored here do not carry over into later tests.
 */
package com.obmetra.webcamdrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LastBitmapCacheTest
{
	//-------------------------------------------------
	@After
	public void tearDown()
	{
		LastBitmapCache.clearCache();
	}

	//-------------------------------------------------
	@Test
	public void placeholdersDecodeFromResources()
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		Bitmap loading = LastBitmapCache.getBitmapLoading(resources);
		Bitmap notAvailable = LastBitmapCache.getBitmapNotAvailable(resources);
		Bitmap offSchedule = LastBitmapCache.getBitmapOffSchedule(resources);
		assertTrue(loading.getWidth() > 0 && notAvailable.getWidth() > 0 && offSchedule.getWidth() > 0);
		// the three placeholders tell their states apart by colour
		int iLoading = loading.getPixel(2, 2), iNotAvailable = notAvailable.getPixel(2, 2), iOffSchedule = offSchedule.getPixel(2, 2);
		// The pixels at (2, 2) must differ between every pair of placeholders.
		assertTrue(iLoading != iNotAvailable && iNotAvailable != iOffSchedule && iLoading != iOffSchedule);
		// Once decoded, the same placeholder comes back even with null resources, so it is kept
		// after the first call.
		assertSame(loading, LastBitmapCache.getBitmapLoading(null));
	}

	//-------------------------------------------------
	@Test
	public void setGetRemoveAndPrune()
	{
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		LastBitmapCache.setBitmap("http://cam1", bitmap);
		assertSame(bitmap, LastBitmapCache.getLastBitmap("http://cam1"));
		// Storing a bitmap records a time above zero; after removal, the time reads 0.
		assertTrue(LastBitmapCache.getLastBitmapTime("http://cam1") > 0);

		assertSame(bitmap, LastBitmapCache.removeLastBitmap("http://cam1"));
		assertNull(LastBitmapCache.getLastBitmap("http://cam1"));
		assertEquals(0, LastBitmapCache.getLastBitmapTime("http://cam1"));

		Bitmap bitmap2 = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		LastBitmapCache.setBitmap("http://cam1", bitmap2);
		// setBitmap returns the bitmap it replaces, and a null value removes the entry.
		assertSame(bitmap2, LastBitmapCache.setBitmap("http://cam1", null));
		assertNull(LastBitmapCache.getLastBitmap("http://cam1"));

		// pruning starts at twice the preferred size and brings it back to six
		for (int i = 0; i < 11; i++)
			LastBitmapCache.setBitmap("http://cam" + i, bitmap);
		// Eleven entries, cam0 to cam10, stay below the twelve that start pruning, so cam0
		// survives this prune.
		LastBitmapCache.prune();
		assertNotSame(null, LastBitmapCache.getLastBitmap("http://cam0"));
		LastBitmapCache.setBitmap("http://cam11", bitmap);
		// The twelfth entry, cam11, reaches twice the preferred size, so this prune cuts the cache
		// to six.
		LastBitmapCache.prune();
		int iLeft = 0;
		for (int i = 0; i < 12; i++)
			if (LastBitmapCache.getLastBitmap("http://cam" + i) != null) iLeft++;
		assertEquals(6, iLeft);

		// A negative age makes every entry count as too old, including the newest, cam11.
		LastBitmapCache.pruneOldMillis(-1);
		assertNull(LastBitmapCache.getLastBitmap("http://cam11"));
	}
}
