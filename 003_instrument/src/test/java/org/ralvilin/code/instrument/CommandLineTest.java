/*
 * Sends System.out and System.err into one buffer for each test and restores them afterwards.
 * Wrong argument counts must print the usage text. Without Android classes, main must throw
 * InstrumentationException and print its message followed by the usage.
 */
package org.ralvilin.code.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import javassist.ClassPool;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the command line does before it instruments anything. Its output is caught here.
 */
public class CommandLineTest {
	private static final String USAGE = "Usage: \n java -cp JInstrumenter.jar;ANDROID_JAR";
	private final PrintStream out = System.out, err = System.err;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void catchOutput() {
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(out);
		System.setErr(err);
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		// 0, 1 and 5 arguments each print the usage.
		for (String[] args : new String[][] { {}, { "app.jar" }, { "app.jar", "P", "out.jar", "-synchronized", "more" } }) {
			printed.reset();
			BytecodeInstrumenter.main(args);
			assertTrue(printed.toString().startsWith(USAGE));
		}
	}

	@Test
	public void withoutAndroidClassesItStops() throws Exception {
		// The instrumenter with its libraries alone, without the Android classes.
		ClassLoader alone = new URLClassLoader(new URL[] { location(BytecodeInstrumenter.class), location(ClassPool.class),
				location(Logger.class) }, null);
		try {
			alone.loadClass(BytecodeInstrumenter.class.getName()).getMethod("main", String[].class)
					.invoke(null, (Object) new String[] { "app.jar", "P" });
			fail("no InstrumentationException");
		} catch (InvocationTargetException e) {
			assertEquals("InstrumentationException", e.getCause().getClass().getSimpleName());
			assertTrue(e.getCause().getMessage().endsWith("Please check the ANDROID_JAR parameter."));
		}
		assertTrue(printed.toString().contains("Please check the ANDROID_JAR parameter.\n" + USAGE));
	}

	/**
	 * The jar or directory from which the class was loaded.
	 */
	private static URL location(Class<?> clazz) {
		return clazz.getProtectionDomain().getCodeSource().getLocation();
	}
}
