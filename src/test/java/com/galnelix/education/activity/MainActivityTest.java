/*
 * startMain is shared with other tests: it runs MainActivity through setup() and polls for up to
 * 20000 ms until homeRows counts at least one course row. homeRows takes the first XListView in
 * the window and leaves out its header and footer views. The tests check three things: the
 * embedded home screen with ten rows and its title; the popup menu items embedding the other four
 * tabs for a logged-in user; and the DRM server's port refusing connections once the screen is
 * destroyed.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.download.DownloadActivity;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.ServerPort;
import com.galnelix.host.AppHost;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher shows the home list from the backend; the menu embeds the other tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the launcher and waits until the recommended list shows its rows. */
	public static MainActivity startMain() {
		// setup() drives the activity through create, start and resume, so the home list's load
		// has begun when polling starts.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return homeRows(main) > 0;
			}
		}, 20000);
		return main;
	}

	/** The course rows of the recommended list. */
	static int homeRows(MainActivity main) {
		List<XListView> lists = AppHost.views(main.getWindow().getDecorView(), XListView.class);
		// Returning 0 while there is no list or adapter keeps the poll waiting instead of
		// throwing.
		if (lists.isEmpty() || lists.get(0).getAdapter() == null) {
			return 0;
		}
		XListView list = lists.get(0);
		// Header and footer views are not course rows. For example, an adapter count of 12 with
		// one header and one footer gives 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void opensWithTheRecommendedListFromTheServer() {
		MainActivity main = startMain();

		// The home screen runs embedded, so it is found through the LocalActivityManager rather
		// than as the started activity.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomePageActivity);
		assertEquals(10, homeRows(main));
		assertEquals("首页", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void menuEmbedsTabsOneToFourForALoggedInUser() {
		// The user is logged in with the server's real login reply before the screen starts, so
		// the menu is built for a logged-in user.
		UserDataManager.getInstance().initUserData(new CommonDataInfo(NetDataManager.login("student@example.com", "123456", null, null)));
		MainActivity main = startMain();

		int[] items = { R.id.my_page_view, R.id.collect_page_view, R.id.download_page_view, R.id.set_page_view };
		Class<?>[] tabs = { MyCoursesActivity.class, CollectActivity.class, DownloadActivity.class, SetActivity.class };
		for (int i = 0; i < items.length; i++) {
			main.findViewById(R.id.title_type_image).performClick();
			// The menu is opened again for each item, and the newest popup is the one clicked.
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			menu.getContentView().findViewById(items[i]).performClick();
			// Idling for 100 ms lets the chosen tab become the current embedded activity before
			// the check.
			AppHost.idleFor(100);
			assertEquals(tabs[i], main.getLocalActivityManager().getCurrentActivity().getClass());
		}
	}

	@Test
	public void theDrmServerClosesWithTheMainScreen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The port is read while the screen is alive, before the lifecycle is wound down.
		int port = ServerPort.getServerPort().getDrmServerPort();
		main.pause().stop().destroy();
		try {
			// A connection that succeeds fails the test. A ConnectException is the expected result
			// and is swallowed.
			new Socket("127.0.0.1", port).close();
			fail("the closed screen's DRM server still takes connections");
		} catch (ConnectException e) {
		}
	}
}
