/*
 * Runs CoveragePanel and Client together against a local HTTP server that each test starts on a
 * free port. The server records every request as "METHOD body". It answers ASK with a fixed
 * coverage JSON and any other body with an empty reply, and it returns status 500 on the /fail
 * path. Trees are compared as indented text built by tree().
 */
package org.ralvilin.code.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The viewer's jobs as Window joins them: a methods CSV into the tree, and the actions sent with
 * Client to a collector service, here a local HTTP server.
 */
public class ViewerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled on the server's handler thread before the reply is sent, so it is complete once
	 * sendAction returns; JUnit makes a new instance, and so a new list, for each test.
	 */
	private final List<String> bodies = new ArrayList<String>();
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; the chosen one is read back into url after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The \A delimiter makes the whole request body one token.
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			bodies.add(exchange.getRequestMethod() + " " + body);
			byte[] reply = ("ASK".equals(body) ? "{\"timestamp\":\"T1\",\"data\":{\"Demo\":[0,3,0,1],\"Other\":[2]}}" : "").getBytes("UTF-8");
			// With HttpServer a length of 0 means chunked encoding; since nothing is then written,
			// non-ASK replies read as "" in Client.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, reply.length);
			OutputStream os = exchange.getResponseBody();
			os.write(reply);
			os.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the listener at once, so the port is released between tests.
		server.stop(0);
	}

	private String csv(String... lines) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getAbsolutePath();
	}

	/** The tree as text, a line a node, indented by depth. */
	static String tree(CoveragePanel panel) {
		StringBuilder text = new StringBuilder();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((JTree) panel.getComponent(0)).getModel().getRoot();
		for (Enumeration<?> nodes = root.preorderEnumeration(); nodes.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			// A string of getLevel() NUL characters, each turned into a space, indents the root by
			// 0, projects by 1, classes by 2 and methods by 3; the node's text is its label.
			text.append(new String(new char[node.getLevel()]).replace('\0', ' ')).append(node).append('\n');
		}
		return text.toString();
	}

	@Test
	public void loadingMethodListBuildsTree() throws IOException {
		CoveragePanel panel = new CoveragePanel();
		// The line that does not have the id;header;class form adds no node, and methods sort by
		// header text ("int size()" before "void stop()"), not by id or file order.
		panel.parseApplicationMethodCsv(csv("ProjectName;Demo", "0;public void run();demo.B", "1;void stop();demo.A",
				"not a method line", "2;public void <init>();demo.A", "3;int size();demo.A"));

		assertEquals("Coverage information - \n"
				+ " Demo (covered: 0.0%)\n"
				+ "  demo.A (covered: 0.0%)\n"
				+ "   (covered: 0, id: 3) int size()\n"
				+ "   (covered: 0, id: 2) public void <init>()\n"
				+ "   (covered: 0, id: 1) void stop()\n"
				+ "  demo.B (covered: 0.0%)\n"
				+ "   (covered: 0, id: 0) public void run()\n", tree(panel));
	}

	@Test
	public void coverageReplyFillsTreeAndLaterListKeepsCounts() throws IOException {
		CoveragePanel panel = new CoveragePanel();
		panel.parseApplicationMethodCsv(csv("ProjectName;Demo", "0;public void run();demo.B", "1;void stop();demo.A",
				"2;public void <init>();demo.A", "3;int size();demo.A"));
		// Demo's counts [0,3,0,1] by id cover stop (3) and size (1): 2 of 3 in demo.A gives
		// 66.666664% as a float, and 2 of 4 gives 50% for Demo; Other has no list, so its id 0
		// shows as Method-0 under undefined.
		panel.updateCoverageInformation(Client.sendAction(url, "ASK"));
		assertEquals(Arrays.asList("POST ASK"), bodies);
		assertEquals("Coverage information - T1\n"
				+ " Demo (covered: 50.0%)\n"
				+ "  demo.A (covered: 66.666664%)\n"
				+ "   (covered: 1, id: 3) int size()\n"
				+ "   (covered: 0, id: 2) public void <init>()\n"
				+ "   (covered: 3, id: 1) void stop()\n"
				+ "  demo.B (covered: 0.0%)\n"
				+ "   (covered: 0, id: 0) public void run()\n"
				+ " Other (covered: 100.0%)\n"
				+ "  undefined (covered: 100.0%)\n"
				+ "   (covered: 2, id: 0) Method-0\n", tree(panel));

		// The later list for Other replaces undefined with other.C and keeps count 2 for id 0, so
		// 1 of 2 methods gives 50%; the regex cuts everything before Other's subtree.
		panel.parseApplicationMethodCsv(csv("ProjectName;Other", "0;void go();other.C", "1;void idle();other.C"));
		assertEquals(" Other (covered: 50.0%)\n"
				+ "  other.C (covered: 50.0%)\n"
				+ "   (covered: 2, id: 0) void go()\n"
				+ "   (covered: 0, id: 1) void idle()\n", tree(panel).replaceFirst("(?s).* Other", " Other"));
	}

	@Test
	public void resetSendsNewtc() throws IOException {
		assertEquals("", Client.sendAction(url, "NEWTC"));
		assertEquals(Arrays.asList("POST NEWTC"), bodies);
	}

	@Test
	public void errorStatusAndNoListenerAreIOExceptions() throws IOException {
		// The port is bound and then closed, so nothing listens there and the connection is
		// refused.
		ServerSocket free = new ServerSocket(0, 1, server.getAddress().getAddress());
		String nobody = "http://127.0.0.1:" + free.getLocalPort() + "/";
		free.close();
		// fail throws an AssertionError, not an IOException, so the catch cannot swallow a missing
		// exception.
		for (String target : new String[] { url + "fail", nobody }) {
			try {
				Client.sendAction(target, "ASK");
				fail("no IOException from " + target);
			} catch (IOException expected) {
			}
		}
	}
}
