/*
 * Puts a Relay HTTP server between the app and the backend by pointing ZwyDefine.HOST at the
 * relay's own port. The relay records each request's decoded form fields and forwards the request
 * unless failing is set, in which case it answers 500 with no body. The tests create notes and
 * favourites through NetDataManager before the relay starts, then tick rows in delete mode. They
 * check the "id#" list and the "del" state that were sent, and which rows remain. stopRelay shuts
 * the relay down after each test.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.decorate.NoteDataManager;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;
import com.galnelix.net.ZwyDefine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The id lists that the note and favourite deletes send ("12#34#"), and a delete that fails. */
@RunWith(RobolectricTestRunner.class)
public class MyDeleteRulesTest {

	/** Passes each request on to the backend stand-in and keeps its form fields; answers 500 while failing. */
	static class Relay implements HttpHandler {
		/**
		 * The handler runs on server threads while the test thread reads through last, so every
		 * use of the list locks on the list itself.
		 */
		final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
		/**
		 * Field initialisers run before the constructor body, so this holds the host from before
		 * the constructor rewrites HOST, and forwarding never loops back to the relay.
		 */
		final String target = ZwyDefine.HOST;
		/**
		 * The test thread sets this and the server thread reads it, hence volatile.
		 */
		volatile boolean failing;
		final HttpServer http;

		Relay() throws IOException {
			// Port 0 lets the system pick a free port, which is read back to build the new HOST.
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			http.createContext("/", this);
			http.start();
			ZwyDefine.HOST = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		}

		public void handle(HttpExchange ex) throws IOException {
			byte[] body = read(ex.getRequestBody());
			Map<String, String> form = new HashMap<String, String>();
			// The path goes under the empty key. That key cannot clash with a form field, because
			// fields with an empty name are skipped below.
			form.put("", ex.getRequestURI().getPath());
			for (String pair : new String(body, "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				// A pair without a name, or without '=', is dropped. Only the first '=' splits a
				// pair, and values are URL-decoded, so "noteID=12%2334%23" is stored as "12#34#".
				if (eq > 0)
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			synchronized (sent) {
				sent.add(form);
			}
			byte[] answer = new byte[0];
			int code = 500;
			if (!failing) {
				// The leading slash is dropped because target is used as a prefix.
				HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI().getPath().substring(1)).openConnection();
				c.setDoOutput(true);
				// The content type is copied so the backend parses the forwarded body as the app
				// sent it.
				c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				c.getOutputStream().write(body);
				code = c.getResponseCode();
				answer = read(c.getInputStream());
			}
			// With the HttpServer API, -1 means no body; a length of 0 would mean chunked.
			ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		}

		/** The fields of the last request to the endpoint. */
		Map<String, String> last(String name) {
			synchronized (sent) {
				// The search runs from the newest entry, so the latest request to "/name.php"
				// wins. If none matches, an AssertionError fails the test.
				for (int i = sent.size() - 1; i >= 0; i--)
					if (sent.get(i).get("").equals("/" + name + ".php"))
						return sent.get(i);
			}
			throw new AssertionError("nothing sent to " + name);
		}

		static byte[] read(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reading stops when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	Relay relay;

	@After
	public void stopRelay() {
		// The relay is only created partway through a test, so it is null if the test fails
		// earlier.
		if (relay != null)
			relay.http.stop(0);
	}

	@Test
	public void noteDeleteSendsTheTickedIdsOfRowsAndGroupsEachFollowedByHash() throws Exception {
		String userID = MyJobsTest.newUser();
		// Two notes go on section 1010101 and one on 1010102 of course 101.
		for (String[] note : new String[][] { { "1010101", "一" }, { "1010102", "二" }, { "1010101", "三" } })
			NetDataManager.getCourseSectionNote(userID, "101", note[0], "1", note[1], "ins", null, null, "0");
		NoteDataManager notes = NoteDataManager.getNoteDataManagerInstance();
		// The first course group built by initData goes on the static field before the detail
		// screen is launched.
		MyNoteDetailActivity.dataInfo = notes.initData(new CommonDataInfo(NetDataManager.getMyNote(userID, null, "", null, null))).get(0);
		List<String> ids = new ArrayList<String>();
		for (CommonDataInfo note : notes.getNoteDetails("101"))
			ids.add(note.getString("noteID")); // 三 and 一 under section 1, then 二 under section 2
		final MyNoteDetailActivity detail = AppHost.launch(MyNoteDetailActivity.class, new Intent());
		ListView list = (ListView) detail.findViewById(R.id.list_view_content);
		Button delete = (Button) detail.findViewById(R.id.delete_button);
		relay = new Relay();

		// With failing set, the delete request gets a 500.
		relay.failing = true;
		delete.performClick();
		MyJobsTest.rows(list).get(2).findViewById(R.id.click_view).performClick();
		MyJobsTest.confirm(delete);
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "操作失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000);
		// After the failed delete, all three rows stay, the screen stays open and the button shows
		// "删除" again.
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(detail.isFinishing());
		assertEquals("删除", delete.getText().toString());

		relay.failing = false;
		delete.performClick();
		MyJobsTest.rows(list).get(2).findViewById(R.id.click_view).performClick();
		((CheckBox) MyJobsTest.rows(list).get(0).findViewById(R.id.note_title_check)).setChecked(true);
		((CheckBox) MyJobsTest.rows(list).get(1).findViewById(R.id.note_content_check)).setChecked(false);
		assertFalse(((CheckBox) MyJobsTest.rows(list).get(0).findViewById(R.id.note_title_check)).isChecked());
		MyJobsTest.confirm(delete);
		MyJobsTest.waitForRows(list, 1);
		// Expected: the note on row 2 first, then the note created as "三", each followed by '#'
		// including the last. The note created as "一" is the one left in the list.
		assertEquals(ids.get(2) + "#" + ids.get(0) + "#", relay.last("reqMyNote").get("noteID"));
		assertEquals("del", relay.last("reqMyNote").get("editState"));
		assertEquals(ids.get(1), ((CommonDataInfo) list.getAdapter().getItem(0)).getString("noteID"));
	}

	@Test
	public void favouriteDeleteSendsTheTickedCourseIdsEachFollowedByHash() throws Exception {
		String userID = MyJobsTest.newUser();
		for (String course : new String[] { "101", "102", "104" })
			NetDataManager.editMyFavorite(userID, course, "ins");
		CollectActivity collect = AppHost.launch(CollectActivity.class, new Intent());
		ListView list = (ListView) collect.findViewById(R.id.grid_view);
		// All three favourites must be shown before the relay starts, so that only the delete goes
		// through it.
		MyJobsTest.waitForRows(list, 3);
		relay = new Relay();
		Button delete = (Button) collect.findViewById(R.id.delete_button);

		delete.performClick();
		// Row 2 is ticked by click, row 1 is ticked and then cleared, and row 0 is ticked.
		MyJobsTest.rows(list).get(2).findViewById(R.id.click_view).performClick();
		((CheckBox) MyJobsTest.rows(list).get(1).findViewById(R.id.delete_checkbox)).setChecked(true);
		((CheckBox) MyJobsTest.rows(list).get(0).findViewById(R.id.delete_checkbox)).setChecked(true);
		((CheckBox) MyJobsTest.rows(list).get(1).findViewById(R.id.delete_checkbox)).setChecked(false);
		MyJobsTest.confirm(delete);
		MyJobsTest.waitForRows(list, 1);
		// The two ticked courses are sent as 104 then 101, each followed by '#'. 102 was ticked
		// and cleared, and is not sent.
		assertEquals("104#101#", relay.last("editMyFavorite").get("courseID"));
		assertEquals("del", relay.last("editMyFavorite").get("editState"));
		// The one remaining row still shows its course title.
		assertTrue(MyJobsTest.texts(list).contains("Java 面向对象编程"));
	}
}
