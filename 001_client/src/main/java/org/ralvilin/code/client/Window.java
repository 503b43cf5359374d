/*
 * Builds the viewer window: a toolbar with a method-list loader, a server address field and two
 * server buttons, the CoveragePanel in a scroll pane, and a status line. Loading a file hands its
 * path to CoveragePanel.parseApplicationMethodCsv. The Coverage button fetches a reply through
 * Client.sendAction and passes it to updateCoverageInformation, while Reset only sends an action.
 * Both server buttons first check the address with checkURL, and each outcome is reported in the
 * status label.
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
	 * Create the frame.
	 */
	public Window() {
		// Closing the window ends the whole process rather than only hiding the frame.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
		
		// This look and feel exists only on some platforms; if setting it fails, the error is
		// printed and the default stays.
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			System.out.println("UIManager Exception : " + e);
		}
		
		setTitle("Coverage viewer");
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		JButton loadButton = new JButton("Load method list");
		// The listeners read coverageViewer and status only when clicked, and by then the
		// constructor has created both.
		loadButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {				
				JFileChooser fc = new JFileChooser();

				int returnVal = fc.showOpenDialog(Window.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fc.getSelectedFile();
						// The status text is set only after parsing returns, and an IOException
						// shows its message instead; other runtime exceptions from parsing are not
						// caught here.
						try {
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
		// Default server address; the user can edit it before pressing a button.
		urlField.setText("http://203.0.113.10:8182/");
		panel.add(urlField);

		JButton resetButton = new JButton("Reset");
		resetButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				String url = urlField.getText();

				if (checkURL(url)) {					
					try {
						// The reply is discarded and the tree is not refreshed; only the status
						// text changes.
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
						// The reply string is treated as a JSON coverage message; on IOException
						// the tree keeps its earlier content.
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

		coverageViewer = new CoveragePanel();
		JScrollPane sp = new JScrollPane(coverageViewer);		
		getContentPane().add(sp, BorderLayout.CENTER);

		JPanel statusBar = new JPanel();
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		statusBar.setLayout(new BorderLayout(0, 0));

		JSeparator separator = new JSeparator();
		statusBar.add(separator, BorderLayout.NORTH);

		status = new JLabel("");
		statusBar.add(status, BorderLayout.CENTER);
		
		// The west strut indents the status text, and the vertical strut in the east keeps the bar
		// tall enough even when the label is empty.
		Component westStrut = Box.createHorizontalStrut(10);
		statusBar.add(westStrut, BorderLayout.WEST);
		
		Component eastStrut = Box.createVerticalStrut(15);
		statusBar.add(eastStrut, BorderLayout.EAST);
	}

	/**
	 * Checks only that the text parses as a URL and opens no connection. On failure it writes the
	 * status message itself, so callers just skip their action.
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
