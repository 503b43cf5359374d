package com.szte.collectorservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the collector service, the Android app that instrumented apps bind to. Its
 * Messenger takes what CoverageCollector sends, and it serves the viewer over HTTP on 127.0.0.1
 * (port 8182, or the system property collector.port): the body NEWTC resets every registered app,
 * ASK asks every registered app for its counts and answers them as JSON.
 */
public class CollectorService extends Service {
	private static final String LOG_TAG = "CollectorService";

	// Messages received from the apps
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_RECV_COVERAGE_DATA = 3;
	static final int MSG_SRESET_COVERAGE_DATA = 4;

	// Messages sent to the apps
	static final int MSG_SET_ID = 1;
	static final int MSG_GET_COVERAGE_DATA = 2;
	static final int MSG_RESET_COVERAGE_DATA = 3;

	private final Map<Integer, Messenger> clients = new ConcurrentHashMap<Integer, Messenger>();
	private final Map<Integer, String> projects = new ConcurrentHashMap<Integer, String>();
	private final Map<String, int[]> coverage = new TreeMap<String, int[]>();
	private int nextId = 1;
	private volatile CountDownLatch replies = new CountDownLatch(0);
	private HttpServer server;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				int id = nextId++;
				clients.put(id, msg.replyTo);
				projects.put(id, msg.getData().getString("projectName"));
				send(msg.replyTo, MSG_SET_ID, id);
				break;
			case MSG_UNREGISTER_CLIENT:
				clients.remove(msg.arg1);
				// The last counts come with it.
			case MSG_RECV_COVERAGE_DATA:
				// The array is the app's live one and the message is recycled: keep a copy.
				int[] counts = msg.getData().getIntArray("coverage").clone();
				synchronized (coverage) {
					coverage.put(projects.get(msg.arg1), counts);
				}
				replies.countDown();
				break;
			case MSG_SRESET_COVERAGE_DATA:
				Log.i(LOG_TAG, "Reset done by client " + msg.arg1);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	});

	@Override
	public void onCreate() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("collector.port", 8182)), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", exchange -> {
			Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			String action = body.hasNext() ? body.next().trim() : "";
			String reply = "";
			int status = 200;
			if ("NEWTC".equals(action)) {
				sendAll(MSG_RESET_COVERAGE_DATA);
			} else if ("ASK".equals(action)) {
				replies = new CountDownLatch(clients.size());
				sendAll(MSG_GET_COVERAGE_DATA);
				try {
					replies.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				reply = coverageJson();
			} else {
				status = 400;
				reply = "Unknown action: " + action;
			}
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			OutputStream os = exchange.getResponseBody();
			os.write(bytes);
			os.close();
		});
		server.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		server.stop(0);
	}

	/**
	 * The counts last received, by project: {"timestamp":"...","data":{"project":[...]}}.
	 */
	public String coverageJson() {
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("timestamp", new Date().toString());
		synchronized (coverage) {
			message.put("data", coverage);
			return new Gson().toJson(message);
		}
	}

	private void sendAll(int what) {
		for (Map.Entry<Integer, Messenger> client : clients.entrySet()) {
			send(client.getValue(), what, client.getKey());
		}
	}

	private void send(Messenger client, int what, int id) {
		try {
			client.send(Message.obtain(null, what, id, 0));
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Client " + id + " is gone", e);
		}
	}
}
