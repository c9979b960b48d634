/*
 * Each test builds an UpdateManager with a handler on the main looper, and that handler records
 * every message as its what, plus its obj after a space. told() runs the looper first, so the
 * messages sent during updateByUser are delivered before the list is read. The three tests cover
 * an offered update (4000 then 7000), no update or a refusal (6000 with text), and no answer
 * (8000).
 */
package com.galnelix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnelix.education.data.Element;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.host.AppHost;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UpdateManager's outcomes of version.php: an update, none, or a failure. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> told = new ArrayList<String>();
	/**
	 * Messages wait on the main looper until told() runs it; asserting on the told field directly
	 * would miss them.
	 */
	private final UpdateManager manager = new UpdateManager(app, new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// A message with no obj is recorded as just its number, as in "4000".
			told.add(msg.what + (msg.obj == null ? "" : " " + msg.obj));
		}
	});

	private List<String> told() {
		shadowOf(Looper.getMainLooper()).idle();
		return told;
	}

	@Test
	public void aNewerVersionIsSavedAndShown() {
		Element found = manager.updateByUser();

		assertEquals("1.1.0", found.mVersion);
		// The download path is built from HOST, so it follows whichever server the test points at.
		assertEquals(ZwyDefine.HOST + "files/update_phone.apk", found.mDownLoadPath);
		assertEquals(found.mDownLoadPath, ZwyPreferenceManager.getUpdatePath(app).mDownLoadPath);
		assertTrue(ZwyPreferenceManager.shouldShowUpdate(app));
		assertEquals("[4000, 7000]", told().toString()); // begin, show the update
	}

	@Test
	public void theNewestVersionHasNoUpdate() {
		// With versionCode 2 installed, the answer counts as no update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		// The flag is set first, so the assertFalse below proves the call cleared it.
		ZwyPreferenceManager.setUpdateFlag(app, true);

		assertNull(manager.updateByUser());
		assertFalse(ZwyPreferenceManager.shouldShowUpdate(app));
		assertEquals("[4000, 6000 暂无更新]", told().toString());
	}

	@Test
	public void aRefusalTellsTheServersMessageAndNoAnswerTellsAnError() throws IOException {
		// Every request gets resultCode 3 with a message; the request body is kept in an array
		// that is then discarded.
		HttpServer refusing = AppHost.answering("{\"resultCode\":\"3\",\"resultMsg\":\"服务维护中\"}", new String[1]);
		ZwyPreferenceManager.setUpdateFlag(app, true);
		assertNull(manager.updateByUser());
		assertFalse(ZwyPreferenceManager.shouldShowUpdate(app));

		// HOST still names the stopped server's port, so the next call cannot connect.
		refusing.stop(0); // now nothing answers at that address
		assertNull(manager.updateByUser());
		// The first call sends 4000, then 6000 with the server's message; the second sends 4000,
		// then 8000 with no obj.
		assertEquals("[4000, 6000 服务维护中, 4000, 8000]", told().toString());
	}
}
