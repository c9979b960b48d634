/*
 * Checks the rules of the download code under Robolectric by driving DownloadItem,
 * DownloadActivity and DownloadService directly. The progress tests feed handleProcess calls to an
 * item's listener, then read what reaches a main-looper Handler or the DownLoadDb record. The
 * file-download tests share the fields below. serve starts a loopback HttpServer whose answers are
 * held back by latches, and fileDownload queues its URL on a new service and waits until 1000
 * bytes land. The test then pauses, cancels or restarts the download and releases the latches, and
 * the server is stopped after each test.
 */
package com.galnelix.education.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.bokecc.sdk.mobile.download.DownloadListener;
import com.galnelix.education.activity.MainActivity;
import com.galnelix.education.activity.MainActivityTest;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the download jobs rest on: DownloadItem's progress, tab 3's delete button, a file download's pause, cancel and restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DownloadRulesTest {

	@Test
	public void progressIsToldOnlyOnARiseOfAPointOrMoreAndOnlyUpTo100() {
		final List<String> told = new ArrayList<String>();
		DownloadItem item = new DownloadItem("1010101", "vid1010101", false);
		// The handler runs on the main looper, so the listener's messages are only handled when
		// that looper is idled at the end.
		item.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == DownloadItem.UPDATE_PROCESS) {
					// Each message is recorded as progress=progressText, so the whole sequence can
					// be compared as one string.
					told.add(msg.getData().getInt("progress") + "=" + msg.getData().getString("progressText"));
				}
			}
		});
		DownloadListener listener = item.getDownloadListener();
		// Each done value goes with the size at the same index. Only the pairs 10/1000, 20/1000
		// and the first 1000/1000 should produce a message.
		long[] done = { 5, 10, 19, 20, 5, 1010, 1000 };
		long[] size = { 1000, 1000, 1000, 1000, 0, 1000, 1000 };
		for (int i = 0; i < done.length; i++) {
			listener.handleProcess(done[i], size[i], "");
		}
		item.setStop(true); // paused, cancelled or stopped: late reports are dropped
		listener.handleProcess(1000, 1000, "");
		// Messages posted to the main looper are handled only here. The stopped report above must
		// already have been dropped, not just left queued.
		shadowOf(Looper.getMainLooper()).idle();

		// 0.5%, and 1.9% after 1%, are no rise of a point; size 0 and 101% are past 100
		assertEquals("[1=1%, 2=2%, 100=100%]", told.toString());
	}

	@Test
	public void progressWithNoHandlerIsKeptInTheRecord() {
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		// A record for key 1010101 must exist, because the progress is read back through
		// DownLoadDb.getDownloadInfo for that key.
		DownloadJobsTest.leftover("1", "101", "1010101", "A", 1000L, 0);
		DownloadItem item = new DownloadItem("1010101", "vid1010101", false);
		// No handler is set. 250 of 1000 must still give 25 on the item and in the record.
		item.getDownloadListener().handleProcess(250, 1000, "");
		assertEquals(25, item.getProgress());
		assertEquals(25, DownLoadDb.getDownloadInfo("1010101").getProgress());
	}

	@Test
	public void deleteButtonTellsTheModeAndWhetherAnythingIsTicked() {
		String user = DownloadJobsTest.logIn(true);
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		MainActivity main = MainActivityTest.startMain();
		AppHost.idleFor(1100);
		// The button is looked up once and checked after every step below.
		DownloadActivity tab = (DownloadActivity) DownloadJobsTest.openTab(main, R.id.download_page_view);
		Button button = (Button) tab.findViewById(R.id.button);
		assertEquals(View.GONE, button.getVisibility()); // nothing to delete

		DownloadJobsTest.leftover(user, "101", "1010102", "A", 2000L, 1);
		DownloadJobsTest.leftover(user, "102", "1020101", "B", 1000L, 1);
		// The two records are added after the tab opened. After a tap on the first sort tab they
		// count, and the button shows.
		tab.findViewById(R.id.title_item_view1).findViewById(R.id.item_view).performClick();
		AppHost.idleFor(50);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("删除", button.getText().toString());

		// Traced against the expected list: the first tap enters the mode, and ticking A changes
		// the label. A and B are then swapped, then B is unticked. The next tap leaves the mode,
		// and the one after enters it again without a record.
		List<String> texts = new ArrayList<String>();
		button.performClick();
		texts.add(button.getText().toString());
		tick(tab, "A");
		texts.add(button.getText().toString());
		tick(tab, "B");
		tick(tab, "A");
		texts.add(button.getText().toString()); // B is still ticked
		tick(tab, "B");
		texts.add(button.getText().toString());
		// This tap, with nothing ticked, leaves the mode.
		button.performClick();
		texts.add(button.getText().toString());
		// This enters the mode again, so the row taps below tick and untick B.
		button.performClick();
		for (int i = 0; i < 2; i++) { // a tap on the row ticks it, and a second one unticks it
			AppHost.idleFor(50);
			DownloadJobsTest.downloadRow(tab, "B").findViewById(R.id.click_view).performClick();
			texts.add(button.getText().toString());
		}
		tick(tab, "A");
		tab.findViewById(R.id.title_item_view2).findViewById(R.id.item_view).performClick(); // another sort leaves the mode
		texts.add(button.getText().toString());
		assertEquals("[取消, 删除选中, 删除选中, 取消, 删除, 删除选中, 取消, 删除]", texts.toString());
		AppHost.idleFor(50);
		// Leaving the mode through another sort hides the check box on A's row.
		assertEquals(View.GONE, DownloadJobsTest.downloadRow(tab, "A").findViewById(R.id.check_box).getVisibility());
	}

	@Test
	public void aCancelledFileDownloadWritesNoMore() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		DownloadItem item = fileDownload(serve(go, null));
		// The cancel comes while the server holds the first answer after 1000 bytes. go then
		// releases 1000 more and the rest, and the 300 ms sleep gives a reading thread time to
		// write them if it still could.
		service.cancel(item);
		go.countDown();
		Thread.sleep(300);
		// The file keeps only the 1000 bytes it had when cancelled.
		assertEquals(1000, item.getFile().length());
	}

	@Test
	public void aQuickPauseAndResumeLeavesOneDownloadWriting() throws Exception {
		CountDownLatch go = new CountDownLatch(1), rest = new CountDownLatch(1);
		DownloadItem item = fileDownload(serve(go, rest));
		// The first pause comes while the download's thread is blocked in the server's held
		// answer.
		service.pause(item);
		service.pause(item); // resumes: a second thread asks for the rest, which waits
		// ranged reaching 2 shows that the resumed thread has sent its Range request and is held
		// on rest.
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ranged == 2;
			}
		}, 20000);
		go.countDown(); // meanwhile the first thread's read goes on
		Thread.sleep(300);
		rest.countDown(); // and both get the rest
		waitStatus(item, DownloadItem.FINISH);
		Thread.sleep(300);
		// Both threads received bytes after the resume. The file must still equal WHOLE, with
		// neither thread's bytes added to or left over from the other's.
		assertTrue(Arrays.equals(WHOLE, DownloadJobsTest.read(item.getFile())));
	}

	@Test
	public void aCutFileDownloadStartsAgainAndAWholeAnswerReplacesThePart() throws Exception {
		final DownloadItem item = fileDownload(serve(null, null)); // cut after 1000 bytes; Range is ignored after
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return service.getDownloadStatus(item) == FileDownloader.INIT; // not left downloading
			}
		}, 20000);
		// The restart sends Range again, but with go null the server now answers 200 with all
		// 30000 bytes.
		service.download(item);
		waitStatus(item, DownloadItem.FINISH);
		// Equality means the 1000 bytes from the cut answer were replaced: 30000 bytes, not 31000.
		assertTrue(Arrays.equals(WHOLE, DownloadJobsTest.read(item.getFile())));
		assertEquals(DownloadItem.FINISH, service.getDownloadStatus(item)); // not a download to pause
	}

	/**
	 * 30000 bytes served by serve. The tests use its length and the slices at 1000 and 2000.
	 */
	static final byte[] WHOLE = new byte[30000];
	/**
	 * Set by fileDownload and used by the test body afterwards.
	 */
	DownloadService service;
	HttpServer http;
	/**
	 * Written on server threads and polled from the test thread. Requests without Range never
	 * count, because the increment sits after range != null in a short-circuit.
	 */
	volatile int ranged; // requests with Range so far

	@After
	public void stopServer() {
		// http is null when a test never called serve.
		if (http != null)
			http.stop(0);
	}

	/** Serves WHOLE: the first request with Range gets 1000 bytes, 1000 more when go opens, and the rest once later (if any) opens;
	 * later ones get their range once later opens. With go null the first answer is cut after 1000, and later ones ignore Range (200, all). */
	String serve(final CountDownLatch go, final CountDownLatch later) throws IOException {
		// Port 0 lets the system pick a free loopback port, and a backlog of 0 takes the default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String range = ex.getRequestHeaders().getFirst("Range");
				// Only the first request carrying Range is first. The post-increment counts every
				// ranged request.
				boolean first = range != null && ranged++ == 0;
				// The first answer, and every answer when go is null, starts at 0. Otherwise the
				// start is read from the header, so bytes=1000- gives 1000.
				int from = range == null || first || go == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				// Declares the remaining length: 29000 with 206 for a start of 1000, or 30000 with
				// 200. When go is null the first answer promises 30000 but sends only 1000 before
				// closing, which cuts it short.
				ex.sendResponseHeaders(from > 0 ? 206 : 200, WHOLE.length - from);
				OutputStream out = ex.getResponseBody();
				try {
					if (first) {
						out.write(WHOLE, 0, 1000);
						out.flush();
						if (go != null) {
							go.await();
							out.write(WHOLE, 1000, 1000);
							out.flush();
						}
						// Moves the start past what was sent: 2000 after both held chunks, or the
						// end when go is null, so nothing more is written.
						from = go == null ? WHOLE.length : 2000;
					}
					// Every ranged request, the first included, waits here for later when one is
					// given.
					if (range != null && later != null)
						later.await();
					out.write(WHOLE, from, WHOLE.length - from);
				} catch (InterruptedException e) {
				}
				ex.close();
			}
		});
		// A cached pool lets the held first request and a later one run at the same time. Without
		// an executor, HttpServer would handle them one after another on its own thread.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		// The nanoTime part gives each call a distinct path.
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/part" + System.nanoTime() + ".txt";
	}

	/** Queues a file as the tutoring screen does, and waits for its first 1000 bytes. */
	DownloadItem fileDownload(String url) {
		// Every call re-inits the database and builds a new service, which the test body then uses
		// through the field.
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		DownloadInfo info = new DownloadInfo();
		// The record is keyed by the URL, the same key the item is built with.
		info.setKeyId(url);
		info.setFileType(1);
		DownLoadDb.addDownloadInfo(info);
		final DownloadItem item = new DownloadItem(url, url);
		service = Robolectric.buildService(DownloadService.class).create().get();
		service.addDownload(item);
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Every serve answer writes 1000 bytes before holding or cutting, so the test body
				// starts from a known point.
				return item.getFile().length() == 1000;
			}
		}, 20000);
		return item;
	}

	/**
	 * Polls the stored record's status rather than the service's, for up to 20 s.
	 */
	static void waitStatus(final DownloadItem item, final int status) {
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return DownLoadDb.getDownloadInfo(item.getKeyId()).getStatus() == status;
			}
		}, 20000);
	}

	private static void tick(DownloadActivity tab, String title) {
		// Runs the looper for 50 ms before the row is looked up and its box clicked.
		AppHost.idleFor(50);
		((CheckBox) DownloadJobsTest.downloadRow(tab, title).findViewById(R.id.check_box)).performClick();
	}
}
