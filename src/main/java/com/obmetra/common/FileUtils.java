package com.obmetra.common;

import java.io.File;

public class FileUtils
{
	//-------------------------------------------------
	/**
	 * Deletes fDir if it is empty, then its parents while they are empty, at most iLevels folders.
	 */
	public static void deleteEmptyDirectoryAndUp(File fDir, int iLevels)
	{
		for (int i = 0; i < iLevels && fDir != null && fDir.isDirectory(); i++)
		{
			String[] arrFiles = fDir.list();
			if (arrFiles == null || arrFiles.length > 0 || !fDir.delete())
				break;
			fDir = fDir.getParentFile();
		}
	}
}
