/*
 * Builds a tree of empty date and hour folders in a JUnit temporary folder and walks it with
 * PlaybackTracker. The tracker must start at the earliest image. Stepping forward by a count of
 * images crosses hour and date folders, and .tttemppp files and files that are not images are not
 * counted as steps. After the last image the current file is null, and a copy made with the copy
 * constructor keeps its own position.
 */
package com.belrator.fetchcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class PlaybackTrackerTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	//-------------------------------------------------
	void touch(String strPath) throws Exception
	{
		// mkdirs creates the date and hour folders that the path names; the files stay empty
		// because only their names are checked.
		File f = new File(_tmp.getRoot(), strPath);
		f.getParentFile().mkdirs();
		f.createNewFile();
	}

	//-------------------------------------------------
	@Test
	public void stepsThroughTheDateAndHourFoldersInTimeOrderSkippingTemporaryFiles() throws Exception
	{
		touch("cam/2024-01-02/09/2024-01-02_09-59-59-000.jpg");
		touch("cam/2024-01-02/10/2024-01-02_10-00-01-000.jpg");
		// By name, 10-00-00-500_M sorts before 10-00-01-000, so it is one step after 09-59-59-000.
		touch("cam/2024-01-02/10/2024-01-02_10-00-00-500_M.jpg");
		touch("cam/2024-01-02/10/2024-01-02_10-00-02-000.tttemppp.jpg");
		touch("cam/2024-01-02/11/notes.txt");
		touch("cam/2024-01-03/00/2024-01-03_00-00-00-000.jpg");

		PlaybackTracker tracker = new PlaybackTracker(new File(_tmp.getRoot(), "cam"));
		assertEquals("cam", tracker.getCameraDirName());
		assertEquals("2024-01-02_09-59-59-000.jpg", tracker.getCurrentImageFile().getName());
		PlaybackTracker copy = new PlaybackTracker(tracker);
		assertTrue(tracker.imageStepForward(1));
		assertEquals("2024-01-02_10-00-00-500_M.jpg", tracker.getCurrentImageFile().getName());
		// Two steps from 10-00-00-500_M pass 10-00-01-000 and land on the next date, so the
		// temporary file at 10-00-02 and notes.txt in hour 11 are skipped.
		assertTrue(tracker.imageStepForward(2));
		assertEquals("2024-01-03_00-00-00-000.jpg", tracker.getCurrentImageFile().getName());
		// A step past the last image returns false and leaves no current file.
		assertFalse(tracker.imageStepForward(1));
		assertNull(tracker.getCurrentImageFile());
		// the copy keeps its own position
		assertEquals("2024-01-02_09-59-59-000.jpg", copy.getCurrentImageFile().getName());
		// A camera directory that does not exist gives a null current image, not an exception.
		assertNull(new PlaybackTracker(new File(_tmp.getRoot(), "none")).getCurrentImageFile());
	}
}
