/*
 * Builds the main frame of the coverage viewer. The top bar holds a file loader, an editable
 * endpoint URL and two buttons that call Client.sendAction; the center holds a scrollable
 * CoveragePanel; the bottom holds a status label. A chosen file goes to parseApplicationMethodCsv.
 * The reply to "ASK" goes to updateCoverageInformation, and "NEWTC" is sent on reset. Every
 * outcome, failures included, is reported in the status label.
 */
package org.ralvilin.code.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;

public class Window extends JFrame {

	private static final long serialVersionUID = 5919865068932109661L;
	private JFormattedTextField urlField;
	private JLabel status;
	private CoveragePanel coverageViewer;
	
	/**
	 * Create the application.
	 */
	public Window() {
		// Closing the window ends the whole JVM.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
		// Where this look and feel is unavailable, the exception is printed and Swing's default
		// look stays in place.
		try {
            UIManager
               .setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
         }
         catch (Exception e) {
            System.out.println("UIManager Exception : " + e);
         }
		setTitle("Coverage viewer");
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		JButton loadButton = new JButton("Load method list");
		// A mouse listener runs on mouse clicks only, not when the button is activated from the
		// keyboard.
		loadButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				JFileChooser fc = new JFileChooser();
		        int returnVal = fc.showOpenDialog(Window.this);
		        if (returnVal == JFileChooser.APPROVE_OPTION) {
		            if (returnVal == JFileChooser.APPROVE_OPTION) {
		                File file = fc.getSelectedFile();
		                try {
							// The status is updated only after parsing returns. A file whose first
							// line does not match is loaded as nothing but still reports
							// "Opening".
							coverageViewer.parseApplicationMethodCsv(file.getAbsolutePath());
							status.setText("Opening: " + file.getName() + ".");
						} catch (IOException e) {
							status.setText("Opening failed! " + e.getMessage());
							e.printStackTrace();
						}
		            } else {
		                System.out.println("Open command cancelled by user.");
		            }
		        }
			}
		});
		panel.add(loadButton);
		
		Component horizontalStrut = Box.createHorizontalStrut(20);
		panel.add(horizontalStrut);
		
		urlField = new JFormattedTextField();
		// Default endpoint shown at startup; the text is read again on each button click, so edits
		// take effect at once.
		urlField.setText("http://10.6.2.29:8182/");
		panel.add(urlField);
		
		JButton resetButton = new JButton("Reset");
		resetButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String url = urlField.getText();
				// checkURL writes its own error text, so no else branch is needed.
				if (checkURL(url)) {
					try {
						// The reply is not used; only the success or the exception is reported.
						Client.sendAction(url, "NEWTC");
						status.setText("Reset coverage data.");
					} catch (IOException e) {
						status.setText("Connecion failed! " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		});
		panel.add(resetButton);
		
		JButton coverageButton = new JButton("Coverage");
		coverageButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String url = urlField.getText();
				if (checkURL(url)) {
					String result = "";
					try {
						// This call runs on the Swing event thread and returns the reply, so the
						// window cannot repaint until it returns.
						result = Client.sendAction(url, "ASK");
						coverageViewer.updateCoverageInformation(result);
						status.setText("Print coverage data.");
					} catch (IOException e) {
						status.setText("Connecion failed! " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		});
		panel.add(coverageButton);

		// Created before the window can be shown, so the listeners above find this field set when
		// clicked.
		coverageViewer = new CoveragePanel();
		// The scroll pane lets a large tree scroll instead of being clipped.
		JScrollPane sp = new JScrollPane(coverageViewer);
		getContentPane().add(sp, BorderLayout.CENTER);
		
		JPanel statusBar = new JPanel();
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		statusBar.setLayout(new BorderLayout(0, 0));
		
		JSeparator separator = new JSeparator();
		statusBar.add(separator, BorderLayout.NORTH);
		
		status = new JLabel("");
		statusBar.add(status, BorderLayout.CENTER);
		
		Component westStrut = Box.createHorizontalStrut(10);
		statusBar.add(westStrut, BorderLayout.WEST);
		
		Component eastStrut = Box.createVerticalStrut(15);
		statusBar.add(eastStrut, BorderLayout.EAST);
	}

	/**
	 * This only checks URL syntax through the URL constructor and opens no connection. An invalid
	 * value sets the status text and returns false.
	 */
	private boolean checkURL(String url) {
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			status.setText("Invalid URL!");
			return false;
		}
		return true;
	}
}
