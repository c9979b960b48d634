package com.galnelix.education.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnelix.net.ZwyDefine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseTypeManagerTest {

	private static final String TYPES = "{\"courseType\":["
			+ "{\"typeName\":\"语言\",\"2ndType\":[{\"typeID\":\"11\",\"typeName\":\"英语\"},{\"typeID\":\"12\",\"typeName\":\"日语\"}]},"
			+ "{\"typeName\":\"空\"},"
			+ "{\"typeName\":\"技术\",\"2ndType\":[{\"typeID\":\"21\",\"typeName\":\"编程\"}]}]}";

	private HttpServer server;
	private final String host = ZwyDefine.HOST;

	@After
	public void stopServer() {
		ZwyDefine.HOST = host;
		if (server != null) {
			server.stop(0);
		}
	}

	/** A local server that answers reqCourseType.php with the given body. */
	private void serve(final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/reqCourseType.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		ZwyDefine.HOST = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void loadAndWait(CourseTypeManager manager) throws InterruptedException {
		manager.loadData();
		long end = System.currentTimeMillis() + 10000;
		while (manager.isLoading && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse("load timed out", manager.isLoading);
	}

	@Test
	public void typesKeepServerOrderWithTheirSecondLevel() throws Exception {
		serve(TYPES);
		CourseTypeManager manager = CourseTypeManager.getInstance();

		loadAndWait(manager);

		assertTrue(manager.isLoaded());
		assertEquals(Arrays.asList("语言", "空", "技术"), manager.getKeyList());
		assertEquals(2, manager.getData().get("语言").size());
		assertEquals("12", manager.getData().get("语言").get(1).getString("typeID"));
		assertEquals("编程", manager.getData().get("技术").get(0).getString("typeName"));
		assertFalse(manager.getData().containsKey("空"));
	}
}
