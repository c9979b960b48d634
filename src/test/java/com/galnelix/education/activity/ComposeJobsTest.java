/*
 * Tests that drive the note and discussion screens reached from the player, the AddEditActivity
 * composer, the voice player and the two picture viewers. The composer handles text, up to four
 * pictures through ZwyCameraActicity, and a voice clip recorded by holding a button. Helpers log
 * in as a fixed student account, build intents the way the player does, and keep
 * ActivityControllers. A screen can then be paused while a screen it started runs, and resumed
 * afterwards, which makes it reload. Rows are read by having the adapter draw each position anew,
 * so checks see the adapter's state. AddEditActivity.image_path is static state shared by the
 * composer and the thumbnail viewer.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.ZwyMediaPlayer;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.MediaPlayActivity;
import com.galnelix.education.play.PlayDiscussActivity;
import com.galnelix.education.play.PlayNoteActivity;
import com.galnelix.host.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 4-7 of step 7: the player's notes and discussion, the composer, and the picture viewers. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galnelix.education.activity")
public class ComposeJobsTest {

	static String login() {
		// Logs in with the login answer, as the app's login screen would. The user id is turned
		// into a String by concatenation.
		UserDataManager.getInstance().initUserData(new CommonDataInfo(NetDataManager.login("student@example.com", "123456", null, null)));
		return UserDataManager.getInstance().getUserId() + "";
	}

	/** The intent the player builds for its note and discussion screens, on course 101's first section. */
	static Intent fromPlayer(Class<?> type) {
		// Logs in first, because the note and discussion screens post as the current user.
		login();
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("courseID", "101").putExtra("sectionID", "1010101")
				.putExtra("section_title", "第1节 安装 JDK");
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
	}

	/** The list of a page of PlayNoteActivity: 0 my notes, 1 classmates' notes. */
	static ListView page(PlayNoteActivity notes, int index) {
		// Relies on view_pager's children being in page order: child 0 is my notes, child 1 is
		// classmates' notes.
		return (ListView) ((ViewGroup) notes.findViewById(R.id.view_pager)).getChildAt(index).findViewById(R.id.list);
	}

	static void waitShown(final View view) {
		// Waits up to 10000 ms for the view to become VISIBLE.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		}, 10000);
	}

	static void swipeLeft(View view) {
		// Moves from x 300 through x 200 to x 50 at y 100 over 100 ms, a 250 px leftward swipe.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
	}

	/** A row of a list as its adapter draws it, by a text it shows. */
	static View row(ListView list, String text) {
		int i = rowWith(list, text);
		// Fails with the text in the message if no row shows it.
		assertTrue(text + " not listed", i >= 0);
		// Passing a null convertView makes a new view each call, so clicking it acts on a detached
		// view bound to that item.
		return list.getAdapter().getView(i, null, list);
	}

	/** Logs user 1 in, opens course 101 as a home row does and joins it: the player on its first section. */
	static MediaPlayActivity openPlayer() {
		login();
		// Launched directly with the courseID extra, the same extra a home row puts in its intent.
		final CourseDetailActivity detail = AppHost.launch(CourseDetailActivity.class, new Intent().putExtra("courseID", "101"));
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.findViewById(R.id.bottom_view).getVisibility() == View.VISIBLE;
			}
		}, 10000);
		// Joining an owned course leads to playback, which first raises the non-Wi-Fi prompt; the
		// wait matches that prompt by its exact message.
		detail.findViewById(R.id.join_button).performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && "当前处于非WIFI状态，是否继续观看？".equals(String.valueOf(shadowOf(dialog).getMessage()));
			}
		}, 10000);
		// the host's network is mobile data: the app asks before playing
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the start that the positive button posted, so the player's intent is recorded
		// before started() reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return AppHost.launch(MediaPlayActivity.class, started(MediaPlayActivity.class));
	}

	/** The next activity the app started, which must be of the given class. */
	static Intent started(Class<?> type) {
		// Each call takes the next recorded start, so calls must follow the order in which the app
		// started screens.
		Intent intent = AppHost.nextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs a screen that the app started, keeping its controller so that it can be left and come back to. */
	static <T extends Activity> ActivityController<T> run(Class<T> type) {
		// setup() runs the screen up to resumed with the recorded intent.
		return Robolectric.buildActivity(type, started(type)).setup();
	}

	/** Fills in the composer's text and sends it; waits until it closes. */
	static void send(ActivityController<AddEditActivity> controller, String text) {
		final AddEditActivity composer = controller.get();
		((EditText) composer.findViewById(R.id.edit_view)).setText(text);
		// Sending is asynchronous: success shows as the composer finishing and then a success
		// toast. The controller is then taken through destroy.
		composer.findViewById(R.id.send_button).performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return composer.isFinishing();
			}
		}, 10000);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	static Bitmap picture(int color) {
		// An 8x8 ARGB_8888 bitmap filled with one color.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** Writes a small real picture. */
	static File writePicture(File file, int color) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect and the file round-trips exactly.
		picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Adds a picture through the composer's dialog and ZwyCameraActicity, the host answering as the album or the camera. */
	static File addPicture(ActivityController<AddEditActivity> composer, boolean album, int color) throws Exception {
		// the phone has its SD card (the media store is the host's HostMediaStore)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// image_image opens the picture dialog. Choosing album or photo starts ZwyCameraActicity,
		// so the composer is paused while it runs and resumed afterwards.
		composer.get().findViewById(R.id.image_image).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		dialog.findViewById(album ? R.id.select_from_album : R.id.select_from_photo).performClick();
		composer.pause();
		ZwyCameraActicity camera = AppHost.launch(ZwyCameraActicity.class, started(ZwyCameraActicity.class));
		// The picker or camera intent that ZwyCameraActicity started for a result.
		Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
		File picked = null;
		if (album) {
			assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
			// The file name includes the color, so each album picture gets its own path. Only this
			// branch sets picked, so a camera picture returns null.
			picked = writePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album" + color + ".png"), color);
			shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		} else {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picker.getAction());
			// The camera branch writes to the path the app passed in EXTRA_OUTPUT, and the result
			// intent carries no data.
			Uri output = picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			writePicture(new File(output.getPath()), color); // the camera writes the output file
			shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent());
		}
		// ZwyCameraActicity finishes once it has its result.
		assertTrue(camera.isFinishing());
		composer.resume();
		return picked;
	}

	/** Holds the record button for the given time. */
	static void holdToRecord(final AddEditActivity composer, long ms) {
		// voice_image shows the record button. The press lasts ms on the looper clock; for
		// example, 3000 gives a voice_time of 3'.
		composer.findViewById(R.id.voice_image).performClick();
		View button = composer.findViewById(R.id.create_voice_button);
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The shown texts of each row of a list, as its adapter draws them. */
	static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// Every adapter position is drawn, not only those on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			AppHost.collectTexts(list.getAdapter().getView(i, null, list), texts);
			rows.add(texts);
		}
		return rows;
	}

	static void waitForRow(final ListView list, final String text) {
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rowWith(list, text) >= 0;
			}
		}, 10000);
	}

	static int rowWith(ListView list, String text) {
		List<List<String>> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Copies in 4096-byte chunks until read returns -1 at end of stream.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void playerNotesShowMineAndClassmatesAndMineReloadAfterAdding() {
		// A classmate with a fresh account posts a note on course 101's first section, so only the
		// classmates' page should list it.
		CommonDataInfo classmate = new CommonDataInfo(NetDataManager.register("mate" + System.nanoTime() + "@example.com", "123456",
				"同学" + System.nanoTime() % 100000, "1", null, null, null));
		String theirs = "同学的笔记 " + System.nanoTime();
		NetDataManager.getCourseSectionNote(classmate.getString("userID"), "101", "1010101", "1", theirs, "ins", null, null, "0");

		// button2 on the player opens its notes screen.
		openPlayer().findViewById(R.id.button2).performClick();
		PlayNoteActivity notes = run(PlayNoteActivity.class).get();
		ListView mine = page(notes, 0), others = page(notes, 1);
		// Shows the classmates' page, which loads the classmate's note.
		notes.findViewById(R.id.title_item_view2).findViewById(R.id.item_view).performClick();
		waitForRow(others, theirs);
		assertEquals(-1, rowWith(mine, theirs));

		notes.findViewById(R.id.add_note).performClick();
		ActivityController<AddEditActivity> composer = run(AddEditActivity.class);
		assertEquals("添加笔记", title(composer.get()));
		String text = "我的笔记 " + System.nanoTime();
		send(composer, text);
		waitForRow(mine, text);
		// The new note appears on my page with the logged-in student's name as its first text, and
		// not among classmates' notes.
		assertEquals("小明", rows(mine).get(rowWith(mine, text)).get(0));
		assertEquals(-1, rowWith(others, text));
	}

	@Test
	public void playerDiscussionStartsOneAndRepliesToIt() {
		// button3 on the player opens its discussion screen.
		openPlayer().findViewById(R.id.button3).performClick();
		ActivityController<PlayDiscussActivity> discuss = run(PlayDiscussActivity.class);
		ListView list = (ListView) discuss.get().findViewById(R.id.list);

		discuss.get().findViewById(R.id.add_note).performClick();
		// Paused while the composer runs; resuming it reloads the list with the new topic.
		discuss.pause();
		ActivityController<AddEditActivity> composer = run(AddEditActivity.class);
		assertEquals("添加讨论", title(composer.get()));
		String topic = "讨论 " + System.nanoTime();
		send(composer, topic);
		discuss.resume();
		waitForRow(list, topic);
		assertEquals("小明说", rows(list).get(rowWith(list, topic)).get(0));

		// A reply goes through the same composer with a reply title, and the row shows the name,
		// the reply marker and the composer's ParentID extra.
		row(list, topic).findViewById(R.id.reply_text).performClick();
		discuss.pause();
		composer = run(AddEditActivity.class);
		assertEquals("回复", title(composer.get()));
		String reply = "回复 " + System.nanoTime();
		send(composer, reply);
		discuss.resume();
		waitForRow(list, reply);
		assertEquals("小明 回复 " + composer.getIntent().getStringExtra("ParentID"), rows(list).get(rowWith(list, reply)).get(0));
		assertTrue(rowWith(list, topic) >= 0);
	}

	@Test
	public void composerSendsANoteWithFourPicturesAndAVoiceClip() throws Exception {
		PlayNoteActivity notes = AppHost.launch(PlayNoteActivity.class, fromPlayer(PlayNoteActivity.class));
		notes.findViewById(R.id.add_note).performClick();
		ActivityController<AddEditActivity> composer = run(AddEditActivity.class);
		AddEditActivity c = composer.get();
		// Three album pictures leave the add button visible; a fourth from the camera hides it,
		// and with it the composer reaches four thumbnails.
		File album = addPicture(composer, true, 0xffff0000);
		addPicture(composer, true, 0xff00ff00);
		addPicture(composer, true, 0xff0000ff);
		assertEquals(View.VISIBLE, c.findViewById(R.id.image_image).getVisibility());
		addPicture(composer, false, 0xffffff00);
		assertEquals(4, AddEditActivity.image_path.size());
		assertEquals(View.GONE, c.findViewById(R.id.image_image).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.imageview4).getVisibility());

		// A 3000 ms hold gives a clip length of 3'. The 61 s idle runs past the end of playback,
		// which hides the gif and brings back the icon.
		holdToRecord(c, 3000);
		waitShown(c.findViewById(R.id.voice_view));
		assertEquals("3'", ((TextView) c.findViewById(R.id.voice_time)).getText().toString());
		c.findViewById(R.id.voice_play_view).performClick();
		waitShown(c.findViewById(R.id.voice_gif));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.GONE, c.findViewById(R.id.voice_gif).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.voice_icon_image).getVisibility());

		final String text = "有图有声 " + System.nanoTime();
		send(composer, text);
		final ListView mine = page(notes, 0);
		waitForRow(mine, text);
		View row = row(mine, text);
		// The row's image_view1 tag holds the pictures' URLs joined by |, one per uploaded
		// picture.
		String[] pictures = ((String) row.findViewById(R.id.image_view1).getTag()).split("\\|");
		assertEquals(4, pictures.length);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image_view4).getVisibility());
		// The first served picture matches the album file's bytes exactly.
		assertArrayEquals(read(new FileInputStream(album)), read(new URL(pictures[0]).openStream()));
		assertEquals(View.VISIBLE, row.findViewById(R.id.voice_view).getVisibility());
		assertEquals("3'", ((TextView) row.findViewById(R.id.wavLgth_text)).getText().toString());
		row.findViewById(R.id.voice_view).performClick(); // the row plays its clip
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(mine, text).findViewById(R.id.voice_play_gif).getVisibility() == View.VISIBLE;
			}
		}, 10000);
	}

	/** The voice player's own play: a clip plays once prepared, and a second clip plays over the first. */
	@Test
	public void zwyPlayerPlaysAClipAndThenAnotherOverIt() {
		String voice = AppHost.server().getBaseUrl() + "voice/";
		// Tests ZwyMediaPlayer directly, with no screen involved.
		ZwyMediaPlayer player = new ZwyMediaPlayer();
		// EMULATE makes calls made in the wrong player state behave as on a device instead of
		// throwing.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
		// After each play and an idle the player is playing, and after the second play its source
		// is the second clip.
		player.play(voice + "1.amr");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		player.play(voice + "2.amr");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(voice + "2.amr"), shadowOf(player).getDataSource());
	}

	@Test
	public void aClipTappedWhileAnotherPreparesIsTheOnePlayed() throws Exception {
		String user = login();
		// An empty clip file, so both notes carry a voice clip.
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.amr");
		new FileOutputStream(clip).close();
		String a = "声一 " + System.nanoTime(), b = "声二 " + System.nanoTime();
		for (String text : new String[] { a, b })
			NetDataManager.getCourseSectionNote(user, "101", "1010101", "1", text, "ins", null, clip.getPath(), "2");
		final ListView mine = page(AppHost.launch(PlayNoteActivity.class, fromPlayer(PlayNoteActivity.class)), 0);
		waitForRow(mine, b);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every clip reports a 2000 ms length and 100 ms preparation delay, so the first
				// is still preparing when the second is tapped.
				return new ShadowMediaPlayer.MediaInfo(2000, 100); // a clip takes a moment to prepare
			}
		});
		// Collects the shadow of each player created, in creation order, in a synchronized list.
		final List<ShadowMediaPlayer> players = new Vector<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a phone
				players.add(shadow);
			}
		});
		for (final String text : new String[] { a, b }) {
			// Each tap should create exactly one new player: n is 1 for the first tap and 2 for
			// the second, and the wait requires the newest one to be PREPARING.
			final int n = players.size() + 1;
			row(mine, text).findViewById(R.id.voice_view).performClick();
			AppHost.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return players.size() == n && players.get(n - 1).getState() == ShadowMediaPlayer.State.PREPARING;
				}
			}, 10000);
		}
		// 200 ms exceeds the 100 ms preparation delay, so any pending prepare completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return players.get(1).isReallyPlaying();
			}
		}, 5000);
		// The second tapped clip plays and the first player has been released, not left preparing
		// or playing.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // the first one is let go
	}

	@Test
	public void composerDeletesTheVoiceClipAndRefusesAnEmptySend() throws Exception {
		ActivityController<PlayDiscussActivity> discuss = Robolectric.buildActivity(PlayDiscussActivity.class, fromPlayer(PlayDiscussActivity.class)).setup();
		discuss.get().findViewById(R.id.add_note).performClick();
		discuss.pause();
		ActivityController<AddEditActivity> composer = run(AddEditActivity.class);
		AddEditActivity c = composer.get();
		// A 2000 ms hold records a clip whose file exists at getVoicePath().
		holdToRecord(c, 2000);
		waitShown(c.findViewById(R.id.voice_view));
		File clip = new File(c.getVoicePath());
		assertTrue(clip.exists());
		// Deleting asks for confirmation; the positive button hides the clip view and removes the
		// file.
		c.findViewById(R.id.delete_voice_image).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除此次录音？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, c.findViewById(R.id.voice_view).getVisibility());
		assertFalse(clip.exists());

		// With no text and no clip the send is refused with a toast, and the composer stays open.
		c.findViewById(R.id.send_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入内容~", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());

		String text = "无声 " + System.nanoTime();
		send(composer, text);
		discuss.resume();
		ListView list = (ListView) discuss.get().findViewById(R.id.list);
		waitForRow(list, text);
		// The row's content_view has no children, showing that the sent discussion carries neither
		// clip nor pictures.
		assertEquals(0, ((ViewGroup) row(list, text).findViewById(R.id.content_view)).getChildCount());
	}

	@Test
	public void composerThumbnailOpensAViewerToSwipeAndDelete() throws Exception {
		// The composer is built straight from an intent carrying add_type 2, CourseID and
		// SectionID, without going through a list screen.
		ActivityController<AddEditActivity> composer = Robolectric.buildActivity(AddEditActivity.class,
				new Intent().putExtra("add_type", 2).putExtra("CourseID", "101").putExtra("SectionID", "1010101")).setup();
		for (int i = 0; i < 4; i++) {
			// Colors 0xff000000 + i differ in their low byte, so the four album files have
			// distinct names.
			addPicture(composer, true, 0xff000000 + i);
		}
		// Paths are taken from the static image_path, which the viewer edits as well.
		String second = AddEditActivity.image_path.get(1);
		composer.get().findViewById(R.id.imageview1).performClick();
		composer.pause();
		ActivityController<ShowImageViewActivity> viewer = run(ShowImageViewActivity.class);
		// One swipe left moves from the first picture to the second, shown as 2/4.
		swipeLeft(viewer.get().findViewById(R.id.viewflow));
		assertEquals("2/4", title(viewer.get()));
		viewer.get().findViewById(R.id.delete_image).performClick();
		viewer.get().findViewById(R.id.delete_button).performClick();
		// Deleting in the viewer removes the path from the shared static list, and the title then
		// reads 1/3.
		assertEquals(3, AddEditActivity.image_path.size());
		assertFalse(AddEditActivity.image_path.contains(second));
		assertEquals("1/3", title(viewer.get()));
		viewer.get().findViewById(R.id.back_image).performClick();
		assertTrue(viewer.get().isFinishing());

		composer.resume();
		// On resume the composer redraws from image_path: three thumbnails, the fourth slot
		// hidden, and the add button back.
		assertEquals(View.VISIBLE, composer.get().findViewById(R.id.imageview3).getVisibility());
		assertEquals(View.GONE, composer.get().findViewById(R.id.imageview4).getVisibility());
		assertEquals("room for a fourth picture again", View.VISIBLE, composer.get().findViewById(R.id.image_image).getVisibility());
	}

	@Test
	public void aPictureInADiscussionOpensThePictureViewer() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		String text = "看图 " + System.nanoTime();
		// Posts a discussion with two real pictures as the logged-in user.
		NetDataManager.getCourseSectionDiss(login(), null, null, "101", "1010101", text, "1", "ins", new String[] {
				writePicture(new File(cache, "a.png"), 0xffff0000).getPath(), writePicture(new File(cache, "b.png"), 0xff0000ff).getPath() }, null, "0");
		PlayDiscussActivity discuss = AppHost.launch(PlayDiscussActivity.class, fromPlayer(PlayDiscussActivity.class));
		ListView list = (ListView) discuss.findViewById(R.id.list);
		waitForRow(list, text);
		View picture = row(list, text).findViewById(R.id.image_view2);
		picture.performClick();
		Intent intent = started(ZwyShowPictureActivity.class);
		// The clicked picture's tag is passed to the viewer as the content extra.
		assertEquals(picture.getTag(), intent.getStringExtra("content"));
		ZwyShowPictureActivity viewer = AppHost.launch(ZwyShowPictureActivity.class, intent);
		// The viewer shows 1/2 even though the second thumbnail was clicked.
		assertEquals("1/2", title(viewer));
		final ImageView shown = (ImageView) viewer.findViewById(R.id.imgView);
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the picture to load before swiping, so the swipe reaches a filled
				// view.
				return shown.getDrawable() != null;
			}
		}, 10000);
		swipeLeft(viewer.findViewById(R.id.viewflow));
		assertEquals("2/2", title(viewer));
	}
}
