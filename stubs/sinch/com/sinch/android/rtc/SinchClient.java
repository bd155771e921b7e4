// Stand-in for the Sinch SDK (not served; no network): started clients of this process that listen
// for calls can call each other; a call to anyone else rings until it times out. Callbacks come on
// the main looper.
package com.sinch.android.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide map gives each user id the client that is started, listening and supporting
 * calling. It is updated on every change of those three, so a later client with the same id
 * replaces an earlier one. Unlike the Sinch SDK, which connects to Sinch's servers, this stub
 * contacts no service.
 */
public class SinchClient {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final Map<String, SinchClient> REACHABLE = new ConcurrentHashMap<String, SinchClient>();

	private final String userId;
	private final CallClient callClient;
	private final AudioController audioController;
	private final VideoController videoController;
	private final List<SinchClientListener> listeners = new CopyOnWriteArrayList<SinchClientListener>();
	private volatile boolean started, listening, supportCalling;

	SinchClient(Context context, String userId) {
		this.userId = userId;
		callClient = new CallClient(this);
		audioController = new AudioController(context);
		videoController = new VideoController(context);
	}

	/** The started, listening client of this user that takes calls, or null. */
	public static SinchClient getReachable(String userId) {
		return userId == null ? null : REACHABLE.get(userId);
	}

	public String getLocalUserId() {
		return userId;
	}

	public void setSupportCalling(boolean supportCalling) {
		this.supportCalling = supportCalling;
		updateReachable();
	}

	public void startListeningOnActiveConnection() {
		listening = true;
		updateReachable();
	}

	public void addSinchClientListener(SinchClientListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		if (userId == null || userId.trim().length() == 0) {
			final SinchError error = new SinchError("SinchClient has no user id");
			MAIN.post(new Runnable() {
				public void run() {
					for (SinchClientListener listener : listeners) {
						listener.onClientFailed(SinchClient.this, error);
					}
				}
			});
			return;
		}
		started = true;
		updateReachable();
		MAIN.post(new Runnable() {
			public void run() {
				for (SinchClientListener listener : listeners) {
					listener.onClientStarted(SinchClient.this);
				}
			}
		});
	}

	/** Ends the client's calls and stops it. */
	public void terminate() {
		if (!started) {
			return;
		}
		started = false;
		updateReachable();
		callClient.hangupAll();
		MAIN.post(new Runnable() {
			public void run() {
				for (SinchClientListener listener : listeners) {
					listener.onClientStopped(SinchClient.this);
				}
			}
		});
	}

	public boolean isStarted() {
		return started;
	}

	public CallClient getCallClient() {
		return callClient;
	}

	public AudioController getAudioController() {
		return audioController;
	}

	public VideoController getVideoController() {
		return videoController;
	}

	private void updateReachable() {
		if (userId == null) {
			return;
		}
		if (started && listening && supportCalling) {
			REACHABLE.put(userId, this);
		} else {
			REACHABLE.remove(userId, this);
		}
	}
}
