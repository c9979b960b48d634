/*
 * Drives the learning screens under Robolectric. A new user is registered on a Wi-Fi connection,
 * and course detail pages are opened from home rows or by id. The player screen runs with
 * Robolectric's media player and fake surface. Static helpers hold the activity controllers and
 * the last created player, so tests and other test classes can pause, resume or inspect them.
 * newStart runs before each test to clear the statics the screens keep. Waits poll through AppHost
 * until a view, intent or player state appears, and advance is used where a fixed span of looper
 * time is needed, such as the player's preparation.
 */
package com.galnelix.education.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnelix.education.activity.CourseDetailActivity;
import com.galnelix.education.activity.MainActivity;
import com.galnelix.education.activity.MainActivityTest;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.download.DownLoadDb;
import com.galnelix.education.download.DownLoadUtil;
import com.galnelix.education.download.DownloadJobsTest;
import com.galnelix.education.download.DownloadInfo;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The learning jobs: join and play, the player's controls, its outline, tutoring files. */
@RunWith(RobolectricTestRunner.class)
public class LearningJobsTest {

	/**
	 * Controller of the last detail page run by detail.
	 */
	static ActivityController<CourseDetailActivity> detailing;
	/**
	 * Controller of the last player run by play. cover pauses it, and tests resume or destroy it.
	 */
	static ActivityController<MediaPlayActivity> playing;
	/**
	 * Shadow of the most recently created MediaPlayer, set by the create listener that play
	 * installs. Any later creation replaces it.
	 */
	static ShadowMediaPlayer lastPlayer;

	@Before
	public void setUp() {
		newStart();
	}

	/** Drops the course that screens of an earlier test left in statics, as a new start of the process would. */
	static void newStart() {
		// The named statics are cleared on both screen classes, so a course left by an earlier
		// test is not shown or played in this one.
		for (String name : new String[] { "CourseId", "info", "courseContent", "payStatus" })
			AppHost.clearStatic(CourseDetailActivity.class, name);
		AppHost.clearStatic(MediaPlayActivity.class, "courseContent");
	}

	/** Registers and logs in a new user, as the register screen would; plays then start on Wi-Fi. */
	static String newUser(String name) {
		// The nanoTime suffix keeps each name and e-mail unique.
		String tag = name + System.nanoTime();
		CommonDataInfo user = new CommonDataInfo(NetDataManager.register(tag + "@example.com", "123456", tag, "1", null, null, "aPhone"));
		UserDataManager.getInstance().initUserData(user);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, available Wi-Fi network of subtype 0 becomes the active one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The returned id is what markPaid takes in the bought-course test.
		return user.getString("userID");
	}

	static String texts(View view) {
		List<String> out = new ArrayList<String>();
		// AppHost.collectTexts fills the list. Its string form lets tests match with contains or
		// compare a whole row.
		AppHost.collectTexts(view, out);
		return out.toString();
	}

	static void advance(long ms) {
		// Moves the main looper's clock forward by ms and runs what falls due, such as the
		// player's 100 ms preparation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The activity that the app starts next, once it does. */
	static Intent started() {
		final Intent[] started = new Intent[1];
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The assignment inside the check keeps the intent that ended the wait.
				return (started[0] = AppHost.nextStartedActivity()) != null;
			}
		}, 10000);
		return started[0];
	}

	/** The rows of the first shown XListView under a view, as its adapter draws them. */
	static List<View> rows(View root) {
		// Only the first XListView found is used.
		XListView list = AppHost.views(root, XListView.class).get(0);
		ListAdapter adapter = list.getAdapter();
		List<View> out = new ArrayList<View>();
		// Header and footer rows are skipped. Each row is built fresh with no convertView, so it
		// shows the adapter's current data.
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++)
			out.add(adapter.getView(i, null, list));
		return out;
	}

	/** The row of a section in the shown chapter list. */
	static View section(View root, String title) {
		for (ExpandableListView list : AppHost.views(root, ExpandableListView.class)) {
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			for (int g = 0; g < adapter.getGroupCount(); g++)
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					// Every group's children are built, whether or not the group is expanded.
					View row = adapter.getChildView(g, c, false, null, list);
					// A substring match on the joined texts, so the first row containing the title
					// wins.
					if (texts(row).contains(title))
						return row;
				}
		}
		throw new AssertionError("no section " + title);
	}

	/** Runs the detail page that a course row starts, until its data shows. */
	static CourseDetailActivity detail(Intent intent) {
		// setup runs create, start and resume. The page counts as ready only once bottom_view is
		// visible.
		detailing = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup();
		final CourseDetailActivity detail = detailing.get();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.bottom_view).getVisibility() == View.VISIBLE;
			}
		}, 10000);
		return detail;
	}

	static CourseDetailActivity detail(String courseID) {
		return detail(new Intent().putExtra("courseID", courseID));
	}

	/** Opens a course from its row on the home page. */
	static CourseDetailActivity openCourse(MainActivity main, String title) {
		// Rows come from the activity shown inside the main screen's LocalActivityManager.
		for (View row : rows(main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView())) {
			if (texts(row).contains(title)) {
				row.findViewById(R.id.click_view).performClick();
				// The intent the tap started is used to run the detail page.
				return detail(AppHost.nextStartedActivity());
			}
		}
		throw new AssertionError("no course " + title);
	}

	/** Shows the detail page's chapter list, as a tap on its tab does. */
	static View contentTab(final CourseDetailActivity detail) {
		// The wait ends once an ExpandableListView is in the page.
		detail.findViewById(R.id.title_item_view2).findViewById(R.id.item_view).performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !AppHost.views(detail.getWindow().getDecorView(), ExpandableListView.class).isEmpty();
			}
		}, 10000);
		return detail.getWindow().getDecorView();
	}

	/**
	 * Runs the player screen as a phone would: the stream takes a moment to prepare, and the
	 * surface is made once the screen shows.
	 */
	static MediaPlayActivity play(Intent intent) {
		// Every data source gets a 60000 ms duration and a 100 ms preparation delay. durationText
		// then ends in 01:00, and a player is prepared after 100 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 100);
			}
		});
		// Keeps each new player's shadow, so assertions can read its data source and state.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				lastPlayer = shadow;
			}
		});
		playing = Robolectric.buildActivity(MediaPlayActivity.class, intent).setup();
		// setup does not fire surface callbacks, so showSurface fires them by hand.
		showSurface(playing.get());
		AppHost.idleUntil(new Callable<Boolean>() { // the course outline that prev and next go by
			public Boolean call() {
				return MediaPlayActivity.courseContent != null;
			}
		}, 10000);
		return playing.get();
	}

	static void showSurface(MediaPlayActivity player) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.playerSurfaceView)).getFakeSurfaceHolder();
		// Iterates a copy, so a callback that adds or removes callbacks does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// Reports a 480 by 270 RGBA_8888 surface. The 200 ms that follow cover the 100 ms
		// preparation.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 270);
		advance(200);
	}

	/** Another screen covers the player: it pauses, and its hidden surface goes. */
	static void cover(MediaPlayActivity player) {
		// The activity is paused first, then surfaceDestroyed is sent to a copy of the callbacks.
		playing.pause();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.playerSurfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceDestroyed(holder);
	}

	/** The player streams the video id from the backend and is playing. */
	static void assertPlays(String videoId) {
		// Compares against the backend video URL, so a local file source would fail here.
		assertEquals(DataSource.toDataSource(AppHost.server().getBaseUrl() + "video/" + videoId), lastPlayer.getDataSource());
		assertTrue(lastPlayer.isReallyPlaying());
	}

	/** Waits until the player is handed the video id, then lets it prepare and start. */
	static void awaitPlays(String videoId) {
		final DataSource source = DataSource.toDataSource(AppHost.server().getBaseUrl() + "video/" + videoId);
		// The data source is matched first. Advancing 200 ms, past the 100 ms delay, then leaves
		// the player started.
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return source.equals(lastPlayer.getDataSource());
			}
		}, 10000);
		advance(200);
		assertPlays(videoId);
	}

	static void touch(View view, int action, float x, float y) {
		// Down time 0, event time the current uptime, metaState 0. The event is dispatched
		// straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	static String text(MediaPlayActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void joinPlaysTheFirstSectionAndTheCourseShowsInMyCourses() {
		newUser("join");
		MainActivity main = MainActivityTest.startMain();
		// For a new user the join button shows the join label.
		CourseDetailActivity detail = openCourse(main, "Java 入门基础");
		assertEquals("参加课程", ((TextView) detail.findViewById(R.id.join_button)).getText().toString());
		// Joining starts the player on the first section.
		detail.findViewById(R.id.join_button).performClick();
		MediaPlayActivity player = play(started());
		assertPlays("vid1010101");
		assertEquals("第1节 安装 JDK", text(player, R.id.titleText));

		// The title image opens a popup menu. Its my_page_view entry switches the main screen's
		// inner activity to the user's course list.
		main.findViewById(R.id.title_type_image).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.my_page_view).performClick();
		final View mine = main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(mine).size() > 0;
			}
		}, 10000);
		// The first row's texts in view order, progress text included.
		assertEquals("[Java 入门基础, 主讲:王老师, 发布者:启明学院, 20.0%, 继续]", texts(rows(mine).get(0)));
	}

	@Test
	public void playerControls() {
		newUser("controls");
		detail("101").findViewById(R.id.join_button).performClick();
		MediaPlayActivity player = play(started());
		// btnPlay toggles: the first tap pauses the started player, the second plays it again.
		player.findViewById(R.id.btnPlay).performClick();
		assertFalse(lastPlayer.isReallyPlaying());
		player.findViewById(R.id.btnPlay).performClick();
		assertTrue(lastPlayer.isReallyPlaying());

		SeekBar seek = (SeekBar) player.findViewById(R.id.skbProgress);
		// The middle of the track between the paddings. With a 60000 ms duration a tap there seeks
		// to 30 s, shown as 00:30/01:00.
		float middle = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
		touch(seek, MotionEvent.ACTION_DOWN, middle, seek.getHeight() / 2f);
		touch(seek, MotionEvent.ACTION_UP, middle, seek.getHeight() / 2f);
		final MediaPlayActivity shown = player;
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "00:30/01:00".equals(text(shown, R.id.durationText));
			}
		}, 5000);

		player.findViewById(R.id.volumeImage).performClick();
		View volume = player.findViewById(R.id.volumeSeekBar);
		// Lets the looper run 100 ms after the volume image tap, before the bar is touched.
		AppHost.idleFor(100);
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		// The bar works vertically. A touch one pixel above the bottom sets volume 0, and one
		// pixel from the top sets the stream maximum.
		touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, volume.getHeight() - 1);
		touch(volume, MotionEvent.ACTION_UP, volume.getWidth() / 2f, volume.getHeight() - 1);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, 1);
		touch(volume, MotionEvent.ACTION_UP, volume.getWidth() / 2f, 1);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		View controls = player.findViewById(R.id.playerBottomLayout);
		// Full screen asks for landscape and hides the title bar.
		player.findViewById(R.id.playScreenSizeBtn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		assertEquals(View.GONE, player.findViewById(R.id.title_view).getVisibility());
		// After 5 s of looper time the controls are hidden. A tap on the surface brings them back
		// together with add_note_dis_view.
		advance(5000);
		assertEquals(View.GONE, controls.getVisibility());
		player.findViewById(R.id.playerSurfaceView).performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.add_note_dis_view).getVisibility());
		// Back in full screen returns to portrait and shows the title again, and the screen stays
		// open.
		player.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
		assertEquals(View.VISIBLE, player.findViewById(R.id.title_view).getVisibility());
		assertFalse(player.isFinishing());

		lastPlayer.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a phone: no start() before prepared
		// Next loads section 2, whose stream still has to prepare.
		player.findViewById(R.id.next).performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "第2节 第一个程序".equals(text(shown, R.id.titleText));
			}
		}, 10000);
		// the surface changes while the next section's stream prepares
		shadowOf((SurfaceView) player.findViewById(R.id.playerSurfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 270);
		// The surface change must not start the player early. Under EMULATE, start before prepared
		// is an invalid state, and the player is still PREPARING.
		assertEquals(ShadowMediaPlayer.State.PREPARING, lastPlayer.getState());
		awaitPlays("vid1010102");
		player.findViewById(R.id.previous).performClick();
		// Previous goes back to the first section's stream and title.
		awaitPlays("vid1010101");
		assertEquals("第1节 安装 JDK", text(player, R.id.titleText));
	}

	@Test
	public void nextTappedBeforeTheOutlineArrivesGoesToTheNextSection() {
		newUser("early");
		detail("101").findViewById(R.id.join_button).performClick();
		Intent intent = started();
		final MediaPlayActivity player;
		synchronized (AppHost.server()) { // the outline's answer waits until next is tapped
			player = Robolectric.buildActivity(MediaPlayActivity.class, intent).setup().get();
			player.findViewById(R.id.next).performClick();
		}
		// The title must still reach section 2, so a next tap made before courseContent exists
		// takes effect once the outline arrives.
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "第2节 第一个程序".equals(text(player, R.id.titleText));
			}
		}, 10000);
	}

	@Test
	public void aClosedPlayerEndsItsTimer() throws Exception {
		newUser("timer");
		detail("101").findViewById(R.id.join_button).performClick();
		// A snapshot of live threads before the player opens. java.util.Timer names its threads
		// Timer- followed by a number.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		play(started());
		List<Thread> timers = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Timer-"))
				timers.add(thread);
		// Exactly one new timer thread comes with the player.
		assertEquals(1, timers.size());
		// Pause, stop and destroy in lifecycle order. The thread must end within the 2 s join
		// after.
		playing.pause().stop().destroy();
		timers.get(0).join(2000);
		assertFalse(timers.get(0).isAlive());
	}

	@Test
	public void afterNextThePlayerDownloadsThatSectionAndPlaysADownloadedOneFromItsFile() {
		newUser("download");
		MainActivityTest.startMain();
		detail("101").findViewById(R.id.join_button).performClick();
		MediaPlayActivity player = play(started());
		player.findViewById(R.id.next).performClick();
		awaitPlays("vid1010102");
		// The download button queues the section now playing. waitFinished then waits on the
		// record for 1010102.
		player.findViewById(R.id.download).performClick();
		DownloadJobsTest.waitFinished("1010102");
		// The stored path is the video id, and DownLoadUtil.isExit returns true for it.
		assertEquals("vid1010102", DownLoadDb.getDownloadInfo("1010102").getDownLoadPath());
		assertTrue(DownLoadUtil.isExit("vid1010102"));

		player.findViewById(R.id.previous).performClick();
		awaitPlays("vid1010101");
		// Going back to section 2 must now play the local file from getVideoFile, not the backend
		// URL.
		player.findViewById(R.id.next).performClick();
		final DataSource local = DataSource.toDataSource(DownLoadUtil.getVideoFile("vid1010102").getPath());
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return local.equals(lastPlayer.getDataSource());
			}
		}, 10000);
	}

	@Test
	public void outlineSectionPlaysInTheSamePlayerOfABoughtCourse() {
		// The backend marks this new user as paid for course 102 before its chapter list is
		// opened.
		AppHost.server().markPaid(newUser("outline"), "102");
		section(contentTab(detail("102")), "第1节 类的定义").performClick();
		MediaPlayActivity player = play(started());
		assertPlays("vid1020101");
		// button1 starts the outline screen. Its intent is taken and launched by hand while the
		// player is covered.
		player.findViewById(R.id.button1).performClick();
		Intent intent = AppHost.nextStartedActivity();
		cover(player);
		final PlayIntroActivity outline = AppHost.launch(PlayIntroActivity.class, intent);
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return outline.findViewById(R.id.content_view).getVisibility() == View.VISIBLE;
			}
		}, 10000);
		// Choosing a section in the outline closes it.
		section(outline.getWindow().getDecorView(), "第1节 继承").performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return outline.isFinishing();
			}
		}, 10000);
		// The player returns to the front and gets its surface again. 1500 ms of looper time lets
		// it act on the chosen section.
		playing.resume();
		showSurface(player);
		advance(1500);
		awaitPlays("vid1020201");
		// The title follows the section chosen in the outline.
		assertEquals("第1节 继承", text(player, R.id.titleText));
	}

	@Test
	public void outlinePlayIconOfADownloadWhoseFileIsGoneStreamsWithTheSectionsGuide() {
		String user = DownloadJobsTest.logIn(false); // on mobile data the app asks before streaming
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		// A leftover record for section 1100202 of course 110. Its video file is deleted next.
		DownloadJobsTest.leftover(user, "110", "1100202", "第2节 数据透视表", 1000L, 1);
		DownLoadUtil.getVideoFile("vid1100202").delete(); // the user took the file away
		final PlayIntroActivity outline = AppHost.launch(PlayIntroActivity.class, new Intent().putExtra("courseID", "110"));
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return outline.findViewById(R.id.content_view).getVisibility() == View.VISIBLE;
			}
		}, 10000);
		// download_state on the section's row is the icon tapped here.
		section(outline.getWindow().getDecorView(), "第2节 数据透视表").findViewById(R.id.download_state).performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && "当前处于非WIFI状态，是否继续观看？".equals(String.valueOf(shadowOf(dialog).getMessage()));
			}
		}, 10000);
		// Agreeing to stream makes the outline broadcast CHANGE_PLAY_ACTION.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleFor(100);
		Intent change = null;
		// Keeps the last broadcast with CHANGE_PLAY_ACTION among all those sent so far.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			change = PlayIntroActivity.CHANGE_PLAY_ACTION.equals(sent.getAction()) ? sent : change;
		// The default true means the extra must be present and false. The file is gone, so the
		// section streams, and aboutFile is the section's guide on the backend.
		assertFalse(change.getBooleanExtra("isLocalPlay", true));
		assertEquals(AppHost.server().getBaseUrl() + "files/guide110-2.txt", change.getStringExtra("aboutFile"));
	}

	@Test
	public void tutoringFileDownloadsAndOpens() throws Exception {
		newUser("guide");
		MainActivity main = MainActivityTest.startMain();
		openCourse(main, "Excel 数据处理").findViewById(R.id.join_button).performClick();
		MediaPlayActivity player = play(started());
		// button4 starts the guide screen, launched by hand while the player is covered.
		player.findViewById(R.id.button4).performClick();
		Intent intent = AppHost.nextStartedActivity();
		cover(player);
		PlayGuideActivity guide = AppHost.launch(PlayGuideActivity.class, intent);
		ViewGroup files = (ViewGroup) guide.findViewById(R.id.content_view);
		// Two tutoring files are listed, and the second is used throughout.
		assertEquals("[辅导资料1, 辅导资料2]", texts(files));
		files.getChildAt(1).findViewById(R.id.guide_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要下载该辅导资料？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download record is keyed by the file's URL. The wait ends when its status is 400.
		final String url = AppHost.server().getBaseUrl() + "files/exercise110-1.txt";
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				DownloadInfo info = DownLoadDb.getDownloadInfo(url);
				return info != null && info.getStatus() == 400;
			}
		}, 10000);
		// Finished once: a second start of the same file would report an empty or doubled file.
		AppHost.idleFor(300);
		int finished = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			finished += "downlaod_finish_action".equals(sent.getAction()) ? 1 : 0;
		assertEquals(1, finished);

		// A second tap on the same file now asks to open it instead of downloading it.
		files.getChildAt(1).findViewById(R.id.guide_text).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要打开该辅导资料？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleFor(100);
		Intent view = AppHost.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The file handed to the viewer holds the same text the server serves at the URL.
		assertEquals(new String(read(new URL(url).openStream()), "UTF-8"),
				new String(read(new FileInputStream(new File(view.getData().getPath()))), "UTF-8"));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a phone with no app for the file's type
		files.getChildAt(1).findViewById(R.id.guide_text).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleFor(100);
		// With checkActivities on, starting an activity no app resolves throws. The screen answers
		// with a toast and stays open.
		assertEquals("没有可以打开该文件的应用", ShadowToast.getTextOfLatestToast());
		assertFalse(guide.isFinishing());
	}

	/**
	 * Reads until read returns 0 or -1, then closes the stream for the caller.
	 */
	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
