// Stand-in for the Sinch SDK (not served; no network): there is no camera or remote stream, so the
// local and remote video views are plain black views.
package com.sinch.android.rtc.video;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class VideoController {
	private final Context context;
	private View localView, remoteView;

	public VideoController(Context context) {
		this.context = context;
	}

	public View getLocalView() {
		if (localView == null) {
			localView = blackView();
		}
		return localView;
	}

	public View getRemoteView() {
		if (remoteView == null) {
			remoteView = blackView();
		}
		return remoteView;
	}

	private View blackView() {
		View view = new View(context);
		view.setBackgroundColor(Color.BLACK);
		return view;
	}
}
