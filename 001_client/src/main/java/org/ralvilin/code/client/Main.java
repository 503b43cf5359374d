package org.ralvilin.code.client;

/**
 * Entry point that opens the coverage viewer window.
 */
public class Main {	
	public static void main(String[] args) {	
		// Any exception while building the window is only printed.
		try {
			Window window = new Window();
			window.setSize(700, 500);
			window.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
