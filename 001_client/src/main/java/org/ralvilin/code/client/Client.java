package org.ralvilin.code.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Talks to the collector service: every request is one action word, and the reply is text.
 */
public class Client {

	/**
	 * POSTs the action word (NEWTC or ASK) as the request body to the URL and returns the reply
	 * body. A failed connection or an HTTP error status is an IOException.
	 */
	public static String sendAction(String url, String action) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// With output enabled an HTTP connection sends a POST.
		connection.setDoOutput(true);
		OutputStream os = connection.getOutputStream();
		os.write(action.getBytes("UTF-8"));
		os.close();
		
		Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		String result = reply.hasNext() ? reply.next() : "";
		reply.close();
		return result;
	}
}
