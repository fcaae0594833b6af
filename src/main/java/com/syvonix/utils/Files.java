package com.syvonix.utils;

import android.os.Environment;

import java.io.File;

/** The app's folders on external storage, created when asked for. */
public class Files {

	public static File getRootDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "mDesign");
		dir.mkdirs();
		return dir;
	}

	public static File getAttachmentsDir() {
		File dir = new File(getRootDir(), "attachments");
		dir.mkdirs();
		return dir;
	}
}
