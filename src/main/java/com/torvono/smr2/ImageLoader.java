package com.torvono.smr2;

import android.content.Context;

/** The server list's image loader; AdapterServer keeps one, its rows show no images yet. */
public class ImageLoader {

	public ImageLoader(Context context) {
	}
}
