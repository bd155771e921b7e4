/*
 * Launches the app once on a fresh back-end and checks that the launcher activity shows
 * LauncherFragment. It then saves a screenshot of the screen. GraphicsMode NATIVE and the fixed
 * w360dp-h640dp-xhdpi qualifiers make Robolectric draw real pixels at a set size, so the picture
 * comes out the same on each run.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import com.torrevex.cashewnut.fragments.LauncherFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher intent opens the first-run screen on a fresh install (README's start writes its PNG). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void firstStartShowsTheFirstRunScreen() throws Exception {
		FragmentActivity a = (FragmentActivity) Screens.launch();
		assertTrue(a instanceof LauncherActivity);
		Screens.waitScreen(a, LauncherFragment.class);
		// The shot system property overrides the output path; without it the file is
		// target/start.png.
		Screens.shot(a, System.getProperty("shot", "target/start.png"));
	}
}
