package org.ralvilin.code.sample;

/**
 * Stand-in for an app under test: one method that the Activity calls and one that nothing calls.
 */
public class Helper {
	public static String greet(String name) {
		return "Hello, " + name;
	}

	public static String neverCalled() {
		return "unused";
	}
}
