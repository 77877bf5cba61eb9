/*
 * Starts MainActivity as the launcher would, after Phone has granted permissions and turned on
 * Bluetooth and GPS, and with a meter device advertising. It runs 3 s of looper time, checks that
 * the content view is a MeterView and writes the window as a PNG to target/meter-start.png.
 * GraphicsMode NATIVE makes Robolectric draw real pixels, which the screenshot needs.
 */
package com.cydavia.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The meter program's start: its launcher, a controller in reach, a screenshot after 3 s. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterStartTest {
	@Test
	public void launcherStartsAndShowsTheMeter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		Phone.onTop(app, MainActivity.class);
		new MeterDevice("LBMC-1", "00:11:22:33:44:55").advertise();
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Three seconds of looper time cover the start-up delay before the meter view is shown.
		shadowOf(Looper.getMainLooper()).idleFor(3, SECONDS);
		assertTrue(((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0) instanceof MeterView);
		Phone.screenshot(act, new File("target/meter-start.png"));
	}
}
