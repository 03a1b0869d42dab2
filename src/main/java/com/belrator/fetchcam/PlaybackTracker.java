package com.belrator.fetchcam;

import com.belrator.fetchcam.background.BackgroundRecord;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A position in a camera's recorded frames: the .jpg files under its folder (and its date and hour
 * folders) in the order of their names, which is the order they were taken in.
 */
public class PlaybackTracker implements Serializable {

	private static final long serialVersionUID = 1L;

	final String _strCameraDir;
	/** Path of the current frame; null past the last one. */
	String _strCurrent;
	/** Sorted names of the folders listed so far. */
	transient Map<String, String[]> _mapListed;

	/** At the first frame of the camera folder. */
	public PlaybackTracker(File fCameraDir) {
		_strCameraDir = fCameraDir.getPath();
		File f = find(fCameraDir, null, 0);
		_strCurrent = (f == null) ? null : f.getPath();
	}

	public PlaybackTracker(PlaybackTracker tracker) {
		_strCameraDir = tracker._strCameraDir;
		_strCurrent = tracker._strCurrent;
	}

	public String getCameraDirName() {
		return new File(_strCameraDir).getName();
	}

	public File getCurrentImageFile() {
		return (_strCurrent == null) ? null : new File(_strCurrent);
	}

	/** Moves iFrames frames on; false when that goes past the last frame. */
	public boolean imageStepForward(int iFrames) {
		for (int i = 0; i < iFrames && _strCurrent != null; i++) {
			String strRelative = _strCurrent.substring(_strCameraDir.length() + 1);
			File f = find(new File(_strCameraDir), strRelative.split("/"), 0);
			_strCurrent = (f == null) ? null : f.getPath();
		}
		return _strCurrent != null;
	}

	/** The first frame under fDir after the path arrAfter (its names from fDir down), or the first of all when null. */
	File find(File fDir, String[] arrAfter, int iLevel) {
		String[] arrNames = list(fDir);
		int i = (arrAfter == null) ? 0 : Arrays.binarySearch(arrNames, arrAfter[iLevel]);
		if (i < 0) {
			i = -i - 1;
			arrAfter = null;
		}
		for (; i < arrNames.length; i++, arrAfter = null) {
			File f = new File(fDir, arrNames[i]);
			if (f.isDirectory()) {
				File fFound = find(f, arrAfter, iLevel + 1);
				if (fFound != null) {
					return fFound;
				}
			}
			else if (arrAfter == null && arrNames[i].endsWith(".jpg") && !arrNames[i].contains(BackgroundRecord.TEMP_MARKER)) {
				return f;
			}
		}
		return null;
	}

	String[] list(File fDir) {
		if (_mapListed == null) {
			_mapListed = new HashMap<String, String[]>();
		}
		String[] arrNames = _mapListed.get(fDir.getPath());
		if (arrNames == null) {
			arrNames = fDir.list();
			arrNames = (arrNames == null) ? new String[0] : arrNames;
			Arrays.sort(arrNames);
			_mapListed.put(fDir.getPath(), arrNames);
		}
		return arrNames;
	}
}
