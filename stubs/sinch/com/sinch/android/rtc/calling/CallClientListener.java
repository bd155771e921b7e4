// Stand-in for the Sinch SDK (not served; no network).
package com.sinch.android.rtc.calling;

public interface CallClientListener {
	void onIncomingCall(CallClient callClient, Call call);
}
