/*
 * Plays a local video full screen: it reads the path from the launching intent's videoFilePath
 * extra, hands it to a VideoView with a standard media controller and starts playback at once.
 */
package com.torrevex.cashewnut.attachments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torrevex.cashew.R;

public class ViewVideo extends Activity {

	private String filePath;
	VideoView vv;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
		Intent videoIntent = getIntent();
		Bundle data = videoIntent.getExtras();
		filePath = data.getString("videoFilePath");
        setContentView(R.layout.activity_video_view);
        vv = (VideoView) findViewById(R.id.videoView);
		vv.setVideoPath(filePath);
        // The MediaController gives the user play, pause and seek controls over the VideoView.
        vv.setMediaController(new MediaController(this));
        vv.requestFocus();
        vv.start();
	}
}
