/*
 * Instruments the demo jar, loads demo.Main from the output, and binds it to the test's own
 * Messenger by registering that binder for the collector's intent. Each message that reaches the
 * test is recorded as text. The first message carrying replyTo gives the app's Messenger, which
 * exchange() uses to send commands. The main looper is idled after every step because both sides'
 * handlers run on it.
 */
package org.ralvilin.code.instrument;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * An instrumented Activity, run by Robolectric, talks to the collector service, here a Messenger
 * of the test's own: "what arg1 projectName coverage" of each message is kept as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> received = new ArrayList<String>();
	private Messenger app;

	/**
	 * replyTo is kept only when present, so later messages without one leave the app's Messenger
	 * in place.
	 */
	private final Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			received.add(msg.what + " " + msg.arg1 + " " + data.getString("projectName") + " "
					+ Arrays.toString(data.getIntArray("coverage")));
			if (msg.replyTo != null) {
				app = msg.replyTo;
			}
		}
	});

	/**
	 * Needs app to be set, so it can only be called after the Activity has registered; idling runs
	 * the app's handler and then any answer it sends.
	 */
	private String exchange(int what, int arg1) throws Exception {
		received.clear();
		app.send(Message.obtain(null, what, arg1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return received.toString();
	}

	private Class<? extends Activity> instrumentedMain() throws Exception {
		BytecodeInstrumenter.main(new String[] { InstrumenterTest.demoJar(folder.getRoot()).getPath(), "Demo" });
		// The intent must equal the one the instrumented Activity binds with; otherwise the bind
		// finds no service and nothing is registered.
		Intent intent = new Intent("com.szte.collectorservice.CollectorService").setPackage("com.szte.collectorservice");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.szte.collectorservice", "CollectorService"), service.getBinder());
		URL jar = new File(folder.getRoot(), "demo_instrumented.jar").toURI().toURL();
		// The parent is the test's loader, so Android classes come from Robolectric while demo
		// classes come from the instrumented jar.
		return new URLClassLoader(new URL[] { jar }, getClass().getClassLoader())
				.loadClass("demo.Main").asSubclass(Activity.class);
	}

	@Test
	public void activityReportsCountsToTheBoundService() throws Exception {
		Class<? extends Activity> main = instrumentedMain();
		Map<String, Integer> ids = InstrumenterTest.methodIds(new File(folder.getRoot(), "Demo_methods.csv"));

		ActivityController<? extends Activity> activity = Robolectric.buildActivity(main).create();
		shadowOf(Looper.getMainLooper()).idle();
		// On create the app registers: what 1, arg1 0, project Demo, no counts.
		assertEquals("[1 0 Demo null]", received.toString());

		// what 1 gives the app id 7 and gets no answer; what 2 gets what 3 with id 7 and the
		// counts of the four methods creation ran; what 3 resets and gets what 4 with no array.
		assertEquals("[]", exchange(1, 7));
		assertEquals("[3 7 null " + InstrumenterTest.counts(ids, InstrumenterTest.MAIN_INIT, InstrumenterTest.ON_CREATE,
				InstrumenterTest.PLAIN_INIT, InstrumenterTest.TWICE) + "]", exchange(2, 0));
		assertEquals("[4 7 null null]", exchange(3, 0));

		received.clear();
		activity.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Destroying sends what 2 with the id and the counts since the reset, so only onDestroy
		// shows 1.
		assertEquals("[2 7 null " + InstrumenterTest.counts(ids, InstrumenterTest.ON_DESTROY) + "]", received.toString());
	}

	@Test
	public void activityDestroyedBeforeTheServiceConnectsStillUnbinds() throws Exception {
		// Destroyed before the looper runs, so the connection never completed, yet exactly one
		// connection is unbound.
		Robolectric.buildActivity(instrumentedMain()).create().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
