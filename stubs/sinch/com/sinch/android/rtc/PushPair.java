// Stand-in for the Sinch SDK (not served; no network): push data of a callee; no push is ever asked for.
package com.sinch.android.rtc;

public interface PushPair {
}
