// Stand-in for the Sinch SDK (not served; no network): call audio switches, set on the AudioManager.
package com.sinch.android.rtc;

import android.content.Context;
import android.media.AudioManager;

public class AudioController {
	private final AudioManager audioManager;

	AudioController(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void enableSpeaker() {
		audioManager.setSpeakerphoneOn(true);
	}

	public void disableSpeaker() {
		audioManager.setSpeakerphoneOn(false);
	}

	public void mute() {
		audioManager.setMicrophoneMute(true);
	}

	public void unmute() {
		audioManager.setMicrophoneMute(false);
	}
}
