/*
 * Checked exception for instrumentation failures; its constructors pass an optional message and
 * cause straight to Exception.
 */
package org.ralvilin.code.instrument.common;

public class InstrumentationException extends Exception {

	private static final long serialVersionUID = -1955189100994779167L;

	public InstrumentationException() {
	}

	public InstrumentationException(String message) {
		super(message);
	}

	public InstrumentationException(Throwable cause) {
		super(cause);
	}

	public InstrumentationException(String message, Throwable cause) {
		super(message, cause);
	}

}
