/*
 * Builds demo.jar with Javassist, runs the command line on it, and checks the method list, the
 * output jar's entries and the counts recorded when demo.Plain runs from the output. demoJar,
 * methodIds and counts are shared with CollectorTest. Counting code from the output jar needs
 * Android's main looper, so Robolectric hosts the tests.
 */
package org.ralvilin.code.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The command line instruments a jar; code from the instrumented jar counts its calls. That code
 * needs Android's main looper, so Robolectric hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class InstrumenterTest {
	/**
	 * Method-list keys: the header and the class joined by ';', the text that follows the id in
	 * each CSV line.
	 */
	static final String PLAIN_INIT = "public void <init>();demo.Plain", TWICE = "public int twice(int);demo.Plain",
			MAIN_INIT = "public void <init>();demo.Main", ON_CREATE = "protected void onCreate(android.os.Bundle);demo.Main",
			ON_DESTROY = "protected void onDestroy();demo.Main";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** demo.jar in the folder: an Activity whose onCreate calls demo.Plain's twice, and demo.Plain. */
	static File demoJar(File folder) throws Exception {
		// true adds the system class path, so android.app.Activity can be resolved as demo.Main's
		// superclass.
		ClassPool pool = new ClassPool(true);
		CtClass plain = pool.makeClass("demo.Plain");
		plain.addConstructor(CtNewConstructor.defaultConstructor(plain));
		plain.addMethod(CtNewMethod.make("public int twice(int x) { return 2 * x; }", plain));
		CtClass main = pool.makeClass("demo.Main", pool.get("android.app.Activity"));
		main.addConstructor(CtNewConstructor.defaultConstructor(main));
		// One creation therefore runs Main's constructor, onCreate, Plain's constructor and twice
		// once each.
		main.addMethod(CtNewMethod.make("protected void onCreate(android.os.Bundle b) { super.onCreate(b); new demo.Plain().twice(1); }", main));
		main.addMethod(CtNewMethod.make("protected void onDestroy() { super.onDestroy(); }", main));
		File jar = new File(folder, "demo.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (CtClass clazz : new CtClass[] { plain, main }) {
			// The entry name is the class name with dots turned into slashes, plus .class.
			out.putNextEntry(new JarEntry(clazz.getName().replace('.', '/') + ".class"));
			out.write(clazz.toBytecode());
		}
		out.close();
		return jar;
	}

	/** The method list's "header;class" by id, after checking its first line. */
	static Map<String, Integer> methodIds(File csv) throws Exception {
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("ProjectName;Demo", lines.get(0));
		Map<String, Integer> ids = new HashMap<String, Integer>();
		// Each line splits at its first ';': "1;public int twice(int);demo.Plain" becomes key
		// "public int twice(int);demo.Plain" with id 1, and a repeated key keeps its last id.
		for (String line : lines.subList(1, lines.size())) {
			ids.put(line.substring(line.indexOf(';') + 1), Integer.valueOf(line.substring(0, line.indexOf(';'))));
		}
		return ids;
	}

	/** The counts expected when each method named ran once. */
	static String counts(Map<String, Integer> ids, String... ran) {
		// The array has one slot for each method; for example, if ON_DESTROY had id 4 among five
		// methods, the result would be [0, 0, 0, 0, 1].
		int[] counts = new int[ids.size()];
		for (String method : ran) {
			counts[ids.get(method)] = 1;
		}
		return Arrays.toString(counts);
	}

	/** Calls demo.Plain's twice twice from the jar and returns the generated collector's counts. */
	private int[] runPlain(File jar) throws Exception {
		// Parent-first lookup cannot find the demo classes, so they come from the jar, while
		// Android and library classes come from the test's loader.
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Object plain = loader.loadClass("demo.Plain").newInstance();
		Method twice = plain.getClass().getMethod("twice", int.class);
		// twice(2) returns 4 and twice(3) follows, so twice should count 2 and Plain's constructor
		// 1.
		assertEquals(4, twice.invoke(plain, 2));
		twice.invoke(plain, 3);
		// ceiling gives the smallest name at or after the prefix, which is the generated class's
		// name with its varying suffix; the common package sorts later because 'c' follows 'C'.
		String collector = entries(jar).ceiling("org/ralvilin/code/instrument/CoverageCollector_");
		// covered is a public static field read through the same loader, so it is the array the
		// instrumented code increments.
		return (int[]) loader.loadClass(collector.replace('/', '.').replace(".class", "")).getField("covered").get(null);
	}

	private static TreeSet<String> entries(File file) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		JarFile jar = new JarFile(file);
		for (JarEntry entry : Collections.list(jar.entries())) {
			names.add(entry.getName());
		}
		jar.close();
		return names;
	}

	/** Whether demo.Plain in the jar counts through the synchronized increment method. */
	private static boolean callsIncrement(File file) throws Exception {
		JarFile jar = new JarFile(file);
		InputStream in = jar.getInputStream(jar.getEntry("demo/Plain.class"));
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			code.write(b);
		}
		jar.close();
		// ISO-8859-1 maps each byte to one character, so the name "increment" in the class's
		// constant pool can be found as text.
		return code.toString("ISO-8859-1").contains("increment");
	}

	@Test
	public void instrumentsJarAndWritesMethodList() throws Exception {
		BytecodeInstrumenter.main(new String[] { demoJar(folder.getRoot()).getPath(), "Demo" });

		Map<String, Integer> ids = methodIds(new File(folder.getRoot(), "Demo_methods.csv"));
		// Five methods with ids 0 to 4, each id used once; which method gets which id is not
		// fixed.
		assertEquals(new TreeSet<String>(Arrays.asList(PLAIN_INIT, TWICE, MAIN_INIT, ON_CREATE, ON_DESTROY)), ids.keySet());
		assertEquals(new TreeSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)), new TreeSet<Integer>(ids.values()));

		File out = new File(folder.getRoot(), "demo_instrumented.jar");
		Set<String> names = new TreeSet<String>();
		for (String name : entries(out)) {
			// The collector's suffix is not fixed, so it is turned into UID before the entries are
			// compared.
			names.add(name.replaceFirst("CoverageCollector_\\w+", "CoverageCollector_UID"));
		}
		assertEquals(new TreeSet<String>(Arrays.asList("demo/Main.class", "demo/Plain.class",
				"org/ralvilin/code/instrument/CoverageCollector_UID.class",
				"org/ralvilin/code/instrument/common/CoverageCollector$1.class",
				"org/ralvilin/code/instrument/common/CoverageCollector$IncomingHandler.class",
				"org/ralvilin/code/instrument/common/CoverageCollector.class",
				"org/ralvilin/code/instrument/common/InstrumentationException.class")), names);

		// Without -synchronized the counter is inline.
		assertFalse(callsIncrement(out));
		int[] covered = runPlain(out);
		assertEquals(1, covered[ids.get(PLAIN_INIT)]);
		assertEquals(2, covered[ids.get(TWICE)]);
		// onCreate counts 0 because no Activity is created here.
		assertEquals(0, covered[ids.get(ON_CREATE)]);
	}

	@Test
	public void outputNameAndSynchronizedCounter() throws Exception {
		File out = new File(folder.newFolder("out"), "counted.jar");
		// With an output path given, the CSV is written beside that jar in out/, and the default
		// demo_instrumented.jar is not written.
		BytecodeInstrumenter.main(new String[] { demoJar(folder.getRoot()).getPath(), "Demo", out.getPath(), "-synchronized" });

		assertTrue(new File(folder.getRoot(), "out/Demo_methods.csv").isFile());
		assertFalse(new File(folder.getRoot(), "demo_instrumented.jar").exists());
		assertTrue(callsIncrement(out));
		// The synchronized counter gives the same result: twice counts 2.
		assertEquals(2, runPlain(out)[methodIds(new File(folder.getRoot(), "out/Demo_methods.csv")).get(TWICE)]);
	}
}
