package com.torrevex.cashewnut.activities.list;

import android.os.Bundle;

import com.torrevex.cashewnut.attachments.ViewVideo;

/**
 * Video player started with the file in the "path" extra; hands it to ViewVideo, which reads
 * "videoFilePath".
 */
public class VideoPlayer extends ViewVideo {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("videoFilePath", getIntent().getStringExtra("path"));
		super.onCreate(savedInstanceState);
	}
}
