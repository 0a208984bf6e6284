/*
 * Points at the public Music directory on external storage, obtained from Environment.
 */
package com.taltavel.lmtpdecorder.help;

import android.os.Environment;

import java.io.File;

public class Utils {

	/**
	 * The default folder for recordings.
	 */
	public static File getRecordFilePath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	}
}
