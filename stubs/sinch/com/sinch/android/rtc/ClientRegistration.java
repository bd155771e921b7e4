// Stand-in for the Sinch SDK (not served; no network): never asked for, as no service checks users here.
package com.sinch.android.rtc;

public interface ClientRegistration {
}
