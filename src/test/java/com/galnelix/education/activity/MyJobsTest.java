/*
 * Drives the app's personal screens end to end under Robolectric. Each test registers a fresh user
 * with newUser, seeds courses, notes, discussions or favourites through NetDataManager, then
 * starts MainActivity and reaches the screen through openTab's title-bar menu. The static helpers
 * build rows straight from list adapters, click text views by their text, and wait through
 * AppHost.idleUntil on row counts or texts, so each assertion runs only after the load it depends
 * on. Server state is read back through NetDataManager to check that deletes and replies reached
 * it. newUser must run before startMain, since the screens use the stored user record.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The "my" jobs from the start: my courses, my notes, my discussions and favourites. */
@RunWith(RobolectricTestRunner.class)
public class MyJobsTest {

	/** Registers a new user on the server and keeps its record, as RegisterActivity does; gives its id. */
	static String newUser() {
		// The nanoTime suffix makes the mail and nickname differ on every call, so several users
		// in one run, as in the discussions test, never hit a mail the server already holds.
		String tag = "u" + System.nanoTime();
		CommonDataInfo info = new CommonDataInfo(NetDataManager.register(tag + "@example.com", "123456", tag, "1", null, null, "aPhone"));
		// Keeping the register reply as the local user record is what makes later screens start
		// logged in as this user.
		UserDataManager.getInstance().initUserData(info);
		return info.getString("userID");
	}

	/** Picks a menu entry of the title bar and gives the tab activity it embeds. */
	static Activity openTab(MainActivity main, int item) {
		// Tapping the title icon opens a popup menu. The application shadow's latest popup window
		// is that menu, so the item id is looked up in its content view.
		main.findViewById(R.id.title_type_image).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(item).performClick();
		// The short idle lets the menu click swap the embedded tab before the local activity
		// manager is asked for the current one.
		AppHost.idleFor(50);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Gathers the texts under root in the order AppHost.collectTexts adds them. Some tests compare
	 * this list's toString, so that order counts.
	 */
	static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		AppHost.collectTexts(root, out);
		return out;
	}

	/** Waits until the shown texts under a view hold the text. */
	static void waitForText(final View root, final String text) {
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A substring match is enough, so a longer text that contains the wanted one also
				// ends the wait.
				for (String t : texts(root))
					if (t.contains(text))
						return true;
				return false;
			}
		}, 20000);
	}

	/** The rows of an XListView or ListView, as its adapter builds them (headers and footers left out). */
	static List<View> rows(ListView list) {
		List<View> out = new ArrayList<View>();
		// Skips headers at the front and footers at the end. For example, a list with one header,
		// ten rows and one footer has an adapter count of 12: first is 1 and end is 12 - 1 = 11,
		// so indexes 1 to 10 give the ten rows.
		int first = list.getHeaderViewsCount(), end = list.getAdapter().getCount() - list.getFooterViewsCount();
		// Each row is built fresh by getView with no view to reuse, so it reflects the adapter's
		// data now rather than what was last drawn.
		for (int i = first; i < end; i++)
			out.add(list.getAdapter().getView(i, null, list));
		return out;
	}

	/** Idles until the list shows that many rows. */
	static void waitForRows(final ListView list, final int count) {
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The count must match exactly, so a list that overshoots keeps waiting until the
				// limit.
				return rows(list).size() == count;
			}
		}, 20000);
	}

	/** Taps the delete button that asks, and confirms. */
	static void confirm(Button delete) {
		// The first click opens a confirmation dialog, and its positive button is taken from the
		// latest alert dialog, so no other dialog may open between the two clicks.
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Clicks the shown text view that reads the text. */
	static void click(View root, String text) {
		// Only a whole-text match counts, unlike waitForText. The first match in AppHost.views
		// order is clicked.
		for (TextView view : AppHost.views(root, TextView.class)) {
			if (text.equals(view.getText().toString())) {
				view.performClick();
				return;
			}
		}
		// Listing the texts that were found shows what the view tree held when the lookup fails.
		throw new AssertionError("no " + text + " in " + texts(root));
	}

	/** The page of a ViewPager that holds the view. */
	static View page(View view) {
		// The view must sit somewhere below a ViewPager, because the loop has no other stop. It
		// returns the ancestor that is a direct child of the pager.
		while (!(view.getParent() instanceof ViewPager))
			view = (View) view.getParent();
		return view;
	}

	/**
	 * The id must name a TextView below root.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void myCoursesArePagedWithProgressLabelsAndOpenTheirDetail() {
		String userID = newUser();
		// Seven courses joined at their first section plus four paid courses make eleven. The
		// first page shows ten and the eleventh sits behind the "more" footer, as the waits below
		// expect. The extra sections of 101 give that course more progress than the others.
		for (String course : new String[] { "101", "104", "106", "108", "110", "111", "113" })
			NetDataManager.joinMyCourse(userID, course, course + "0101");
		for (String section : new String[] { "1010102", "1010201", "1010202", "1010203" })
			NetDataManager.joinMyCourse(userID, "101", section);
		for (String course : new String[] { "102", "103", "105", "107" })
			AppHost.server().markPaid(userID, course);
		MainActivity main = MainActivityTest.startMain();

		Activity tab = openTab(main, R.id.my_page_view);
		XListView list = (XListView) tab.findViewById(R.id.x_list);
		waitForRows(list, 10);
		List<String> labels = new ArrayList<String>();
		for (View row : rows(list))
			labels.add(text(row, R.id.CourseTitle) + ":" + text(row, R.id.course_state_view));
		assertTrue(labels.toString(), labels.contains("Android 开发实战:开始") && labels.contains("平面设计原理:继续"));
		// The first model is cast to MyCoursesItem so that its isLoading flag can be polled below.
		final MyCoursesItem courses = (MyCoursesItem) ((MyCoursesActivity) tab).mModels.get(0);
		// The more-tap and the pull-down both run while the server object is locked. Once loading
		// ends the list must still hold ten rows, so the refresh has to replace the late page 2
		// rather than append it.
		synchronized (AppHost.server()) { // page 2 is still on its way when the user pulls down
			// The last adapter position is the footer, which holds the "more" text.
			click(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), "查看更多");
			BrowseJobsTest.pullDown(list);
		}
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !courses.isLoading;
			}
		}, 20000);
		assertEquals(10, rows(list).size());
		// With no refresh racing it, a second more-tap appends page 2's single course as row 10.
		click(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), "查看更多");
		waitForRows(list, 11);
		List<View> all = rows(list);
		assertEquals("HTML 与 CSS 基础", text(all.get(10), R.id.CourseTitle));
		assertEquals("复习", text(all.get(4), R.id.course_state_view));

		// The row's click_view starts CourseDetailActivity. Robolectric only records the started
		// intent, so the test launches that screen itself.
		all.get(0).findViewById(R.id.click_view).performClick();
		Intent detail = AppHost.nextStartedActivity();
		assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
		CourseDetailActivity course = AppHost.launch(CourseDetailActivity.class, detail);
		waitForText(course.getWindow().getDecorView(), "外语学堂");
	}

	@Test
	public void myCoursesOfferLoginWhenLoggedOut() {
		// No user was registered here, so the tab starts logged out.
		MyCoursesActivity tab = AppHost.launch(MyCoursesActivity.class, new Intent());
		AppHost.idleFor(100);
		// A logged-out tab starts LoginActivity at once, and the refresh icon on its page must
		// start it again.
		assertEquals(LoginActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
		View page = tab.findViewById(R.id.view_pager);
		assertTrue(texts(page).contains("请先登录"));
		page.findViewById(R.id.refresh_image).performClick();
		assertEquals(LoginActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
	}

	/** A small local file, as the album or the recorder leaves one. */
	static String localFile(String name) throws Exception {
		// The file is placed in the app's cache dir, and only its absolute path is handed to
		// callers.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		return file.getAbsolutePath();
	}

	@Test
	public void myNotesAreGroupedSearchedOpenedAndDeleted() throws Exception {
		String userID = newUser();
		// Calls with "ins" add notes. Two notes go to section 1010101 and one to 1010102 of course
		// 101, and one goes to course 104, so the list groups them into two course rows.
		NetDataManager.getCourseSectionNote(userID, "101", "1010101", "1", "变量笔记", "ins", null, null, "0");
		NetDataManager.getCourseSectionNote(userID, "101", "1010102", "1", "类型笔记", "ins", null, null, "0");
		// This note carries one picture path and one voice path, which the list marks in its
		// preview text.
		NetDataManager.getCourseSectionNote(userID, "101", "1010101", "1", "循环笔记", "ins", new String[] { localFile("a.jpg") }, localFile("b.amr"), "3");
		NetDataManager.getCourseSectionNote(userID, "104", "1040101", "1", "标签笔记", "ins", null, null, "0");
		MainActivity main = MainActivityTest.startMain();
		Activity tab = openTab(main, R.id.my_page_view);
		// The second title item switches the tab's pager to the notes page.
		tab.findViewById(R.id.title_item_view2).findViewById(R.id.item_view).performClick();
		// The notes page is taken as the pager page holding the search button, and list_view and
		// edit_text are then looked up within it only.
		View page = page(tab.findViewById(R.id.search_button));
		ListView list = (ListView) page.findViewById(R.id.list_view);
		waitForRows(list, 2);
		// Course 104, whose note was added last, comes first. Course 101's row previews 循环笔记
		// together with its picture and voice markers.
		View java = rows(list).get(1);
		assertEquals("Java 入门基础", text(java, R.id.title));
		assertEquals("循环笔记 [图片]  [语音] ", text(java, R.id.context));
		// The time label is index 0's createTime in seconds, times 1000, formatted to the minute.
		// A read without content or action only lists the notes.
		long created = new CommonDataInfo(NetDataManager.getCourseSectionNote(userID, "101", "1010101", "1", null, null, null, null, null))
				.getJSONArray("noteList").optJSONObject(0).optLong("createTime");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(created * 1000), text(java, R.id.time));
		assertEquals("标签笔记", text(rows(list).get(0), R.id.context));

		((EditText) page.findViewById(R.id.edit_text)).setText("类型");
		// Search filters on note text: 类型 matches one note, so one row remains.
		page.findViewById(R.id.search_button).performClick();
		waitForRows(list, 1);
		assertEquals("类型笔记", text(rows(list).get(0), R.id.context));
		((EditText) page.findViewById(R.id.edit_text)).setText("");
		// An empty search brings both course rows back.
		page.findViewById(R.id.search_button).performClick();
		waitForRows(list, 2);

		rows(list).get(1).performClick();
		final MyNoteDetailActivity detail = AppHost.launch(MyNoteDetailActivity.class, AppHost.nextStartedActivity());
		ListView notes = (ListView) detail.findViewById(R.id.list_view_content);
		List<String> shown = new ArrayList<String>();
		for (View row : rows(notes))
			shown.add((row.findViewById(R.id.title_view).getVisibility() == View.VISIBLE ? text(row, R.id.note_title) + ":" : "")
					+ text(row, R.id.note_content));
		assertEquals("[第1节 安装 JDK:循环笔记, 变量笔记, 第2节 第一个程序:类型笔记]", shown.toString());

		Button delete = (Button) detail.findViewById(R.id.delete_button);
		// The first tap enters pick mode and relabels the button 取消. After a pick, the same button
		// asks and deletes.
		delete.performClick();
		assertEquals("取消", delete.getText().toString());
		((CheckBox) rows(notes).get(0).findViewById(R.id.note_title_check)).setChecked(true);
		// Ticking row 0's section checkbox takes both notes of that section, so only 类型笔记 is left.
		confirm(delete);
		waitForRows(notes, 1);
		assertEquals("类型笔记", text(rows(notes).get(0), R.id.note_content));
		// The server must agree that course 101 now holds one note.
		assertEquals(1, noteCount(userID, "101"));

		delete.performClick();
		// This time the row's click_view, not a checkbox, picks the note.
		rows(notes).get(0).findViewById(R.id.click_view).performClick();
		confirm(delete);
		// Deleting the last note closes the detail screen, and the server then has none.
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return detail.isFinishing();
			}
		}, 20000);
		assertEquals(0, noteCount(userID, "101"));
	}

	@Test
	public void myDiscussionsListFromTheServerAndRepliesReloadTheThread() {
		String other = newUser();
		String me = newUser();
		// me posts a question on course 101, and its mainID is read back from getMyDiscuss so that
		// other can answer under it.
		NetDataManager.getCourseSectionDiss(me, null, null, "101", null, "我的提问", "1", "ins", null, null, "0");
		String mainID = new CommonDataInfo(NetDataManager.getMyDiscuss(me, "1", null, null, null, null, null, null, null, null, null, null, null))
				.getJSONArray("discussList").optJSONObject(0).optString("mainID");
		NetDataManager.getMyDiscuss(other, null, null, mainID, mainID, "101", null, "别人的回答", "0", "ins", null, null, "0");
		MainActivity main = MainActivityTest.startMain();
		Activity tab = openTab(main, R.id.my_page_view);
		tab.findViewById(R.id.title_item_view3).findViewById(R.id.item_view).performClick();
		ViewPager pager = (ViewPager) tab.findViewById(R.id.view_pager);
		View discussions = null;
		// The discussions page is the pager child with a ViewPager of its own. If no child has
		// one, discussions stays null and the lookup below throws.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.view_pager) != null)
				discussions = pager.getChildAt(i);
		ViewPager inner = (ViewPager) discussions.findViewById(R.id.view_pager);
		// The inner pager's second title item loads the replies list. The wait needs both inner
		// lists to show one row each.
		discussions.findViewById(R.id.title_item_view2).findViewById(R.id.item_view).performClick();
		ListView themes = (ListView) inner.getChildAt(0).findViewById(R.id.list_view);
		ListView replies = (ListView) inner.getChildAt(1).findViewById(R.id.list_view);
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(themes).size() == 1 && rows(replies).size() == 1;
			}
		}, 20000);
		// Both rows show exactly the course title and the question text, in that order.
		assertEquals("[Java 入门基础, 我的提问]", texts(rows(replies).get(0)).toString());
		View theme = rows(themes).get(0);
		assertEquals("[Java 入门基础, 我的提问]", texts(theme).toString());
		theme.findViewById(R.id.click_view).performClick();
		// Built through a controller rather than AppHost.launch, so that pause and resume can be
		// driven below.
		ActivityController<MyDiscussionsDetailActivity> thread = Robolectric.buildActivity(MyDiscussionsDetailActivity.class,
				AppHost.nextStartedActivity()).setup();
		assertEquals("我的提问", text(thread.get().getWindow().getDecorView(), R.id.Content));
		ListView list = (ListView) thread.get().findViewById(R.id.list_view);
		assertEquals("别人的回答", text(rows(list).get(0), R.id.Content));

		thread.get().findViewById(R.id.reply_view).performClick();
		reply(AppHost.nextStartedActivity(), "回复主帖");
		// Pausing and resuming makes the thread load again, and that reload is what shows the new
		// reply.
		thread.pause().resume();
		waitForRows(list, 2);
		// Replying from row 0's reply view answers the other user's reply rather than the
		// question.
		rows(list).get(0).findViewById(R.id.reply_view).performClick();
		reply(AppHost.nextStartedActivity(), "回复回答");
		thread.pause().resume();
		waitForRows(list, 3);
		assertEquals("回复主帖", text(rows(list).get(1), R.id.Content));
		// A reply to the thread carries mainID as its parentID, while a reply to an answer carries
		// that answer's commentID.
		assertEquals(mainID, ((CommonDataInfo) list.getAdapter().getItem(1)).getString("parentID"));
		assertEquals("回复回答", text(rows(list).get(2), R.id.Content));
		assertEquals(((CommonDataInfo) list.getAdapter().getItem(0)).getString("commentID"),
				((CommonDataInfo) list.getAdapter().getItem(2)).getString("parentID"));
	}

	@Test
	public void favouritesListOpenAndDeleteTheTickedOnTheServer() {
		String userID = newUser();
		for (String course : new String[] { "101", "102", "104" })
			NetDataManager.editMyFavorite(userID, course, "ins");
		// The stored record becomes the login reply, replacing the one kept by newUser.
		UserDataManager.getInstance().initUserData(new CommonDataInfo(
				NetDataManager.login(UserDataManager.getInstance().getEmail(), "123456", null, null))); // the start's re-login
		MainActivity main = MainActivityTest.startMain();
		Activity tab = openTab(main, R.id.collect_page_view);
		ListView list = (ListView) tab.findViewById(R.id.grid_view);
		waitForRows(list, 3);
		// Row 1 opens course 102, so the list keeps the order in which favourites were added.
		rows(list).get(1).findViewById(R.id.click_view).performClick();
		Intent detail = AppHost.nextStartedActivity();
		assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("102", detail.getStringExtra("courseID"));

		Button delete = (Button) tab.findViewById(R.id.delete_button);
		delete.performClick();
		assertEquals("取消", delete.getText().toString());
		((CheckBox) rows(list).get(0).findViewById(R.id.delete_checkbox)).setChecked(true);
		// A row can be picked by its checkbox or by tapping its click_view. Once one is picked,
		// the button reads 删除.
		rows(list).get(2).findViewById(R.id.click_view).performClick();
		assertEquals("删除", delete.getText().toString());
		confirm(delete);
		// Rows 0 and 2 are deleted, leaving course 102 both on screen and on the server.
		waitForRows(list, 1);
		assertEquals("Java 面向对象编程", text(rows(list).get(0), R.id.CourseTitle));
		assertEquals(1, new CommonDataInfo(NetDataManager.editMyFavorite(userID, null, null)).getJSONArray("myFavoriteList").length());

		// The deleted course's detail shows ★ empty, and one tap favourites it again.
		CourseDetailActivity cda = BrowseJobsTest.openCourse("101");
		View star = cda.findViewById(R.id.collect_image);
		assertEquals(R.drawable.collect_icon_bg, BrowseJobsTest.imageOf(star));
		star.performClick();
		BrowseJobsTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "操作成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(R.drawable.collected_icon, BrowseJobsTest.imageOf(star));
		// Favouriting 101 again puts it after 102 in the server's list.
		assertEquals("[102, 101]", BrowseJobsTest.favourites(userID).toString());
		BrowseJobsTest.closeCourses();
	}

	/** Writes a reply in the composer that the intent starts and sends it. */
	static void reply(Intent intent, String content) {
		final AddEditActivity composer = AppHost.launch(AddEditActivity.class, intent);
		((EditText) composer.findViewById(R.id.edit_view)).setText(content);
		// Sending finishes the composer. Waiting for that makes the caller's reload run after the
		// reply is posted.
		composer.findViewById(R.id.send_button).performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return composer.isFinishing();
			}
		}, 20000);
	}

	/** The user's notes of a course on the server. */
	static int noteCount(String userID, String courseID) {
		// A read with no section and no content lists all of the user's notes in the course, and
		// their count is the array length.
		return new CommonDataInfo(NetDataManager.getCourseSectionNote(userID, courseID, null, "1", null, null, null, null, null))
				.getJSONArray("noteList").length();
	}
}
