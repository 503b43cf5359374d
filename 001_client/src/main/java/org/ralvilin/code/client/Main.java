package org.ralvilin.code.client;

/**
 * Entry point that opens the coverage viewer window.
 */
public class Main {	
	public static void main(String[] args) {	
		// Any exception while building the window is only printed.
		try {
			Window dialog = new Window();
			dialog.setSize(700, 500);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
