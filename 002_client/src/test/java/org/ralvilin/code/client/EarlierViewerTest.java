/*
 * Loads a two-method list, fetches counts from a local server that answers every request with
 * {"Demo":[0,5]}, and reads the tree's labels in preorder without indentation. Only id 1 has a
 * count, so 1 of 2 methods gives 50% for both demo.A and Demo, and the root label takes the
 * reply's timestamp T2.
 */
package org.ralvilin.code.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * This module's CoveragePanel, with 001_client's Client, as its Window joins them.
 */
public class EarlierViewerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void methodListAndCoverageReplyFillTheTree() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] reply = "{\"timestamp\":\"T2\",\"data\":{\"Demo\":[0,5]}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream os = exchange.getResponseBody();
			os.write(reply);
			os.close();
		});
		server.start();
		File csv = folder.newFile();
		Files.write(csv.toPath(), Arrays.asList("ProjectName;Demo", "0;void stop();demo.A", "1;int size();demo.A"));

		CoveragePanel panel = new CoveragePanel();
		panel.parseApplicationMethodCsv(csv.getAbsolutePath());
		try {
			panel.updateCoverageInformation(Client.sendAction("http://127.0.0.1:" + server.getAddress().getPort() + "/", "ASK"));
		} finally {
			// Stopped in finally, so the server's thread and port are released even when
			// sendAction throws.
			server.stop(0);
		}

		// Unlike ViewerTest's tree(), labels are not indented, so only the order shows the
		// nesting.
		StringBuilder text = new StringBuilder();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((JTree) panel.getComponent(0)).getModel().getRoot();
		for (Enumeration<?> nodes = root.preorderEnumeration(); nodes.hasMoreElements();) {
			text.append(nodes.nextElement()).append('\n');
		}
		// Methods stay in the order of the list.
		assertEquals("Coverage information - T2\n"
				+ "Demo (covered: 50.0%)\n"
				+ "demo.A (covered: 50.0%)\n"
				+ "(covered: 0, id: 0) void stop()\n"
				+ "(covered: 5, id: 1) int size()\n", text.toString());
	}
}
