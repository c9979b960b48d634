/*
 * Loads course types from a one-off HTTP server and checks how CourseTypeManager stores them. It
 * keeps a key list of first-level names in server order and a map from each name to its
 * second-level entries. The load runs in the background, so the test polls isLoading both before
 * and after it starts its own load.
 */
package com.galnelix.education.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnelix.host.AppHost;
import com.galnelix.net.ZwyDefine;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseTypeManagerTest {

	/**
	 * Three first-level types; the middle one, "空", has no 2ndType array.
	 */
	private static final String TYPES = "{\"courseType\":["
			+ "{\"typeName\":\"语言\",\"2ndType\":[{\"typeID\":\"11\",\"typeName\":\"英语\"},{\"typeID\":\"12\",\"typeName\":\"日语\"}]},"
			+ "{\"typeName\":\"空\"},"
			+ "{\"typeName\":\"技术\",\"2ndType\":[{\"typeID\":\"21\",\"typeName\":\"编程\"}]}]}";

	private HttpServer server;
	/**
	 * Read when the test object is made, before any test changes HOST, and put back after each
	 * test.
	 */
	private final String host = ZwyDefine.HOST;

	@After
	public void stopServer() {
		ZwyDefine.HOST = host;
		if (server != null) {
			server.stop(0);
		}
	}

	/** Waits out the load that the app's own start began, then loads again from the given body. */
	private void loadAndWait(CourseTypeManager manager, String body) throws Exception {
		// The app's own load is waited out first, so that the checks below see the load from the
		// given body and not that one.
		waitForLoad(manager);
		server = AppHost.answering(body, new String[1]);
		manager.loadData();
		waitForLoad(manager);
	}

	private void waitForLoad(CourseTypeManager manager) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for at most ten seconds, and the assert then fails if the load is
		// still running.
		while (manager.isLoading && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse("load timed out", manager.isLoading);
	}

	@Test
	public void typesKeepServerOrderWithTheirSecondLevel() throws Exception {
		CourseTypeManager manager = CourseTypeManager.getInstance();

		loadAndWait(manager, TYPES);

		assertTrue(manager.isLoaded());
		assertEquals(Arrays.asList("语言", "空", "技术"), manager.getKeyList());
		assertEquals(2, manager.getData().get("语言").size());
		assertEquals("12", manager.getData().get("语言").get(1).getString("typeID"));
		assertEquals("编程", manager.getData().get("技术").get(0).getString("typeName"));
		// A type without second-level entries stays in the key list but gets no entry in the map.
		assertFalse(manager.getData().containsKey("空"));
	}
}
