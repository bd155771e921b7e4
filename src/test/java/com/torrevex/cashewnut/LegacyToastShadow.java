package com.torrevex.cashewnut;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host wiring: on a device an app targeting SDK 28 gets text toasts with the legacy view (a
 * LinearLayout holding the TextView), which the app styles; Robolectric's toasts have no view.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		LinearLayout layout = new LinearLayout(context);
		TextView view = new TextView(context);
		view.setText(text);
		layout.addView(view);
		toast.setView(layout);
		return toast;
	}
}
