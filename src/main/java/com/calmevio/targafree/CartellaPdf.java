package com.calmevio.targafree;

import android.content.Context;

import java.io.File;

// The folder where the PDFs are saved and shared from (served by the FileProvider, res/xml/provider_paths).
public class CartellaPdf {

	public File Directory(Context context) {
		File dir = new File(context.getFilesDir(), "pdf");
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}
}
