package com.zj.pub.mcu.util;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies files from the assets into the app's private files. */
public class InitResources {
	private Context context;

	public InitResources(Context context) {
		this.context = context;
	}

	/**
	 * Copies asset dir/name to the private file name, unless that file is already there (a
	 * licence that updateLicense stored is kept).
	 */
	public void CopyAssets(String dir, String name) {
		File target = new File(context.getFilesDir(), name);
		if (target.exists())
			return;
		try {
			InputStream in = context.getAssets().open(dir.length() == 0 ? name : dir + "/" + name);
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
