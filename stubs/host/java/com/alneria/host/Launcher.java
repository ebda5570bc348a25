package com.alneria.host;

import com.alneria.Frgsys.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host of the app: Robolectric creates MainActivity, brings it to resumed, prints the log
 * and ends. Started by `mvn -q test-compile exec:exec`.
 */
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Start {
		@Test
		public void start() {
			ShadowLog.stream = System.out;
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			ShadowLooper.idleMainLooper();
			System.out.println("MainActivity resumed: " + controller.get().getComponentName().flattenToShortString());
			controller.pause().stop().destroy();
		}
	}
}
