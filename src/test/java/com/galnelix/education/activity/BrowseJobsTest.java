/*
 * Robolectric tests that drive the app's browsing screens through real clicks, drags and intents:
 * the home lists, the category menu, the ad banner, search, the course detail tabs, favourites,
 * sharing, buying and previews. Every action that sends a request is followed by waitFor, which
 * runs the paused main looper until the screen shows the answer from the server that
 * AppHost.server() gives. The static helpers are also called from other test classes. Two pieces
 * of state outlive a test: the opened list of course-screen controllers, and ZwyDefine.HOST, which
 * serverDown rewrites. after() resets both, so a failing test leaves neither open screens nor an
 * unreachable host for the next one.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.CourseTypeManager;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.MediaPlayFullActivity;
import com.galnelix.host.AppHost;
import com.galnelix.net.ZwyDefine;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The browsing jobs (issue 6), each from the screen the program opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	/**
	 * Indexed by home page number, so showPage accepts only pages 0 to 2; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static final int[] HOME_TABS = { R.id.title_item_view1, R.id.title_item_view2, R.id.title_item_view3 };
	/**
	 * Static, so it is shared by every test in the run. startCourse appends in start order, and
	 * tests rely on that order (opened.get(0) is the first course screen started in the test).
	 * closeCourses empties it.
	 */
	static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void after() {
		// JUnit runs this after every test, including failing ones, so screens and the host are
		// always restored.
		tearDown();
	}

	/** Closes the course screens the test opened and lets the backend answer again. */
	static void tearDown() {
		// Static so that other test classes can run the same cleanup from their own teardown.
		closeCourses();
		serverBack();
	}

	/** Closes the course screens that the test opened, as the back key would. */
	static void closeCourses() {
		for (ActivityController<?> c : opened) {
			// Steps through the lifecycle in the order Android uses, so each screen's onPause,
			// onStop and onDestroy all run before the next test.
			c.pause().stop().destroy();
		}
		// Emptied so the next test's opened.get(n) indices start again from its own first screen.
		opened.clear();
	}

	// ---------------------------------------------------------------- helpers, shared with the rule tests

	static HomePageActivity home(MainActivity main) {
		// The home page is the child activity registered under id "0" in the main activity's
		// LocalActivityManager.
		return (HomePageActivity) main.getLocalActivityManager().getActivity("0");
	}

	static XListView list(HomePageActivity home, int page) {
		// viewsCache holds one view per home page, and each has its own x_list, so every page has
		// a separate list.
		return (XListView) home.viewsCache.get(page).findViewById(R.id.x_list);
	}

	/** Shows home page 0, 1 or 2 by its tab and waits for its first rows. */
	static XListView showPage(final HomePageActivity home, int page) {
		// The click goes to the tab's inner item_view, which is the view that carries the click
		// handling.
		home.findViewById(HOME_TABS[page]).findViewById(R.id.item_view).performClick();
		final XListView list = list(home, page);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for at least one data row; headers and footers alone do not count.
				return rows(list) > 0;
			}
		});
		return list;
	}

	static int rows(ListView list) {
		// The adapter count includes the list's header and footer views. For example, 12 adapter
		// items with 1 header and 1 footer leave 10 data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static String rowField(ListView list, int row, String key) {
		// Offsets the data row index by the header count to reach the adapter item, which is read
		// as a CommonDataInfo.
		return ((CommonDataInfo) list.getAdapter().getItem(row + list.getHeaderViewsCount())).getString(key);
	}

	/** The first row shown (a view with id click_view). */
	static View firstRow(ListView list) {
		// Searches only the children currently laid out, so a row scrolled off screen is not
		// found; with none found it throws AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i).findViewById(R.id.click_view);
			if (row != null) {
				return row;
			}
		}
		throw new AssertionError("no row shown");
	}

	static void waitFor(Callable<Boolean> condition) {
		// Idles until the condition holds, with a limit of 15000 ms. layout() then runs the work
		// that the answer posted, such as list redraws.
		AppHost.idleUntil(condition, 15000);
		layout();
	}

	/** Lets the paused main looper's clock run, so that pending layout passes and posted clicks happen. */
	static void layout() {
		// Advances the main looper's clock by 50 ms and runs whatever falls due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A finger drag on the list by dy pixels: down on a row, four moves, up. */
	static void drag(ListView list, float dy) {
		// All events share down time t, and the moves are 10 ms apart. With dy = 300 the finger
		// goes to y 275, 350, 425 and 500 and lifts at 500. With dy = -150 it lifts at 50.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 20, 200 + dy * i / 4, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 200 + dy, 0));
	}

	/** Scrolls to the list's end; tells whether its load-more footer shows. */
	static boolean loadMoreShown(XListView list) {
		// getCount() includes header and footer, so position count - 2 lies next to the end of the
		// list, which brings the footer into view.
		list.setSelection(list.getCount() - 2);
		layout();
		// Tests for the footer's load-more text anywhere among the list's shown texts.
		return texts(list).contains("查看更多");
	}

	/** Scrolls to the list's top and pulls down. */
	static void pullDown(XListView list) {
		list.setSelection(0);
		layout();
		// A positive dy drags the finger downward from the top, which is a pull-to-refresh.
		drag(list, 300);
	}

	/** Scrolls to the list's end and pulls up. */
	static void pullUp(XListView list) {
		// Called only for its scrolling; its result is ignored.
		loadMoreShown(list);
		drag(list, -150);
	}

	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		AppHost.collectTexts(view, out);
		return out;
	}

	static TextView viewWithText(View root, String text) {
		for (TextView v : AppHost.views(root, TextView.class)) {
			// Matches the whole text exactly and returns the first match. With no match, the error
			// lists every text shown under root.
			if (text.equals(v.getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no view shows " + text + " in " + texts(root));
	}

	static void menu(MainActivity main, int item) {
		main.findViewById(R.id.title_type_image).performClick();
		// The menu is a PopupWindow, so it is found through Robolectric's record of the latest
		// popup rather than through the activity's views.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(item).performClick();
	}

	/** Makes the backend unreachable (it answers nothing at this address) until the test's end or serverBack(). */
	static void serverDown() {
		// Changes a static used by every later request, including those from other screens, until
		// serverBack or tearDown runs.
		ZwyDefine.HOST = AppHost.server().getBaseUrl() + "down/";
	}

	static void serverBack() {
		// Only the call to AppHost.server() is made, and tearDown relies on it to let the backend
		// answer again; its return value is not used.
		AppHost.server();
	}

	/** Registers a user of the test's own and logs in as the app does with the answer; gives its userID. */
	static String newUser() {
		// A nanoTime-based name gives every call a new account, so tests never share a user's
		// favourites, notes or payments.
		String name = "u" + System.nanoTime();
		CommonDataInfo info = new CommonDataInfo(NetDataManager.register(name + "@example.com", "123456", name, "1", null, null, "aPhone"));
		// Stores the register answer as the logged-in user, as a login would.
		UserDataManager.getInstance().initUserData(info);
		return info.getString("userID");
	}

	/** Starts a course screen as a list row does (extra courseID). */
	static CourseDetailActivity startCourse(String courseID) {
		// A new start of the app holds no course of an earlier screen.
		AppHost.clearStatic(CourseDetailActivity.class, "info");
		// courseContent is cleared for the same reason as info.
		AppHost.clearStatic(CourseDetailActivity.class, "courseContent");
		// setup() runs create, start, post-create, resume and visible, so the screen starts its
		// requests at once.
		ActivityController<CourseDetailActivity> c = Robolectric.buildActivity(CourseDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class).putExtra("courseID", courseID)).setup();
		// Recorded so that tearDown closes it.
		opened.add(c);
		return c.get();
	}

	/** Starts a course screen and waits for its detail. */
	static CourseDetailActivity openCourse(String courseID) {
		final CourseDetailActivity cda = startCourse(courseID);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A visible bottom_view is taken as the sign that the course detail has arrived.
				return cda.findViewById(R.id.bottom_view).getVisibility() == View.VISIBLE;
			}
		});
		return cda;
	}

	/** Shows a tab of the course detail and waits until its loading view is gone. */
	static View courseTab(CourseDetailActivity cda, int tab) {
		// Changes the page first, because showing a tab is what makes it load. The wait accepts
		// any loading_view state other than VISIBLE.
		cda.mViewPager.setCurrentItem(tab);
		final View page = cda.viewsCache.get(tab);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE;
			}
		});
		return page;
	}

	/** Answers the non-Wi-Fi prompt with its positive button, as a user who goes on. */
	static void goOnWithoutWifi() {
		// Clicks whatever alert dialog came last, so it must be called right after an action that
		// raises the non-Wi-Fi prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		layout();
	}

	/** The nearest view around v that holds a view with the id. */
	static View rowOf(View v, int id) {
		// Climbs from v through its parents until one has a view with the id as a descendant; v
		// itself counts. If no ancestor has one, the climb runs off the top of the tree and fails.
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		return v;
	}

	static int imageOf(View image) {
		// Compares by the resource id Robolectric records for the drawable, not by pixels.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void homeListsPageRefreshRetryAndOpenACourse() {
		MainActivity main = MainActivityTest.startMain();
		HomePageActivity home = home(main);
		// Each of the three pages goes through the same cycle: a first page of 10 rows, load-more,
		// pull-to-refresh, a failed refresh and retry, and opening a row.
		for (int page = 0; page < 3; page++) {
			final XListView list = showPage(home, page);
			// The server's first page holds 10 rows, and since the page is full the load-more
			// footer is offered.
			assertEquals(10, rows(list));
			assertTrue(loadMoreShown(list));

			pullUp(list);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// 10 + 3 = 13: the second page has only 3 rows, fewer than a full page, which
					// is what turns load-more off.
					return rows(list) == 13;
				}
			});
			assertFalse("load-more is off after a short page", loadMoreShown(list));

			pullDown(list);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// A refresh replaces the list with the first page again, so the count drops
					// back to 10.
					return rows(list) == 10;
				}
			});

			final View pageView = home.viewsCache.get(page);
			// The refresh just above has already finished, so only the next pull meets the
			// unreachable host.
			serverDown();
			pullDown(list);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return pageView.findViewById(R.id.refresh_view).getVisibility() == View.VISIBLE;
				}
			});
			assertEquals(View.GONE, pageView.findViewById(R.id.list_view).getVisibility());
			// The host comes back before refresh_image is clicked, so the retry reaches the
			// server.
			serverBack();
			pageView.findViewById(R.id.refresh_image).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return rows(list) == 10 && pageView.findViewById(R.id.list_view).getVisibility() == View.VISIBLE;
				}
			});

			View row = firstRow(list);
			row.performClick();
			Intent open = AppHost.nextStartedActivity();
			assertEquals(CourseDetailActivity.class.getName(), open.getComponent().getClassName());
			// getPositionForView gives an adapter position that already includes headers, so
			// getItemAtPosition is used here instead of rowField.
			assertEquals(((CommonDataInfo) list.getItemAtPosition(list.getPositionForView(row))).getString("courseID"),
					open.getStringExtra("courseID"));
		}
	}

	@Test
	public void categoryMenuFiltersTheHomeListsAndHomeGoesBack() {
		final MainActivity main = MainActivityTest.startMain();
		HomePageActivity home = home(main);
		// The menu only starts ShowCourseTypeActivity; the test launches the recorded intent
		// itself to get the screen.
		menu(main, R.id.type_page_view);
		final ShowCourseTypeActivity types = AppHost.launch(ShowCourseTypeActivity.class, AppHost.nextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the last listed type to appear, so the whole list has arrived before
				// the texts are read.
				return texts(types.getWindow().getDecorView()).contains("设计");
			}
		});
		List<String> shown = texts(types.findViewById(R.id.main_view));
		for (String type : new String[] { "编程开发", "Java", "前端开发", "语言学习", "英语", "日语", "职业技能", "办公软件", "设计" }) {
			assertTrue(type, shown.contains(type));
		}

		// Picking a type finishes the type screen and filters the home pages. The main title shows
		// the type, and each page lists only its 2 courses.
		viewWithText(types.getWindow().getDecorView(), "英语").performClick();
		assertTrue(types.isFinishing());
		final XListView recommended = list(home, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(recommended) == 2;
			}
		});
		assertEquals("英语", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
		assertEquals("英语语音入门", rowField(recommended, 0, "courseTitle"));
		assertEquals("商务英语写作", rowField(recommended, 1, "courseTitle"));
		final XListView hot = showPage(home, 1);
		assertEquals(2, rows(hot));

		// The home item clears the filter: the page on show reloads to 10 rows, and the
		// recommended page does the same once it is shown.
		menu(main, R.id.home_page_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(hot) == 10;
			}
		});
		assertEquals("首页", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
		showPage(home, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(recommended) == 10;
			}
		});
	}

	@Test
	public void categoriesMissingAtTheStartLoadFromTheRefreshImage() {
		AppHost.clearStatic(CourseTypeManager.class, "courseTypeManager"); // the start's request for types got nothing
		// With the type manager cleared, the screen has no types and shows refresh_view; clicking
		// refresh_image requests them.
		final ShowCourseTypeActivity types = AppHost.launch(ShowCourseTypeActivity.class, new Intent());
		assertEquals(View.VISIBLE, types.findViewById(R.id.refresh_view).getVisibility());
		types.findViewById(R.id.refresh_image).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(types.findViewById(R.id.main_view)).contains("设计");
			}
		});
	}

	@Test
	public void adBannerShowsTheServerTextAndOpensItsAddress() {
		MainActivity main = MainActivityTest.startMain();
		final HomePageActivity home = home(main);
		// The banner appears only once the server's ad has arrived.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.ad_view).getVisibility() == View.VISIBLE;
			}
		});
		TextView ad = (TextView) home.findViewById(R.id.ad_text);
		assertEquals("新课上线：Android 开发实战", ad.getText().toString());
		ad.performClick();
		// The click opens the ad's address with an ACTION_VIEW intent built from the server's base
		// URL.
		Intent browser = AppHost.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(AppHost.server().getBaseUrl() + "files/ad.html", browser.getDataString());
	}

	@Test
	public void searchListsMatchesAndRefusesAnEmptyKey() {
		MainActivity main = MainActivityTest.startMain();
		main.findViewById(R.id.title_search_image).performClick();
		SearchActivity search = AppHost.launch(SearchActivity.class, AppHost.nextStartedActivity());
		EditText key = (EditText) search.findViewById(R.id.search_edit);
		final ListView results = (ListView) search.findViewById(R.id.grid_view);

		// An empty key is refused both from the button and from the keyboard's search action.
		search.findViewById(R.id.search_button).performClick();
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		// Cleared so that the second check sees a toast raised by the editor action, not the one
		// from the button.
		ShadowToast.reset();
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		// loading_view stays GONE, which shows that no request was sent.
		assertEquals(View.GONE, search.findViewById(R.id.loading_view).getVisibility());

		key.setText("java");
		// The key "java" matches three courses, and the first row opens course 101.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return results.getAdapter().getCount() > 0;
			}
		});
		List<String> shown = texts(results);
		assertEquals(3, results.getAdapter().getCount());
		assertTrue(shown.containsAll(java.util.Arrays.asList("Java 入门基础", "Java 面向对象编程", "JavaScript 进阶")));
		firstRow(results).performClick();
		Intent open = AppHost.nextStartedActivity();
		assertEquals(CourseDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("101", open.getStringExtra("courseID"));
	}

	@Test
	public void courseDetailShowsIntroOutlineNotesAndDiscussion() throws Exception {
		// The fixture: a new user who has paid for course 103 and joined it at section 1030101,
		// one note with a voice clip, and ten discussions.
		String me = newUser();
		AppHost.server().markPaid(me, "103");
		NetDataManager.joinMyCourse(me, "103", "1030101");
		String note = "笔记" + System.nanoTime(), talk = "讨论" + System.nanoTime();
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.amr");
		// Creates an empty file, only so the note upload has a clip path.
		new FileOutputStream(clip).close();
		NetDataManager.getCourseSectionNote("1", "103", "1030101", "1", note, "ins", null, clip.getPath(), "2");
		for (int i = 0; i < 10; i++) { // more than the page shows
			NetDataManager.getCourseSectionDiss("1", null, null, "103", null, talk, "1", "ins", null, null, "0");
		}

		CourseDetailActivity cda = openCourse("103");
		assertEquals("Android 开发实战", ((TextView) cda.findViewById(R.id.title_text)).getText().toString());
		// A course with study progress opens on the outline tab (index 1) rather than the intro.
		assertEquals("progress opens the outline", 1, cda.mViewPager.getCurrentItem());

		List<String> shown = texts(courseTab(cda, 0));
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("李老师", "移动开发工作室", "25.0%")));
		assertTrue(shown.toString(), shown.toString().contains("姓名:  李老师"));
		String expiry = ((TextView) cda.viewsCache.get(0).findViewById(R.id.Expires)).getText().toString();
		// The expiry shows as date and minutes in the pattern yyyy-MM-dd HH:mm.
		assertTrue(expiry, expiry.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));

		View outline = courseTab(cda, 1);
		shown = texts(outline);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("第一章 界面", "第二章 数据", "第2节 布局")));
		View studied = rowOf(viewWithText(outline, "第1节 Activity 生命周期"), R.id.course_key);
		// The studied section shows video_on_icon and the section after it shows video_off_icon.
		assertEquals(R.drawable.video_on_icon, imageOf(studied.findViewById(R.id.course_key)));
		assertEquals(R.drawable.video_off_icon, imageOf(rowOf(viewWithText(outline, "第2节 布局"), R.id.course_key).findViewById(R.id.course_key)));
		assertEquals("bought: no free-preview link", View.GONE, studied.findViewById(R.id.join_text).getVisibility());

		shown = texts(courseTab(cda, 2));
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("小明", note)));
		// a note's clip plays on a tap and stops on the next
		final ListView notes = (ListView) cda.viewsCache.get(2).findViewById(R.id.list);
		// Two taps in a row: the first expects the playing gif to show, the second expects it
		// gone.
		for (final int shows : new int[] { View.VISIBLE, View.GONE }) {
			// The row is redrawn from the adapter each time, so visibility reflects the adapter's
			// playback state.
			ComposeJobsTest.row(notes, note).findViewById(R.id.voice_view).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ComposeJobsTest.row(notes, note).findViewById(R.id.voice_play_gif).getVisibility() == shows;
				}
			});
		}
		shown = texts(courseTab(cda, 3));
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("小明说", talk)));

		// back from adding a discussion, the list reloads; the user scrolls it before the answer
		final View talks = cda.viewsCache.get(3);
		// add_discuss starts the composer; the pause and resume below stand for coming back from
		// it, which reloads the list.
		talks.findViewById(R.id.add_discuss).performClick();
		// The block runs with the lock on the server object held. Inside it, the screen returns
		// and the list is dragged, so the drag comes before the reload's answer, as the comment
		// above states.
		synchronized (AppHost.server()) {
			// opened.get(0) is the course screen from openCourse("103") above.
			opened.get(0).pause().resume();
			drag((ListView) talks.findViewById(R.id.list), -100);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(talks).contains("小明说");
			}
		});

		// another course's screen opens while a course's notes load: back there, the notes tab lists that course's notes
		final String other = "笔记" + System.nanoTime();
		NetDataManager.getCourseSectionNote("1", "104", "1040101", "1", other, "ins", null, null, "2");
		// This is opened.get(1). startCourse clears CourseDetailActivity's static info and
		// courseContent before building it.
		CourseDetailActivity again = startCourse("103");
		synchronized (AppHost.server()) {
			again.mViewPager.setCurrentItem(2);
			// Lets 300 ms pass so the notes request for course 103 has been sent before the next
			// screen opens.
			AppHost.idleFor(300); // its request for course 103 is on its way
			opened.get(1).pause();
			// Starting course 104 replaces the static course fields while 103's request is still
			// pending.
			startCourse("104");
			opened.get(1).resume();
		}
		final View notesPage = again.viewsCache.get(2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(notesPage).contains(other);
			}
		});
		// The notes page lists course 104's note and not 103's, so the shown notes follow the most
		// recently started course.
		assertFalse(texts(notesPage).contains(note));
	}

	@Test
	public void favouriteSendsAGuestToLoginAndTogglesForAUser() {
		String me = newUser();
		String mail = UserDataManager.getInstance().getEmail();
		// Logs out, keeping the email so the test can log back in through the login screen.
		UserDataManager.getInstance().removeInfo();
		CourseDetailActivity cda = openCourse("104");
		View star = cda.findViewById(R.id.collect_image);
		// A guest's tap starts LoginActivity and raises a login toast instead of changing the
		// favourite.
		star.performClick();
		Intent login = AppHost.nextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		final LoginActivity screen = AppHost.launch(LoginActivity.class, login);
		((EditText) screen.findViewById(R.id.name_edit)).setText(mail);
		((EditText) screen.findViewById(R.id.password_edit)).setText("123456");
		screen.findViewById(R.id.login_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		// After login the star still shows not-favourite, since the guest's tap changed nothing.
		assertEquals(R.drawable.collect_icon_bg, imageOf(star));
		// The first tap adds course 104 on the server and shows collected_icon; the second removes
		// it and shows collect_icon_bg again.
		for (String expected : new String[] { "[104]", "[]" }) {
			star.performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "操作成功".equals(ShadowToast.getTextOfLatestToast());
				}
			});
			// Cleared so the next wait sees the next toast, not this one.
			ShadowToast.reset();
			assertEquals(expected, favourites(me).toString());
			assertEquals(expected.equals("[]") ? R.drawable.collect_icon_bg : R.drawable.collected_icon, imageOf(star));
		}
	}

	/** The course ids in the server's favourites of a user. */
	static List<String> favourites(String userID) {
		List<String> ids = new ArrayList<String>();
		// Asks editMyFavorite with only the user id and reads myFavoriteList from the answer.
		// doHttpStaff turns the array into CommonDataInfo items.
		for (CommonDataInfo c : CommonDataInfo.doHttpStaff(new CommonDataInfo(NetDataManager.editMyFavorite(userID, null, null)).getJSONArray("myFavoriteList"))) {
			ids.add(c.getString("courseID"));
		}
		return ids;
	}

	@Test
	public void shareDialogReachesOnekeyShareForEachChoice() {
		CourseDetailActivity cda = openCourse("101");
		// The four share choices, in the order their platform names must appear in the log.
		int[] choices = { R.id.select_from_album, R.id.select_from_photo, R.id.share_to_renren, R.id.share_to_sina };
		for (int choice : choices) {
			cda.findViewById(R.id.share_image).performClick();
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			// Each choice closes the dialog, so the next click on share_image opens a new one.
			dialog.findViewById(choice).performClick();
			assertFalse(dialog.isShowing());
		}
		layout();
		List<String> reached = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneKeyShare")) {
			// Keeps the first word of each OneKeyShare log line, which holds the platform name.
			reached.add(item.msg.split(" ")[0]);
		}
		assertEquals("[Wechat, WechatMoments, Renren, SinaWeibo]", reached.toString());
	}

	@Test
	public void buyingAPaidCourseCallsAlipayWhichAnswersUnpaid() {
		String me = newUser();
		CourseDetailActivity cda = openCourse("102");
		Button join = (Button) cda.findViewById(R.id.join_button);
		assertEquals("参加课程", join.getText().toString());
		// Course 102 is paid and not yet bought, so joining goes to payment. The payment answer is
		// unpaid, which gives a toast, starts no player, and leaves payStatus at "0" on the
		// server.
		join.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertNull("nothing plays", AppHost.nextStartedActivity());
		assertEquals("0", new CommonDataInfo(NetDataManager.getCourseDetail(me, "102")).getJSONArray("courseDetail").optJSONObject(0).optString("payStatus"));
	}

	@Test
	public void trialAndFreePreviewOpenTheFullScreenPlayer() {
		CourseDetailActivity cda = openCourse("102");
		// The trial passes through the non-Wi-Fi prompt and then plays with video id trial102 full
		// screen.
		cda.findViewById(R.id.try_listen).performClick();
		goOnWithoutWifi();
		Intent trial = AppHost.nextStartedActivity();
		assertEquals(MediaPlayFullActivity.class.getName(), trial.getComponent().getClassName());
		assertEquals("trial102", trial.getStringExtra("videoId"));
		AppHost.launch(MediaPlayFullActivity.class, trial);

		View outline = courseTab(cda, 1);
		View locked = rowOf(viewWithText(outline, "第2节 构造方法"), R.id.join_text);
		// A locked section has its preview link hidden, while the first section's preview opens
		// its own video id.
		assertEquals("a locked section has no preview", View.GONE, locked.findViewById(R.id.join_text).getVisibility());
		rowOf(viewWithText(outline, "第1节 类的定义"), R.id.join_text).findViewById(R.id.join_text).performClick();
		goOnWithoutWifi();
		Intent preview = AppHost.nextStartedActivity();
		assertEquals(MediaPlayFullActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("vid1020101", preview.getStringExtra("videoId"));
	}
}
