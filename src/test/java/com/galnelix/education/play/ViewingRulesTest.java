/*
 * Robolectric tests of the rules behind playing a course, built on LearningJobsTest's helpers and
 * its shared detailing and playing controllers. The first test plays two sections and backs out,
 * then checks which section the continue tap picks. It then breaks the course fetch and checks
 * that a tap reports an error and starts nothing. The second test feeds video ids to the detail
 * page and the player: ids "0" and "vid1" are refused and "vid10" plays. The third test uses tap
 * to check which sections open the player for free, unpaid, expired and paid users.
 */
package com.galnelix.education.play;

import static com.galnelix.education.play.LearningJobsTest.assertPlays;
import static com.galnelix.education.play.LearningJobsTest.awaitPlays;
import static com.galnelix.education.play.LearningJobsTest.contentTab;
import static com.galnelix.education.play.LearningJobsTest.detail;
import static com.galnelix.education.play.LearningJobsTest.newStart;
import static com.galnelix.education.play.LearningJobsTest.newUser;
import static com.galnelix.education.play.LearningJobsTest.play;
import static com.galnelix.education.play.LearningJobsTest.section;
import static com.galnelix.education.play.LearningJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galnelix.education.activity.CourseDetailActivity;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;
import com.galnelix.net.ZwyDefine;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules that the learning jobs rest on: the section continue picks, the video id check, who may watch. */
@RunWith(RobolectricTestRunner.class)
public class ViewingRulesTest {

	@Before
	public void setUp() {
		newStart();
	}

	@Test
	public void continuePicksTheFirstUnstudiedSectionAfterAnEarlierPlay() {
		newUser("continue");
		final CourseDetailActivity detail = detail("101");
		// With no study record yet, the join button starts the player, and started() hands back
		// that intent.
		detail.findViewById(R.id.join_button).performClick();
		Intent intent = started();
		// The detail page is paused by hand, as the system would do when the player comes to the
		// front.
		LearningJobsTest.detailing.pause();
		MediaPlayActivity player = play(intent);
		// Next moves from vid1010101 to the second section, so two sections have now been played.
		player.findViewById(R.id.next).performClick();
		awaitPlays("vid1010102");
		player.onBackPressed();
		// The player's whole teardown runs before the detail page resumes, so whatever it records
		// on leaving is in place before the page reloads.
		LearningJobsTest.playing.pause().stop().destroy();
		LearningJobsTest.detailing.resume();
		// Resuming must refresh the detail page before its button shows the expected label; the
		// wait fails after 10 s.
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "继续学习".equals(((TextView) detail.findViewById(R.id.join_button)).getText().toString());
			}
		}, 10000);
		detail.findViewById(R.id.join_button).performClick();
		intent = started();
		// Sections 1010101 and 1010102 were played, so continue moves on to 1010201, the first one
		// not yet studied.
		assertEquals("1010201", intent.getStringExtra("SectionID"));
		assertEquals("第1节 变量与类型", intent.getStringExtra("SectionTitle"));
		// The course's sections can't be fetched again: a further tap plays no earlier section.
		ZwyDefine.HOST = AppHost.server().getBaseUrl() + "down/"; // the backend answers nothing here
		// The finally block calls server(), which points HOST back at the working backend, so
		// later steps and tests reach it even if the wait below times out.
		try {
			// Pausing and resuming makes the page fetch again; with HOST on the "down/" path that
			// fetch fails and shows the network toast.
			LearningJobsTest.detailing.pause().resume();
			AppHost.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return "数据获取失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast());
				}
			}, 10000);
		} finally {
			AppHost.server();
		}
		detail.findViewById(R.id.join_button).performClick();
		// Nothing can be waited for when no activity starts, so the looper just runs for one
		// second before the toast is read.
		AppHost.idleFor(1000);
		assertEquals("数据获取失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertNull(AppHost.nextStartedActivity());
	}

	@Test
	public void aVideoIdOfZeroOrUnderFiveCharactersIsNotPlayed() {
		newUser("ccid");
		CourseDetailActivity detail = detail("101");
		// "0" and the four-character "vid1" both get the same toast and start no activity.
		for (String ccid : new String[] { "0", "vid1" }) {
			detail.callBack("0", ccid, false);
			assertEquals("此视频不支持本地播放，请到官网观看", ShadowToast.getTextOfLatestToast());
			assertNull(AppHost.nextStartedActivity());
		}
		detail.findViewById(R.id.join_button).performClick();
		MediaPlayActivity player = play(started());
		// On the player a refused id leaves the current video, vid1010101, playing.
		for (String ccid : new String[] { "0", "vid1" }) {
			player.callBack("0", ccid, false);
			assertEquals("此视频不支持本地播放，请到官网观看", ShadowToast.getTextOfLatestToast());
			assertPlays("vid1010101");
		}
		// "vid10" has five characters, the fewest that pass, so it plays.
		player.callBack("0", "vid10", false);
		awaitPlays("vid10");
	}

	/** Taps a section on the content tab: "player" when it plays, else the toast (a locked one goes to paying). */
	static String tap(String courseID, String title) {
		// The count is taken before the tap, so a new toast is noticed even when its text matches
		// the last one.
		final int toasts = ShadowToast.shownToastCount();
		section(contentTab(detail(courseID)), title).performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the started intent queued, so nextStartedActivity below still
				// receives it.
				return ShadowToast.shownToastCount() > toasts || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		}, 10000);
		// The detail page is torn down after each tap, so the next tap begins with a page of its
		// own.
		LearningJobsTest.detailing.pause().stop().destroy();
		Intent intent = AppHost.nextStartedActivity();
		return intent != null ? "player" : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void freeSectionsPlayAndPaidOnesOnlyWhileBoughtAndNotExpired() {
		String user = newUser("rule");
		// Course 104's section plays with no payment.
		assertEquals("player", tap("104", "第2节 表单"));
		assertEquals("支付未完成", tap("103", "第2节 布局"));
		// The time given is in seconds and lies 60 s in the past, so this purchase has already
		// expired and the section stays locked.
		AppHost.server().markPaid(user, "103", System.currentTimeMillis() / 1000 - 60);
		assertEquals("支付未完成", tap("103", "第2节 布局"));
		// Without a time, the purchase counts as current, and the same section now plays.
		AppHost.server().markPaid(user, "103");
		assertEquals("player", tap("103", "第2节 布局"));
	}
}
