package org.ralvilin.code.stubs;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.szte.collectorservice.CollectorService;

/**
 * Stand-in for the Android device, hosted by Robolectric: it starts the collector service, runs an
 * Activity of an instrumented jar through create, start and resume, keeps the main looper going
 * for a number of seconds while the viewer calls, then destroys the Activity, so that its final
 * counts reach the service, and prints what the service holds.
 * <p>
 * Usage: java -cp device.jar:lib/* org.ralvilin.code.stubs.Device instrumented_jar activity [seconds]
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
	private static final String ACTION = "com.szte.collectorservice.CollectorService";

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: Device instrumented_jar activity_class [seconds]");
			return;
		}
		System.setProperty("device.jar", args[0]);
		System.setProperty("device.activity", args[1]);
		System.setProperty("device.seconds", args.length > 2 ? args[2] : "60");
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		JUnitCore.main(Device.class.getName());
	}

	@Test
	public void run() throws Exception {
		ServiceController<CollectorService> service = Robolectric.buildService(CollectorService.class).create();
		// The host's part of bindService: the collector's intent reaches the service.
		Intent intent = new Intent(ACTION).setPackage("com.szte.collectorservice");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.szte.collectorservice", ACTION), service.get().onBind(intent));

		// The app's classes come from its own jar; Android's from the host.
		URL jar = new File(System.getProperty("device.jar")).toURI().toURL();
		ClassLoader app = new URLClassLoader(new URL[] { jar }, getClass().getClassLoader());
		Class<? extends Activity> activityClass = app.loadClass(System.getProperty("device.activity")).asSubclass(Activity.class);
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(activityClass).create().start().resume();
		System.out.println("Device: " + activityClass.getName() + " is running; the collector service is on 127.0.0.1.");

		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("device.seconds");
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		activity.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Device: the collector service holds " + service.get().coverageJson());
		service.destroy();
	}
}
