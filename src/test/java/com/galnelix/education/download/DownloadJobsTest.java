/*
 * Runs the download feature end to end. Sections are downloaded from a course outline, from the
 * player and from the player's outline, and tab 3 of MainActivity lists, sorts, pauses, resumes,
 * plays and deletes what DownLoadDb holds. Most tests seed the table and the video files with
 * leftover to look like an earlier run, then start MainActivity and give it a second to find
 * DownloadService. Holding AppHost.server()'s monitor keeps the server from answering, so a
 * download can be watched while it waits. waitFinished, waitStarted and the row finders poll with
 * idleUntil for up to twenty seconds.
 */
package com.galnelix.education.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.education.activity.CourseDetailActivity;
import com.galnelix.education.activity.MainActivity;
import com.galnelix.education.activity.MainActivityTest;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.MediaPlayActivity;
import com.galnelix.education.play.MediaPlayFullActivity;
import com.galnelix.education.play.PlayIntroActivity;
import com.galnelix.host.AppHost;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Download jobs from the start: a section from the outline, the player's outline and the player; tab 3; a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to show every row
public class DownloadJobsTest {

	/** Logs the seed student in as the app does and makes the active network Wi-Fi (or mobile). */
	public static String logIn(boolean wifi) {
		// The login answer becomes the user record, as it does in LoginActivity.
		UserDataManager.getInstance().initUserData(new CommonDataInfo(NetDataManager.login("student@example.com", "123456", null, null)));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		// The shadow network info marks the chosen network type as connected and available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		// Returns the ID as text, for the calls and records that take it as a String.
		return UserDataManager.getInstance().getUserId() + "";
	}

	@Test
	public void outlineIconDownloadsTheSection() {
		String user = logIn(true);
		// Joins course 101 on the server before its outline is opened.
		NetDataManager.joinMyCourse(user, "101", "1010101");
		MainActivityTest.startMain();
		CourseDetailActivity detail = openOutline("101", "第2节 第一个程序");
		// Before the tap, the row shows the download icon.
		assertEquals(R.drawable.download_icon_download, iconOf(rowIcon(detail, "第2节 第一个程序")));

		rowIcon(detail, "第2节 第一个程序").performClick();
		// Downloads are keyed by their section ID in DownLoadDb.
		waitFinished("1010102");
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		// The saved file must be as long as the video the server serves for the same ID.
		assertEquals(fetch("video/vid1010102").length, DownLoadUtil.getVideoFile("vid1010102").length());
		AppHost.idleFor(100); // the finish is broadcast, and the outline shows it
		List<String> sent = new java.util.ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent.add(intent.getAction());
		}
		assertTrue(sent.contains(DownloadItem.DOWNLOAD_FINISH_ACTION));
		// After the finish broadcast, the same row switches to the play icon.
		assertEquals(R.drawable.download_icon_play, iconOf(rowIcon(detail, "第2节 第一个程序")));
	}

	@Test
	public void playerAndItsOutlineDownloadSections() {
		String user = logIn(true);
		NetDataManager.joinMyCourse(user, "101", "1010101");
		MainActivityTest.startMain();
		CourseDetailActivity detail = openOutline("101", "第1节 安装 JDK");
		row(detail, "第1节 安装 JDK").performClick();
		// Tapping the row starts MediaPlayActivity; its intent is taken and the activity is
		// launched from it.
		MediaPlayActivity player = AppHost.launch(MediaPlayActivity.class, waitStarted(MediaPlayActivity.class));
		player.findViewById(R.id.download).performClick();
		waitFinished("1010101");
		// Once the section is downloaded, the player hides its download button.
		assertEquals(View.GONE, player.findViewById(R.id.download).getVisibility());
		assertTrue(DownLoadUtil.isExit("vid1010101"));

		player.findViewById(R.id.button1).performClick();
		final PlayIntroActivity outline = AppHost.launch(PlayIntroActivity.class, waitStarted(PlayIntroActivity.class));
		// The player's outline fills in from the server, so the test waits until the second
		// chapter's row is shown.
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rowIcon(outline, "第1节 变量与类型") != null;
			}
		}, 20000);
		// The section downloaded from the player already shows as playable here.
		assertEquals(R.drawable.download_icon_play, iconOf(rowIcon(outline, "第1节 安装 JDK")));
		rowIcon(outline, "第1节 变量与类型").performClick();
		waitFinished("1010201");
		assertTrue(DownLoadUtil.isExit("vid1010201"));
		AppHost.idleFor(100);
		assertEquals(R.drawable.download_icon_play, iconOf(rowIcon(outline, "第1节 变量与类型")));
	}

	@Test
	public void unfinishedDownloadComesBackAfterARestartAndPausesAndResumesInTabThree() {
		String user = logIn(true);
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		// Part 3 means a third of the file is on disk, progress is 100/3 = 33, and the status is
		// PAUSE.
		leftover(user, "101", "1010102", "第2节 第一个程序", 1000L, 3);

		MainActivity main = MainActivityTest.startMain();
		AppHost.idleFor(1100); // MainActivity looks for the service once a second
		// The service has taken the leftover back in with its stored progress.
		DownloadItem item = DownloadService.getService(main).getDownloadItem("1010102");
		assertEquals(33, item.getProgress());
		DownloadActivity tab;
		synchronized (AppHost.server()) { // the server answers no one until the block ends
			tab = (DownloadActivity) openTab(main, R.id.download_page_view);
			// While the server is held, the resumed download cannot move past 33%, and its row
			// shows the pause icon of a running download.
			assertEquals("33%", rowText(tab, "第2节 第一个程序", R.id.progress_text));
			assertEquals(R.drawable.download_icon_pause, iconOf(rowImage(tab, "第2节 第一个程序")));
			// Pausing inside the block stops the download before the server can answer.
			rowImage(tab, "第2节 第一个程序").performClick();
			AppHost.idleFor(100);
			assertEquals(R.drawable.download_icon_download, iconOf(rowImage(tab, "第2节 第一个程序")));
			// The pause is written to the table, not only shown on screen.
			assertEquals(DownloadItem.PAUSE, DownLoadDb.getDownloadInfo("1010102").getStatus());
		}
		AppHost.idleFor(200);
		// Even after the server is let go, the file still holds only its third, because nothing
		// was written while paused.
		assertEquals(fetch("video/vid1010102").length / 3, DownLoadUtil.getVideoFile("vid1010102").length());

		// A second tap resumes the download, and at the end the whole file must equal the server's
		// bytes.
		rowImage(tab, "第2节 第一个程序").performClick();
		waitFinished("1010102");
		AppHost.idleFor(100);
		assertEquals("100%", rowText(tab, "第2节 第一个程序", R.id.progress_text));
		assertEquals(R.drawable.download_icon_play, iconOf(rowImage(tab, "第2节 第一个程序")));
		assertTrue(java.util.Arrays.equals(fetch("video/vid1010102"), read(DownLoadUtil.getVideoFile("vid1010102"))));
	}

	@Test
	public void tabThreeSortsTheUsersDownloadsAndASecondTapReverses() {
		String user = logIn(true);
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		// A and B are finished, C is unfinished, and D belongs to another user; their times are
		// 2000, 3000, 1000 and 4000.
		leftover(user, "101", "1010102", "A", 2000L, 1);
		leftover(user, "102", "1020101", "B", 3000L, 1);
		leftover(user, "101", "1019901", "C", 1000L, 0); // its video is gone from the server: it stays unfinished
		leftover("999", "103", "1030101", "D", 4000L, 1); // another user's
		MainActivity main = MainActivityTest.startMain();
		AppHost.idleFor(1100);
		DownloadActivity tab = (DownloadActivity) openTab(main, R.id.download_page_view);

		// Only this user's records are listed, by time from the oldest: C at 1000, A at 2000, B at
		// 3000, with D left out.
		assertEquals("[C, A, B]", rowTitles(tab));
		// Each tap's expected list is in orders. view1 gives B, A, C; tapping view2 twice shows
		// the second tap reversing B, C, A into A, C, B; view3 shows only the unfinished C.
		int[] sorts = { R.id.title_item_view1, R.id.title_item_view2, R.id.title_item_view2, R.id.title_item_view3 };
		String[] orders = { "[B, A, C]", "[B, C, A]", "[A, C, B]", "[C]" };
		for (int i = 0; i < sorts.length; i++) {
			tab.findViewById(sorts[i]).findViewById(R.id.item_view).performClick();
			// A short idle lets the list redraw before its titles are read.
			AppHost.idleFor(50);
			assertEquals(orders[i], rowTitles(tab));
		}
		main.getLocalActivityManager().dispatchPause(false); // a player opened over the tab, then closed
		main.getLocalActivityManager().dispatchResume();
		AppHost.idleFor(50);
		// Pausing and resuming the tab sets both the order and the chosen tab back to their
		// starting state.
		assertEquals("[C, A, B]", rowTitles(tab));
		assertEquals(View.VISIBLE, tab.tabsCache.get(0).bottom_view.getVisibility()); // the tab it shows
		assertEquals(View.INVISIBLE, tab.tabsCache.get(2).bottom_view.getVisibility());
	}

	@Test
	public void deleteModeCancelsTickedDownloadsDropsTheirRecordsAndFiles() {
		String user = logIn(true);
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		// A is unfinished and is resumed at start, while B is finished with its whole file.
		leftover(user, "101", "1010102", "A", 3000L, 3);
		leftover(user, "102", "1020101", "B", 1000L, 1);
		MainActivity main = MainActivityTest.startMain();
		AppHost.idleFor(1100);
		DownloadActivity tab;
		synchronized (AppHost.server()) { // A's download waits for the server's answer
			tab = (DownloadActivity) openTab(main, R.id.download_page_view);
			final android.widget.Button button = (android.widget.Button) tab.findViewById(R.id.button);
			// The first tap turns on delete mode and shows the check boxes; the second, after A is
			// ticked, asks for confirmation.
			button.performClick();
			AppHost.idleFor(50);
			((android.widget.CheckBox) downloadRow(tab, "A").findViewById(R.id.check_box)).performClick();
			button.performClick();
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.idleUntil(new Callable<Boolean>() { // deleted off the main thread
				public Boolean call() {
					return "删除".equals(button.getText().toString());
				}
			}, 20000);
		}
		// Idles after the server is let go, so anything still waiting on it settles before the
		// checks.
		AppHost.idleFor(300);

		assertEquals("[B]", rowTitles(tab));
		// A's partial file is removed along with its record, and B's file is left alone.
		assertTrue(!DownLoadUtil.getVideoFile("vid1010102").exists());
		assertTrue(DownLoadUtil.getVideoFile("vid1020101").exists());
		assertEquals(null, DownLoadDb.getDownloadInfo("1010102"));
		DownLoadDb.init(tab); // the row is gone from the table as well
		assertEquals(null, DownLoadDb.getDownloadInfo("1010102"));
		assertNotNull(DownLoadDb.getDownloadInfo("1020101"));
	}

	@Test
	public void deleteOnTheUnfinishedTabWhileAnotherDownloadFinishes() {
		String user = logIn(true);
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		leftover(user, "101", "1019903", "A", 1000L, 0); // no video on the server for A and B
		leftover(user, "101", "1019902", "B", 2000L, 0);
		// C is unfinished with a third of its file and can finish once the server answers.
		leftover(user, "101", "1010102", "C", 3000L, 3);
		MainActivity main = MainActivityTest.startMain();
		AppHost.idleFor(1100);
		DownloadActivity tab;
		final android.widget.Button button;
		synchronized (DownloadService.getService(main).getDownloadItem("1019903").getDownloader()) { // A's cancel waits for the block's end
			synchronized (AppHost.server()) {
				tab = (DownloadActivity) openTab(main, R.id.download_page_view);
				// title_item_view3 is the unfinished list, which starts out as A, B and C.
				tab.findViewById(R.id.title_item_view3).findViewById(R.id.item_view).performClick();
				button = (android.widget.Button) tab.findViewById(R.id.button);
				button.performClick();
				AppHost.idleFor(50);
				((android.widget.CheckBox) downloadRow(tab, "A").findViewById(R.id.check_box)).performClick();
				button.performClick();
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			}
			// The server is now free but A's cancel is still blocked, so C finishes in the middle
			// of the delete.
			waitFinished("1010102");
			AppHost.idleFor(100); // C leaves the unfinished list
		}
		// Only after the downloader is let go can the delete end and the button show its label
		// again.
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "删除".equals(button.getText().toString());
			}
		}, 20000);
		// A was deleted and C moved to the finished list, which leaves only B on the unfinished
		// tab.
		assertEquals("[B]", rowTitles(tab));
	}

	@Test
	public void finishedDownloadPlaysOfflineAndAMissingFileIsReportedAndRemoved() throws Exception {
		String user = logIn(true);
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		// A is a finished course section. B has an empty courseID, so leftover also gives it an
		// empty section ID. C is finished, but its file is removed next.
		leftover(user, "101", "1010102", "A", 3000L, 1);
		leftover(user, "", "1020101", "B", 1000L, 1);
		leftover(user, "103", "1030101", "C", 2000L, 1);
		DownLoadUtil.getVideoFile("vid1030101").delete(); // the user took the file away
		String doc = AppHost.server().getBaseUrl() + "files/guide110-2.txt";
		// A finished record keyed by a document URL, with an empty file created at the download
		// path for that URL.
		DownLoadDb.addDownloadInfo(new DownloadInfo(doc, 100, DownloadItem.FINISH, "", "", "", 500L, 0L, "", "", "", "", user, 1, doc));
		new java.io.FileOutputStream(DownLoadUtil.getDownLoadFile(doc)).close();
		MainActivity main = MainActivityTest.startMain();
		AppHost.idleFor(1100);
		DownloadActivity tab = (DownloadActivity) openTab(main, R.id.download_page_view);

		rowImage(tab, "A").performClick();
		Intent play = waitStarted(MediaPlayActivity.class);
		// A course section plays in MediaPlayActivity from the local file and is found by
		// SectionID.
		assertTrue(play.getBooleanExtra("isLocalPlay", false));
		assertEquals("1010102", play.getStringExtra("SectionID"));

		// The player keeps running only when the local file is there.
		assertTrue(!AppHost.launch(MediaPlayActivity.class, play).isFinishing()); // it found the file

		rowImage(tab, "B").performClick();
		// Without a section ID, B plays in MediaPlayFullActivity by videoId instead.
		Intent full = waitStarted(MediaPlayFullActivity.class);
		assertTrue(full.getBooleanExtra("isLocalPlay", false));
		assertEquals("vid1020101", full.getStringExtra("videoId"));
		assertTrue(!AppHost.launch(MediaPlayFullActivity.class, full).isFinishing());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a phone with no app for a text file
		rowImage(tab, doc).performClick();
		// With activity checking on, nothing resolves the document's intent, and the tab shows a
		// toast instead of failing.
		assertEquals("没有可以打开该文件的应用", ShadowToast.getTextOfLatestToast());

		rowImage(tab, "C").performClick();
		// A missing file is reported, and its row and record are both removed.
		assertEquals("未找到文件", ShadowToast.getTextOfLatestToast());
		AppHost.idleFor(50);
		// The document is listed with its URL as its title.
		assertEquals("[B, A, " + doc + "]", rowTitles(tab));
		assertEquals(null, DownLoadDb.getDownloadInfo("1030101"));
	}

	/**
	 * Titles of the rows in list_view in screen order, in List.toString form such as "[C, A, B]".
	 */
	static String rowTitles(android.app.Activity tab) {
		List<String> titles = new java.util.ArrayList<String>();
		for (TextView t : AppHost.views(tab.findViewById(R.id.list_view), TextView.class)) {
			if (t.getId() == R.id.title_text) {
				titles.add(t.getText().toString());
			}
		}
		return titles.toString();
	}

	/** What an earlier run of the app left: the record, through DownLoadDb, and 1/part of the file (1: whole and finished; 0: none). */
	public static DownloadInfo leftover(String user, String courseID, String sectionID, String sectionTitle, long time, int part) {
		// Worked values: part 3 gives progress 33 and PAUSE, part 1 gives 100 and FINISH, and part
		// 0 gives 0 and PAUSE with no file. The video ID is "vid" plus the section ID, and the
		// record's section ID is blank when courseID is.
		DownloadInfo info = new DownloadInfo(sectionID, part == 0 ? 0 : 100 / part, part == 1 ? DownloadItem.FINISH : DownloadItem.PAUSE, "启明学院",
				"王老师", "9.2", time, 0L, courseID, courseID.isEmpty() ? "" : sectionID, "课程" + courseID, sectionTitle, user, 0, "vid" + sectionID);
		DownLoadDb.addDownloadInfo(info);
		if (part > 0) {
			// The bytes come from the server, so tests can compare files with what a download
			// would fetch.
			byte[] video = fetch("video/vid" + sectionID);
			try {
				java.io.FileOutputStream out = new java.io.FileOutputStream(com.galnelix.education.play.MediaUtil.createFile("vid" + sectionID, ".pcm"));
				// Only the first length/part bytes are written, for example a third of the video
				// for part 3.
				out.write(video, 0, video.length / part);
				out.close();
			} catch (java.io.IOException e) {
				// Rethrown as unchecked so that tests which declare no exceptions can call this
				// helper.
				throw new IllegalStateException(e);
			}
		}
		return info;
	}

	/** Chooses a tab from the title bar's menu and gives its activity. */
	public static android.app.Activity openTab(MainActivity main, int item) {
		main.findViewById(R.id.title_type_image).performClick();
		// The menu is a popup window, and the latest one Robolectric saw is the one just opened.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		AppHost.idleFor(100);
		// MainActivity hosts its tabs in a LocalActivityManager, whose current activity is the tab
		// just picked.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The shown row of tab 3 with this title. */
	public static View downloadRow(android.app.Activity tab, String title) {
		for (TextView t : AppHost.views(tab.getWindow().getDecorView(), TextView.class)) {
			if (t.getId() == R.id.title_text && title.equals(t.getText().toString())) {
				// The row is the title view's grandparent, which also holds the row's other views.
				return (View) t.getParent().getParent();
			}
		}
		// Fails the test at once when no row with this title is shown.
		throw new AssertionError("no row " + title);
	}

	static String rowText(android.app.Activity tab, String title, int id) {
		return ((TextView) downloadRow(tab, title).findViewById(id)).getText().toString();
	}

	static ImageView rowImage(android.app.Activity tab, String title) {
		// rigth_img is the row's right-hand icon, which is tapped to pause, resume or play.
		return (ImageView) downloadRow(tab, title).findViewById(R.id.rigth_img);
	}

	public static byte[] read(java.io.File file) {
		try {
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file));
			// The whole file is read into one array sized from the file's length.
			byte[] data = new byte[(int) file.length()];
			in.readFully(data);
			in.close();
			return data;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens a course and waits for its outline to show the row with this title. */
	public static CourseDetailActivity openOutline(String courseID, final String row) {
		final CourseDetailActivity detail = AppHost.launch(CourseDetailActivity.class, new Intent().putExtra("courseID", courseID));
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The icon must be visible as well as present.
				return rowIcon(detail, row) != null && rowIcon(detail, row).getVisibility() == View.VISIBLE;
			}
		}, 20000);
		return detail;
	}

	public static void waitFinished(final String keyId) {
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the table rather than the service, so a finish counts only once it is
				// stored.
				DownloadInfo info = DownLoadDb.getDownloadInfo(keyId);
				return info != null && info.getStatus() == DownloadItem.FINISH;
			}
		}, 20000);
	}

	/** The intent of the next activity the app started, which must be of this class. */
	public static Intent waitStarted(final Class<?> type) {
		final Intent[] started = new Intent[1];
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Takes the next started intent; the loop keeps idling while there is none.
				started[0] = AppHost.nextStartedActivity();
				return started[0] != null;
			}
		}, 20000);
		// The intent's component must name the expected class, or the test fails here.
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	public static byte[] fetch(String path) {
		try {
			// Reads from the current HOST, so it follows whichever server the test points at.
			java.io.InputStream in = new java.net.URL(com.galnelix.net.ZwyDefine.HOST + path).openStream();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int iconOf(ImageView view) {
		// The resource ID the ImageView's drawable was created from, for comparison with
		// R.drawable values.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The shown outline row with this title, or null. */
	public static View row(android.app.Activity a, String title) {
		for (TextView t : AppHost.views(a.getWindow().getDecorView(), TextView.class)) {
			if (t.getId() == R.id.title && title.equals(t.getText().toString())) {
				View row = t;
				// Climbs from the title to the view that is a direct child of the
				// ExpandableListView, which is the whole row.
				while (!(row.getParent() instanceof android.widget.ExpandableListView)) {
					row = (View) row.getParent();
				}
				return row;
			}
		}
		// Returns null rather than failing, so that callers can poll until the row appears.
		return null;
	}

	/** The download icon of the shown outline row with this title, or null. */
	public static ImageView rowIcon(android.app.Activity a, String title) {
		View row = row(a, title);
		// Gives null when the row is not shown, and otherwise the row's download_state icon.
		return row == null ? null : (ImageView) row.findViewById(R.id.download_state);
	}
}
