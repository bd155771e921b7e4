// Stand-in for the Sinch SDK (not served; no network).
package com.sinch.android.rtc.calling;

public enum CallState {
	INITIATING, PROGRESSING, ESTABLISHED, ENDED
}
