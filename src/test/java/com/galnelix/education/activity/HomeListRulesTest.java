/*
 * Uses BrowseJobsTest helpers to check the three home lists, pages 0 to 2 of HomePageActivity. A
 * failed pull-up must keep the ten rows shown, and a retry once the server is back must bring the
 * next page. A pull-down issued while a pull-up is still loading must leave page one in place. A
 * score must show its whole part halved as full stars, on list rows and on the course screen
 * alike. fullStars does the star count for both.
 */
package com.galnelix.education.activity;

import static com.galnelix.education.activity.BrowseJobsTest.home;
import static com.galnelix.education.activity.BrowseJobsTest.imageOf;
import static com.galnelix.education.activity.BrowseJobsTest.pullUp;
import static com.galnelix.education.activity.BrowseJobsTest.rowField;
import static com.galnelix.education.activity.BrowseJobsTest.rows;
import static com.galnelix.education.activity.BrowseJobsTest.showPage;
import static com.galnelix.education.activity.BrowseJobsTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules under the home lists: paging with its rollback and a reload during a load, and the stars of a score. */
@RunWith(RobolectricTestRunner.class)
public class HomeListRulesTest {

	@After
	public void tearDown() {
		BrowseJobsTest.tearDown();
	}

	@Test
	public void aPageThatFailedIsAskedForAgain() {
		// startMain has already waited for rows, so the lists are loaded when paging starts.
		HomePageActivity home = home(MainActivityTest.startMain());
		for (int page = 0; page < 3; page++) {
			final XListView list = showPage(home, page);
			// The server is stopped before the pull-up, so only the next-page request fails.
			BrowseJobsTest.serverDown();
			ShadowToast.reset();
			pullUp(list);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getTextOfLatestToast() != null;
				}
			});
			assertEquals("数据获取失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
			// The failed page adds nothing: the ten rows of page one stay.
			assertEquals(10, rows(list));

			BrowseJobsTest.serverBack();
			ShadowToast.reset();
			pullUp(list);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The wait ends on new rows or on a toast. A second failure ends the wait and
					// fails the assertion below instead of hanging.
					return rows(list) != 10 || ShadowToast.getTextOfLatestToast() != null;
				}
			});
			// The ids go into a set, so the check counts distinct courses. Ten from page one plus
			// three new ones gives 13. A retry that fetched page one again would leave 10.
			Set<String> ids = new HashSet<String>();
			for (int row = 0; row < rows(list); row++) {
				ids.add(rowField(list, row, "courseID"));
			}
			assertEquals("page 2 follows page 1 once", 13, ids.size());
		}
	}

	@Test
	public void aPullDownWhileAPageLoadsShowsPageOneAgain() {
		HomePageActivity home = home(MainActivityTest.startMain());
		for (int page = 0; page < 3; page++) {
			final XListView list = showPage(home, page);
			String first = rowField(list, 0, "courseID");
			// The three pages use three model classes. Each has its own isLoading flag and none
			// share a type here, so the model is kept as an Object and cast below.
			final Object item = home.mModels.get(page);
			synchronized (AppHost.server()) { // page 2 is still on its way when the user pulls down
				// The pull-up comes before the pull-down, so the pull-down lands while the next
				// page is pending.
				pullUp(list);
				BrowseJobsTest.pullDown(list);
			}
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !(item instanceof HomePageActivityItem1 ? ((HomePageActivityItem1) item).isLoading
							: item instanceof HomePageActivityItem2 ? ((HomePageActivityItem2) item).isLoading : ((HomePageActivityItem3) item).isLoading);
				}
			});
			// Ten rows with the same first course means page one replaced the list and the pending
			// page was not appended.
			assertEquals("page " + page, 10, rows(list));
			assertEquals(first, rowField(list, 0, "courseID"));
		}
	}

	@Test
	public void starsAreTheWholeScoreHalved() {
		HomePageActivity home = home(MainActivityTest.startMain());
		// Traced against full: 10 gives 5; 9.9 has whole part 9 and 9/2 gives 4; 7.8 gives 3; 1.9
		// gives 0. "x" is not a number and also gives 0.
		String[] scores = { "10", "9.9", "7.8", "1.9", "x" };
		int[] full = { 5, 4, 3, 0, 0 };
		List<CommonDataInfo> courses = new ArrayList<CommonDataInfo>();
		for (String score : scores) {
			CommonDataInfo course = new CommonDataInfo();
			// Every row uses the same course and differs only in score.
			course.put("courseID", "101");
			course.put("score", score);
			courses.add(course);
		}
		((HomePageActivityItem1) home.mModels.get(0)).adapter.updateListView(courses);
		((HomePageActivityItem2) home.mModels.get(1)).adapter.updateListView(courses);
		((HomePageActivityItem3) home.mModels.get(2)).adapter.updateListView(courses);
		for (int page = 0; page < 3; page++) {
			XListView list = BrowseJobsTest.list(home, page);
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < scores.length; i++) {
				// Adapter positions count the header views, so data row i sits at i plus the
				// header count.
				View row = adapter.getView(i + list.getHeaderViewsCount(), null, list);
				assertEquals("page " + page + " score " + scores[i], full[i], fullStars((ViewGroup) row.findViewById(R.id.Average_view)));
			}
		}

		// With score 9.4, the whole part 9 halved gives the 4 full stars expected below.
		CourseDetailActivity cda = BrowseJobsTest.openCourse("106"); // score 9.4
		assertEquals(4, fullStars((ViewGroup) cda.viewsCache.get(0).findViewById(R.id.Average_view)));
	}

	/**
	 * Counts the children whose image is the full-star drawable; any other image counts zero. An
	 * empty container gives 0.
	 */
	static int fullStars(ViewGroup stars) {
		int full = 0;
		for (int i = 0; i < stars.getChildCount(); i++) {
			full += imageOf(stars.getChildAt(i)) == R.drawable.full_star ? 1 : 0;
		}
		return full;
	}
}
