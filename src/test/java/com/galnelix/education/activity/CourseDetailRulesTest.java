/*
 * Checks two behaviours of the course screen against the server that AppHost provides. The first
 * test looks at the join button's label, whether the trial button shows, and which section the
 * player opens, across six courses that differ in joined sections and purchase. The second test
 * covers a course the server no longer has, and expects the app's own failure toast from each tab
 * and from the favourite icon. Each test starts with a fresh user.
 */
package com.galnelix.education.activity;

import static com.galnelix.education.activity.BrowseJobsTest.courseTab;
import static com.galnelix.education.activity.BrowseJobsTest.newUser;
import static com.galnelix.education.activity.BrowseJobsTest.openCourse;
import static com.galnelix.education.activity.BrowseJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.MediaPlayActivity;
import com.galnelix.host.AppHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules under the course screen: the join button's states, and which error text shows. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailRulesTest {

	@After
	public void tearDown() {
		// Cleanup is left to BrowseJobsTest, whose helpers both tests borrow.
		BrowseJobsTest.tearDown();
	}

	@Test
	public void joinButtonFollowsPriceProgressAndPurchase() {
		String me = newUser();
		ZwyPreferenceManager.setNetNotificationFlag(false);
		// Only 103 and 105 are bought. 102 stays unbought and is the one course where no playback
		// is expected and the trial button must show.
		AppHost.server().markPaid(me, "103");
		AppHost.server().markPaid(me, "105");
		// The rows line up by index with courses, texts and plays. For example, 104 with one
		// joined section expects "继续学习" and plays 1040102, the section after it. 106 with all four
		// sections joined expects "重新复习" and plays from 1060101. 101 with nothing joined plays
		// 1010101.
		String[][] joined = { {}, { "1040101" }, { "1060101", "1060102", "1060201", "1060202" }, {}, { "1030101" },
				{ "1050101", "1050102", "1050201", "1050202" } };
		String[] courses = { "101", "104", "106", "102", "103", "105" };
		String[] texts = { "参加课程", "继续学习", "重新复习", "参加课程", "继续学习", "重新复习" };
		// A null entry means the join click is not tried and the trial button must be visible.
		String[] plays = { "1010101", "1040102", "1060101", null, "1030102", "1050101" };
		for (int i = 0; i < courses.length; i++) {
			for (String section : joined[i]) {
				NetDataManager.joinMyCourse(me, courses[i], section);
			}
			CourseDetailActivity cda = openCourse(courses[i]);
			Button join = (Button) cda.findViewById(R.id.join_button);
			assertEquals(courses[i], texts[i], join.getText().toString());
			// The trial button's visibility is always the inverse of whether a play is expected.
			assertEquals(courses[i] + " trial", plays[i] == null ? View.VISIBLE : View.GONE, cda.findViewById(R.id.try_listen).getVisibility());
			if (plays[i] != null) {
				join.performClick();
				// The player start is not recorded at once after the click, so the test polls the
				// application shadow until a started activity is queued, then takes it.
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
					}
				});
				Intent play = AppHost.nextStartedActivity();
				assertEquals(MediaPlayActivity.class.getName(), play.getComponent().getClassName());
				// The SectionID extra carries the section the player was asked to open.
				assertEquals(courses[i], plays[i], play.getStringExtra("SectionID"));
			}
			// Closing the screen here means each course is checked on a newly opened screen.
			BrowseJobsTest.closeCourses();
		}
	}

	@Test
	public void aFailureShowsTheAppsTextForItsCodeBeforeTheServerMessage() {
		newUser();
		final CourseDetailActivity cda = BrowseJobsTest.startCourse("999"); // no longer on the server
		// Tab 0 is shown before the loop, and its result is not checked.
		courseTab(cda, 0);
		for (int tab = 1; tab < 4; tab++) {
			// The toast shadow is cleared before each tab. Otherwise the previous tab's toast
			// would end the wait at once.
			ShadowToast.reset();
			courseTab(cda, tab);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getTextOfLatestToast() != null;
				}
			});
			// The expected text is the app's generic failure text, not anything the server sent.
			assertEquals("tab " + tab, "操作失败", ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		// The favourite icon goes through the same failure path as the tabs.
		cda.findViewById(R.id.collect_image).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
	}
}
